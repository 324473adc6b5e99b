// Stand-in for Amazon GameCircle's LeaderboardsClient.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;

/**
 * Lacks getScores, unlike GameCircle.
 */
public interface LeaderboardsClient {
	void showLeaderboardsOverlay();
	AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score);
}
