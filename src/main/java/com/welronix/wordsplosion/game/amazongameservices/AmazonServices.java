/*
 * Ties the Amazon game services client to the application lifecycle and reports its availability
 * to GameServicesManager. The constructor initializes the client and registers hooks that
 * re-initialize it before each resume, release it before each pause and shut it down before
 * shutdown. Initialization runs on the UI thread, and its callback forwards ready and not-ready
 * states to the notifier given through setNotifier.
 */
package com.welronix.wordsplosion.game.amazongameservices;

import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.welronix.system.ConcreteApplication;
import com.welronix.wordsplosion.game.GameServicesManager;

import java.util.EnumSet;

public class AmazonServices implements GameServicesManager.GameServicesHandler {
	private GameServicesManager.GameServicesNotifier myNotifier;
	/**
	 * While this is set, the services are reported as available even if the client is not
	 * initialized; it is cleared when the service reports not ready.
	 */
	private boolean forceReady;
	
	public AmazonServices() {
		initializeAmazonGamesClient();
		
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run() {
				initializeAmazonGamesClient();
			}
		});
		
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				AmazonGamesClient.release();
			}
		});

		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
			public void run() {
				AmazonGamesClient.shutdown();
			}
		});
	}
	
	private void initializeAmazonGamesClient() {
		// AmazonGamesClient.initialize is always called from the UI thread, both from the
		// constructor and on each resume, requesting only achievements and leaderboards.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				EnumSet<AmazonGamesFeature> featureSet = EnumSet.of(	
				AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);  	
		
				AmazonGamesCallback callback = new AmazonGamesCallback() {
					
					@Override
					public void onServiceReady(AmazonGamesClient client) {
						// The notifier can still be null here, because initialization starts in
						// the constructor before setNotifier can be called.
						if (myNotifier != null) {
							myNotifier.noteAvailabilityChanged(true);
						}
					}
					
					@Override
					public void onServiceNotReady(AmazonGamesStatus reason) {
						System.out.println("Amazon game services are not ready: " + reason);
						
						if (myNotifier != null) {
							myNotifier.noteAvailabilityChanged(false);
						}
						
						forceReady = false;
					}
				};
				
				AmazonGamesClient.initialize(ConcreteApplication.getConcreteApplication(), callback, featureSet);
			}
		});
	}

	public boolean getServicesAvailable() {
		return this.forceReady || AmazonGamesClient.isInitialized();
	}

	/**
	 * This opens the leaderboards overlay and then tells the notifier, if one is set, that the UI
	 * appeared.
	 */
	public void showUI() {
		AmazonGames amazonGames = AmazonGamesClient.getInstance();
		LeaderboardsClient lbClient = amazonGames.getLeaderboardsClient();

		lbClient.showLeaderboardsOverlay();
		
		if (myNotifier != null) {
			myNotifier.noteUiAppeared();
		}
	}

	public void setNotifier(GameServicesManager.GameServicesNotifier notifier) {
		this.myNotifier = notifier;
	}
}
