/*
 * Submits a score to one of four Amazon leaderboards chosen by the type index, and on success
 * records it with LeaderboardsManager as the best submitted score for that type.
 */
package com.welronix.wordsplosion.game.amazongameservices;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.welronix.wordsplosion.game.LeaderboardsManager;

public class AmazonLeaderboards implements LeaderboardsManager.LeaderboardHandler {

	/**
	 * The type values 0 to 3 select these in order; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] LEADERBOARD_IDS = {
		"bestscores",
		"longeststreak",
		"mostwords",
		"totalscore"
	};

	private AmazonGames amazonGames;
	

	public void submitHighScore(final int type, final long score) {
		// Scores are dropped rather than queued when the client is not initialized.
		if (this.checkSystemAvailable() == false) {
			return;
		}

		LeaderboardsClient lbClient = this.amazonGames.getLeaderboardsClient();
		lbClient.submitScore(LEADERBOARD_IDS[type], score).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
			public void onComplete(SubmitScoreResponse result) {
				if (result.isError()) {
					System.out.println("Error submitting score (id=" + LEADERBOARD_IDS[type] + "): " + result.getError());
				} else {
					LeaderboardsManager.setBestSubmittedScore(type, score);
				}
			}
		});
	}

	/**
	 * amazonGames is re-fetched on every call, so each submit uses the instance that is current at
	 * that moment.
	 */
	private boolean checkSystemAvailable() {
		this.amazonGames = AmazonGamesClient.getInstance();

		return AmazonGamesClient.isInitialized();
	}

}
