/*
 * Keeps, per leaderboard type, the highest value already submitted, loads it from shared
 * preferences when the class initialises, and pushes scores to whatever LeaderboardHandler is
 * installed. submitHighScores sends each all-time best only when it beats that cache. When no
 * cheat code was used, it also sends the current game's values unconditionally. Submitting never
 * updates the cache. Only setBestSubmittedScore and resetBestSubmittedScore change it and persist
 * it.
 */
package com.welronix.wordsplosion.game;

import com.welronix.system.Preferences;
import com.welronix.wordsplosion.misc.CheatCodes;

public class LeaderboardsManager {
	public static final int TYPE_SCORE = 0;
	public static final int TYPE_STREAK = 1;
	public static final int TYPE_WORDS = 2;
	public static final int TYPE_TOTAL_SCORE = 3;
	/**
	 * The TYPE_ constants index bestSubmitted and BEST_SUBMITTED_KEY, so this count must equal the
	 * key array's length.
	 */
	public static final int SCORE_TYPE_COUNT = 4;
	
	private static final long[] bestSubmitted = new long[SCORE_TYPE_COUNT];
	private static final String BEST_SUBMITTED_KEY[] = { "bestSubmittedScore", "bestSubmittedStreak", "bestSubmittedWords", "bestSubmittedTotalScore" };
	
	private static LeaderboardHandler handler;
	
	static {
		Preferences prefs = Preferences.getSharedPreferences();
		for (int i = 0; i < SCORE_TYPE_COUNT; i++) {
			bestSubmitted[i] = prefs.getLong(BEST_SUBMITTED_KEY[i]);
		}
	}
	
	/**
	 * Nothing is submitted while no handler is set. The current game's total score is not sent,
	 * only its score, streak and word count.
	 */
	public static void submitHighScores() {
		if (!Game.getCheatedForHighScore()) {
			submitBestIfNecessary(TYPE_SCORE, Game.getHighScore());
		}
		
		submitBestIfNecessary(TYPE_STREAK, Game.getAllTimeLongestStreak());
		submitBestIfNecessary(TYPE_WORDS, Game.getBestWordsCorrect());
		submitBestIfNecessary(TYPE_TOTAL_SCORE, Game.getTotalScore());
		
		if (!CheatCodes.getCheated()) {
			// If we have a game, submit the current values too
			Game game = Game.getGame();
			if (game != null && handler != null) {
				handler.submitHighScore(TYPE_SCORE, game.getScore());
				handler.submitHighScore(TYPE_STREAK, game.getLongestStreak());
				handler.submitHighScore(TYPE_WORDS, game.getCorrectWordCount());
			}
		}
	}
	/**
	 * Strict comparison: a best equal to the cached value is skipped, but a higher one is resent
	 * on every call until setBestSubmittedScore records it.
	 */
	private static void submitBestIfNecessary(int type, long highScore) {
		if (handler != null && highScore > bestSubmitted[type]) {
			handler.submitHighScore(type, highScore);
		}
	}
	
	/**
	 * Only ever raises the cached best, so a late or lower confirmation cannot lower it. The new
	 * value is written to preferences at once.
	 */
	public static synchronized void setBestSubmittedScore(int type, long highScore) {
		if (bestSubmitted[type] < highScore) {
			bestSubmitted[type] = highScore;
			Preferences.getSharedPreferences().set(BEST_SUBMITTED_KEY[type], bestSubmitted[type]);
		}
	}
	
	public static long getBestSubmittedScore(int type) {
		return bestSubmitted[type];
	}
	
	public static void resetBestSubmittedScore(long highscore) {
		resetBestSubmittedScore(TYPE_SCORE, highscore);
	}
	/**
	 * Unlike setBestSubmittedScore, this overwrites the cache and preferences unconditionally, so
	 * it can also lower the stored best.
	 */
	public static synchronized void resetBestSubmittedScore(int type, long highscore) {
		bestSubmitted[type] = highscore;
		Preferences.getSharedPreferences().set(BEST_SUBMITTED_KEY[type], bestSubmitted[type]);
	}
	
	public static void setHandler(LeaderboardHandler newHandler) {
		handler = newHandler;
	}
	
	public static interface LeaderboardHandler {
		public void submitHighScore(int type, long highScore);
	}
}
