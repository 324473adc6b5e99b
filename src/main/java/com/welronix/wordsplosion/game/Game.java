/*
 * Holds one game's state and advances it round by round: score, lives, round counter, streaks and
 * progress toward a hint. Static fields keep all-time and per-session statistics; they are loaded
 * from shared preferences when the class loads and written back as they change. The constructor
 * makes the instance current and starts the first round through gotoNextRound. That method records
 * the finished round's guess count, rescales hint progress to the new threshold and notifies
 * listeners. Results arrive through guessedCorrectly, failedToGuessCorrectly and addScore, and
 * getHint spends the bonus to reveal a letter.
 */
package com.welronix.wordsplosion.game;

import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.MathUtilities;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.misc.AnalyticsHelper;
import com.welronix.wordsplosion.misc.CheatCodes;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.Vector;

public class Game implements PLSavable {

	private Round currentRound;
	private int score;
	/**
	 * Progress toward the next hint; addScore caps it at pointsForBonus and getHint zeroes it.
	 */
	private int bonusPoints = 0;
	/**
	 * Points needed for a hint, recomputed each round; the starting value only serves as the
	 * divisor for the first rescale in gotoNextRound, where bonusPoints is still 0.
	 */
	private int pointsForBonus = 2000;
	/**
	 * Value of totalGameTime when bonusPoints last filled up, so getHint can report how long the
	 * hint waited before being spent.
	 */
	private double hintAvailableTime;
	private boolean bonusFresh;
	
	private int correctWordCount;
	private int currentRoundNumber;
	private int hintsUsed;
	/**
	 * Incremented by gotoNextRound for every new round and reset to 0 by getHint.
	 */
	private int roundsSinceHint;
	private int lives = 3;
	private boolean newHighScore;
	private double totalGameTime; // secs
	
	private int currentStreakLength;
	private int longestStreakLength;
	private int extraLivesEarned;
	/**
	 * Accumulates squared leftover guesses from solved words; each time it reaches the current
	 * threshold a life is granted and the threshold rises.
	 */
	private int extraLifePoints;
	
	/**
	 * Guess counts of the last four finished rounds, newest at index 0; slots stay 0 until four
	 * rounds have finished.
	 */
	private int[] guessesPerRound = new int[4];
	private float timePerGuess;
	
	private GuessValidator validator = new GuessValidator();
	private boolean timerRunning;
	/**
	 * True until the game is first played; the first change to false counts the game as started.
	 */
	private boolean pristine = true;
	/**
	 * False only before the first gotoNextRound, so starting the first round skips the periodic
	 * save.
	 */
	private boolean needSave;
	
	public static final int MAX_GUESSES = 5;
	public static final int WORD_LENGTH = 5;
	
	private static Game currentGame;
	private static int highScore;
	/**
	 * Scales time shrinkage, hint cost and extra-life cost; shared by all games and persisted.
	 */
	private static float difficultyMultiplier = 1;
	private static boolean cheatedForHighScore;
	private static int allTimeLongestStreak;
	private static int bestWordCount;
	private static long totalScore;
	private static int totalNewGames, allTimeWordsCorrect, allTimeWordsIncorrect;
	private static int sessionNewGames, sessionWordsCorrect, sessionWordsIncorrect;
	
	private Vector<Listener> listeners = new Vector<Listener>();
	
	static {
		highScore = Preferences.getSharedPreferences().getInt("highscore");
		cheatedForHighScore = Preferences.getSharedPreferences().getBoolean("noprosper");
		allTimeLongestStreak = Preferences.getSharedPreferences().getInt("longestStreak");
		bestWordCount = Preferences.getSharedPreferences().getInt("mostWords");
		totalScore = Preferences.getSharedPreferences().getLong("totalScore");
		totalNewGames = Preferences.getSharedPreferences().getInt("totalGames");
		allTimeWordsCorrect = Preferences.getSharedPreferences().getInt("totalCorrect");
		allTimeWordsIncorrect = Preferences.getSharedPreferences().getInt("totalIncorrect");
		
		difficultyMultiplier = (float)Preferences.getSharedPreferences().getDouble("difficultyMultiplier");
		// A stored 0 is treated as never set and replaced by 1.
		if (difficultyMultiplier == 0) {
			System.out.println("Game difficulty multiplier: default to 1");
			difficultyMultiplier = 1;
		} else {
			System.out.println("Game difficulty multiplier: loaded saved value of "+difficultyMultiplier);
		}
	}
	
	public interface Listener {
		/**
		 * Called when a new round has started.
		 * 
		 * @param game the game the rounds belong to
		 * @param oldRound the previous round, or null if it's the first round
		 * @param newRound the round that has just started
		 */
		void roundChanged(Game game, Round oldRound, Round newRound);
	}
	
	public Game() {
		// Cheat state is cleared, and this instance becomes current, before gotoNextRound creates
		// the first round.
		CheatCodes.resetCheatsAndClearCheatedFlag();
		
		setGame(this);

		gotoNextRound();
	}
	
	public static Game getGame() {
		return currentGame;
	}
	
	private static void setGame(Game game) {
		currentGame = game;
	}

	public Round getCurrentRound() {
		return currentRound;
	}

	/**
	 * Finishes the current round, if any, and starts the next: it records the guess count, saves
	 * on every call but the first, bumps the round number with milestone achievements and builds a
	 * new Round. It then recomputes time per guess and hint cost and notifies listeners.
	 */
	public void gotoNextRound() {
		int i;
		if (currentRound != null) {
			int guessCount = currentRound.getGuessCount();
			int sumGuesses = guessCount;
			// Under par means the finished round plus the four before it used at most 15 guesses
			// in total; any empty history slot forces the sum past 15. Example: history 3, 3, 3, 3
			// plus 3 now gives 15 and earns it.
			for (i = 0; i < guessesPerRound.length; i++) {
				sumGuesses += guessesPerRound[i];
				if (guessesPerRound[i] == 0) {
					sumGuesses = 1000000; // just to screw it up
					break;
				}
			}
			if (sumGuesses <= 15) {
				AchievementsManager.updateAchievement(AchievementsManager.UNDER_PAR, 100);
			}
			// Shifts history one slot toward the end, dropping the oldest, then stores the
			// finished round at index 0.
			for (i = guessesPerRound.length-1; i > 0; i--) {
				guessesPerRound[i] = guessesPerRound[i-1];
			}
			guessesPerRound[0] = guessCount;
		}
		Round oldRound = currentRound;
		// While currentRound is null, saveState writes pointsForBonus instead of a round, and
		// initWithStateLoader then starts a fresh round.
		currentRound = null;
		// Skipped only on the first call; every later round triggers a save and marks the game as
		// no longer pristine.
		if(needSave == true) {
			MainApplication.doPeriodicSave();
			setPristine(false);
		}
		needSave = true;
		currentRoundNumber++;
		
		if (currentRoundNumber == 10) {
			AchievementsManager.updateAchievement(AchievementsManager.DROP_DIME, 100);
		}
		if (currentRoundNumber == 25) {
			AchievementsManager.updateAchievement(AchievementsManager.QUARTERHORSE, 100);
		}
		if (currentRoundNumber == 50) {
			AchievementsManager.updateAchievement(AchievementsManager.ALL_ABOUT_THE_ULYSSES, 100);
		}
		roundsSinceHint++;
		
		// Passes the previous secret word to the new Round, or null for the first round.
		currentRound = new Round(this, oldRound != null ? oldRound.getSecretWord() : null);
		
		// check if we need to change the time or points for bonuses
		timePerGuess = getTimePerGuessForWord(correctWordCount);
		
		int oldPointsForBonus = pointsForBonus;
		pointsForBonus = getPointsForBonusForWord(correctWordCount, hintsUsed);
		// Keeps the same share of the bar filled under the new threshold, rounded down by integer
		// division: 500 of 1481 becomes 500 * 2100 / 1481 = 708 of 2100.
		bonusPoints = (bonusPoints * pointsForBonus) / oldPointsForBonus;
		
		roundChanged(oldRound, currentRound);
	}
	
	/**
	 * Starts at 45 seconds and drops by difficultyMultiplier per correct word, never below 15.
	 * With a multiplier of 1, 10 words give 35 and 40 words give 15.
	 */
	private float getTimePerGuessForWord(int wordCount) {
		// * difficultyMultiplier means that if you get a lot of words correct, the alotted time shrinks faster,
		// making the game "harder"
		return Math.max(45 - (wordCount * difficultyMultiplier), 15);
	}
	
	/**
	 * Cost grows with correct words and with hints already used; below five words it is small plus
	 * a flat 150, and from five words on it starts at 2000. With a multiplier of 1, 3 words and 1
	 * hint give 1170 + 161 + 150 = 1481, and 5 words with no hints give 100 + 2000 = 2100.
	 */
	private int getPointsForBonusForWord(int wordCount, int hintCount) {
		int points;
		// * difficultyMultiplier means that if you get a lot of words correct and thus expend bonus points
		// you need to do that much more correct to get the next revelation
		if (wordCount < 5) {
			points = (wordCount * 390) + (160 + hintCount) * hintCount;
			points = (int)(points * difficultyMultiplier) + 150;
		} else {
			points = (wordCount * 20) + 2000 + (160 + hintCount) * hintCount;
			points = (int)(points * difficultyMultiplier);
		}
		return points;
	}
	
	public GuessValidator getGuessValidator() {
		return validator;
	}
	
	public void addListener(Listener l) {
		listeners.add(l);
	}
	
	public void removeListener(Object l) {
		listeners.remove(l);
	}

	/**
	 * Calls each listener in registration order.
	 */
	private void roundChanged(Round oldRound, Round newRound) {
		for (Listener l : listeners) {
			l.roundChanged(this, oldRound, newRound);
		}
	}

	public float getTimePerGuess() {
		return timePerGuess;
	}
	
	/**
	 * The clock only advances while the timer runs. The fast-timer cheat multiplies only the time
	 * passed to the round, so totalGameTime still counts unscaled seconds.
	 */
	public void update(float elapsedTime) {
		if (timerRunning) {
			if (!pristine) {
				setPristine(false);
			}
			totalGameTime += elapsedTime;
			
			if (CheatCodes.timerRunsFast) {
				elapsedTime *= 5;
			}
		
			currentRound.update(elapsedTime);
		}
	}
	
	/**
	 * Adds to the game score and updates the high score and hint progress; the persisted all-time
	 * total changes only while no cheat is active.
	 */
	public void addScore(int points) {
		score += points;
		
		if (score >= 50000 && hintsUsed == 0) {
			AchievementsManager.updateAchievement(AchievementsManager.SAVE_YOUR_RATIONS, 100);
		}
		
		if (score > highScore) {
			setHighScore(score);
			newHighScore = true;
		}
		
		// Progress only grows while below the threshold and is clamped on reaching it. Example: a
		// 300-point word at 1400 of 1481 sets it to 1481, marks the bonus fresh and notes the
		// time.
		if (bonusPoints < pointsForBonus) {
			bonusPoints += points;
			if (bonusPoints >= pointsForBonus) {
				bonusPoints = pointsForBonus;
				bonusFresh = true;
				hintAvailableTime = totalGameTime;
			}
		}
		
		if (!CheatCodes.getCheated()) {
			totalScore += points;
			// Persisted on every call rather than at game end.
			Preferences.getSharedPreferences().set("totalScore", totalScore);
		}
	}

	public int getScore() {
		return score;
	}

	public static int getHighScore() {
		return highScore;
	}
	
	public int getBonusPoints() {
		return bonusPoints;
	}
	
	public int getPointsForBonus() {
		return pointsForBonus;
	}
	
	/**
	 * Reveals one unknown letter of the secret word and returns its index, or returns -1 with
	 * nothing changed when every position is known. It prefers the first unknown position whose
	 * letter's getMaximumTimesPlacedOrMisplaced minus getMaximumTimesPlaced is zero or less.
	 * Otherwise it falls back to the leftmost unknown position.
	 */
	public int getHint() {
		boolean[] known = currentRound.getKnownLetters();
		String correctWord = currentRound.getSecretWord();
		int hintIndex = -1;
		
		for (int i = 0; i < known.length; i++) {
			if (!known[i]) {
				char c = correctWord.charAt(i);
				int diff = currentRound.getMaximumTimesPlacedOrMisplaced(c) - currentRound.getMaximumTimesPlaced(c);
				if (diff <= 0) {
					hintIndex = i;
					break;
				}
			}
		}
		
		if (hintIndex == -1) {
			for (int i = 0; i < known.length; i++) {
				if (!known[i]) {
					hintIndex = i;
					break;
				}
			}
		}
		
		if (hintIndex != -1) {
			currentRound.revealLetter(hintIndex);
			
			// Only counts if the bonus was fresh and at most one second of the round has passed.
			if (bonusFresh && currentRound.getTimeElapsed() <= 1) {
				AchievementsManager.updateAchievement(AchievementsManager.CANT_WAIT, 100);
			}
			
			// Zeroed regardless of how much progress there was.
			bonusPoints = 0;
			hintsUsed++;
			roundsSinceHint = 0;
			
			// Seconds between the bonus filling and this hint, truncated to int before rounding
			// for the analytics event.
			double timeSinceReveal = totalGameTime - hintAvailableTime;
			AnalyticsHelper.logAnalyticsEvent("Hint Used", Utilities.makeHashtableWithObjectsAndKeys(String.valueOf(MathUtilities.roundDynamic((int)timeSinceReveal)), "timeSinceReveal"));
		}
		return hintIndex;
	}
	
	

	public int getCorrectWordCount() {
		return correctWordCount;
	}
	
	/**
	 * Records a solved word by bumping game, session and all-time counts and updating streaks and
	 * bests; bests are persisted only while no cheat is active. It also awards streak achievements
	 * and converts leftover guesses into extra lives.
	 */
	void guessedCorrectly() {
		correctWordCount++;
		Preferences prefs = Preferences.getSharedPreferences();
		prefs.set("totalCorrect", ++allTimeWordsCorrect);
		Analytics.changeVariable("words_correct", 1);
		++sessionWordsCorrect;
		if (correctWordCount > bestWordCount && !CheatCodes.getCheated()) {
			bestWordCount = correctWordCount;
			Preferences.getSharedPreferences().set("mostWords", bestWordCount);
		}
		currentStreakLength++;
		if (currentStreakLength > longestStreakLength) {
			longestStreakLength  = currentStreakLength;
			if(longestStreakLength > allTimeLongestStreak && !CheatCodes.getCheated()) {
				allTimeLongestStreak = longestStreakLength;
				Preferences.getSharedPreferences().set("longestStreak", allTimeLongestStreak);
			}
		}
		if (currentStreakLength == 10) {
			AchievementsManager.updateAchievement(AchievementsManager.ON_A_ROLL, 100);
		}
		if (currentStreakLength == 20) {
			AchievementsManager.updateAchievement(AchievementsManager.STREAKER, 100);
		}
		if (currentStreakLength == 30) {
			AchievementsManager.updateAchievement(AchievementsManager.UNSTOPPABLE, 100);
		}
		if (currentStreakLength >= 10 && roundsSinceHint >= 10) {
			AchievementsManager.updateAchievement(AchievementsManager.EASY_PEASY, 100);
		}
		
		// Leftover guesses are squared, so solving in 2 of 5 guesses adds 9. With a multiplier of
		// 1, the first life costs 10 and each earned life raises the cost by 2. The loop can grant
		// several lives for one word and carries the remainder forward.
		int guessesLeft = MAX_GUESSES - currentRound.getGuessCount();
		extraLifePoints += guessesLeft * guessesLeft;
		int remainingPoints = (int)((10 + extraLivesEarned * 2) * difficultyMultiplier);
		while (extraLifePoints >= remainingPoints) {
			oneUp();
			extraLifePoints -= remainingPoints;
			extraLivesEarned++;
			remainingPoints = (int)((10 + extraLivesEarned * 2) * difficultyMultiplier);
		}
		MainApplication.trackAndLogRoundStarted();
	}
	
	/**
	 * Costs a life and resets the streak; the round-start tracking call is made only while lives
	 * remain.
	 */
	public void failedToGuessCorrectly() {
		Preferences prefs = Preferences.getSharedPreferences();
		prefs.set("totalIncorrect", ++allTimeWordsIncorrect);
		++sessionWordsIncorrect;
		setLives(lives - 1);
		currentStreakLength = 0;
		Analytics.changeVariable("words_incorrect", 1);
		if(lives > 0)
			MainApplication.trackAndLogRoundStarted();
	}

	public void setCorrectWordCount(int correctWordCount) {
		this.correctWordCount = correctWordCount;
	}

	public int getCurrentRoundNumber() {
		return currentRoundNumber;
	}

	public int getLives() {
		return lives;
	}
	
	/**
	 * Going from one life to two triggers an achievement before the increment.
	 */
	public void oneUp() {
		if(lives == 1) {
			AchievementsManager.updateAchievement(AchievementsManager.DONT_FEAR_THE_REAPER, 100);
		}
		lives++;
	}

	/**
	 * Reaching zero lives logs a game-completed event built from this game's counters and the
	 * bonus state.
	 */
	public void setLives(int lives) {
		this.lives = lives;
		if (lives == 0) {
			int incorrect = currentRoundNumber - correctWordCount - 3;
			int gameNumber = MainApplication.getGameNumber(true);
			AnalyticsHelper.logAnalyticsEvent("Game Completed", Utilities.makeHashtableWithObjectsAndKeys(String.valueOf(MathUtilities.roundDynamic(correctWordCount)), "correct", String.valueOf(MathUtilities.roundDynamic(incorrect)), "extraLives", String.valueOf(MathUtilities.roundDynamic(hintsUsed)), "hintsUsed", (bonusPoints == pointsForBonus ? "yes" : "no"), "hintAvailable", String.valueOf(gameNumber), "gameNumber"));
		}
	}

	public boolean isNewHighScore() {
		return newHighScore;
	}
	
	public int getHintUsedCount() {
		return hintsUsed;
	}

	public int getCurrentStreakLength() {
		return currentStreakLength;
	}

	public double getTotalGameTime() {
		return totalGameTime;
	}

	public int getLongestStreak() {
		return longestStreakLength;
	}

	public boolean getTimerRunning() {
		return timerRunning;
	}

	public void setTimerRunning(boolean timerRunning) {
		this.timerRunning = timerRunning;
	}

	/**
	 * Records whether cheats were active alongside the new record and persists both.
	 */
	public static void setHighScore(int highScore) {
		Game.highScore = highScore;
		Game.cheatedForHighScore = CheatCodes.getCheated();
		Preferences prefs = Preferences.getSharedPreferences();
		prefs.set("highscore", Game.highScore);
		prefs.set("noprosper", Game.cheatedForHighScore);
	}

	public void setStreakLength(int streakLength) {
		this.currentStreakLength = streakLength;
	}

	public void setBonusFresh(boolean bonusFresh) {
		this.bonusFresh = false;
		setPristine(false);
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		if (currentRound != null) {
			stateSaver.putSavable("currentRound", currentRound);
		} else {
			stateSaver.putInt("pointsForBonus", pointsForBonus);
		}
		stateSaver.putInt("score", score);
		stateSaver.putInt("bonusPoints", bonusPoints);
		stateSaver.putInt("correctWordCount", correctWordCount);
		stateSaver.putInt("currentRoundNumber", currentRoundNumber);
		stateSaver.putInt("hintsUsed", hintsUsed);
		stateSaver.putInt("lives", lives);
		stateSaver.putBoolean("newHighScore", newHighScore);
		stateSaver.putDouble("totalPlayTime", totalGameTime);
		stateSaver.putInt("currentStreakLength", currentStreakLength);
		stateSaver.putInt("longestStreakLength", longestStreakLength);
		
		stateSaver.putInt("extraLifePoints", extraLifePoints);
		stateSaver.putInt("extraLivesEarned", extraLivesEarned);
		stateSaver.putInt("roundsSinceHint", roundsSinceHint);
		try {
			stateSaver.putArray("guessesPerRound", Utilities.toIntegerArray(guessesPerRound));
		} catch (StateSaverException e) {
			e.printStackTrace();
		}
		stateSaver.putBoolean("bonusFresh", bonusFresh);
		stateSaver.putBoolean("cheater", CheatCodes.getCheated());
	}

	/**
	 * Restores fields under the keys saveState uses, including the cheat flag. Without a saved
	 * round it first restores pointsForBonus, recomputing it when the stored value is 0 so
	 * gotoNextRound's rescale has a nonzero divisor, and then starts a new round. Time per guess
	 * and hint cost are recomputed in every case.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		currentRound = (Round) stateLoader.getSavable("currentRound");
		score = stateLoader.getInt("score");
		bonusPoints = stateLoader.getInt("bonusPoints");
		correctWordCount = stateLoader.getInt("correctWordCount");
		currentRoundNumber = stateLoader.getInt("currentRoundNumber");
		hintsUsed = stateLoader.getInt("hintsUsed");
		lives = stateLoader.getInt("lives");
		newHighScore = stateLoader.getBoolean("newHighScore");
		totalGameTime = stateLoader.getDouble("totalPlayTime");
		currentStreakLength = stateLoader.getInt("currentStreakLength");
		longestStreakLength = stateLoader.getInt("longestStreakLength");
		
		extraLifePoints = stateLoader.getInt("extraLifePoints");
		extraLivesEarned = stateLoader.getInt("extraLivesEarned");
		roundsSinceHint = stateLoader.getInt("roundsSinceHint");
		bonusFresh = stateLoader.getBoolean("bonusFresh");
		CheatCodes.setCheated(stateLoader.getBoolean("cheater"));
		Object[] objGuessesPerRound = stateLoader.getRequiredArray("guessesPerRound");
		if (objGuessesPerRound != null) {
			Utilities.toIntArray(guessesPerRound, objGuessesPerRound);
		}
		if (currentRound == null) {
			pointsForBonus = stateLoader.getInt("pointsForBonus");
			if (pointsForBonus == 0) {
				pointsForBonus = getPointsForBonusForWord(correctWordCount, hintsUsed);
			}
			gotoNextRound();
		}
		timePerGuess = getTimePerGuessForWord(correctWordCount);
		pointsForBonus = getPointsForBonusForWord(correctWordCount, hintsUsed);
		// currentRound is non-null here, because gotoNextRound creates one when none was loaded;
		// only round 1 with no guesses and no elapsed time counts as pristine.
		pristine = (currentRoundNumber == 1 && currentRound.getGuessCount() == 0 && currentRound.getTimeElapsed() == 0);
	}

	public static boolean getCheatedForHighScore() {
		return cheatedForHighScore;
	}

	public static int getAllTimeLongestStreak() {
		return allTimeLongestStreak;
	}

	public static int getBestWordsCorrect() {
		return bestWordCount;
	}

	public static long getTotalScore() {
		return totalScore;
	}

	/**
	 * Only a change from true to false has any effect: it counts the game as started in analytics
	 * and in the persisted and session totals, once per game. Passing true never restores
	 * pristine.
	 */
	public void setPristine(boolean pristine) {
		if(pristine == false && this.pristine != pristine) {
			MainApplication.trackAndLogRoundStarted();
			Analytics.changeVariable("games_started", 1);
			totalNewGames++;
			sessionNewGames++;
			Preferences.getSharedPreferences().set("totalGames", totalNewGames);
			this.pristine = pristine;
		}
	}
	
	public boolean isPristine() {
		return pristine;
	}

	public boolean isGameOver() {
		return lives == 0;
	}

	public static int getTotalNewGames() {
		return totalNewGames;
	}

	public static int getTotalCorrect() {
		return allTimeWordsCorrect;
	}

	public static int getTotalIncorrect() {
		return allTimeWordsIncorrect;
	}

	public static int getSessionNewGames() {
		return sessionNewGames;
	}

	public static int getSessionCorrect() {
		return sessionWordsCorrect;
	}

	public static int getSessionIncorrect() {
		return sessionWordsIncorrect;
	}

	/**
	 * Resets only session counters; all-time totals are kept.
	 */
	public static void clearSessionStats() {
		sessionWordsIncorrect = 0;
		sessionWordsCorrect = 0;
		sessionNewGames = 0;
	}

	/**
	 * Applies to all games and is persisted; the time per guess and hint cost already computed
	 * keep their values until the next round.
	 */
	public static void setDifficultyMultiplier(float multiplier) {
		Game.difficultyMultiplier = multiplier;
		Preferences.getSharedPreferences().set("difficultyMultiplier", multiplier);
		System.out.println("Game difficulty multiplier: set to "+difficultyMultiplier);
	}
	
	public static float getDifficultyMultiplier() {
		return difficultyMultiplier;
	}
}
