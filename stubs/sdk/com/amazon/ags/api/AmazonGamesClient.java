// Stand-in for Amazon GameCircle's AmazonGamesClient: a local game service that keeps submitted scores and achievement progress.
package com.amazon.ags.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.LoadIconResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.constants.IconSize;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonGamesClient implements AmazonGames, LeaderboardsClient, AchievementsClient {
	/** The player's best score per leaderboard and progress (percent) per achievement, kept across release and initialize. */
	static final Map<String, Long> scores = new ConcurrentHashMap<String, Long>();
	static final Map<String, Float> progress = new HashMap<String, Float>();
	private static AmazonGamesClient instance;
	private static volatile int leaderboardsOverlaysShown;

	/** Test hook: the best score the game submitted to the leaderboard, or null. */
	public static Long getSubmittedScore(String leaderboardId) { return scores.get(leaderboardId); }

	/** Test hook: how often the game has opened the leaderboards overlay. */
	public static int getLeaderboardsOverlaysShown() { return leaderboardsOverlaysShown; }

	public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		// The client is always reported ready on a later main-looper turn, whatever the activity
		// and features, and onServiceNotReady is never called. The real service can fail to
		// connect.
		new Handler(Looper.getMainLooper()).post(() -> {
			instance = new AmazonGamesClient();
			callback.onServiceReady(instance);
		});
	}

	public static void release() { instance = null; }
	public static void shutdown() { instance = null; }
	public static boolean isInitialized() { return instance != null; }
	public static AmazonGames getInstance() { return instance; }

	public LeaderboardsClient getLeaderboardsClient() { return this; }
	public AchievementsClient getAchievementsClient() { return this; }

	public void showLeaderboardsOverlay() {
		leaderboardsOverlaysShown++;
		android.util.Log.i("AmazonGamesClient", "Leaderboards: " + scores);
	}

	public synchronized AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score) {
		// Scores stay in this process, keeping only the best per leaderboard; nothing is sent to a
		// server.
		scores.merge(leaderboardId, score, Math::max);
		return answer(new Result(leaderboardId));
	}

	public synchronized AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete) {
		progress.merge(achievementId, percentComplete, Math::max);
		return answer(new Result(achievementId));
	}

	public AGResponseHandle<LoadIconResponse> loadIcon(String achievementId, IconSize size, boolean unlocked) {
		Bitmap icon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		// The icon is a plain 128 by 128 square of one colour chosen by unlocked, not the
		// achievement's artwork.
		icon.eraseColor(unlocked ? 0xffffc000 : 0xff808080);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		Result result = new Result(achievementId);
		result.image = png.toByteArray();
		return answer(result);
	}

	public AGResponseHandle<GetAchievementResponse> getAchievement(String achievementId) {
		return answer(new Result(achievementId));
	}

	/** Answers the callback on the main thread, as the service does. */
	private static <T> AGResponseHandle<T> answer(final T result) {
		return callback -> new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(result));
	}

	/** One answer for every request kind; an achievement's title is its id. */
	private static class Result implements SubmitScoreResponse, UpdateProgressResponse, LoadIconResponse, GetAchievementResponse, Achievement {
		final String id;
		byte[] image;
		Result(String id) { this.id = id; }
		public boolean isError() { return false; }
		public Object getError() { return null; }
		public byte[] getImage() { return image; }
		public Achievement getAchievement() { return this; }
		public String getTitle() { return id; }
	}
}
