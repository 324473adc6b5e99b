/*
 * Android entry point for the word game. onCreate sets up crash reporting, analytics, Sauron,
 * purchasing, ads and game services according to the build flags. It then pushes a loading screen
 * while a background thread restores or creates the Game and its GameScene. The static gameScene,
 * written through setGameScene, links the load thread, the loading-screen callback and the saves
 * in doPeriodicSave. Game and round counters live in shared Preferences, and the purchase delegate
 * methods toggle the ads-removed preference.
 */
package com.welronix.wordsplosion;

import android.os.Bundle;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.InterstitialAdPoint;
import com.welronix.sauron.concreteads.InternalWebViewActivity;
import com.welronix.sauron.inbox.InboxManager;
import com.welronix.sauron.social.FacebookInterface;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.CompoundAnalytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.crashreport.CrashReporting;
import com.welronix.system.layout.Layout;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.wordsplosion.game.AchievementsManager;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.GameServicesManager;
import com.welronix.wordsplosion.game.LeaderboardsManager;
import com.welronix.wordsplosion.game.amazongameservices.AmazonAchievements;
import com.welronix.wordsplosion.game.amazongameservices.AmazonLeaderboards;
import com.welronix.wordsplosion.game.amazongameservices.AmazonServices;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.scene.LoadingScreen;

/**
 * The game's activity. It starts the services in the order they depend on each other, then shows
 * the loading screen while a background thread restores the saved game (or starts a new one) and
 * builds the GameScene.
 */
public class MainApplication extends ConcreteApplication implements Purchase.PurchaseDelegate {
	/** Display density; FloatingView copies it into static finals, so it is set before any view loads. */
	public static float densityFactor = 1;

	/**
	 * Store names for the two halves of the save; a restore needs both.
	 */
	private static final String SAVED_GAME_STORE = "WSSavedGame";
	private static final String SAVED_GAME_SCENE_STORE = "WSSavedGameScene";
	private static final String ADS_REMOVED_KEY = "adsRemoved";
	private static final String GAME_NUMBER_KEY = "gameNumber";
	private static final String ROUND_NUMBER_KEY = "roundNumber";

	/**
	 * Static and assigned only by setGameScene; it is written on the load thread, read by the
	 * loading callback and the pause hook, and stays null until a scene is set.
	 */
	private static GameScene gameScene;

	/**
	 * The build's "buildflags" dictionary, read in onCreate; the flag methods below dereference
	 * it, so they must not run before that.
	 */
	private Dictionary buildFlags;
	/** Set by the showads cheat, it overrides the build and the purchase; null otherwise. */
	private Boolean showAdsCheat;
	private InterstitialAdPoint mainMenuAdPoint;
	private LoadingScreen loadingScreen;

	public static MainApplication getMainApplication() {
		return (MainApplication) getConcreteApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReporting.installHandlers();
		CrashReporting.reportCrashes();
		initAllStatics();
		Director.createDirector();

		buildFlags = Layout.getBuild().getDictionary("buildflags");
		AppInstanceInfo.StoreType store = AppInstanceInfo.StoreType.GENERIC;
		// The last type whose name matches the "store" flag wins; with no match, the store stays
		// GENERIC.
		for (AppInstanceInfo.StoreType type : AppInstanceInfo.StoreType.values()) {
			if (type.getStoreName().equals(buildFlags.getString("store"))) {
				store = type;
			}
		}
		Analytics.setAnalytics(new CompoundAnalytics(getPackage(), getVersionName(), store, null, null));

		Sauron.initialize(null, null);
		Purchase.initialize(this);
		// Checked after Purchase.initialize; when ads are on, the first interstitial is requested
		// now, before any showMainMenuAdPointNow call.
		if (hasAds()) {
			mainMenuAdPoint = new InterstitialAdPoint("mainmenu_interstitial");
			mainMenuAdPoint.requestInterstitialAd();
		}

		// Amazon builds install Amazon handlers for game services, achievements and leaderboards;
		// other builds set none here.
		if (isAmazonBuild()) {
			GameServicesManager.setHandler(new AmazonServices());
			AchievementsManager.setHandler(new AmazonAchievements());
			LeaderboardsManager.setHandler(new AmazonLeaderboards());
		}
		if (!isSuperclean()) {
			FacebookInterface.onCreate(savedInstanceState);
		}
		// Push registration needs Sauron and is skipped for Fuhu builds; the loading callback
		// applies the same test before showing the inbox.
		if (hasSauron() && !isFuhu()) {
			InboxManager inbox = InboxManager.getSharedManager();
			inbox.registerForPushNotifications();
		}

		// Before each pause, an active gameplay screen is paused and the game is saved, so a
		// killed process restarts from this point.
		runBeforePause(new Runnable() {
			public void run() {
				if (gameScene != null && gameScene.getCurrentScreen() == GameScene.SCREEN_GAMEPLAY) {
					// As the pause button does: the pause screen comes in after the animations in flight (a guess's).
					gameScene.pauseGame(true);
				}
				doPeriodicSave();
			}
		});

		// Swaps in gameScene and plays its intro from the loading screen's title and sprite, then
		// lets a push notification in the launch intent open the inbox.
		loadingScreen = new LoadingScreen(new Runnable() {
			public void run() {
				Director.getKeyWindow().replaceScene(gameScene);
				gameScene.finishLoadAnimation(loadingScreen.getTitleText(), loadingScreen.getLoadingSprite());
				if (hasSauron() && !isFuhu()) {
					InboxManager.getSharedManager().showInboxInResponseToPushNotification(getIntent().getExtras());
				}
			}
		});
		// The loading screen is pushed and the director started before the load thread begins, so
		// something is drawn while the save is decoded.
		Director.pushScene(loadingScreen);
		Director.start();

		// Loading runs off the main thread. The new GameScene is not kept here, so gameScene must
		// already have been set through setGameScene when setLoadDone(true) is called.
		new Thread(new Runnable() {
			public void run() {
				if (!restoreSavedGame()) {
					new GameScene(new Game());
				}
				loadingScreen.setLoadDone(true);
			}
		}, "Game Load Thread").start();
		checkStorageSpace();
	}

	@Override
	protected void initStatics() {
		// Display density taken from the resources, for example 2.0 on a screen at twice the
		// baseline density.
		densityFactor = getResources().getDisplayMetrics().density;
		StringFetcher strings = StringFetcher.getStringFetcher("strings");
		setStrings(strings);
		Sauron.setStringFetcher(strings);
	}

	/** Builds the Game and its GameScene from the last save; false when there is none to use. */
	private static boolean restoreSavedGame() {
		byte[] gameData = Store.readData(SAVED_GAME_STORE);
		byte[] sceneData = Store.readData(SAVED_GAME_SCENE_STORE);
		// If either half is missing there is no usable save, and a new game is started.
		if (gameData == null || sceneData == null) {
			return false;
		}
		try {
			// The Game comes first: GameScene's constructor builds its views from Game.getGame().
			Game game = (Game) PLStateLoader.decodeObjectWithData(gameData);
			if (game.isGameOver()) {
				return false;
			}
			// The decoded scene is not stored here; gameScene changes only through setGameScene.
			PLStateLoader.decodeObjectWithData(sceneData);
			return true;
		} catch (Exception e) {
			Log.tagE("MainApplication", "Could not restore the saved game", e);
			return false;
		}
	}

	public static void setGameScene(GameScene scene) {
		gameScene = scene;
	}

	public GameScene getCurrentGameScene() {
		return gameScene;
	}

	/** Saves the game in progress and its scene's state, so the next start restores them. */
	public static void doPeriodicSave() {
		Game game = Game.getGame();
		// There is nothing to save until loading has produced both a game and a scene.
		if (game == null || gameScene == null) {
			return;
		}
		try {
			// Written in the order restoreSavedGame decodes them; exceptions are logged rather
			// than thrown, so a pause never fails on saving.
			Store.writeData(PLStateSaver.encodedDataWithRootObject(game), SAVED_GAME_STORE);
			Store.writeData(PLStateSaver.encodedDataWithRootObject(gameScene), SAVED_GAME_SCENE_STORE);
		} catch (Exception e) {
			Log.tagE("MainApplication", "Could not save the game", e);
		}
	}

	public static void trackAndLogRoundStarted() {
		Preferences prefs = Preferences.getSharedPreferences();
		// The round counter rises by one on each call; the game number is read without being
		// advanced.
		prefs.set(ROUND_NUMBER_KEY, prefs.getInt(ROUND_NUMBER_KEY) + 1);
		Analytics.logEvent("Round Started", String.valueOf(getGameNumber(false)), "gameNumber", String.valueOf(getRoundNumber()),
				"roundNumber");
	}

	/**
	 * @param endingGame true when the game ends, which moves the counter on after it is read.
	 */
	public static int getGameNumber(boolean endingGame) {
		Preferences prefs = Preferences.getSharedPreferences();
		// The stored value counts ended games, so the current game is one more: a stored 4 gives
		// 5, and ending that game stores 5, so the next game is 6.
		int gameNumber = prefs.getInt(GAME_NUMBER_KEY) + 1;
		if (endingGame) {
			prefs.set(GAME_NUMBER_KEY, gameNumber);
		}
		return gameNumber;
	}

	public static int getRoundNumber() {
		return Preferences.getSharedPreferences().getInt(ROUND_NUMBER_KEY);
	}

	public boolean hasAds() {
		if (showAdsCheat != null) {
			return showAdsCheat;
		}
		// Ads need the build's hasAds flag and no remove-ads purchase recorded in preferences.
		return buildFlags.getBoolean("hasAds") && !Preferences.getSharedPreferences().getBoolean(ADS_REMOVED_KEY);
	}

	public void cheatToShowAds(boolean show) {
		showAdsCheat = show;
	}

	public boolean isAmazonBuild() {
		return AppInstanceInfo.getStore() == AppInstanceInfo.StoreType.AMAZON;
	}

	public boolean isFuhu() {
		return AppInstanceInfo.getStore() == AppInstanceInfo.StoreType.FUHU;
	}

	public boolean isSuperclean() {
		return buildFlags.getBoolean("superclean");
	}

	public boolean hasSauron() {
		return buildFlags.getBoolean("sauron");
	}

	public boolean hasMCG() {
		return buildFlags.getBoolean("moreGames");
	}

	public void gotoMCG() {
		gotoURL(buildFlags.getString("moreGamesURL"));
	}

	public String getBuildLetter() {
		return buildFlags.getString("buildLetter", "");
	}

	public boolean canRateApp() {
		return !Preferences.getSharedPreferences().getBoolean("hideRateMe") && !Sauron.hasRatedThisVersion();
	}

	public void buyNow() {
		Purchase.sharedInstance().purchase(buildFlags.getString("removeAdsSKU"));
	}

	public void showMainMenuAdPointNow() {
		if (!hasAds()) {
			return;
		}
		// Created on demand when ads were off at start-up, for example when the cheat turns them
		// on later.
		if (mainMenuAdPoint == null) {
			mainMenuAdPoint = new InterstitialAdPoint("mainmenu_interstitial");
		}
		// Right after showing, the next interstitial is requested, so a later call has a fresh
		// request behind it.
		mainMenuAdPoint.showInterstitialAd(null);
		mainMenuAdPoint.requestInterstitialAd();
	}

	public void showAcknowledgments() {
		InternalWebViewActivity.showInternalWebView("file:///android_asset/acknowledgments.html");
	}

	// Purchase.PurchaseDelegate: the one item for sale removes the ads.

	public boolean consumesItems() {
		return false;
	}

	public String getSecretSauce() {
		return buildFlags.getString("billingKey");
	}

	public void completedPurchase(String itemID, Consts.PurchaseState state, String orderId, String signedData) {
		// Only a completed purchase of the remove-ads SKU counts; the notification is posted with
		// this application as sender.
		if (itemID.equals(buildFlags.getString("removeAdsSKU")) && state == Consts.PurchaseState.PURCHASED) {
			Preferences.getSharedPreferences().set(ADS_REMOVED_KEY, true);
			NotificationCenter.getDefaultCenter().postNotification("WSGamePurchasedNotification", this);
		}
	}

	public void failedPurchase(String itemId, Object reportedResponseCode) {
		Log.tagW("MainApplication", "Purchase of %s failed: %s", itemId, reportedResponseCode);
	}

	public void completedAsCanceledOrRefunded(String sku, Consts.PurchaseState purchaseState, String orderId) {
		if (sku.equals(buildFlags.getString("removeAdsSKU"))) {
			// A cancellation or refund of that SKU clears the flag, so hasAds follows the build
			// flag again.
			Preferences.getSharedPreferences().set(ADS_REMOVED_KEY, false);
		}
	}
}
