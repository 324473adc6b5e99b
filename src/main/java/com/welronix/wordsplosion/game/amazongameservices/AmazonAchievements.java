/*
 * Tracks the highest progress seen for each achievement in AGS_ID_MAP, sends it to the Amazon game
 * services client when that client is initialized, and stores it locally so unsent progress
 * survives restarts. An index into AGS_ID_MAP selects the achievement, and maxProgress,
 * needsSubmit and submitting are parallel arrays over those same indexes. Progress is loaded in
 * the constructor and written before a pause whenever needSave is set. Each update that reaches
 * the network also retries other slots still waiting to be sent.
 */
package com.welronix.wordsplosion.game.amazongameservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.LoadIconResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.constants.IconSize;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.wordsplosion.game.AchievementsManager;
import com.welronix.wordsplosion.misc.CheatCodes;

public class AmazonAchievements implements AchievementsManager.AchievementHandler {

	/**
	 * Callers pass indexes into this array, and the position of each name is also its slot in the
	 * saved data, so reordering entries would misassign stored progress.
	 */
	private static final String[] AGS_ID_MAP = {
			"wellinformed",
			"easypeasy",
			"shootfromthehip",
			"wordsmith",
			"verbocity",
			"vocabularian",
			"abecedarian",
			"oneinfour",
			"halfwaythere",
			"lexicompletionist",
			"doubledown",
			"onaroll",
			"streaker",
			"unstoppable",
			"dropdime",
			"quarterhouse",
			"allabouttheulysses",
			"photofinish",
			"saveyourrations",
			"okigiveup",
			"underpar",
			"dontfearthereaper",
			"closecall",
			"scrambled",
			"cantwait",
			"speedy",
			"alittlebirdietoldme",
			"facetoface",
			"culater"
	};

	/**
	 * These run parallel to AGS_ID_MAP and hold the best progress recorded, whether that value
	 * still has to reach the service, and whether a request for it is in flight.
	 */
	private float[] maxProgress = new float[AGS_ID_MAP.length];
	private boolean[] needsSubmit = new boolean[AGS_ID_MAP.length];
	private boolean[] submitting = new boolean[AGS_ID_MAP.length];
	
	/**
	 * This is set whenever maxProgress or needsSubmit change, and is checked before pause to
	 * decide whether to write the store.
	 */
	private boolean needSave;
	
	public AmazonAchievements() {
		doLoad();
		// Progress is saved only at pause, so values changed after the last pause are lost if the
		// process ends without one.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				if (needSave) {
					doSave();
				}
			}
		});
	}
	
	public void updateAchievement(final int identifier, final float percentComplete) {
		updateAchievement(identifier, percentComplete, false);
	}

	private void updateAchievement(final int identifier, final float percentComplete, boolean resubmit) {
		// Only increases are recorded; a call with the same or a lower percentage does nothing and
		// sends nothing. Without an initialized client, the value is kept with needsSubmit set so
		// it can be sent later.
		if (percentComplete > this.maxProgress[identifier]) {
			this.maxProgress[identifier] = percentComplete;
			needsSubmit[identifier] = true;
			needSave = true;
			if (AmazonGamesClient.isInitialized()) {
				submitting[identifier] = true;

				// Before sending this value, every other slot still flagged needsSubmit and not in
				// flight is retried. This slot is already marked submitting, so the retry skips
				// it.
				if (!resubmit) {
					submitWaitingAchievements();
				}
				
				final AmazonGames amazonGames = AmazonGamesClient.getInstance();
				AchievementsClient acClient = amazonGames.getAchievementsClient();

				acClient.updateProgress(AGS_ID_MAP[identifier], percentComplete).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
					
					public void onComplete(UpdateProgressResponse result) {
						// On error needsSubmit stays set, so the value is retried by the next
						// update that reaches the client, or after a reload.
						if (result.isError()) {
							System.out.println("Error updating achievement (id=" + AGS_ID_MAP[identifier] + ", progress=" + percentComplete + "): " + result.getError());
							submitting[identifier] = false;
						} else {
							// A custom notification is requested only for a completed achievement
							// (exactly 100) and only when the cheat flag is on.
							if (CheatCodes.customAmazonAchievementNotifications && percentComplete == 100.0f) {
								loadUnlockedNotification(identifier);
							}

							// Clearing needsSubmit changes saved state too, so a save is flagged
							// to keep a restart from resending the value.
							needsSubmit[identifier] = false;
							submitting[identifier] = false;
							needSave = true;
						}
					}
				});
			}
		}
	}
	
	/**
	 * The icon request and the achievement-details request start together and may finish in either
	 * order. Each callback stores its result and then checks for the other's, and both lock
	 * loadedImage, so when both succeed exactly one of them shows the notification. If either
	 * request fails, no notification is shown.
	 */
	private void loadUnlockedNotification(int identifier) {
		AmazonGames amazonGames = AmazonGamesClient.getInstance();
		AchievementsClient acClient = amazonGames.getAchievementsClient();
		final Image[] loadedImage = new Image[1];
		final Achievement[] loadedAchievement = new Achievement[1];
		acClient.loadIcon(AGS_ID_MAP[identifier], IconSize.LARGE, true).setCallback(new AGResponseCallback<LoadIconResponse>() {

			public void onComplete(LoadIconResponse result) {
				if (result.isError()) {
					System.out.println("Error loading image: " + result.getError());
				} else {
					byte[] data = result.getImage();
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					Texture2D texture = Texture2D.createThrowawayTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bm, BitmapTextureDataProvider.Format.AUTO));
					Image img = new Image(texture);
					synchronized (loadedImage) {
						loadedImage[0] = img;
						if (loadedAchievement[0] != null) {
							AchievementsManager.displayAchievementNotification(loadedAchievement[0].getTitle(), img);
						}
					}
				}
			}
		});
		acClient.getAchievement(AGS_ID_MAP[identifier]).setCallback(new AGResponseCallback<GetAchievementResponse>() {
			
			public void onComplete(GetAchievementResponse result) {
				if (result.isError()) {
					System.out.println("Error loading achievement: " + result.getError());
				} else {
					Achievement achievement = result.getAchievement();
					synchronized (loadedImage) {
						loadedAchievement[0] = achievement;
						if (loadedImage[0] != null) {
							AchievementsManager.displayAchievementNotification(loadedAchievement[0].getTitle(), loadedImage[0]);
						}
					}
				}
			}
		});
	}

	private void submitWaitingAchievements() {
		for (int i = 0; i < needsSubmit.length; i++) {
			if (needsSubmit[i] && !submitting[i]) {
				float progress = maxProgress[i];
				// Lowering the stored value by 1 lets updateAchievement's greater-than check pass
				// for the same value, which then restores it. For example, a stored 50 becomes 49,
				// and the call with 50 sets it back to 50 and sends it again.
				maxProgress[i] -= 1;
				updateAchievement(i, progress);
			}
		}
	}
	
	/**
	 * Only local state is cleared: in-flight flags are left as they are, and nothing is sent to
	 * the service.
	 */
	public void resetAchievements() {
		needSave = true;
		for (int i = 0; i < AGS_ID_MAP.length; i++) {
			maxProgress[i] = 0;
			needsSubmit[i] = false;
		}
	}
	
	private void doLoad() {
		try {
			// The stored format is an int entry count, then for each entry the progress as raw
			// float bits and the needsSubmit flag. Missing or empty data leaves every entry at 0
			// and false.
			byte[] data = Store.readData("amazon_achievements");
			if (data != null && data.length > 0) {
				OrderedStateLoader loader = new OrderedStateLoader(data);
				
				int count = loader.readInt();
				// The count is clamped to the table size so data with more entries cannot overrun
				// the arrays; with fewer entries, the later slots keep their defaults.
				count = Math.min(count, AGS_ID_MAP.length);
				
				for (int i = 0; i < count; i++) {
					// Progress is stored as raw int bits so the float round-trips exactly.
					maxProgress[i] = Float.intBitsToFloat(loader.readInt());
					needsSubmit[i] = loader.readBoolean();
				}
				
			}
		} catch (StateSaverException e) {
			// A read failure keeps the entries read before it, and the rest stay at their
			// defaults.
			e.printStackTrace();
		}
	}
	
	private void doSave() {
		// The capacity is 4 for the count plus 5 per entry (4 for the float bits and 1 for the
		// flag), so 29 entries give 149.
		OrderedStateSaver saver = new OrderedStateSaver(0, AGS_ID_MAP.length * 5 + 4);
		
		saver.write(AGS_ID_MAP.length);
		for (int i = 0; i < AGS_ID_MAP.length; i++) {
			saver.write(Float.floatToRawIntBits(maxProgress[i]));
			saver.write(needsSubmit[i]);
		}
		
		Store.writeData(saver.getData(), "amazon_achievements");
	}
	
}
