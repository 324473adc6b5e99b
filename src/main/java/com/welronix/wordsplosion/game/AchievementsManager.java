package com.welronix.wordsplosion.game;

import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.wordsplosion.view.AchievementNotification;

/**
 * A class for updating achievement percentages.
 */
public class AchievementsManager {
	// Achievement identifiers
	public static final int WELL_INFORMED = 0;
	/**
	 * Identifiers are consecutive from 0, so each one can serve as an index into a list of
	 * NUMBER_OF_ACHIEVEMENTS entries.
	 */
	public static final int EASY_PEASY = 1;
	public static final int SHOOT_FROM_THE_HIP = 2;
	public static final int WORDSMITH = 3;
	public static final int VERBOCITY = 4;
	public static final int VOCABULARIAN = 5;
	public static final int ABECEDARIAN = 6;
	public static final int ONE_IN_FOUR = 7;
	public static final int HALFWAY_THERE = 8;
	public static final int LEXICOMPLETIONIST = 9;
	public static final int DOUBLE_DOWN = 10;
	public static final int ON_A_ROLL = 11;
	public static final int STREAKER = 12;
	public static final int UNSTOPPABLE = 13;
	public static final int DROP_DIME = 14;
	public static final int QUARTERHORSE = 15;
	public static final int ALL_ABOUT_THE_ULYSSES = 16;
	public static final int PHOTO_FINISH = 17;
	public static final int SAVE_YOUR_RATIONS = 18;
	public static final int OK_I_GIVE_UP = 19;
	public static final int UNDER_PAR = 20;
	public static final int DONT_FEAR_THE_REAPER = 21;
	public static final int CLOSE_CALL = 22;
	public static final int SCRAMBLED = 23;
	public static final int CANT_WAIT = 24;
	public static final int SPEEDY = 25;
	public static final int A_LITTLE_BIRDIE_TOLD_ME = 26;
	public static final int FACE_TO_FACE = 27;
	public static final int C_U_LATER = 28;
	
	/**
	 * Must stay one more than the highest identifier; adding an achievement means bumping this
	 * count too.
	 */
	public static final int NUMBER_OF_ACHIEVEMENTS = 29;
	
	/**
	 * An interface for achievement updates. The actual implementation is supplied by the platform.
	 */
	public interface AchievementHandler {
		/**
		 * Makes the achievement with the given index be percentComplete percent complete.
		 * @param index The identifier for the achievement
		 * @param percentComplete The completion percentage.
		 */
		public void updateAchievement(int index, float percentComplete);
		
		/**
		 * Resets all achievements to 0 percent completion.
		 */
		public void resetAchievements();
	}
	
	/**
	 * Stays null until setHandler is called; every public method checks for null, so calls made
	 * before then are silently dropped.
	 */
	private static AchievementHandler handler;
	
	/**
	 * Makes the achievement with the given index be percentComplete percent complete.
	 * This method delegates the call to the handler if an AchievementHandler has been supplied.
	 * @param index The identifier for the achievement
	 * @param percentComplete The completion percentage.
	 */
	public static void updateAchievement(int index, float percentComplete) {
		// With no handler, the update is discarded, not queued, so progress reported before
		// setHandler is lost.
		if (handler != null)
			handler.updateAchievement(index, percentComplete);
	}
	
	/**
	 * Resets all achievements to 0 percent completion.
	 * This method delegates the call to the handler if an AchievementHandler has been supplied.
	 */
	public static void resetAchievements() {
		if (handler != null)
			handler.resetAchievements();
	}
	
	/**
	 * Sets the AchievementHandler that will be used to update the underlying achievements framework.
	 * @param newHandler The AchievementHandler that will be used for updating the achievements.
	 */
	public static void setHandler(AchievementHandler newHandler) {
		handler = newHandler;
	}
	
	/**
	 * Displays an achievement notification by creating an AchievementNotification object and calling its 
	 * display() method on the main thread. Nothing is displayed if no handler has been supplied.
	 * @param achievementName Something to identify the achievement with.
	 * @param achievementImage An Image representation of the achievement.
	 */
	public static void displayAchievementNotification(final String achievementName, final Image achievementImage) {
		// The handler is used only as a signal that achievements are active; it is never called
		// here.
		if (handler != null) {
			// The notification is built inside the Runnable, so both construction and display
			// happen on the main thread, whichever thread called this method.
			Director.runOnMainThread(new Runnable() {
				public void run() {
					AchievementNotification note = new AchievementNotification(achievementName, achievementImage);
					note.display();
				}
			});
		}
	}
}
