/*
 * Plays one round of a five-letter guessing game. The constructor picks a secret word by
 * difficulty. submitGuess annotates and scores each of up to five guesses, adds the score to the
 * Game, awards achievements, notifies listeners and ends the round as won or lost. Annotations,
 * known positions, freebies and score details live in static arrays, so all Rounds share them and
 * each constructor wipes the previous round's values. Saving stores the guesses and score details,
 * and loading rebuilds the annotations and known positions from them.
 */
package com.welronix.wordsplosion.game;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.MathUtilities;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.misc.AnalyticsHelper;
import com.welronix.wordsplosion.misc.CheatCodes;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.Arrays;
import java.util.Vector;

public class Round implements PLSavable {

	public static interface Listener {
		public void guessSubmitted(Round r, String guess);
		public void roundWon(Round r);
		public void roundLost(Round r);
	}
	private Game game;
	
	/**
	 * Forced to lower case in the constructor, and guesses are compared with equals, so only
	 * lower-case guesses can win.
	 */
	private String secretWord;
	private String[] guesses = new String[5];
	private int guessCount = 0;
	/**
	 * One row of five per guess. In this code an annotation of 0 is treated as a letter in its
	 * right place and 1 as a letter present elsewhere.
	 */
	private static int[][] annotations = new int[5][];
	/**
	 * For each position, the guessCount at which revealLetter uncovered it, or -1 if it was never
	 * revealed.
	 */
	private static int[] freebies = new int[5];
	private static boolean[] known = new boolean[5];
	/**
	 * Scratch marks for getMaximumTimesPlacedOrMisplaced, so a position placed by several guesses
	 * is counted once.
	 */
	private static final boolean[] tempPlaced;
	private Vector<Listener> listeners = new Vector<Listener>();

	/**
	 * Seconds spent on the current guess. It is reset after each submission and drives the time
	 * bonus.
	 */
	private float timeElapsed;
	/**
	 * Seconds for the whole round, used only for the analytics average per guess.
	 */
	private float totalRoundTime;
	
	private static ScoreDetails[] scoreDetails = new ScoreDetails[5];
	
	static {
		for (int i = 0; i < 5; i++) {
			annotations[i] = new int[5];
			scoreDetails[i] = new ScoreDetails();
		}
		tempPlaced = new boolean[5];
	}
	
	/**
	 * Sets no game or secret word; initWithStateLoader must supply them before submitGuess is
	 * used.
	 */
	public Round() {
		clearAnnotations();
	}
	
	public Round(Game g, String dontPickWord) {
		this.game = g;
		
		if (CheatCodes.nextWord == null) {
		
			WordList wordList = WordList.getWordList();
			BoolList solvedList = BoolList.getWordSolvedList();
			int round = game.getCurrentRoundNumber();
			int maxDifficulty = 32;
			// The difficulty cap grows by 11 per round and is capped at 255. For example, round 1
			// gives 32, round 3 gives 54, and round 22 would give 263, which is clamped to 255.
			maxDifficulty = Math.min(255, maxDifficulty + (round - 1) * 11);
			int unsolvedCount = solvedList.getUnsolvedCount(maxDifficulty);
			int totalCount = DifficultyList.getDifficultyList().getTotalMeetingDifficulty(maxDifficulty);
	
			// Depending on the percentage of words that are solved vs. unsolved, we pick unsolved words to follow up on. If there are very few words unsolved, we will jump on them more.
			int pickFromUnsolvedWordsChance;
			// nextInt(n) == 0 hits one time in n, so fewer unsolved words means more frequent
			// picks from them. For example, with 8000 eligible words and 30 unsolved, 30 is not
			// below 8000/400 = 20 but is below 8000/200 = 40, giving a 1-in-10 chance.
			if (unsolvedCount < totalCount / 400) {
				pickFromUnsolvedWordsChance = 20;
			} else if (unsolvedCount < totalCount / 200) {
				pickFromUnsolvedWordsChance = 10;
			} else if (unsolvedCount < totalCount / 20) { 
				pickFromUnsolvedWordsChance = 5;
			} else if (unsolvedCount < totalCount / 4) {
				pickFromUnsolvedWordsChance = 3;
			} else if (unsolvedCount < totalCount / 2) { 
				pickFromUnsolvedWordsChance = 2;
			} else {
				pickFromUnsolvedWordsChance = 1;
			}
			
			// If the unsolved lookup gives -1, or the roll fails, any word within the difficulty
			// cap is drawn instead. The draw repeats while it equals dontPickWord.
			do {
				int index = -1;
				if (Random.sharedRandom.nextInt(pickFromUnsolvedWordsChance) == 0 && unsolvedCount > 0) {
					index = solvedList.getMatchingBooleanIndex(false, maxDifficulty, Random.sharedRandom.nextInt(unsolvedCount));
				}
				if (index == -1) {
					secretWord = wordList.getRandomWord(maxDifficulty);
				} else {
					secretWord = wordList.getWordAt(index);
				}
			} while (dontPickWord != null && dontPickWord.equals(secretWord));
		} else {
			secretWord = CheatCodes.nextWord;
			// The cheat word is consumed, so it applies to one round only.
			CheatCodes.nextWord = null;
		}
		secretWord = secretWord.toLowerCase();
		// Must run after the shared static arrays' previous round is finished, since it zeroes
		// them for this one.
		clearAnnotations();
	}
	
	private void clearAnnotations() {
		for (int i = 0; i < 5; i++) {
			Arrays.fill(annotations[i], 0);
			scoreDetails[i].zero();
		}
		Arrays.fill(known, false);
		Arrays.fill(freebies, -1);
	}
	public String getSecretWord() {
		return secretWord;
	}
	
	/**
	 * Returns false, and changes nothing, once five guesses have been made.
	 */
	public boolean submitGuess(String guess) {
		if (guessCount < 5) {
			game.setBonusFresh(false);
			
			for (int i = 0; i < guessCount; i++) {
				// "?????" is the guess that loseRound reports as running out of time, so repeating
				// it is not treated as doubling down.
				if (guess.equals(guesses[i]) && !guess.equals("?????")) {
					AchievementsManager.updateAchievement(AchievementsManager.DOUBLE_DOWN, 100);
				}
			}

			BoolList wordsGuessed = BoolList.getWordGuessedList();
			WordList dictionary = WordList.getDictionary();
			int index = dictionary.getIndex(guess);
			// Only a word's first appearance in the guessed list raises the progress achievements.
			// The multipliers make them reach 100 at 10%, 25% and 50% of the dictionary; for
			// example, 5% guessed gives 50, 20 and 10.
			if (index != -1 && !wordsGuessed.get(index)) {
				wordsGuessed.set(index, true);
				float totalWords = wordsGuessed.count();
				float totalGuessed = wordsGuessed.getTrueCount();
				float percent = 100 * totalGuessed/totalWords;
				float fastPercent = percent * 10;
				float mediumPercent = percent * 4;
				float slowPercent = percent * 2;
				if (fastPercent > 100)
					fastPercent = 100;
				if (mediumPercent > 100)
					mediumPercent = 100;
				if (slowPercent > 100)
					slowPercent = 100;
				AchievementsManager.updateAchievement(AchievementsManager.WORDSMITH, fastPercent);
				AchievementsManager.updateAchievement(AchievementsManager.VERBOCITY, mediumPercent);
				AchievementsManager.updateAchievement(AchievementsManager.VOCABULARIAN, slowPercent);
			}
			
			guesses[guessCount] = guess;
			
			GuessAnnotator.annotate(guess, secretWord, 0, annotations[guessCount]);
			// known is updated before the scrambled check, so a position placed by this guess
			// already counts as known there and stops the achievement.
			for (int i = 1; i < 5; i++) {
				if (secretWord.charAt(i) == guess.charAt(i)) {
					known[i] = true;
				}
			}
			// SCRAMBLED needs positions 1 to 4 all still unknown and all annotated as
			// present-but-misplaced.
			boolean allScrambled = true;
			for (int i = 1; i < 5; i++) {
				if (!known[i] && annotations[guessCount][i] == 1) {
				} else {
					allScrambled = false;
					break;
				}
			}
			if (allScrambled) {
				AchievementsManager.updateAchievement(AchievementsManager.SCRAMBLED, 100);
			}
			// Runs before guessCount is incremented, so scoreGuess reads this guess's row of the
			// shared arrays.
			scoreGuess();
			
			guessCount++;
			
			guessSubmitted(guess);
			
			if (guess.equals(secretWord)) {
				float remainingTime = game.getTimePerGuess() - timeElapsed;
				if (remainingTime <= 1)
					AchievementsManager.updateAchievement(AchievementsManager.PHOTO_FINISH, 100);
				if(guessCount == 1)
					AchievementsManager.updateAchievement(AchievementsManager.SHOOT_FROM_THE_HIP, 100);
				if (guessCount == 5 && game.getLives() == 1)
					AchievementsManager.updateAchievement(AchievementsManager.CLOSE_CALL, 100);
				// Rebuilds the seconds actually spent from each earlier guess's time bonus plus
				// this guess's elapsed time. For example, at 30 seconds per guess, a first guess
				// with bonus 26 took 4 seconds, and a winning second guess with 24 left took 6,
				// giving 10 ≤ 2*5 and earning SPEEDY.
				int secondsPerGuess = (int)game.getTimePerGuess();
				int timeSum = 0;
				int timeForThisGuess = 0;
				// A guess with no time bonus, because time ran out or bonuses were disabled,
				// counts as the full secondsPerGuess.
				for (int i = 0; i < guessCount - 1; i++) {
					timeForThisGuess = secondsPerGuess - scoreDetails[i].timeBonus;
					timeSum += timeForThisGuess;
				}
				timeSum += secondsPerGuess - (int)remainingTime;
				if (timeSum <= guessCount * 5)
					AchievementsManager.updateAchievement(AchievementsManager.SPEEDY, 100);
				
				winRound();
				game.guessedCorrectly();
			} else if (guessCount >= 5) {
				loseRound();
			}
			// Per-guess timer restarts for the next guess; totalRoundTime keeps running.
			timeElapsed = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the live shared object, which is zeroed when the next Round is constructed.
	 */
	public ScoreDetails getScoreForGuess(int guess) {
		return scoreDetails[guess];
	}
	public void revealLetter(int index) {
		known[index] = true;
		// Recording the current guessCount lets scoreGuess withhold the first-time bonus at this
		// position and lets getMaximumTimesPlacedOrMisplaced count it as placed from this guess
		// on.
		freebies[index] = guessCount;
	}
	
	/**
	 * Builds scoreDetails[guessCount] in place and adds its sum to the game's score.
	 */
	private void scoreGuess() {
		boolean firstTime;
		for (int i = 0; i < 5; i++) {
			// Placed letter: 10 points, plus 50 more when no freebie revealed this position and no
			// earlier guess placed a letter there.
			if (annotations[guessCount][i] == 0) {
				scoreDetails[guessCount].letterBonus[i] += 10;
				firstTime = (freebies[i] == -1);
				for (int j = 0; j < guessCount && firstTime; j++) {
					if (annotations[j][i] == 0) {
						firstTime = false;
						break;
					}
				}
				if (firstTime) {
					scoreDetails[guessCount].firstTime[i] = true;
					scoreDetails[guessCount].letterBonus[i] += 50;
				}
			} else if (annotations[guessCount][i] == 1) {
				scoreDetails[guessCount].letterBonus[i] += 5;
				// the bonus only counts if this guess holds more of the letter up to this position than any previous guess, and more than the already revealed copies of it
				char thisChar = guesses[guessCount].charAt(i);
				// For example, if this guess's second misplaced 'e' gives count 2 and earlier
				// guesses held at most one 'e', it earns the 25 unless two 'e' positions are
				// already known.
				int count = GuessAnnotator.countLetters(guesses[guessCount], thisChar, i+1);
				firstTime = true;
				for (int j = 0; j < guessCount; j++) {
					if (GuessAnnotator.countLetters(guesses[j], thisChar, 5) >= count) {
						firstTime = false;
						break;
					}
				}
				if (firstTime) {
					int revealedCount = 0;
					for (int j = 0; j < 5; j++) {
						if (secretWord.charAt(j) == thisChar && known[j])
							revealedCount++;
					}
					if (revealedCount >= count)
						firstTime = false;
				}
				if (firstTime) {
					scoreDetails[guessCount].firstTime[i] = true;
					scoreDetails[guessCount].letterBonus[i] += 25;
				}
			}
		}
		
		// Truncated to whole seconds, so with 30 seconds per guess and 12.7 elapsed the bonus is
		// 17. A bonus of zero or less is never stored.
		int timeBonus = (int)(game.getTimePerGuess() - timeElapsed);
		if (timeBonus > 0 && !CheatCodes.timeBonusDisabled) {
			scoreDetails[guessCount].timeBonus = timeBonus;
		}
		
		// guessCount is still zero-based here, so (4 - guessCount) is 4 on a first-guess win and 0
		// on a fifth-guess win.
		if (guesses[guessCount].equals(secretWord)) {
			scoreDetails[guessCount].completionBonus = 100;
			scoreDetails[guessCount].completionBonus += game.getCorrectWordCount() * 5;
			int streakLength = game.getCurrentStreakLength();
			// The per-streak multiplier is streak + 15, capped at 30. A streak of 3 adds 3*18 =
			// 54.
			int non_line_length = streakLength + 15;
			if (non_line_length > 30)
				non_line_length = 30;
			scoreDetails[guessCount].completionBonus += streakLength * non_line_length;
			if (!CheatCodes.timeBonusDisabled) {
				scoreDetails[guessCount].completionBonus += (int)game.getTimePerGuess() * (4 - guessCount);
			}
			// The multiplier rewards early wins by scaling everything scored so far this round,
			// including this guess's bonuses already set above. For example, a first-guess win
			// with 300 letter points, a 20 time bonus and 284 completion so far adds 604*4, making
			// the completion bonus 2700.
			int factor = 4 - guessCount;
			if (factor > 0) {
				int sumForAllRounds = 0;
				for (int i = 0; i <= guessCount; i++) {
					sumForAllRounds += scoreDetails[i].sum();
				}
				scoreDetails[guessCount].completionBonus += sumForAllRounds * factor;
			}
		}
		// Each guess's total is added separately, so the game score accumulates across the round's
		// guesses.
		game.addScore(scoreDetails[guessCount].sum());
	}
	
	public int[] getAnnotationsForGuess(int guessIndex) {
		return annotations[guessIndex];
	}
	
	/**
	 * Counts positions holding c that are already known, whether placed by a guess or revealed as
	 * a freebie.
	 */
	public int getMaximumTimesPlaced(char c) {
		int placed = 0;
		for (int i = 0; i < 5; i++) {
			if (known[i]  && secretWord.charAt(i) == c)
				placed++;
		}
		return placed;
	}
	
	/**
	 * Walks guesses in order. placed accumulates distinct positions where c was placed by that
	 * guess or revealed at that guess, and thisCount counts c's misplaced copies in that guess
	 * alone. The best sum over guesses is capped at c's count in the secret. For example, if one
	 * guess shows one misplaced 'e' and a later one places one 'e' and misplaces another, the
	 * result is 2.
	 */
	public int getMaximumTimesPlacedOrMisplaced(char c) {
		Arrays.fill(tempPlaced, false);
		int count = 0;
		int placed = 0;
		for (int i = 0; i < guessCount; i++) {
			int thisCount = 0;
			for (int j = 0; j < 5; j++) {
				int note = annotations[i][j];
				if (((note == 0) || (freebies[j] == i)) && secretWord.charAt(j) == c) {
					if (!tempPlaced[j]) {
						tempPlaced[j] = true;
						placed++;
					}
				} else if (note == 1 && guesses[i].charAt(j) == c) {
					thisCount++;
				}
			}
			if ((thisCount + placed) > count) {
				count = thisCount + placed;
			}
		}
		int max = GuessAnnotator.countLetters(secretWord, c, 5);
		if (count > max)
			count = max;
		return count;
	}
	
	public boolean[] getKnownLetters() {
		return known;
	}
	
	public void addListener(Listener l) {
		listeners.addElement(l);
	}
	
	private void guessSubmitted(String guess) {
		for (Listener l : listeners) {
			l.guessSubmitted(this, guess);
		}
	}
	
	/**
	 * The word-solved list only counts a word's first win. The multipliers reach 100 at 5%, 25%,
	 * 50% and 100% of the word list solved.
	 */
	private void winRound() {
		WordList list = WordList.getWordList();
		int index = list.getIndex(secretWord);
		if (index >= 0) {
			BoolList wordSolvedList = BoolList.getWordSolvedList();
			if (!wordSolvedList.get(index)) {
				wordSolvedList.set(index, true);
				float totalCount = wordSolvedList.count();
				float currentCount = wordSolvedList.getTrueCount();
				float percent = 100*currentCount/totalCount;
				float fivePercent = percent * 20.f;
				float fastPercent = percent * 4;
				float mediumPercent = percent * 2;
				if (fivePercent > 100)
					fivePercent = 100;
				if (fastPercent > 100)
					fastPercent = 100;
				if (mediumPercent > 100)
					mediumPercent = 100;
				AchievementsManager.updateAchievement(AchievementsManager.ABECEDARIAN, fivePercent);
				AchievementsManager.updateAchievement(AchievementsManager.ONE_IN_FOUR, fastPercent);
				AchievementsManager.updateAchievement(AchievementsManager.HALFWAY_THERE, mediumPercent);
				AchievementsManager.updateAchievement(AchievementsManager.LEXICOMPLETIONIST, percent);
			}
		}
		for (Listener l : listeners) {
			l.roundWon(this);
		}
		
		// guessCount is at least 1 here, so the average does not divide by zero.
		int timePerGuess = MathUtilities.roundDynamic((int) (totalRoundTime/guessCount));
		int allowedTimePerGuess = MathUtilities.roundDynamic((int) Game.getGame().getTimePerGuess());
		int gameNumber = MainApplication.getGameNumber(false);
		int roundNumber = MainApplication.getRoundNumber();
		AnalyticsHelper.logAnalyticsEvent("Round Completed",
										  Utilities.makeHashtableWithObjectsAndKeys(secretWord, "word",
										                                            String.valueOf(guessCount), "guesses",
										                                            String.valueOf(timePerGuess), "timePerGuess",
										                                            String.valueOf(allowedTimePerGuess), "allowedTimePerGuess",
										                                            "true", "won",
										                                            String.valueOf(gameNumber), "gameNumber",
										                                            String.valueOf(roundNumber), "roundNumber"));
		
	}
	
	/**
	 * Calls game.failedToGuessCorrectly before notifying listeners. The reason field reads "out of
	 * time" when the fifth guess was "?????".
	 */
	private void loseRound() {
		Game game = Game.getGame();
		game.failedToGuessCorrectly();
		for (Listener l : listeners) {
			l.roundLost(this);
		}
		
		int timePerGuess = MathUtilities.roundDynamic((int) (totalRoundTime/guessCount));
		int allowedTimePerGuess = MathUtilities.roundDynamic((int) Game.getGame().getTimePerGuess());
		int gameNumber = MainApplication.getGameNumber(false);
		int roundNumber = MainApplication.getRoundNumber();
		AnalyticsHelper.logAnalyticsEvent("Round Completed",
				Utilities.makeHashtableWithObjectsAndKeys(secretWord, "word",
														  (guesses[4].equals("?????") ? "out of time" : "wrong guess"), "reason",
				                                          String.valueOf(timePerGuess), "timePerGuess",
				                                          String.valueOf(allowedTimePerGuess), "allowedTimePerGuess",
				                                          (game.getBonusPoints() == game.getPointsForBonus() ? "yes" : "no"), "hintAvailable",
				                                          "false", "won",
				                                          String.valueOf(gameNumber), "gameNumber",
				                                          String.valueOf(roundNumber), "roundNumber"));
	}
	public void removeListener(Listener l) {
		listeners.removeElement(l);
		
	}
	
	public int getGuessCount() {
		return guessCount;
	}
	public String getGuess(int i) {
		return guesses[i];
	}
	
	
	/**
	 * Adds dt to both timers; the per-guess one is reset in submitGuess, while the round one is
	 * not.
	 */
	public void update(float dt) {
		totalRoundTime += dt;
		timeElapsed += dt;
	}
	
	public float getTimeElapsed() {
		return timeElapsed;
	}
	
	/**
	 * Listeners and annotations are left out; the score details are the shared static entries.
	 */
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putString("secretWord", secretWord);
		saver.putInt("guessCount", guessCount);
		saver.putArray("guesses", guesses);
		saver.putSavable("game", game);
		saver.putFloat("timeElapsed", timeElapsed);
		saver.putFloat("totalRoundTime", totalRoundTime);
		// don't save listeners
		saver.putArray("freebies", Utilities.toIntegerArray(freebies));
		// don't save annotations
		saver.putArray("scoreDetails", scoreDetails);
	}

	/**
	 * guessCount is read before the annotations are rebuilt, because the rebuild loop replays
	 * exactly that many guesses.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		secretWord = loader.getString("secretWord");
		guessCount = loader.getInt("guessCount");
		Object[] objArray = loader.getRequiredArray("guesses");
		for (int i = 0; i < objArray.length; i++) guesses[i] = PropertyListFetcher.convertToString(objArray[i], "");
		game = (Game) loader.getSavable("game");
		timeElapsed = loader.getFloat("timeElapsed");
		totalRoundTime = loader.getFloat("totalRoundTime");
		objArray = loader.getRequiredArray("freebies");
		for (int i = 0; i < objArray.length; i++) freebies[i] = PropertyListFetcher.convertToInt(objArray[i], 0);
		objArray = loader.getRequiredArray("scoreDetails");
		if (objArray != null) {
			for (int i = 0; i < objArray.length; i++) {
				scoreDetails[i] = (ScoreDetails)objArray[i];
			}
		}
		
		// A freebie at any position, including 0, marks it known, as revealLetter does.
		for (int i = 0; i < 5; i++) {
			if (freebies[i] != -1) {
				known[i] = true;
			}
		}
		
		// Replays each stored guess against the secret word to restore the shared annotations and
		// placed positions, which were not saved.
		for (int i = 0; i < guessCount; i++) {
			GuessAnnotator.annotate(guesses[i], secretWord, 0, annotations[i]);
			for (int j = 1; j < 5; j++) {
				if (secretWord.charAt(j) == guesses[i].charAt(j)) {
					known[j] = true;
				}
			}
		}
		
	}
	
	/**
	 * Points earned by one guess: a time bonus, a per-letter bonus with first-find flags, and a
	 * completion bonus for the winning guess.
	 */
	public static class ScoreDetails implements PLSavable {
		private void zero() {
			completionBonus = 0;
			timeBonus = 0;
			Arrays.fill(firstTime, false);
			Arrays.fill(letterBonus, 0);
		}
		public final boolean[] firstTime = new boolean[5];
		public int timeBonus;
		public final int[] letterBonus = new int[5];
		public int completionBonus;
		
		/**
		 * Time bonus plus all five letter bonuses plus the completion bonus; callers add this to
		 * the game score or use it in the early-win multiplier.
		 */
		public int sum() {
			int sum = 0;
			for (int i = 0; i < letterBonus.length; i++) {
				sum += letterBonus[i];
			}
			return timeBonus + sum + completionBonus;
		}
		// reusable boxed arrays for saving
		private final static Boolean[] saveBoolTemp = new Boolean[5];
		/**
		 * Shared by every ScoreDetails, so each save converts into the same boxed arrays.
		 */
		private final static Integer[] saveIntTemp = new Integer[5];
		
		/**
		 * A failed array write is printed and the rest of the fields are still written.
		 * completionBonus is written only when nonzero.
		 */
		@Override
		public void saveState(PLStateSaver saver) {
			saver.putInt("timeBonus", timeBonus);
			try {
				saver.putArray("firstTime", Utilities.toBooleanArray(firstTime, saveBoolTemp));
				saver.putArray("letterBonus", Utilities.toIntegerArray(letterBonus, saveIntTemp));
			} catch (StateSaverException e) {
				e.printStackTrace();
			}
			if (completionBonus != 0)
				saver.putInt("completionBonus", completionBonus);
			
		}

		@Override
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			timeBonus = loader.getInt("timeBonus");
			Object[] objArray = loader.getRequiredArray("firstTime");
			Utilities.toBoolArray(firstTime, objArray );
			objArray = loader.getRequiredArray("letterBonus");
			Utilities.toIntArray(letterBonus, objArray);
			completionBonus = loader.getInt("completionBonus");
		}
	}
}
