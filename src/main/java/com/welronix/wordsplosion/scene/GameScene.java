/*
 * Runs the whole game screen: gameplay plus the menu, pause and game-over screens, all drawn
 * inside one container view that shrinks vertically to make room for a banner ad. Player actions
 * such as submitting a guess, running out of time or taking a hint each build a tree of composed
 * actions and queue it on one ActionRunner. Those chains disable input, animate the result, may
 * advance the round, and end in addGoAction, which turns input and the timer back on.
 * currentScreen decides whether the banner shows, and the static currentCrop tracks the background
 * crop and drives view analytics. Interstitial timing is measured from app launch or the last
 * interstitial, using intervals read from the ad config.
 */
package com.welronix.wordsplosion.scene;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.AdPointDelegate;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.sauron.ads.InterstitialAdPoint;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction.RemoveFromParentAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.MathUtilities;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.NotificationCenter.NotificationRunnable;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.action.BindParticlePathAction;
import com.welronix.wordsplosion.action.RandomizePositionAction;
import com.welronix.wordsplosion.action.RandomizeRotationAction;
import com.welronix.wordsplosion.action.SoundAction;
import com.welronix.wordsplosion.game.AchievementsManager;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.GuessAnnotator;
import com.welronix.wordsplosion.game.LeaderboardsManager;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.menu.PlainTitle;
import com.welronix.wordsplosion.menu.StartOverConfirmView;
import com.welronix.wordsplosion.misc.AnalyticsHelper;
import com.welronix.wordsplosion.misc.CheatCodes;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.misc.Utilities.InverseSquishAction;
import com.welronix.wordsplosion.misc.Utilities.ScaleYAction;
import com.welronix.wordsplosion.view.BackgroundCloudView;
import com.welronix.wordsplosion.view.BottomPanel;
import com.welronix.wordsplosion.view.BouncyButton;
import com.welronix.wordsplosion.view.CloudView;
import com.welronix.wordsplosion.view.CorrectCounter;
import com.welronix.wordsplosion.view.DraggedLetter;
import com.welronix.wordsplosion.view.FloatingGuessView;
import com.welronix.wordsplosion.view.FlyingLetter;
import com.welronix.wordsplosion.view.GrayingBouncyButton;
import com.welronix.wordsplosion.view.GuessInputView;
import com.welronix.wordsplosion.view.GuessRemainingCounter;
import com.welronix.wordsplosion.view.HUD;
import com.welronix.wordsplosion.view.InverseSquishable;
import com.welronix.wordsplosion.view.LifeDisplay;
import com.welronix.wordsplosion.view.MainWordDisplay;
import com.welronix.wordsplosion.view.MisplacedLetter;
import com.welronix.wordsplosion.view.RoundNumberDisplay;
import com.welronix.wordsplosion.view.ScoreDisplay;
import com.welronix.wordsplosion.view.SecretLetter;
import com.welronix.wordsplosion.view.StreakDisplayView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Listens to the game and its current round, saves and loads the bottom panel's state, and acts as
 * delegate for the banner and interstitial ad points.
 */
public class GameScene extends Scene implements Game.Listener, Round.Listener, PLSavable, AdPointDelegate
{
	/**
	 * A banner that appears waits twice this long before going on screen, so it arrives after the
	 * container has finished shrinking.
	 */
	private static final float AD_TRANSITION_TIME = 0.5f;
	/**
	 * Pause before the container starts shrinking for a banner. When the ad height is zero, the
	 * container grows back with no pause.
	 */
	private static final float AD_TRANSITION_WAIT_TIME = 0.5f;

	/**
	 * Each wrong-letter X mark starts at this scale and grows to its X_SCALES entry. X_OFFSETS
	 * gives each mark's outward offset in multiples of the sprite's width.
	 */
	private static final float X_START_SCALE = 0.44f;
	private static final float[] X_SCALES = { 1, 0.69f, 0.52f };
	private static final float[][] X_OFFSETS = { {-0.2f, -0.9f }, {-0.9f, 0.3f }, {0.9f, 0.1f } };

	/**
	 * Fade-out time of each after-image letter, indexed by letter position 0 to 4, so the five
	 * letters vanish at staggered moments.
	 */
	private static final float[] AFTERIMAGE_FADE_TIME = {0.9f, 0.6f, 0.7f/1.5f, 1.1f/1.5f, 1.55f/1.5f};

	/**
	 * Shared scratch values, reused instead of allocating. Any convertPoint call overwrites
	 * tempPoint, so a closure that needs a position must copy it out first. makeSubmitAction
	 * returns its total duration through tempFloatPointer.
	 */
	private static final Point tempPoint = new Point(0, 0);
	private static final float[] tempFloatPointer = new float[1];

	private Game game;
	private ImageView background;
	private BackgroundCloudView bgClouds;
	private CloudView clouds;

	/**
	 * Indexed by guess number 0 to 3. A null slot means no guess is shown there, and showBonuses
	 * turns every null slot into a bonus multiplier.
	 */
	private FloatingGuessView[] floatingGuessViews = new FloatingGuessView[4];

	private MainWordDisplay mainWordDisplay;

	private ScoreDisplay scoreDisplay;

	private CorrectCounter correctCounter;

	private LifeDisplay lifeDisplay;

	private BottomPanel bottomPanel;

	private GrayingBouncyButton pauseButton;

	private ActionRunner runner;

	private StartOverConfirmView startOverConfirmView;

	private StreakDisplayView streakDisplayView;

	private ImageView theSprite;

	private ImageView wordSprite;

	private ImageView wasSprite;

	private Point theCenter;

	private Point wordCenter;

	private Point wasCenter;

	private int backgroundCropHeightGameplay, backgroundCropHeightGameOver, backgroundCropHeightMenu, backgroundCropHeightInfo;

	/**
	 * Indexed by bonus number, which counts up from 0 as empty guess slots are found. Sprite i
	 * uses the "x(i+2)" images.
	 */
	private ImageView[] bonusMultiplierSprites = new ImageView[4];

	private ImageView[] bonusMultiplierGlowSprites = new ImageView[4];

	/**
	 * Indexed by guess slot, not by bonus number: a bonus appears where the empty slot's guess
	 * would have floated.
	 */
	private Point[] bonusMultiplierLocations = new Point[4];

	/**
	 * Sound i is "x(i+1).ogg", one entry below the matching sprite's number.
	 */
	private SoundEffect[] bonusMultiplierSounds = new SoundEffect[4];

	private GameOverScreen gameOverScreen;
	private GamePausedScreen gamePausedScreen;
	private MainMenuScreen menuScreen;

	/**
	 * Whether the banner should be visible. sceneWillDisappear leaves it untouched so that
	 * sceneDidAppear can restore the banner.
	 */
	private boolean adsShown = false;
	/**
	 * One of the SCREEN_* values. It is -1 only until the constructor sets SCREEN_MENU.
	 */
	private int currentScreen = -1;
	private InterstitialAdPoint ratePopup;

	/**
	 * Static, so it spans scene instances. Once set, the interval key changes from
	 * firstTimeInterval to timeInterval, and timing is measured from the last interstitial instead
	 * of from app launch.
	 */
	private static boolean shownInterstitial = false;

	public GameScene()
	{
		// Builds the scene around the shared Game instance.
		this(Game.getGame());
	}

	public GameScene(Game g)
	{

		// Recorded once per process, at the first construction. Before any interstitial has been
		// shown, the first one is timed from this moment.
		if(appLaunchTime == 0)
			appLaunchTime = System.currentTimeMillis();
		// The banner is added to the scene itself through super, not to the container, so it does
		// not scale with the gameplay. It starts transparent and ignores touches until
		// waitThenShowBannerAdPoint puts it on screen.
		if(MainApplication.getMainApplication().hasAds()) {
			Dictionary layoutDict = Layout.getDefaultProperties().getChildDictionary("GameScene", false);
			bannerMaxHeight = layoutDict.getInt("bannerMaxHeight");
			bannerAdPoint = new BannerAdPoint("gamescreen_banner", (int)Director.screenSize.width,bannerMaxHeight);
			bannerAdPoint.setDelegate(this);
			bannerAdPoint.setAdAlignment(AnchorAlignment.TOP_CENTER);
			super.insertSubview(bannerAdPoint.getView(), 0);
			super.bringSubviewToFront(bannerAdPoint.getView());
			bannerAdPoint.getView().setOpacity(0.0f);
			bannerAdPoint.getView().setInteractionEnabled(false);
			// After a purchase notification, the banner, interstitial and container squish are
			// removed through adjustLayoutForRemovingAds.
			adsRemovedNotificationObject = NotificationCenter.getDefaultCenter().addObserver("WSGamePurchasedNotification",null, new NotificationRunnable()
			{
				public void run(Notification note)
				{
					adjustLayoutForRemovingAds();
				}
			});
		}

		// When the inbox view closes, key events come back to this scene, but only if it is still
		// the current scene.
		inboxClosingNotificationObject = NotificationCenter.getDefaultCenter().addObserver(
				"CSInboxManagerInboxViewDidDisappearNotification", null,
				new NotificationRunnable() {
					public void run(Notification note)
					{
						if(Director.getCurrentScene() == GameScene.this){
							Director.getKeyWindow().setSendKeyEvents(GameScene.this, true);
						}
					}
				});
			
		
		game = g;
		// Registers with the game and with its current round separately. roundChanged later moves
		// the round listener over to each new round.
		game.addListener(this);
		game.getCurrentRound().addListener(this);

		background = new ImageView("background.ctx");
		// The background goes to the scene's index 0 through super, so it sits beneath the
		// container created next.
		super.insertSubview(background, 0);

		// Must run before any addSubview call, because the overridden addSubview forwards to
		// containerView, which is null until this runs.
		initializeContainerView();
		
		bgClouds = new BackgroundCloudView();
		addSubview(bgClouds);

		// The particle scale fits the nominal screen to a 600 by 1024 layout on the tighter axis.
		// For example, 768 by 1024 gives scaleX 1.28 and scaleY 1.0, so the scale is 1.0.
		float scaleX = Director.nominalScreenSize.width / 600;
		float scaleY = Director.nominalScreenSize.height / 1024;
		float particleScaleFactor = Math.min(scaleX, scaleY);

		frontParticles = new ParticleSystem2D();
		frontParticles.setScale(particleScaleFactor);
		rearParticles = new ParticleSystem2D();
		rearParticles.setScale(particleScaleFactor);

		TextureAtlas particles = TextureAtlas.getAtlasNamed("particles.atlas");
		frontParticles.setAtlas(particles);
		rearParticles.setAtlas(particles);

		mainWordDisplay = new MainWordDisplay(this);

		scoreDisplay = new ScoreDisplay();
		correctCounter = new CorrectCounter();
		lifeDisplay = new LifeDisplay(this);

		// The order of addSubview sets the stacking order: background clouds, rear particles,
		// clouds, bottom panel and so on, with frontParticles added last so it draws on top.
		// insertSubviewAbove and insertSubviewBelow later use bgClouds and clouds as anchor
		// layers.
		addSubview(rearParticles);
		clouds = new CloudView();
		addSubview(clouds);

		bottomPanel = new BottomPanel(this);
		addSubview(bottomPanel);
		// A restored round may already hold guesses. For example, 2 guesses made shows 3
		// remaining.
		bottomPanel.getGuessRemainingCounter().setGuessesRemaining(5 - game.getCurrentRound().getGuessCount(), false);
		resetGuessInputView();

		pauseButton = new GrayingBouncyButton("GameScene.pauseButton");
		pauseButton.logEventOnTap("Game Screen - Pause");
		// The pause button is counter-scaled so it keeps its proportions while the container is
		// squished for a banner.
		addInverseSquishItem(pauseButton);
		pauseButton.addListener(new Button.Listener() {
			@Override
			public void buttonClicked(Button button) {
				// Logs the seconds left for the current guess, the guess number, the round and the
				// lives before pausing.
				AnalyticsHelper.logAnalyticsEvent("Game Paused", Utilities.makeHashtableWithObjectsAndKeys(
						String.valueOf(MathUtilities.roundDynamic((int)(game.getTimePerGuess() - game.getCurrentRound().getTimeElapsed()))), "timeLeftForCurrentGuess",
						String.valueOf(game.getCurrentRound().getGuessCount()), "currentGuessNumber",
						String.valueOf(game.getCurrentRoundNumber()), "round",
						String.valueOf(MathUtilities.roundDynamic(game.getLives())), "lives"));
				pauseGame(true);
			}
		});

		// Gameplay code here relies on actions added to this runner playing one after another. The
		// tutorial detaches it with removeFromNode so queued gameplay waits, then attaches it
		// again.
		runner = new ActionRunner(false);
		startOverConfirmView = new StartOverConfirmView();

		addEventHandler(CheatCodes.SHARED_INSTANCE);

		runner.addToNode(this);

		streakDisplayView = new StreakDisplayView();

		theSprite = new ImageView("the.ctx");
		wordSprite = new ImageView("word.ctx");
		wasSprite = new ImageView("was.ctx");
		theSprite.setAnchorPoint(0.5f, 0.5f);
		wordSprite.setAnchorPoint(0.5f, 0.5f);
		wasSprite.setAnchorPoint(0.5f, 0.5f);

		// Loads the four bonus multipliers: sprites and glows x2 to x5, and sounds x1 to x4.
		for(int i = 0; i < 4; i++)
		{
			bonusMultiplierSprites[i] = new ImageView("x" + (i + 2) + ".ctx");
			bonusMultiplierGlowSprites[i] = new ImageView("x" + (i + 2) + "_glow.ctx");
			bonusMultiplierSprites[i].setAnchorPoint(0.5f, 0.5f);
			bonusMultiplierGlowSprites[i].setAnchorPoint(0.5f, 0.5f);
			bonusMultiplierSounds[i] = SoundEffect.getSoundEffectNamed("x" + (i + 1) + ".ogg");
		}

		// Needs the word sprites and the pause button created above, because it reads the sprites'
		// sizes and positions the button.
		setupGameScene();

		// Starts in menu crop, with the clouds and bottom panel placed for the loading layout.
		setCropMode(MODE_MENU);
		clouds.setPositionFromMode(MODE_LOADING);
		bottomPanel.setPositionFromMode(MODE_LOADING);

		gameOverScreen = new GameOverScreen(this);
		gamePausedScreen = new GamePausedScreen(this);
		menuScreen = new MainMenuScreen(this);

		// Rebuilds floating guess views for a restored round. They are not attached here;
		// getAnimateInGuessesAction inserts them when gameplay is shown.
		configureForLoadedGame();

		addSubview(frontParticles);

		MainApplication.setGameScene(this);

		// Gameplay input stays off until an addGoAction chain turns it on.
		setGameUIInteractionEnabled(false);
		setupRateInterstitial();
		currentScreen = SCREEN_MENU;
		// On a screen narrower than the nominal layout, shifts the scene left by half the
		// difference to center it. For example, nominal 600 on a 540 screen gives x = -30.
		if(Director.nominalScreenSize.width > Director.screenSize.width) {
			super.setX((Director.screenSize.width - Director.nominalScreenSize.width) / 2.0f);
		}
	}

	public void sceneDidAppear(boolean animated)
	{
		super.sceneDidAppear(animated);
		Director.getKeyWindow().setSendKeyEvents(this, true);
		// Only the first appearance with ads preloads an interstitial, on the main thread.
		if(MainApplication.getMainApplication().hasAds() && isFirstTimeShowingScene){
			isFirstTimeShowingScene = false;
			Director.runOnMainThread(new Runnable(){
				public void run(){
					getInterstitialAdPoint().requestInterstitialAd();
				}
			});
		}
		// Restores the banner and container squish when returning to gameplay. On any other
		// screen, clears a banner left from before.
		if(adsShown && MainApplication.getMainApplication().hasAds() && currentScreen == SCREEN_GAMEPLAY){
			adjustContainerForAdHeight(getBannerHeight(),true);
			waitThenShowBannerAdPoint();
		}else if(adsShown && MainApplication.getMainApplication().hasAds() && currentScreen != SCREEN_GAMEPLAY){
			hideAds();
		}
	}

	public void sceneWillDisappear(boolean animated)
	{
		super.sceneWillDisappear(animated);
		Director.getKeyWindow().setSendKeyEvents(this, false);
		if(bannerAdPoint != null) {
			bannerAdPoint.setViewOnScreen(false);
		}
		// Snaps the container to full height without animation and leaves adsShown alone, so
		// sceneDidAppear can bring the banner back.
		adjustContainerForAdHeight(0.0f,false);
	}

	public int getCurrentVisibleAdHeight(){
		// Zero unless ads exist, the banner is meant to show and the banner point still exists.
		return (MainApplication.getMainApplication().hasAds() && adsShown && bannerAdPoint != null)
				? (int)bannerAdPoint.getView().getHeight() : 0;
	}

	private void showAds() {
		// Banners show only on the gameplay screen.
		if(MainApplication.getMainApplication().hasAds() && currentScreen == SCREEN_GAMEPLAY) {
			adsShown = true;
			adjustContainerForAdHeight(getBannerHeight(), true);
			waitThenShowBannerAdPoint();
		}
	}

	private void hideAds() {
		// Does nothing while currentScreen is gameplay. setCurrentScreen calls this only after
		// switching away from it.
		if(currentScreen != SCREEN_GAMEPLAY) {
			adsShown = false;
			adjustContainerForAdHeight(0.0f,true);
			if(bannerAdPoint != null) {
				bannerAdPoint.setViewOnScreen(false);
			}
		}
	}

	public void adDidReceiveAd(AdPoint p){
	}
	/**
	 * Views that get the inverse of the container's vertical scale, so they keep their shape while
	 * the container is squished.
	 */
	List<InverseSquishable> thingsToInverseSquish = new ArrayList<InverseSquishable>();
	public void addInverseSquishItem(InverseSquishable item){
		thingsToInverseSquish.add(item);
		// Applies the current inverse at once. For example, a container scaleY of 0.9 gives the
		// new item a squish of about 1.111.
		float currentScale = containerView.getScaleY();
		float inverseScale = 1.0f / currentScale;
		item.setSquishAmount(inverseScale);
	}

	public void removeInverseSquishItem(InverseSquishable item){
		thingsToInverseSquish.remove(item);
	}

	private int getBannerHeight(){
		return bannerMaxHeight;
	}

	public void adjustContainerForAdHeight(float adHeight,boolean animate){
		// For example, a nominal height of 1024 and a banner of 100 give scale 0.902 and an
		// inverse of about 1.109. If the container is already at that scale, nothing happens.
		float desiredScale = (Director.nominalScreenSize.height - adHeight) / Director.nominalScreenSize.height;
		if(containerView.getScaleY() != desiredScale) {
			// Ends any running scale first, so the new animation starts from a settled scale
			// rather than fighting one in progress.
			containerView.finishAllActions();
			float inverseScale = 1.0f / desiredScale;

			if(animate) {
				ArrayList<Action> scalingActions = new ArrayList<Action>();
				scalingActions.add(new ScaleYAction(containerView, 0.5f, containerView.getScaleY(), desiredScale));
				for(InverseSquishable item : thingsToInverseSquish){
					item.finishAllActions();
					scalingActions.add(new InverseSquishAction(item, 0.5f, inverseScale));
				}
				// Shrinking for an ad waits AD_TRANSITION_WAIT_TIME first. Growing back (ad height
				// 0) starts at once. The container scale and every inverse squish then run
				// together over 0.5 s.
				containerView.addAction(new SequenceAction(
						new WaitAction(adHeight == 0.0f ? 0.0f : AD_TRANSITION_WAIT_TIME),
						new CompositeAction(scalingActions)));
			}else{
				containerView.setScaleY(desiredScale);
				for(InverseSquishable item : thingsToInverseSquish){
					item.finishAllActions();
					item.setSquishAmount(inverseScale);
				}
			}
		}
	}

	private void waitThenShowBannerAdPoint(){
		// Waits 1.0 s, which is the 0.5 s pause plus the 0.5 s scale, before showing the banner.
		// The action runs on containerView.
		containerView.addAction(new SequenceAction(new WaitAction(AD_TRANSITION_TIME * 2), new CallFunctionAction(new Runnable(){
			public void run(){
				bannerAdPoint.setViewOnScreen(true);
			}
		})));
	}

	public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint p,float[] newDelay){
		// Always keeps asking for an ad and leaves newDelay unchanged.
		return true;
	}

	public void adClicked(AdPoint p){

	}

	public void adWillShowModalView(AdPoint p){
		// Freezes update while an ad's modal view is up, so the game timer and animations don't
		// run behind it. adDidHideModalView resumes them.
		stoppingUpdate = true;
	}

	public void adDidShowModalView(AdPoint p){

	}

	public void adWillHideModalView(AdPoint p){

	}

	public void adDidHideModalView(AdPoint p){
		stoppingUpdate = false;
	}

	public void resetForNewGame(Game newGame)
	{
		// Detaches from the old game and its round before replacing game, so the old objects stop
		// calling back into this scene.
		game.removeListener(this);
		game.getCurrentRound().removeListener(this);

		game = newGame;

		mainWordDisplay.updateDisplay();
		// Each new game starts with its first letter revealed.
		game.getCurrentRound().revealLetter(0);

		game.addListener(this);
		game.getCurrentRound().addListener(this);

		scoreDisplay.updateInstantaneously();
		correctCounter.updateDisplay(false);
		lifeDisplay.resetDisplay();

		bottomPanel.reset();
		resetGuessInputView();
		bottomPanel.getGuessInputView().resetView();

		// Drops the previous game's floating guesses from the screen and empties every slot.
		for(int i = 0; i < floatingGuessViews.length; i++) {
			if(floatingGuessViews[i] != null) {
				floatingGuessViews[i].removeFromParent();
				floatingGuessViews[i] = null;
			}
		}
	}

	private void configureForLoadedGame()
	{
		Round round = game.getCurrentRound();
		int count = round.getGuessCount();
		// Slot i gets guess i. This relies on a restored round having at most four guesses, the
		// size of floatingGuessViews.
		for(int i = 0; i < count; i++) {
			floatingGuessViews[i] = new FloatingGuessView(round.getGuess(i), i);
		}
	}

	private void setupGameScene()
	{
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene", false);

		// Each screen mode has its own background crop height read from the layout file.
		// setCropMode chooses among them.
		backgroundCropHeightGameplay = Utilities.getIntYValue(dict, "gameplayBackgroundCropHeight");
		backgroundCropHeightGameOver = Utilities.getIntYValue(dict, "gameOverBackgroundCropHeight");
		backgroundCropHeightMenu = Utilities.getIntYValue(dict, "menuBackgroundCropHeight");
		backgroundCropHeightInfo = Utilities.getIntYValue(dict, "infoBackgroundCropHeight");

		theCenter = Utilities.getPoint(dict, "theCenter");
		wordCenter = Utilities.getPoint(dict, "wordCenter");
		wasCenter = Utilities.getPoint(dict, "wasCenter");

		// Shifts each center point by half a pixel where its sprite's size is odd, so the
		// center-anchored sprite lands on whole pixels.
		adjustPointForCenterAnchoredSprite(theCenter, theSprite);
		adjustPointForCenterAnchoredSprite(wordCenter, wordSprite);
		adjustPointForCenterAnchoredSprite(wasCenter, wasSprite);

		pauseButton.setPosition(Utilities.getPoint(dict, "pauseButtonPos"));

		// The layout list must hold at least four points, or get(i) throws.
		List<Point> bonusMultiplierLocationObjects = Utilities.getListOfPoints(dict, "bonusMultiplierLocations");
		for(int i = 0; i < bonusMultiplierLocations.length; i++) {
			bonusMultiplierLocations[i] = bonusMultiplierLocationObjects.get(i);
		}
	}

	/**
	 * MODE_* values choose crop and panel layouts. SCREEN_* values below track the visible screen
	 * and share the numbers 0 to 3.
	 */
	public static final int MODE_GAMEPLAY = 0;
	public static final int MODE_GAME_OVER = 1;
	public static final int MODE_PAUSED = 2;
	public static final int MODE_MENU = 3;
	public static final int MODE_LOADING = 4;
	public static final int MODE_INFO = 5;

	public static final int SCREEN_GAMEPLAY = 0;
	public static final int SCREEN_GAME_OVER = 1;
	public static final int SCREEN_PAUSED = 2;
	public static final int SCREEN_MENU = 3;

	/**
	 * Static and -1 until the first setCropMode call. At -1 no "View Hidden" event is logged.
	 */
	public static int currentCrop = -1;
	void setCropMode(int mode)
	{
		// Logs the mode being left, then, after switching, the mode entered, so each mode change
		// pairs a hidden event with a shown event.
		if(currentCrop != -1){
			switch(currentCrop){
				case MODE_GAMEPLAY:
					Analytics.logEvent("View Hidden", "Game", "viewname");
					break;
				case MODE_GAME_OVER:
					Analytics.logEvent("View Hidden", "GameOverScreen", "viewname");
					break;
				case MODE_PAUSED:
					Analytics.logEvent("View Hidden", "GamePausedScreen", "viewname");
					break;
				case MODE_MENU:
					Analytics.logEvent("View Hidden", "MainMenu", "viewname");
					break;
				case MODE_LOADING:
					Analytics.logEvent("View Hidden", "Loading", "viewname");
					break;
				case MODE_INFO:
					Analytics.logEvent("View Hidden", "AboutMenu", "viewname");
			}
		}
		int cropHeight;

		// Paused, loading and gameplay all share the gameplay crop height.
		switch(mode){
			case MODE_GAME_OVER:
				cropHeight = backgroundCropHeightGameOver;
				break;
			case MODE_MENU:
				cropHeight = backgroundCropHeightMenu;
				break;
			case MODE_INFO:
				cropHeight = backgroundCropHeightInfo;
				break;
			default:
				cropHeight = backgroundCropHeightGameplay;
				break;
		}
		// Insets the background by the nominal height minus the crop height. For example, a height
		// of 1024 and a crop of 700 give an inset of 324.
		background.setEdgeInsets(0, 0, Director.nominalScreenSize.height - cropHeight, 0);

		clouds.setCropMode(mode);
		currentCrop = mode;
		switch(currentCrop){
			case MODE_GAMEPLAY:
				Analytics.logEvent("View Shown", "Game", "viewname");
				break;
			case MODE_GAME_OVER:
				Analytics.logEvent("View Shown", "GameOverScreen", "viewname");
				break;
			case MODE_PAUSED:
				Analytics.logEvent("View Shown", "GamePausedScreen", "viewname");
				break;
			case MODE_MENU:
				Analytics.logEvent("View Shown", "MainMenu", "viewname");
				break;
			case MODE_LOADING:
				Analytics.logEvent("View Shown", "Loading", "viewname");
				break;
			case MODE_INFO:
				Analytics.logEvent("View Shown", "AboutMenu", "viewname");
		}
	}

	// Odd-sized centered sprites get their center shifted by half a pixel.
	private void adjustPointForCenterAnchoredSprite(Point p, ImageView v)
	{
		// Sizes are truncated to int before the odd test, and the point is changed in place. For
		// example, a width of 37 adds 0.5 to x.
		int width = (int) v.getWidth();
		int height = (int) v.getHeight();
		if((width & 1) == 1) {
			p.x += 0.5f;
		}
		if((height & 1) == 1) {
			p.y += 0.5f;
		}
	}

	/**
	 * Set while an ad shows a modal view. The whole per-frame update is skipped while it is true.
	 */
	private boolean stoppingUpdate = false;
	public void update(float dt)
	{
		if(!stoppingUpdate) {
			// The scene's children and the game both advance by the same time-scaled step, so the
			// cheat's time factor speeds up or slows animations and the timer together.
			float distortedTime = dt * CheatCodes.timeDistortionFactor;
			super.update(distortedTime);

			game.update(distortedTime);

			// Runs after the views have moved this frame, keeping the floating guesses from
			// overlapping.
			FloatingGuessView.doCollisionAvoidance(floatingGuessViews);
		}
	}

	public void doSubmit()
	{
		GuessInputView guessInputView = bottomPanel.getGuessInputView();
		String guess = guessInputView.getText();
		// A guess the validator rejects is not submitted; only the shake and not-in-dictionary
		// animation play.
		if(!game.getGuessValidator().validateGuess(guess, game.getCurrentRound())) {
			doNotInDictionaryAnimation();
		}else {
			bottomPanel.removeHiddenMisplacedLetters();
			bottomPanel.setSubmitDisabled(true);
			bottomPanel.getHud().setTimerFrozen(true);
			Round round = game.getCurrentRound();
			setTimerRunning(false);
			// Read before submitGuess, so this is the zero-based index of the guess being made.
			// Index 4 is the fifth and last guess.
			int guessNumber = round.getGuessCount();
			round.submitGuess(guess);
			// makeSubmitAction writes the time when its flashing and scoring finish into
			// tempFloatPointer[0]. The chains that follow are timed against that value.
			Action submitAction = makeSubmitAction(guess, tempFloatPointer);
			float totalDuration = tempFloatPointer[0];
			if(guess.equals(round.getSecretWord())) {
				doCorrectAnimation(guess, submitAction, totalDuration);
			}else {
				setGameUIInteractionEnabled(false);
				// On the fifth wrong guess, the life-loss chain gets driftTime totalDuration minus
				// 0.5 and a 0.5 sign delay, so its smack-off starts exactly at totalDuration.
				if(guessNumber < 4) {
					doNormalGuessAnimation(guess, submitAction, totalDuration);
				}else {
					animateLoseLifeAndMoveToNextRoundOrGameOverScreen(false, submitAction, totalDuration - 0.5f, 0.5f);
				}
			}
		}
	}

	private void doNormalGuessAnimation(final String guess, Action submitAction, float totalDuration)
	{
		GuessInputView guessInputView = getGuessInput();
		// The guess was already submitted, so the count minus one is this guess's slot.
		int guessNumber = game.getCurrentRound().getGuessCount() - 1;
		final Action animateGuessEntryIn = guessInputView.getAnimateInAction();
		// Each delayed piece waits totalDuration minus its own length, so all of them end
		// together. For example, a total of 3.0 and an entry animation of 0.8 give a wait of 2.2.
		Action delayedGuessEntryIn = new SequenceAction(new WaitAction(totalDuration - animateGuessEntryIn.getDuration()), animateGuessEntryIn);

		Action tallyAction = scoreDisplay.getTallyPointsAction();
		Action delayedTally = new SequenceAction(new WaitAction(totalDuration - tallyAction.getDuration()), tallyAction);

		final FloatingGuessView guessView = floatingGuessViews[guessNumber] = new FloatingGuessView(guess, guessNumber);
		final Action animateGuessIn = guessView.getAnimateInAction();
		Action delayedGuessIn = new SequenceAction(new WaitAction(totalDuration - animateGuessIn.getDuration()), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				insertSubviewAbove(guessView, bgClouds);
				SoundEffect.getSoundEffectNamed("guess_to_word_bank.ogg").play();
			}
		}), animateGuessIn);

		// The input field is cleared 0.5 s in, while the submit effects keep playing. addGoAction
		// is queued after this composite so input returns only once it ends.
		Action compositeSubmit = new CompositeAction(submitAction, new SequenceAction(new WaitAction(0.5f), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				resetGuessInputView();
			}
		})), delayedGuessEntryIn, delayedGuessIn, delayedTally);
		runner.addAction(compositeSubmit);
		addGoAction(false);
	}

	private void doCorrectAnimation(final String guess, Action submitAction, float totalDuration)
	{
		// Calls gotoNextRound right away, so code that runs later in this chain
		// (resetGuessInputView, revealLetter) sees the new round.
		setGameUIInteractionEnabled(false);

		// Read before the round changes. For example, a correct second guess leaves 3 remaining.
		final int guessesRemaining = 5 - game.getCurrentRound().getGuessCount();
		game.gotoNextRound();
		// Built now, while floatingGuessViews still holds the finished round. The runnable below
		// clears those slots later. Solved on guess 2, slot 0 holds a guess and slots 1 to 3 are
		// empty, so three bonuses show.
		Action showBonusAction = showBonuses(0.55f, guessesRemaining);

		Action showStreakAction = getShowStreakAction(showBonusAction);

		// After the submit animation, the HUD plays its correct effect, the word blinks 0.1 s
		// later, and at 1.3 s the word is smacked off while the flying letters, bonuses, streak
		// and round-advance tally begin.
		Action correctAnimation = new CompositeAction(getDisableUIElementsAction(), submitAction, new SequenceAction(new WaitAction(totalDuration),
				new CompositeAction(
				bottomPanel.getHud().getCorrectAction(),
				new SequenceAction(new WaitAction(0.1f), mainWordDisplay.getDisplayBlinkAction()),
				new SequenceAction(new WaitAction(1.3f), new CompositeAction(mainWordDisplay.getSmackOffAction(), new CallFunctionAction(new Runnable() 
				{
					public void run()
					{
						SoundEffect.getSoundEffectNamed("correct_word_smack.ogg").play();
						Label[] afterImage = new Label[5];
						Dictionary afterImageLabelDict = Layout.getDefaultProperties().getChildDictionary("GameScene.MainWordDisplay", false);
						Font afterImageFont = afterImageLabelDict.getFont("afterImageFont");
						for(int i = 0; i < 5; i++) {
							// Each solved letter becomes a flying letter placed at its display
							// position, converted into container coordinates. It pops from 1 to
							// 1.3, falls and is removed.
							FlyingLetter letter = new FlyingLetter(guess.substring(i, i + 1), 2);
							Point center = mainWordDisplay.getLetterCenter(i);

							insertSubviewBelow(letter, clouds);

							convertPoint(center, mainWordDisplay, containerView, tempPoint);
							letter.setPosition(tempPoint);

							Action fallAction = letter.getFallAction(tempPoint, i);
							// Only the first letter's fall carries the bounce sound, so five
							// landings give one sound.
							if(i == 0) {
								letter.addAction(new SequenceAction(new WaitAction(fallAction.getDuration()), new SoundAction("correct_letter_bounce.ogg")));
							}
							letter.addAction(new SequenceAction(new WaitAction(0.5f / 15), new ScaleAction(letter, 0.5f / 15, 1, 1.3f), fallAction,
									new RemoveFromParentAction(letter)));
							// An after-image label stays where each letter was, grows and shrinks,
							// then fades over its own AFTERIMAGE_FADE_TIME.
							afterImage[i] = new Label();
							afterImage[i].setText(guess.substring(i, i + 1));
							afterImage[i].setFont(afterImageFont);
							afterImage[i].sizeToFit();
							afterImage[i].setAnchorPoint(0.5f, 0.5f);
							afterImage[i].setPosition(tempPoint);

							insertSubviewAbove(afterImage[i], bgClouds);

							afterImage[i].addAction(new SequenceAction(new WaitAction(0.5f / 15), new ScaleAction(afterImage[i], 0.5f / 15, 1, 1.3f), new ScaleAction(
									afterImage[i], 3.5f / 15, 1.3f, 1f), new WaitAction(1.0f / 15), new FadeAction(afterImage[i], AFTERIMAGE_FADE_TIME[i], 0), new RemoveFromParentAction(
									afterImage[i])));
						}
						// Guesses leave after 33/60 s. Slots are cleared at once so the new round
						// starts empty; each view keeps its own animate-out action.
						float delay = 33f / 60;
						animateOutGuesses(delay, true);
						for(int i = 0; i < floatingGuessViews.length; i++) {
							floatingGuessViews[i] = null;
						}
						bottomPanel.getHud().updateBonusBar();
						resetGuessInputView();
						Game.getGame().getCurrentRound().revealLetter(0);
					}
				}), showBonusAction, showStreakAction,
				getRoundAdvanceTallyAction(true, Math.max(showBonusAction.getDuration(), showStreakAction.getDuration()))))
				)));
		runner.addAction(correctAnimation);
		addGoAction(true);
	}

	private Action getShowStreakAction(Action showBonusAction)
	{
		Action showStreakAction;
		int streakLength = game.getCurrentStreakLength();
		// Streaks of 5 or more get the streak display. It starts 7/15 s before the bonuses end,
		// but no sooner than 0.9 s. For example, bonuses of 1.2 s give 0.733, raised to 0.9.
		if(streakLength >= 5) {
			float time = showBonusAction.getDuration() - 7f / 15;
			if(time < 0.9f) {
				time = 0.9f;
			}
			showStreakAction = new SequenceAction(new WaitAction(time), new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					correctCounter.updateDisplay(true);
					insertSubviewBelow(streakDisplayView, clouds);
				}
			}), streakDisplayView.getStreakAction(streakLength), new RemoveFromParentAction(streakDisplayView));
		}else {
			// Shorter streaks only update the counter, with no delay.
			showStreakAction = new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					correctCounter.updateDisplay(true);
				}
			});
		}
		return showStreakAction;
	}

	private Action makeSubmitAction(final String guess, float[] totalTime)
	{
		GuessInputView guessInputView = getGuessInput();
		final Round round = game.getCurrentRound();
		// The guess is already submitted, so this is its slot. The counter shows 5 - guessNumber -
		// 1; for example, the first guess shows 4 remaining.
		final int guessNumber = round.getGuessCount() - 1;
		Vector<Action> actions = new Vector<Action>();
		actions.addElement(bgClouds.getFlashAction());
		Action flash = mainWordDisplay.getFlashAnimation(guess);
		actions.addElement(flash);
		actions.addElement(bottomPanel.getGuessRemainingCounter().setGuessesRemaining(5 - guessNumber - 1, true));
		// The rejection and misplaced-letter effects start after the word's flash. Each later
		// effect adds to this delay.
		float delay = flash.getDuration();
		int[] annotations = round.getAnnotationsForGuess(guessNumber);
		int correctLetterCount = 0;
		boolean playSoundBecauseThisIsTheFirstLetterMarkedAsCorrect = true;
		final boolean guessCorrect = guess.equals(round.getSecretWord());
		for(int i = 0; i < 5; i++) {
			actions.addElement(mainWordDisplay.getLetterBounceAction(i, guess.charAt(i)));
			// An annotation of 0 gets the correct-letter burst here. Letter 0 is skipped unless
			// the whole guess is correct, because every round reveals letter 0 at its start. Only
			// the first burst plays its sound.
			if(annotations[i] == 0) {
				if(i > 0 || guessCorrect) {
					actions.addElement(mainWordDisplay.getCorrectLetterBurstAction(i, false, guessCorrect,
							playSoundBecauseThisIsTheFirstLetterMarkedAsCorrect));
					playSoundBecauseThisIsTheFirstLetterMarkedAsCorrect = false;
					correctLetterCount++;
				}
			}
		}
		if(guessCorrect) {
			actions.addElement(new SequenceAction(new WaitAction(0.39f), new SoundAction("correct_guess_zap.ogg")));
		}
		// Any bursts push the later effects back 0.3 s.
		if(correctLetterCount > 0) {
			delay += 0.3f;
		}

		actions.addElement(new SoundAction("submit_guess.ogg"));

		boolean firstWrong = true;
		// Letters annotated 2, and letters annotated 1 that shouldMarkAsMisplaced turns down, fall
		// away as rejected letters 0.15 s apart. For example, with a flash of 1.0 and one burst,
		// rejections start at 1.3 and 1.45.
		for(int i = 0; i < 5; i++) {
			if(annotations[i] == 2
					|| (annotations[i] == 1 && !shouldMarkAsMisplaced(guess, i))) {
				final FlyingLetter rejectedLetter = new FlyingLetter(guess.substring(i, i + 1), 1);
				Point center = mainWordDisplay.getLetterCenter(i);
				View.convertPoint(center, mainWordDisplay, containerView, tempPoint);
				Action rejectAction = rejectedLetter.getFallAction(tempPoint, i);
				// tempPoint is overwritten by the following iterations before this runnable fires,
				// so its coordinates are copied into finals here and restored inside the runnable.
				final int centerX = (int) tempPoint.x;
				final int centerY = (int) tempPoint.y;
				final int theIndex = i;
				final boolean wasFirstWrong = firstWrong;
				firstWrong = false;
				// Add an arc to the actions for the rejection animation
				actions.addElement(new SequenceAction(new WaitAction(delay), new CompositeAction(mainWordDisplay.getPopUpAnimation(i),
						new SequenceAction(new CallFunctionAction(new Runnable()
						{
							public void run()
							{
								tempPoint.x = centerX;
								tempPoint.y = centerY;
								addWrongMarks(tempPoint);
								// Only the first rejected letter buzzes, so several wrong letters
								// don't stack the sound.
								if(wasFirstWrong){
									SoundEffect.getSoundEffectNamed("wrong_letter_buzz.ogg").play();
								}
								insertSubviewBelow(rejectedLetter, clouds);
								bottomPanel.getKeyboard().updateKey(guess.charAt(theIndex));
							}
						}), rejectAction, new RemoveFromParentAction(rejectedLetter)))));
				delay += 0.15f;
			}
		}
		// Misplaced letters start 0.1 s after the last rejection.
		delay += 0.1f;

		Action lastMisplacedLetterAction = null;
		for(int i = 0; i < 5; i++) {
			if(annotations[i] == 1 && shouldMarkAsMisplaced(guess, i)) {
				// Each misplaced letter flies to the free holder slot nearest its position in the
				// word, then fades in there.
				int slot = bottomPanel.getNearestUnoccupiedSlot(i - 1);
				final FlyingLetter misplacedLetter = new FlyingLetter(guess.substring(i, i + 1), 0);
				Point center = mainWordDisplay.getLetterCenter(i);
				View.convertPoint(center, mainWordDisplay, containerView, tempPoint);
				misplacedLetter.setPosition(tempPoint);
				Action rejectAction = misplacedLetter.getFallAction(tempPoint, slot);
				Action fadeInLetter = bottomPanel.addMisplacedLetter(guess.charAt(i), slot, true);

				// The trail particles run for the fall's duration plus the producer's lifespan
				// value, so the last particles can finish after the letter lands.
				// BindParticlePathAction keeps the emitter on the flying letter.
				ParticleProducer producer = new ParticleProducer("possible_letter.particle");
				float duration = rejectAction.getDuration();
				producer.addKeyFrame(17, duration, 0);
				float lifespan = producer.getFloatProperty(18, 0);
				producer.setSequenceLength(duration + lifespan);
				final ParticleProducer finalProducer = producer;
				Action bindParticleLocationAction = new BindParticlePathAction(rejectAction.getDuration(), finalProducer, misplacedLetter, frontParticles.getScaleX());
				lastMisplacedLetterAction = new SequenceAction(new WaitAction(delay), new CompositeAction(mainWordDisplay.getPopUpAnimation(i),
						new SequenceAction(new CallFunctionAction(new Runnable()
						{
							public void run()
							{
								insertSubviewAbove(misplacedLetter, bottomPanel);
								frontParticles.addProducer(finalProducer);
								SoundEffect.getSoundEffectNamed("correct_letter_ding.ogg").play();
								SoundEffect.getSoundEffectNamed("right_letter_wrong_spot.ogg").play();
							}
						}), new CompositeAction(rejectAction, bindParticleLocationAction), new RemoveFromParentAction(misplacedLetter),
								new SoundAction("letter_pop_in.ogg"), fadeInLetter)));
				actions.addElement(lastMisplacedLetterAction);
				delay += 0.15f;
			}
		}
		// Only the last misplaced letter of a guess can trigger the one-time tutorial, which waits
		// until that letter has landed.
		if(lastMisplacedLetterAction != null && !TutorialScene.isItemRead(5)) {
			actions.addElement(getShowMisplacedLetterTutorialAction(lastMisplacedLetterAction));
		}

		Action flashAndScore = new CompositeAction(actions);
		// The flashing and scoring start 0.5 s into the returned composite, so 0.5 s is added. For
		// example, a length of 2.4 gives a total of 2.9.
		totalTime[0] = flashAndScore.getDuration() + 0.5f;
		// Runs at the same time as the flashing and scoring: the input's submit effect, the button
		// glow, the clouds parting at 1/3 s, and, at about 0.418 s, a white launch burst behind
		// each of the five letters in rear-particle coordinates.
		return new CompositeAction(guessInputView.getSubmitAction(), bottomPanel.getSubmitGlowAction(),
				new SequenceAction(new WaitAction(0.33333333f), clouds.getPartAction()),
				new SequenceAction(new WaitAction(0.41770577f), new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						for(int i = 0; i < 5; i++) {
							Point letterCenter = mainWordDisplay.getLetterCenter(i);
							convertPoint(letterCenter, mainWordDisplay, rearParticles, tempPoint);

							ParticleProducer whiteLaunch = new ParticleProducer("whitelaunch2.particle");
							whiteLaunch.setPosition(tempPoint.x, tempPoint.y);
							rearParticles.addProducer(whiteLaunch);
						}
					}
				})),
				new SequenceAction(new WaitAction(0.5f), flashAndScore));
	}

	private Action getShowMisplacedLetterTutorialAction(Action lastMisplacedLetterAction)
	{
		// Once the last misplaced letter lands, marks tutorial item 5 as read so it shows once. It
		// then dims the scene to 0.67 opacity and pops the help image in.
		return new SequenceAction(new WaitAction(lastMisplacedLetterAction.getDuration()), new CallFunctionAction(new Runnable()
				{
			@Override
			public void run()
			{
				final boolean wasInteractionEnabled = isInteractionEnabled();
				TutorialScene.setItemRead(5, true);
				final View blackView = new View();
				blackView.setSize(getWidth(), getHeight());
				addSubview(blackView);
				blackView.setBackgroundColor(0.0f, 0.0f, 0.0f, 1);
				blackView.setOpacity(0);
				blackView.addAction(new FadeAction(blackView, 0.5f, 0.67f));

				Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.tutorial", false);
				final ImageView tutorialView = new ImageView("help_popup_possibleletters_large.ctx");
				tutorialView.setInteractionEnabled(true);
				tutorialView.setAnchorPoint(0.5f, 0.5f);
				tutorialView.setPosition(Utilities.getPoint(dict, "pos"));

				// Stored in a field so escapePressed can close the tutorial by clicking this
				// button.
				closeButton = new BouncyButton("GameScene.tutorial.closeButton");
				closeButton.setPosition(Utilities.getPoint(dict, "closePos"));
				tutorialView.addSubview(closeButton);

				addSubview(tutorialView);
				tutorialView.addAction(new SequenceAction(new ScaleAction(tutorialView, 0.5f, 0, 1.3f, 1f), new CallFunctionAction(new Runnable(){
					public void run(){
						setInteractionEnabled(true);
					}
				})));
				// Detaches the runner so queued gameplay actions wait while the tutorial is open.
				// The close handler attaches it again.
				runner.removeFromNode();
				MisplacedLetter[] letters = bottomPanel.getMisplacedLetterHolders();

				// The misplaced-letter holders are moved onto the scene, above the help image, at
				// fixed positions so the tutorial can point at them. They ignore touches until
				// they are returned.
				for(int i = 0; i < letters.length; i++) {
					if(letters[i] != null) {
						addSubview(letters[i]);
						letters[i].setPosition(MisplacedLetter.POSITIONS[i]);
						letters[i].setInteractionEnabled(false);
					}
				}

				closeButton.addListener(new Button.Listener()
				{
					private boolean clicked;

					@Override
					public void buttonClicked(Button button)
					{
						setInteractionEnabled(wasInteractionEnabled);
						// The clicked flag stops a second tap from replaying the close. Setting
						// closeButton to null gives Escape its normal meaning again.
						if(!clicked) {
							clicked = true;
							closeButton = null;
							button.setInteractionEnabled(false);
							blackView.addAction(new SequenceAction(new WaitAction(26f / 60),
									new CompositeAction(new FadeAction(blackView, 0.5f, 0), new ScaleAction(tutorialView, 0.5f, 1, 1.3f, 0)),
									new CallFunctionAction(new Runnable()
									{
										public void run()
										{
											tutorialView.removeFromParent();
											blackView.removeFromParent();
											runner.addToNode(GameScene.this);
											bottomPanel.returnMisplacedLetterHolders();
										}
									})));
						}
					}
				});
			}
				}));
	}

	private BouncyButton closeButton;
	/**
	 * Submit stays disabled while the buzz plays. The enabling runnable is queued after it on the
	 * runner.
	 */
	private void doNotInDictionaryAnimation()
	{
		Action notInDictionaryAction = bottomPanel.getHud().getNotInDictionaryAction();
		bottomPanel.setSubmitDisabled(true);
		Action buzzAction = bottomPanel.getBuzzAction();
		runner.addAction(new CompositeAction(notInDictionaryAction, buzzAction));
		runner.addAction(new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				bottomPanel.setSubmitDisabled(false);
			}
		}));
	}
	
	/**
	 * Dims the keyboard to half opacity over 0.2 s and turns gameplay input off.
	 */
	private Action getDisableUIElementsAction()
	{
		View keyboard = bottomPanel.getKeyboard();
		return new CompositeAction(new FadeAction(keyboard, 0.2f, 0.5f), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				setGameUIInteractionEnabled(false);
			}
		}));
	}

	/**
	 * Mirror of getDisableUIElementsAction: brings the keyboard back to full opacity and turns
	 * input back on.
	 */
	private Action getEnableUIElementsAction()
	{
		View keyboard = bottomPanel.getKeyboard();
		return new CompositeAction(new FadeAction(keyboard, 0.2f, 1f), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				setGameUIInteractionEnabled(true);
			}
		}));
	}

	/**
	 * Switches the HUD, hint sparkles, misplaced letters, keyboard, pause button and submit button
	 * together. The pause and submit buttons take the inverse flag.
	 */
	private void setGameUIInteractionEnabled(boolean enabled)
	{
		HUD hud = bottomPanel.getHud();
		hud.setInteractionEnabled(enabled);
		hud.setHintSparkles(enabled);
		View keyboard = bottomPanel.getKeyboard();
		bottomPanel.setMisplacedLettersEnabled(enabled);
		keyboard.setInteractionEnabled(enabled);
		pauseButton.setDisabled(!enabled);
		bottomPanel.setSubmitDisabled(!enabled);
	}

	private void addGoAction(boolean includeCountDown)
	{
		// The keyboard's enable effect is timed to finish together with the HUD start animation.
		// For example, a start of 2.0 and an enable of 0.2 give a wait of 1.8.
		Action startAction = bottomPanel.getHud().getStartAction(includeCountDown);
		Action bringInKeyboardAction = getEnableUIElementsAction();
		runner.addAction(new CompositeAction(startAction, new SequenceAction(new WaitAction(startAction.getDuration() - bringInKeyboardAction.getDuration()),
				bringInKeyboardAction)));
		// Queued after the start animation. The timer, timer music and input resume only once the
		// countdown has finished.
		runner.addAction(new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				setTimerRunning(true);
				bottomPanel.getHud().setTimerFrozen(false);
				bottomPanel.getHud().updateBonusBar();
				bottomPanel.setSubmitDisabled(false);
				setGameUIInteractionEnabled(true);
			}
		}));
	}

	private void setTimerRunning(boolean shouldBeRunning)
	{
		// Keeps the game timer and the HUD's timer music in step.
		game.setTimerRunning(shouldBeRunning);
		bottomPanel.getHud().setTimerMusicPlaying(shouldBeRunning);
	}

	private boolean shouldMarkAsMisplaced(String guess, int index)
	{
		Round round = game.getCurrentRound();
		// After the fifth guess the round is over, so nothing is marked as misplaced.
		if(round.getGuessCount() != 5) {
			char thisChar = guess.charAt(index);
			int placed = round.getMaximumTimesPlaced(thisChar);
			String secretWord = round.getSecretWord();
			int countInSecretWord = GuessAnnotator.countLetters(secretWord, thisChar, 5);
			// Counts this letter's earlier off-position copies in the guess, and marks this copy
			// only while the secret still has unplaced copies left for it. For example, a secret
			// with one 'e', none placed, and a guess starting "ee": index 0 gives 0 < 1, so true;
			// index 1 gives 1 < 1, so false.
			if(placed < countInSecretWord) {
				int alreadyMisplaced = 0;
				for(int i = 0; i < index; i++) {
					if(guess.charAt(i) == thisChar) {
						if(secretWord.charAt(i) != thisChar) {
							alreadyMisplaced++;
						}
					}
				}
				return alreadyMisplaced < countInSecretWord - placed;
			}
		}
		return false;
	}

	private Action getRoundAdvanceTallyAction(boolean forWin, float minimumDelayToRoundText)
	{
		Action tallyAction = scoreDisplay.getTallyPointsAction();
		GuessInputView guessInputView = bottomPanel.getGuessInputView();
		Action animateGuessEntryIn = guessInputView.getAnimateInAction();
		final RoundNumberDisplay roundText = new RoundNumberDisplay(this, game.getCurrentRoundNumber());
		Action roundNumberAnimateIn = roundText.getInAction();

		// The round text waits at least 1.5 s. For example, a minimum of 2.1 gives 2.1, and 0
		// gives 1.5. The life display updates 0.5 s before the round text.
		float delayToRoundText = Math.max(minimumDelayToRoundText, 90f / 60);
		return new CompositeAction(tallyAction, new SequenceAction(new WaitAction(0.5f), animateGuessEntryIn), new SequenceAction(new WaitAction(
				delayToRoundText - 0.5f), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				lifeDisplay.addAction(lifeDisplay.updateDisplay(true));
			}
		})), new SequenceAction(new WaitAction(delayToRoundText), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				insertSubviewAbove(roundText, bgClouds);
			}
		}),new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				presentInterstitialAd();
			}
		}),
				new CompositeAction(new SequenceAction(roundNumberAnimateIn, roundText.getOutAction()), new SequenceAction(new WaitAction(10.0f / 60),
						new CallFunctionAction(new Runnable()
						{
							public void run()
							{
								// 10/60 s after the round text starts, the timer is unfrozen and
								// the counter goes back to 5 guesses.
								bottomPanel.getHud().setTimerFrozen(false);
							}
						}), bottomPanel.getGuessRemainingCounter().setGuessesRemaining(5, true)), new SequenceAction(new WaitAction(
						roundNumberAnimateIn.getDuration() - 8.0f / 60), new CallFunctionAction(new Runnable()
						{
					public void run()
					{
						insertSubviewAbove(mainWordDisplay, roundText);
					}
						}), mainWordDisplay.getBounceInAction(), getRevealFirstLetterAction())))
				);
	}

	private Action getRevealFirstLetterAction()
	{
		 // The hint fire starts at once and the letter pops at 0.5 s. The input letter is set
		 // after the pop's length plus 26/60 s, counted from the start. Clearing the pristine flag
		 // marks the game as begun.
		 Action popFirstLetter = mainWordDisplay.getHintPopAnimation(0);
		 return new CompositeAction(bottomPanel.getHud().getHintFireAction(0), 
							new SequenceAction(new WaitAction(0.5f), popFirstLetter), 
							new SequenceAction(new WaitAction(popFirstLetter.getDuration() + 26.0f / 60), 
							new CallFunctionAction(new Runnable()
							{
								public void run()
								{
									char c = game.getCurrentRound().getSecretWord().charAt(0);
									bottomPanel.getGuessInputView().setLetter(0, c, true, false);
									game.setPristine(false);
								}
							})));
	}

	private void addWrongMarks(Point center)
	{
		// Draws three X marks. Each shoots from the center to its offset in 1/15 s while growing
		// from 0.44 to its X_SCALES size. It then wiggles for 2/15 s within 15% of its scaled
		// width, and drifts 10% further out while fading for 4/15 s.
		for(int i = 0; i < X_SCALES.length; i++) {
			ImageView x = new ImageView("x.ctx");

			x.setAnchorPoint(0.5f, 0.5f);

			insertSubviewAbove(x, mainWordDisplay);

			x.setScale(X_START_SCALE);
			x.setPosition(center);

			float size = x.getWidth();

			float wiggleRadius = X_SCALES[i] * size * 0.15f;

			float centerx = center.x;
			float centery = center.y;

			float outX = centerx + X_OFFSETS[i][0] * size;
			float outY = centery + X_OFFSETS[i][1] * size;
			float finalX = centerx + X_OFFSETS[i][0] * size * 1.1f;
			float finalY = centery + X_OFFSETS[i][1] * size * 1.1f;

			x.addAction(new CompositeAction(new RandomizeRotationAction(0.2f, x, 0.1f, true),
					new SequenceAction(new CompositeAction(new MoveAction(x, 1.0f / 15, new float[][] { { centerx, outX }, { centery, outY } },
							BezierActionOffsetType.ABSOLUTE), new ScaleAction(x, 1.0f / 15, X_START_SCALE, X_SCALES[i]), new RandomizePositionAction(
									1.0f / 15, x, wiggleRadius, false)), new MoveAction(x, 0, new float[][] { { outX }, { outY } },
									BezierActionOffsetType.ABSOLUTE), new RandomizePositionAction(2.0f / 15, x, wiggleRadius, true), new CompositeAction(
											new MoveAction(x, 4.0f / 15, new float[][] { { outX, finalX }, { outY, finalY } }, BezierActionOffsetType.ABSOLUTE),
											new ScaleAction(x, 4.0f / 15, X_SCALES[i], X_SCALES[i] * 1.1f), new FadeAction(x, 4.0f / 15, 0)), new RemoveFromParentAction(x))));
		}
	}

	private Action showBonuses(float delay, int guessesRemaining)
	{
		Vector<Action> toComposite = new Vector<Action>();
		// bonusNumber counts only empty slots, so bonuses fill the sprite arrays from 0 even when
		// the empty slots are 2 and 3.
		int bonusNumber = 0;
		GuessRemainingCounter guessRemainingCounter = bottomPanel.getGuessRemainingCounter();
		for(int i = 0; i < floatingGuessViews.length; i++) {
			if(floatingGuessViews[i] == null) {
				final int bonus = bonusNumber;
				bonusMultiplierGlowSprites[bonus].setScale(1f);
				bonusMultiplierSprites[bonus].setScale(1f);
				Point p = bonusMultiplierLocations[i];
				bonusMultiplierGlowSprites[bonus].setPosition(p);
				bonusMultiplierSprites[bonus].setPosition(p);

				// Decremented before it is captured, so the counter counts down with each bonus.
				// For example, 3 remaining shows 2, 1 and 0.
				guessesRemaining--;
				// Bonuses start 0.2 s apart (6/30 s) after the delay.
				toComposite.addElement(new SequenceAction(new WaitAction(bonusNumber * 6.0f / 30 + delay), new CallFunctionAction(new Runnable()
				{
					public void run()
					{
						bonusMultiplierGlowSprites[bonus].setOpacity(1.0f);
						bonusMultiplierSprites[bonus].setOpacity(1.0f);
						bonusMultiplierSounds[bonus].play();
						insertSubviewAbove(bonusMultiplierSprites[bonus], bgClouds);
						insertSubviewAbove(bonusMultiplierGlowSprites[bonus], bgClouds);
						ParticleProducer producer = new ParticleProducer("sparks_gold.particle");
						// The particle system is scaled, so the sprite position is divided by that
						// scale. For example, scale 0.5 and a sprite at (100, 200) place the
						// producer at (200, 400).
						float invertedScale = 1/frontParticles.getScaleX();
						producer.setPosition(bonusMultiplierSprites[bonus].getX() * invertedScale, bonusMultiplierSprites[bonus].getY() * invertedScale);
						frontParticles.addProducer(producer);
					}
				}), new CompositeAction(guessRemainingCounter.setGuessesRemaining(guessesRemaining, true),
						new ScaleAction(bonusMultiplierSprites[bonus], 1.0f, 1f, 1.5f), new ScaleAction(bonusMultiplierGlowSprites[bonus], 1.0f, 1f, 1.5f), new SequenceAction(
								new WaitAction(8.0f / 30), new FadeAction(bonusMultiplierGlowSprites[bonus], 10.0f / 30, 0), new RemoveFromParentAction(
										bonusMultiplierGlowSprites[bonus]
								)),
								new SequenceAction(new WaitAction(8.0f / 30), new FadeAction(bonusMultiplierSprites[bonus], 22.0f / 30, 0), new RemoveFromParentAction(
										bonusMultiplierSprites[bonus]
								))
						)));
				bonusNumber++;
			}
		}

		return new CompositeAction(toComposite);
	}

	private void animateOutGuesses(float delay, boolean animated)
	{
		if(animated) {
			float secondRowDelay = 0.01f;
			for(int i = 0; i < floatingGuessViews.length; i++) {
				if(floatingGuessViews[i] != null) {
					// Integer division i / 2 gives the row: slots 0 and 1 leave at the delay, and
					// slots 2 and 3 leave 0.01 s later.
					floatingGuessViews[i].addAction(new SequenceAction(new WaitAction(delay + (i / 2) * secondRowDelay),
							floatingGuessViews[i].getAnimateOutAction()));
				}
			}
		}else {
			for(int i = 0; i < floatingGuessViews.length; i++) {
				if(floatingGuessViews[i] != null) {
					// Without animation, each view's out action is jumped straight to its end.
					floatingGuessViews[i].getAnimateOutAction().finish();
				}
			}
		}
	}

	private Action getAnimateInGuessesAction()
	{
		Vector<Action> toComposite = new Vector<Action>();
		for(int i = 0; i < floatingGuessViews.length; i++) {
			if(floatingGuessViews[i] != null) {
				toComposite.addElement(floatingGuessViews[i].getAnimateInAction());
			}
		}
		// Views are inserted above bgClouds only when the action runs, then all of them animate in
		// together.
		return new SequenceAction(new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				for(int i = 0; i < floatingGuessViews.length; i++) {
					if(floatingGuessViews[i] != null) {
						insertSubviewAbove(floatingGuessViews[i], bgClouds);
					}
				}
			}
		}), new CompositeAction(toComposite));
	}

	public void startRunOutOfTimeAnimation(final int guessNumber)
	{
		Action buzzAction = bottomPanel.getBuzzAction();
		Vector<Action> clearComposite = new Vector<Action>();
		// Clears input letters 1 to 4, 0.1 s apart with index 1 first, keeping letters already
		// revealed. The last step moves the cursor to the first unknown position from 1, or to 1
		// if all are known.
		for(int i = 1; i < 5; i++) {
			final int index = i;
			clearComposite.addElement(new SequenceAction(new WaitAction(i * 0.1f - 0.1f), new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					Round currentRound = game.getCurrentRound();
					boolean[] known = currentRound.getKnownLetters();
					String secret = currentRound.getSecretWord();
					final GuessInputView guessInput = getGuessInput();
					guessInput.setLetter(index, known[index] ? secret.charAt(index) : '\0', true, true);
					if(index == 4) {
						int openPos = 1;
						for(int i = 1; i < 5; i++) {
							if(!known[i]) {
								openPos = i;
								break;
							}
						}
						guessInput.setCursorPos(openPos);
					}
				}
			})));
		}
		Action clearEntry = new CompositeAction(clearComposite);
		Action loseGuessAction = bottomPanel.getGuessRemainingCounter().setGuessesRemaining(5 - guessNumber - 1, true);

		// Guesses 0 to 3 show the times-up effect and a "?????" guess in that slot, then play.
		// Timing out on the fifth guess loses a life, with a 1.5 s drift and no sign delay.
		if(guessNumber < 4) {
			Action outOfTimeAction = bottomPanel.getHud().getTimesUpAction();
			runner.addAction(new CompositeAction(clearEntry, outOfTimeAction,
					buzzAction, loseGuessAction));

			final FloatingGuessView guessView = floatingGuessViews[guessNumber] = new FloatingGuessView("?????", guessNumber);
			final Action animateGuessIn = guessView.getAnimateInAction();
			Action delayedGuessIn = new SequenceAction(new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					insertSubviewAbove(guessView, bgClouds);
				}
			}), animateGuessIn, new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					bottomPanel.getHud().setTimerFrozen(false);
				}
			}));

			runner.addAction(delayedGuessIn);

			addGoAction(false);
		}else {
			animateLoseLifeAndMoveToNextRoundOrGameOverScreen(true, new CompositeAction(buzzAction, loseGuessAction), 1.5f, 0f);
		}
	}

	public void doRunOutOfTime()
	{
		// With the cheat that disables the timer, running out of time does nothing.
		if(!CheatCodes.timerDisabled) {
			Director.cancelAllTouches();
			setGameUIInteractionEnabled(false);
			bottomPanel.setSubmitDisabled(true);
			bottomPanel.getHud().setTimerFrozen(true);
			Round round = game.getCurrentRound();
			// Captured before the blank guess is submitted, so it is this guess's slot.
			final int guessNumber = round.getGuessCount();
			setTimerRunning(false);

			round.submitGuess("?????");
			// Queued on the runner so the animation waits for anything already queued.
			runner.addRunnableAction(new Runnable()
			{
				public void run()
				{
					startRunOutOfTimeAnimation(guessNumber);
				}
			});
		}
	}

	private void animateLoseLifeAndMoveToNextRoundOrGameOverScreen(boolean ranOutOfTime, Action compositeWith, float driftTime, float signDelay)
	{
		final SecretLetter[] secretLetters = new SecretLetter[5];
		// Read before gotoNextRound below, so the falling letters spell the word that was missed.
		String missedWord = Game.getGame().getCurrentRound().getSecretWord();

		Vector<Action> fallActions = new Vector<Action>();

		for(int i = 0; i < secretLetters.length; i++) {
			Point center = mainWordDisplay.getLetterCenter(i);
			convertPoint(center, mainWordDisplay, containerView, tempPoint);
			SecretLetter letter = new SecretLetter(missedWord.substring(i, i + 1), tempPoint);
			secretLetters[i] = letter;
			Action fallAction;
			// The outer letters (0 and 4) pop up the least, letters 1 and 3 more, and the middle
			// letter the most, which makes an arch. The values are multiples of GRAVITY by 2, 3
			// and 4 thirtieths.
			switch(i) {
				case 0:
				case 4:
					fallAction = letter.getDropDownAction(BallisticMoveAction.GRAVITY * -2.0f / 30);
					break;
				case 1:
				case 3:
					fallAction = letter.getDropDownAction(BallisticMoveAction.GRAVITY * -3.0f / 30);
					break;
				default:
					fallAction = letter.getDropDownAction(BallisticMoveAction.GRAVITY * -4.0f / 30);
					break;
			}
			fallActions.addElement(fallAction);
		}
		Action letterFallActions = new CompositeAction(fallActions);

		Action fallScootGlowActions = new SequenceAction(new WaitAction(0.5f / 15), letterFallActions, SecretLetter.getScootActions(secretLetters, missedWord));
		secretLetters[0].addAction(fallScootGlowActions);

		// Each piece falls from its resting place to half its height below the clouds' hidden
		// line, then is removed: the middle letter at 4/15 s with the sound, letters 1 and 3 at
		// 5/15, letter 4 at 7/15, letter 0 and "was" at 8/15, "word" at 8.5/15 and "the" at 9/15.
		int hiddenByCloudsY = CloudView.getHiddenY(MODE_GAMEPLAY);

		Action secretWordWasFallOff = new CompositeAction(new SequenceAction(new WaitAction(4.0f / 15), new SoundAction("wrong_word_fall.ogg"),
				new BallisticMoveAction(secretLetters[2], secretLetters[2].finalX, secretLetters[2].finalY, secretLetters[2].finalX, hiddenByCloudsY
						+ secretLetters[2].getHeight() * 0.5f, 0, BallisticMoveAction.GRAVITY), new RemoveFromParentAction(secretLetters[2])),
				new SequenceAction(new WaitAction(5.0f / 15), new CompositeAction(new BallisticMoveAction(secretLetters[1], secretLetters[1].finalX,
						secretLetters[1].finalY, secretLetters[1].finalX, hiddenByCloudsY + secretLetters[1].getHeight() * 0.5f, 0, BallisticMoveAction.GRAVITY),
						new BallisticMoveAction(secretLetters[3], secretLetters[3].finalX, secretLetters[3].finalY, secretLetters[3].finalX, hiddenByCloudsY
								+ secretLetters[3].getHeight() * 0.5f, 0, BallisticMoveAction.GRAVITY)), new RemoveFromParentAction(secretLetters[1]),
								new RemoveFromParentAction(secretLetters[3])),
								new SequenceAction(new WaitAction(7.0f / 15), new BallisticMoveAction(secretLetters[4], secretLetters[4].finalX,
										secretLetters[4].finalY, secretLetters[4].finalX, hiddenByCloudsY + secretLetters[4].getHeight() * 0.5f, 0,
										BallisticMoveAction.GRAVITY), new RemoveFromParentAction(secretLetters[4])), new SequenceAction(new WaitAction(8.0f / 15),
												new CompositeAction(new BallisticMoveAction(secretLetters[0], secretLetters[0].finalX, secretLetters[0].finalY,
														secretLetters[0].finalX, hiddenByCloudsY + secretLetters[0].getHeight() * 0.5f, 0, BallisticMoveAction.GRAVITY),
														new BallisticMoveAction(wasSprite, wasCenter.x, wasCenter.y, wasCenter.x, hiddenByCloudsY + wasSprite.getHeight() * 0.5f, 0,
																BallisticMoveAction.GRAVITY)), new RemoveFromParentAction(secretLetters[0]),
																new RemoveFromParentAction(wasSprite)), new SequenceAction(new WaitAction(8.5f / 15),
																		new BallisticMoveAction(wordSprite, wordCenter.x, wordCenter.y, wordCenter.x, hiddenByCloudsY
																				+ wordSprite.getHeight() * 0.5f, 0, BallisticMoveAction.GRAVITY), new RemoveFromParentAction(
																						wordSprite)), new SequenceAction(new WaitAction(9.0f / 15), new BallisticMoveAction(
																								theSprite, theCenter.x, theCenter.y, theCenter.x, hiddenByCloudsY + theSprite.getHeight() * 0.5f, 0,
																								BallisticMoveAction.GRAVITY), new RemoveFromParentAction(theSprite)));
		// Advances only while lives remain. It runs now, before the actions play.
		if(game.getLives() > 0) {
			game.gotoNextRound();
		}
		// Once the letters land, "the", "word" and "was" pop in 2/20 s apart, each scaling from 0
		// to 1.2 to 1. Life display updates after the scoot ends, and the fall-off runs last.
		Action showTheWordWasLoseLifeAndFallAll = new SequenceAction(new WaitAction(letterFallActions.getDuration()), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				theSprite.setPosition(theCenter);
				insertSubviewBelow(theSprite, clouds);
				theSprite.setScale(0);
			}
		}), new CompositeAction(new ScaleAction(theSprite, 4.0f / 20, new float[][] { { 0, 0, 1, 1.2f, 1 } }, false), new SequenceAction(new WaitAction(
				2.0f / 20), new CallFunctionAction(new Runnable()
				{
			public void run()
			{
				wordSprite.setPosition(wordCenter);
				insertSubviewBelow(wordSprite, clouds);
				wordSprite.setScale(0);
			}
				}), new CompositeAction(new ScaleAction(wordSprite, 4.0f / 20, new float[][] { { 0, 0, 1, 1.2f, 1 } }, false), new SequenceAction(
						new WaitAction(2.0f / 20), new CallFunctionAction(new Runnable()
						{
					public void run()
					{
						wasSprite.setPosition(wasCenter);
						insertSubviewBelow(wasSprite, clouds);
						wasSprite.setScale(0);
					}
						}), new ScaleAction(wasSprite, 4.0f / 20, new float[][] { { 0, 0, 1, 1.2f, 1 } }, false)))), new SequenceAction(new WaitAction(
								fallScootGlowActions.getDuration() - letterFallActions.getDuration()), lifeDisplay.updateDisplay(true))), 
							secretWordWasFallOff);

		Vector<Action> toComposite = new Vector<Action>();
		toComposite.addElement(getDisableUIElementsAction());
		if(compositeWith != null) {
			toComposite.addElement(compositeWith);
		}
		if(ranOutOfTime) {
			// If we ran out of time, we show Sorry and the actions happen immediately
			toComposite.addElement(bottomPanel.getHud().getSorryAction(driftTime));
		}else {
			// If we guessed incorrectly, the signDelay is passed in in case the word drifting animation needs to be delayed.
			toComposite.addElement(new SequenceAction(new WaitAction(signDelay), bottomPanel.getHud().getSorryAction(driftTime)));
		}

		// Everything here starts after driftTime plus signDelay, once the sorry sign has drifted.
		Vector<Action> toCompositeAfterSmack = new Vector<Action>();

		toCompositeAfterSmack.addElement(mainWordDisplay.getSmackOffAction());

		toCompositeAfterSmack.addElement(new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				for(int i = 0; i < secretLetters.length; i++) {
					insertSubviewBelow(secretLetters[i], clouds);
				}
				float delay = 0.5f;
				animateOutGuesses(delay, true);
				for(int i = 0; i < floatingGuessViews.length; i++) {
					floatingGuessViews[i] = null;
				}
				bottomPanel.getHud().updateBonusBar();
				resetGuessInputView();
				bottomPanel.removeAllMisplacedLetters();
				Game.getGame().getCurrentRound().revealLetter(0);
			}
		}));

		toCompositeAfterSmack.addElement(showTheWordWasLoseLifeAndFallAll);

		// With lives left, the round-advance tally starts 1.5 s before the fall-off ends. With
		// none, scores are submitted and the score tally plays, then the game-over reveal. The
		// screen switches at once, which also hides ads.
		if(game.getLives() > 0) {
			toCompositeAfterSmack.addElement(new SequenceAction(new WaitAction(showTheWordWasLoseLifeAndFallAll.getDuration() - 1.5f), getRoundAdvanceTallyAction(
					false, 0)));
		}else {
			LeaderboardsManager.submitHighScores();
			pauseButton.setDisabled(true);
			toCompositeAfterSmack.addElement(new SequenceAction(new CompositeAction(new WaitAction(showTheWordWasLoseLifeAndFallAll.getDuration()),
					scoreDisplay.getTallyPointsAction()), getGameOverRevealAction()));
			setCurrentScreen(SCREEN_GAME_OVER);
		}

		toComposite.addElement(new SequenceAction(new WaitAction(driftTime + signDelay), new CompositeAction(toCompositeAfterSmack)));
		Action submitAction = new CompositeAction(toComposite);
		runner.addAction(submitAction);

		// A game-over chain gets no go action, so input stays off.
		if(game.getLives() > 0) {
			addGoAction(true);
		}
	}

	private Action getGameOverRevealAction()
	{
		// Switches to game-over crop and removes the gameplay pieces on a stagger from 0 to 38/60
		// s.
		Action removeAllGameplayElements = new CompositeAction(
				new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				setCropMode(MODE_GAME_OVER);
			}
		}),
				new SequenceAction(bottomPanel.getHudDropOffAction(), new RemoveFromParentAction(bottomPanel.getHud())),
				new SequenceAction(bottomPanel.getKeyboard().getPopOutAction(), new RemoveFromParentAction(bottomPanel.getKeyboard())),
				new SequenceAction(pauseButton.getOutAction(true), new RemoveFromParentAction(pauseButton)),
				bottomPanel.getChangeMisplacedLettersVisibilityAction(false),
				new SequenceAction(new WaitAction(10.0f / 60), scoreDisplay.getPopOffAction(), new RemoveFromParentAction(scoreDisplay)),
				new SequenceAction(new WaitAction(14.0f / 60), bottomPanel.getSubmitButton().getOutAction(true)),
				new SequenceAction(new WaitAction(14.0f / 60), bottomPanel.getGuessRemainingCounter().getOutAction()), 
				new SequenceAction(new WaitAction(22.0f / 60), 
						new CompositeAction(bottomPanel.getGuessInputView().getPopOffAction(), correctCounter.getPopOffAction()),
						new RemoveFromParentAction(bottomPanel.getGuessInputView()), new RemoveFromParentAction(correctCounter)),
				new SequenceAction(new WaitAction(38.0f / 60), lifeDisplay.getPopOffAction(), new RemoveFromParentAction(lifeDisplay)
		)
		);
		Action dropClouds = new CompositeAction(clouds.getGameOverDropAction(), bottomPanel.getGameOverDropAction(), gameOverScreen.getAddFieldsAction());
		// The game-over launch starts 14/60 s before the removals end. Then clouds drop, buttons
		// arrive 16/60 s later, and the score tally and stats follow at 20/60 and 44/60 s.
		return new CompositeAction(removeAllGameplayElements,
				new SequenceAction(new WaitAction(removeAllGameplayElements.getDuration() - 14.0f / 60), gameOverScreen.getLaunchAction()), 
				new SequenceAction(new WaitAction(removeAllGameplayElements.getDuration()), 
						new CompositeAction(dropClouds, 
								new SequenceAction(new WaitAction(16.0f / 60), gameOverScreen.getAddButtonsAction(), 
										new CallFunctionAction(new Runnable()
										{
											public void run()
											{
												pauseButton.setDisabled(false);
											}
										})), 
				new SequenceAction(new WaitAction(20.0f / 60), new CompositeAction(gameOverScreen.getTallyScoreAction(), gameOverScreen.getAddTextAction())),
				new SequenceAction(new WaitAction(44.0f / 60), gameOverScreen.getAnimateInStatsAction()))));
	}

	public void pauseGame(boolean animated)
	{
		// Pausing after game over does nothing.
		if(!game.isGameOver()) {
			pauseButton.setGrayButtonOnDisabled(false);
			pauseButton.setDisabled(true);
			setInteractionEnabled(false);
			setTimerRunning(false);
			// Animated pauses are queued so they start after any running chain. The screen becomes
			// paused at once in both branches, which also hides ads.
			if(animated){
				runner.addAction(new CallFunctionAction(new Runnable()
				{
					public void run()
					{
						doPauseGameAnimation(animated);
					}
				}));
				setCurrentScreen(SCREEN_PAUSED);
			}else{
				setCurrentScreen(SCREEN_PAUSED);
				doPauseGameAnimation(animated);
			}
		}
	}

	private void doPauseGameAnimation(boolean animated)
	{
		setInteractionEnabled(false);
		setCropMode(MODE_PAUSED);

		Action mainDisplayBumpAction = mainWordDisplay.getPauseAction();

		// The score, correct counter and life display slide up by the counter's height over 0.1 s,
		// then are removed. getAnimateInGameSceneAction reverses this.
		float slideDistance = correctCounter.getHeight();
		float correctCounterX = correctCounter.getX();

		Action slideUpDisplaysAction = new CompositeAction(new MoveAction(scoreDisplay, 0.1f, new float[][] {
				{0, 0},
				{0, -slideDistance}
		}, BezierActionOffsetType.ABSOLUTE),
		new MoveAction(correctCounter, 0.1f, new float[][] {
				{correctCounterX, correctCounterX},
				{0, -slideDistance}
		}, BezierActionOffsetType.ABSOLUTE),
		new SequenceAction(new MoveAction(lifeDisplay, 0.1f, new float[][] {
				{0, 0},
				{0, -slideDistance}
		}, BezierActionOffsetType.ABSOLUTE), new RemoveFromParentAction(scoreDisplay),
		new RemoveFromParentAction(correctCounter),
		new RemoveFromParentAction(lifeDisplay)));

		Action removeBottomPanelStuff = new CompositeAction(new SequenceAction(new WaitAction(0.1f), bottomPanel.getHudDropOffAction(), new RemoveFromParentAction(bottomPanel.getHud())),
				new SequenceAction(new WaitAction(0.1f), bottomPanel.getKeyboard().getPopOutAction(), new RemoveFromParentAction(bottomPanel.getKeyboard())),
				new SequenceAction(new WaitAction(1.0f / 30), bottomPanel.getChangeMisplacedLettersVisibilityAction(false)),
				new SequenceAction(new WaitAction(0), pauseButton.getOutAction(false), new RemoveFromParentAction(pauseButton)),
				new SequenceAction(new WaitAction(14.0f / 60), bottomPanel.getSubmitButton().getOutAction(true)),
				new SequenceAction(new WaitAction(14.0f / 60), bottomPanel.getGuessRemainingCounter().getOutAction()),
				new SequenceAction(new WaitAction(22.0f / 60),
						bottomPanel.getGuessInputView().getPopOffAction(), new RemoveFromParentAction(bottomPanel.getGuessInputView())));

		// Floating guesses leave at once, animated or finished on the spot.
		animateOutGuesses(0, animated);

		Action removeAllGameplayElements = new CompositeAction(mainDisplayBumpAction,
				new SequenceAction(new WaitAction(8f / 60), slideUpDisplaysAction),
				new SequenceAction(new WaitAction(0.2f), removeBottomPanelStuff),
				new SequenceAction(new WaitAction(0.2f), getShiftPanelsAction(MODE_GAMEPLAY, MODE_PAUSED)));

		Action animatePauseScreen = new CompositeAction(new SequenceAction(new WaitAction(8f / 60), gamePausedScreen.getTextAnimateInAction()),
				new SequenceAction(new WaitAction(0.2f), gamePausedScreen.getAnimateInDisplaysAction()), 
				new SequenceAction(new WaitAction(32f / 60), gamePausedScreen.getAnimateInButtonsAction(), new CallFunctionAction(new Runnable()
									{
										public void run()
										{
											animatingToPauseMenu = false;
											setInteractionEnabled(true);
											pauseButton.setDisabled(false);
										}
				
									})));
		if(animated) {
			runner.addAction(new CompositeAction(new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					setTimerRunning(false);
					setInteractionEnabled(false);
				}
			}), removeAllGameplayElements, animatePauseScreen));
		}else {
			setTimerRunning(false);
			setInteractionEnabled(false);
			// Without animation, both composites are jumped to their end state.
			removeAllGameplayElements.finish();
			animatePauseScreen.finish();
		}
	}

	public void resumeGame(boolean newGame)
	{
		// newGame means the call comes from the start-over confirmation, whose view pops out
		// instead of the pause displays.
		if(newGame) {
			pauseButton.setDisabled(true);
			pauseButton.setGrayButtonOnDisabled(true);
		}

		setInteractionEnabled(false);

		runner.addAction(new SequenceAction(new CompositeAction(newGame ? startOverConfirmView.getPopOutAction() : gamePausedScreen.getAnimateOutDisplaysAction(),
				new SequenceAction(new WaitAction(26f / 60), getShiftPanelsAction(MODE_PAUSED, MODE_GAMEPLAY)),
				new SequenceAction(new WaitAction(16f / 60), gamePausedScreen.getAnimateOutButtons(true)),
				new SequenceAction(new WaitAction(26f / 60), getAnimateInGameSceneAction()),
				new SequenceAction(new WaitAction(32f / 60), gamePausedScreen.getTextAnimateOutAction())), new CallFunctionAction(new Runnable()
				{
			public void run()
			{
				setCropMode(MODE_GAMEPLAY);
				// A new game keeps the timer and input off here. The first-letter reveal and go
				// action queued below turn them on.
				if(!newGame) {
					setTimerRunning(true);
					pauseButton.setDisabled(false);
					setInteractionEnabled(true);
				}
				
				pauseButton.setGrayButtonOnDisabled(true);
			}
				})));
		if(newGame) {
			runner.addAction(getRevealFirstLetterAction());
			addGoAction(true);
		}
	}

	private Action getAnimateInGameSceneAction()
	{
		Action animatePauseButtonOn = new SequenceAction(new CallFunctionAction(new Runnable()
		{

			@Override
			public void run()
			{
				addSubview(pauseButton);

			}
		}), pauseButton.getInAction());

		// Slides the score, counter and life display down from one counter height above into
		// place, after re-inserting them and undoing their pop-off.
		float slideDistance = correctCounter.getHeight();
		float correctCounterX = correctCounter.getX();

		Action slideDownDisplaysAction = new CompositeAction(new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				insertSubviewAbove(scoreDisplay, bgClouds);
				insertSubviewAbove(correctCounter, bgClouds);
				insertSubviewAbove(lifeDisplay, bgClouds);
				scoreDisplay.undoPopOff();
				correctCounter.undoPopOff();
				lifeDisplay.undoPopOff();
			}
		}), new MoveAction(scoreDisplay, 0.1f, new float[][] {
				{0, 0},
				{-slideDistance, 0}
		}, BezierActionOffsetType.ABSOLUTE),
		new MoveAction(correctCounter, 0.1f, new float[][] {
				{correctCounterX, correctCounterX},
				{-slideDistance, 0}
		}, BezierActionOffsetType.ABSOLUTE),
		new MoveAction(lifeDisplay, 0.1f, new float[][] {
				{0, 0},
				{-slideDistance, 0}
		}, BezierActionOffsetType.ABSOLUTE)
		);

		// Brings the gameplay pieces back in order: word and guesses at once, HUD at 18/60 s,
		// displays at 22/60, pause button and keyboard at 8/60, then the rest up to 0.5 s.
		return new SequenceAction(new CompositeAction(mainWordDisplay.getUnpauseAction(), getAnimateInGuessesAction(),
				new SequenceAction(new WaitAction(18f / 60), bottomPanel.getHudRaiseAction()),
				new SequenceAction(new WaitAction(22f / 60), slideDownDisplaysAction),
				new SequenceAction(new WaitAction(8f / 60), animatePauseButtonOn),
				new SequenceAction(new WaitAction(8f / 60), bottomPanel.getAddKeyboardAction()),
				new SequenceAction(new WaitAction(10f / 60), bottomPanel.getChangeMisplacedLettersVisibilityAction(true)),
				new SequenceAction(new WaitAction(22f / 60), bottomPanel.getAddGuessCounterAction()),
				new SequenceAction(new WaitAction(22f / 60), bottomPanel.getAddSubmitButtonAction()),
				new SequenceAction(new WaitAction(0.5f), bottomPanel.getAddGuessInputView())));
	}

	// START Container!!!

	private View containerView;

	public View getContainerView(){
		return containerView;
	}
	
	/**
	 * The container is inserted through super and brought to the front, so it sits above the
	 * background. The banner is brought above it. Its (0,1) anchor is the pivot for the ScaleY in
	 * adjustContainerForAdHeight.
	 */
	private void initializeContainerView(){
		containerView = new View();
		super.insertSubview(containerView, 0);
		super.bringSubviewToFront(containerView);
		containerView.setSize(getWidth(), getHeight());

		if(bannerAdPoint != null) {
			super.bringSubviewToFront(bannerAdPoint.getView());
		}

		containerView.setAnchorPoint(0,1);
		containerView.setInteractionEnabled(true);
	}

	/**
	 * These overrides send children into the container so they scale with it. Code that must stay
	 * outside it (background, banner, insertSubviewAboveBackground) calls super.
	 */
	public boolean addSubview(View child)
	{
		return containerView.addSubview(child);                    
	}
	
	public boolean insertSubview(View child, int index)
	{
		return containerView.insertSubview(child, index);
	}

	public boolean removeSubview(View child)
	{
		return containerView.removeSubview(child);
	}
	
	public boolean removeSubviewAtIndex(int index)
	{
		return containerView.removeSubviewAtIndex(index);
	}

	public View getSubviewAtIndex(int i){
		return containerView.getSubviewAtIndex(i);
	}
	
	/**
	 * existingChild must be a direct child of the container or this throws. For example, an anchor
	 * at index 3 puts the new child at 4.
	 */
	public void insertSubviewAbove(View child, View existingChild)
	{
		IterableList<View> children = containerView.getSubviews();
		int index = children.indexOf(existingChild);
		if(index < 0) {
			throw new IllegalArgumentException("existingChild (" + existingChild + ") is not a child of this node.");
		}
		containerView.insertSubview(child, index + 1);
	}
	
	/**
	 * Inserting at the anchor's index puts the new child just beneath it and moves the anchor up
	 * one.
	 */
	public void insertSubviewBelow(View child, View existingChild)
	{
		IterableList<View> children = containerView.getSubviews();
		int index = children.indexOf(existingChild);
		if(index < 0) {
			throw new IllegalArgumentException("existingChild (" + existingChild + ") is not a child of this node.");
		}
		containerView.insertSubview(child, index);
	}
	
	public boolean bringSubviewToFront(View child)
	{                   
		return containerView.bringSubviewToFront(child);
	}
	
	public boolean sendSubviewToBack(View child)
	{                 
		return containerView.sendSubviewToBack(child);
	}
	
	public void removeAllSubviews()
	{               
		containerView.removeAllSubviews();
	}
	
	public int getNumberOfChildren()
	{                  
		return containerView.getNumberOfChildren();
	}

	/**
	 * Index lookups also use the container's children, matching where the overrides above put
	 * them.
	 */
	protected int indexOfNode(Object child)
	{
		return containerView.getSubviews().indexOf(child);
	}

	protected int getIndexOfAbstractRenderableNode(AbstractRenderableNode node) 
	{
		return containerView.getSubviews().indexOf(node);
	}
	// END Container!!!

	private void resetGuessInputView()
	{
		// Shows the round's known letters and puts the cursor on the first unknown one, or on 5 if
		// all are known. For example, known [T, F, T, F, F] puts the cursor on 1.
		GuessInputView guessInputView = bottomPanel.getGuessInputView();
		guessInputView.clear();
		Round round = game.getCurrentRound();
		boolean[] known = round.getKnownLetters();
		String secretWord = round.getSecretWord();
		int firstUnknown = 5;
		for(int i = 0; i < known.length; i++) {
			if(known[i]) {
				guessInputView.setLetter(i, secretWord.charAt(i), false, true);
			}else {
				if(firstUnknown == 5) {
					firstUnknown = i;
				}
			}
		}
		guessInputView.setCursorPos(firstUnknown);
	}

	public Game getGame()
	{
		return game;
	}

	public void guessSubmitted(Round round, String guessWord)
	{

	}

	public void roundWon(Round round)
	{

	}

	public void roundLost(Round round)
	{

	}

	/**
	 * Moves the round listener from the old round to the new one. oldRound can be null.
	 */
	public void roundChanged(Game game, Round oldRound, Round newRound)
	{
		if(oldRound != null) {
			oldRound.removeListener(this);
		}
		newRound.addListener(this);
	}

	public GuessInputView getGuessInput()
	{
		return bottomPanel.getGuessInputView();
	}

	public void doHint()
	{
		// getHint gives the letter index to reveal, or -1 when none can be given, and then only
		// the hint button is re-enabled.
		final int characterToReveal = game.getHint();
		if(characterToReveal != -1) {
			final Action fire = bottomPanel.getHud().getHintFireAction(characterToReveal);
			final Action appear = mainWordDisplay.getHintPopAnimation(characterToReveal);
			// Once the letter pops, the input slot is filled; if the cursor sat there, it moves
			// on.
			final Action appearWithLetter = new CompositeAction(appear, new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					GuessInputView guessInputView = bottomPanel.getGuessInputView();
					guessInputView.setLetter(characterToReveal, game.getCurrentRound().getSecretWord().charAt(characterToReveal), true, true);
					if(guessInputView.getCursorPos() == characterToReveal) {
						guessInputView.advanceCursor();
					}
				}
			}));

			runner.addAction(new CompositeAction(fire, new SequenceAction(new WaitAction(0.5f), appearWithLetter)));
			boolean[] known = game.getCurrentRound().getKnownLetters();
			boolean allKnown = true;
			for(int i = 0; i < 5; i++) {
				if(!known[i]) {
					allKnown = false;
					break;
				}
			}
			// If the hint revealed the last unknown letter, the achievement is granted and a
			// queued runnable fills the whole word and submits it.
			if(allKnown) {
				AchievementsManager.updateAchievement(AchievementsManager.OK_I_GIVE_UP, 100.0f);
				setTimerRunning(false);
				bottomPanel.setSubmitDisabled(true); // Will be turned off in doSubmit
				runner.addAction(new CallFunctionAction(new Runnable()
				{
					public void run()
					{
						GuessInputView guessInputView = bottomPanel.getGuessInputView();
						String secretWord = game.getCurrentRound().getSecretWord();
						for(int i = 0; i < 5; i++) {
							guessInputView.setLetter(i, secretWord.charAt(i), true, false);
						}
						doSubmit();
					}
				}));
			}
		}else {
			bottomPanel.getHud().getHintButton().setInteractionEnabled(true);
		}
	}


	public BottomPanel getBottomPanel()
	{
		return bottomPanel;
	}

	public MainWordDisplay getMainWordDisplay()
	{
		return mainWordDisplay;
	}

	public LifeDisplay getLifeDisplay()
	{
		return lifeDisplay;
	}

	public void consumeAllButLastGuess()
	{
		Round round = game.getCurrentRound();
		// Fills each unused slot up to index 3 with a blank guess, leaving only the last guess.
		// For example, with 1 guess made, slots 1 to 3 get "?????".
		for(int i = round.getGuessCount(); i < 4; i++) {
			round.submitGuess("?????");
			final FloatingGuessView guessView = floatingGuessViews[i] = new FloatingGuessView("?????", i);
			final Action animateGuessIn = guessView.getAnimateInAction();
			insertSubviewAbove(guessView, bgClouds);
			guessView.addAction(animateGuessIn);
		}
	}

	public CloudView getClouds()
	{
		return clouds;
	}

	public void saveState(PLStateSaver saver) throws StateSaverException
	{
		// Only the bottom panel's state is saved here.
		bottomPanel.saveState(saver);
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		bottomPanel.loadState(loader);

		GuessInputView guessInput = getGuessInput();
		boolean allOrFirst0 = true;
		for(int i = 1; i < 5 && allOrFirst0; i++) {
			if(allOrFirst0 && guessInput.getLetter(i) == 0) {
				allOrFirst0 = true;
			}else {
				allOrFirst0 = false;
			}
		}
		Round round = game.getCurrentRound();
		if(!allOrFirst0 && guessInput.getLetter(0) == round.getSecretWord().charAt(0)) {
		}
		// Rebuilds the input from the round's known letters, whatever was loaded into it.
		resetGuessInputView();

		// For each lowercase letter, the holders shown should equal the most times it was placed
		// or misplaced minus the most times it was placed. For example, 2 minus 1 gives one 'e'
		// holder. The loop adds holders until the panel's count reaches that.
		for(int i = 0; i < 26; i++) {
			char c = (char) ('a' + i);
			int count = round.getMaximumTimesPlacedOrMisplaced(c) - round.getMaximumTimesPlaced(c);
			while(count > 0 && bottomPanel.countMisplacedLetters(c) < count) {
				bottomPanel.addMisplacedLetter(c, bottomPanel.getNearestUnoccupiedSlot(0), false);
			}
		}

		// Holders are hidden until gameplay is animated in.
		bottomPanel.setMisplacedLettersVisible(false);
	}

	/**
	 * A reused array, refilled on each call: index 0 is the input view and index 1 is the bottom
	 * panel.
	 */
	private final DraggedLetter.Target[] targets = new DraggedLetter.Target[2];
	public DraggedLetter.Target[] getDragTargets()
	{
		targets[1] = bottomPanel;
		targets[0] = bottomPanel.getGuessInputView();
		return targets;
	}

	/**
	 * Rear particles sit under the clouds and front particles above everything, since
	 * frontParticles is added last.
	 */
	private ParticleSystem2D frontParticles, rearParticles;
	public ParticleSystem2D getFrontParticles()
	{
		return frontParticles;
	}

	public ParticleSystem2D getRearParticles()
	{
		return rearParticles;
	}

	public void transitionGameOverToNewGame()
	{
		Action statsOut = gameOverScreen.getAnimateOutStatsAction(false), buttonsOut = gameOverScreen.getAnimateOutButtons();
		// The buttons' exit is timed to end together with the stats' exit. Then the panels shift,
		// gameplay animates in and the first letter is revealed.
		Action statsAndButtonsOut = new CompositeAction(statsOut, new SequenceAction(new WaitAction(statsOut.getDuration() - buttonsOut.getDuration()),
				buttonsOut));
		Action shiftBack = getShiftPanelsAction(MODE_GAME_OVER, MODE_GAMEPLAY);

		runner.addAction(statsAndButtonsOut);
		runner.addAction(new CompositeAction(shiftBack, getAnimateInGameSceneAction(), new SequenceAction(new WaitAction(6f / 60), gameOverScreen
				.getAnimateOutTextAction())));
		runner.addAction(getRevealFirstLetterAction());
		addGoAction(true);
	}

	public Action getShiftPanelsAction(int fromMode, int toMode)
	{
		return new CompositeAction(clouds.getMoveAction(fromMode, toMode), bottomPanel.getMoveAction(fromMode, toMode));
	}

	public StartOverConfirmView getStartOverConfirmView()
	{
		return startOverConfirmView;
	}

	public ActionRunner getActionRunner()
	{
		return runner;
	}

	public void finishLoadAnimation(PlainTitle title, ImageView loadingImage)
	{
		menuScreen.finishLoadAnimation(title, loadingImage);
	}

	public void transitionMenuToGame(boolean isNewGame, Action menuButtonsOut, Action explodeTitle)
	{
		Action shiftBack = getShiftPanelsAction(MODE_MENU, MODE_GAMEPLAY);
		// The panel shift ends together with the menu buttons' exit. The title explodes 10/30 s
		// before the shift, and gameplay animates in as it starts. For example, an exit of 1.5 and
		// a shift of 0.6 give the shift at 0.9 and the explosion at about 0.567.
		runner.addAction(new CompositeAction(menuButtonsOut,
				new SequenceAction(new WaitAction(menuButtonsOut.getDuration() - shiftBack.getDuration()), shiftBack),
				new SequenceAction(new WaitAction(menuButtonsOut.getDuration() - shiftBack.getDuration() - 10f / 30), explodeTitle),
				new SequenceAction(new WaitAction(menuButtonsOut.getDuration() - shiftBack.getDuration()), 
						new CallFunctionAction(new Runnable()
						{
							public void run()
							{
								presentInterstitialAd();
							}
						}),
						getAnimateInGameSceneAction())));
		// A new game, or a round whose first letter isn't yet known, starts fresh with the first
		// letter revealed and a countdown.
		if(isNewGame || !game.getCurrentRound().getKnownLetters()[0]) {
			// not resuming
			setInteractionEnabled(false);
			getGuessInput().resetView();
			Game.getGame().getCurrentRound().revealLetter(0);
			runner.addAction(getRevealFirstLetterAction());
			gameShown = true;
			addGoAction(true);
		}else {
			// resuming
			if(!gameShown) {
				gameShown = true;
				addGoAction(true);
			}else {
				runner.addRunnableAction(new Runnable()
				{
					public void run()
					{
						setTimerRunning(true);
					}
				});
			}
		}
	}

	/**
	 * Set once a transition from the menu has queued a go action.
	 */
	private boolean gameShown;


	@Override	
	public boolean menuPressed(KeyEvent e) {
		// On the gameplay screen the menu key pauses like Escape. Elsewhere it uses the parent
		// scene's escape handling.
		return currentScreen == SCREEN_GAMEPLAY ? escapePressed(e) : super.escapePressed(e);
	}

	@Override
	public boolean escapePressed(KeyEvent e) {
		// An open tutorial closes first. Otherwise Escape pauses gameplay, resumes from pause,
		// returns from game over, or asks to quit from the menu. It is ignored while the pause
		// animation runs. It always returns true.
		if(closeButton != null){
			closeButton.click();
		}else {
			if(currentScreen == SCREEN_GAMEPLAY) {
				animatingToPauseMenu = true;
				pauseGame(true);
			}else if(!animatingToPauseMenu) {
				if(currentScreen == SCREEN_PAUSED) {
					gamePausedScreen.doResume();
				}else if(currentScreen == SCREEN_GAME_OVER) {
					gameOverScreen.doMenu();
				}else {
					menuScreen.confirmQuit();
				}
			}
		}
		return true;
	}

	public void transitionPauseToMainMenu(Action popOutMenuButtons, Action dropOutStatsAndTitle)
	{
		// The background switches to menu crop at once, but the clouds keep paused crop until the
		// panel shift finishes.
		setCropMode(MODE_MENU);
		clouds.setCropMode(MODE_PAUSED);
		Action shift = getShiftPanelsAction(MODE_PAUSED, MODE_MENU);
		runner.addAction(new CompositeAction(popOutMenuButtons, dropOutStatsAndTitle, 
				new SequenceAction(new WaitAction(popOutMenuButtons.getDuration()), shift, new CallFunctionAction(new Runnable()
																		{
																	public void run(){
																		clouds.setCropMode(MODE_MENU);
																	}
																		})),
				new SequenceAction(new WaitAction(popOutMenuButtons.getDuration()), menuScreen.getAnimateInMenuAction())));
	}

	public void transitionGameOverToMainMenu(Action buttonsOut, Action dropOutStatsAndTitle)
	{
		// The crop changes only after the panels have shifted.
		Action shift = getShiftPanelsAction(MODE_GAME_OVER, MODE_MENU);
		runner.addAction(new CompositeAction(buttonsOut, dropOutStatsAndTitle, 
				new SequenceAction(new WaitAction(buttonsOut.getDuration()), shift, new CallFunctionAction(new Runnable()
																		{
																	public void run(){
																		setCropMode(MODE_MENU);
																	}
																		})),
				new SequenceAction(new WaitAction(buttonsOut.getDuration()), menuScreen.getAnimateInMenuAction())));
	}

	public void setCurrentScreen(int screen)
	{
		// Changing screens also shows or hides the banner.
		this.currentScreen = screen;
		if(screen == SCREEN_GAMEPLAY) {
			showAds();
		}else {
			hideAds();
		}
	}

	public int getCurrentScreen()
	{
		return currentScreen;
	}

	private boolean animatingToPauseMenu = false;
	
	private void setupRateInterstitial(){
		// The rate popup is only preloaded when the app can be rated.
		if(MainApplication.getMainApplication().canRateApp()){
			ratePopup = new InterstitialAdPoint("rate_interstitial");
			ratePopup.requestInterstitialAd();
		}
	}

	public void attemptToShowRateInterstitial(){
		if(ratePopup != null) {
			ratePopup.requestInterstitialAd();
			ratePopup.showInterstitialAd(null);
		}
	}

	/**
	 * In seconds. Replaced by the config value once the interstitial point has its config.
	 */
	private float interstitialTimeInterval = DEFAULT_INTERSTITIAL_SECONDS;
	private static final float DEFAULT_INTERSTITIAL_SECONDS = 300;
	private InterstitialAdPoint interstitialAdPoint;
	private long lastInterstitialShownTime;
	private boolean isFirstTimeShowingScene = true;
	private BannerAdPoint bannerAdPoint;
	
	private static long appLaunchTime = 0;
	
	private Object adsRemovedNotificationObject;
	private Object interstitialShownNotificationObject;
	private Object configLoadedNotificationObject;
	private int bannerMaxHeight;
	private Object inboxClosingNotificationObject;

	private void presentInterstitialAd() {
		// A ready ad shows at once. Otherwise one is requested so it may be ready at the next
		// chance. Both run on the main thread.
		if(MainApplication.getMainApplication().hasAds() && shouldShowInterstitial()) {
			if(getInterstitialAdPoint().isInterstitialAdReady()) {
				Director.runOnMainThread(new Runnable(){
					public void run(){
						getInterstitialAdPoint().showInterstitialAd(null);
					}
				});
			}else{
				Director.runOnMainThread(new Runnable(){
					public void run(){
						getInterstitialAdPoint().requestInterstitialAd();
					}
				});
			}
		}
	}

	private void loadNextInterstitial(){
		Director.runOnMainThread(new Runnable(){
			public void run(){
				getInterstitialAdPoint().requestInterstitialAd();
			}
		});
	}

	private void didShowInterstitial(){
		// Marks that an interstitial has shown, so the interval key becomes timeInterval, records
		// the time, and schedules the next preload after the interval.
		shownInterstitial = true;
		updateInterstitialTimeInterval();
		lastInterstitialShownTime = System.currentTimeMillis();
		Director.runOnMainThread(new Runnable(){
			public void run(){
				loadNextInterstitial();
			}
		},interstitialTimeInterval);
	}

	/**
	 * An interstitial is allowed once the interval has passed, measured from the last interstitial
	 * or, before the first one, from app launch. The interval is in seconds and the times are in
	 * milliseconds. It is read again here: the ad point loads its config on the UI thread after
	 * it is made.
	 */
	private boolean shouldShowInterstitial(){
		updateInterstitialTimeInterval();
		// For example, an interval of 300 with the last ad at time t allows the next at t + 300000
		// ms.
		return System.currentTimeMillis() >= (shownInterstitial ? lastInterstitialShownTime : appLaunchTime) + (long) (interstitialTimeInterval * 1000);
	}

	private InterstitialAdPoint getInterstitialAdPoint(){
		// Created lazily. The config-loaded and will-hide observers are registered along with it,
		// and the hide observer listens only to this ad point.
		if(interstitialAdPoint == null){
			interstitialAdPoint = new InterstitialAdPoint("gamescreen_interstitial");
			interstitialAdPoint.setDelegate(this);
			updateInterstitialTimeInterval();
			configLoadedNotificationObject = NotificationCenter.getDefaultCenter().addObserver("SauronConfigurationLoadedNotification",null,new NotificationRunnable() {
				public void run (Notification note) {
					updateInterstitialTimeInterval();
				}
			});
			interstitialShownNotificationObject = NotificationCenter.getDefaultCenter().addObserver("CSInterstitialAdWillHide", interstitialAdPoint, new NotificationRunnable() {
				@Override
				public void run(Notification note) {
					didShowInterstitial();
				}
			});
		}
		return interstitialAdPoint;
	}

	private void updateInterstitialTimeInterval() {
		// Needs the ad point's config. Before any interstitial it reads firstTimeInterval,
		// afterwards timeInterval. The default passed to convertToInt is the fallback, and values
		// below 1 become 1.
		if(interstitialAdPoint != null && interstitialAdPoint.getAppConfig() != null){
			Map<?, ?> map = interstitialAdPoint.getAppConfig();
			int timeout = (int)DEFAULT_INTERSTITIAL_SECONDS;
			if(map != null) {
				timeout =
						PropertyListFetcher.convertToInt(map.get(!shownInterstitial ? "firstTimeInterval" : "timeInterval"), timeout);
				if(timeout < 1) {
					timeout = 1;
				}
			}
			interstitialTimeInterval = timeout;
		}
	}

	private void adjustLayoutForRemovingAds(){
		// Drops both ad points and their observers, snaps the container back to full height, and
		// has each screen rearrange itself.
		if(bannerAdPoint != null) {
			bannerAdPoint.setViewOnScreen(false);
			bannerAdPoint = null;
		}
		interstitialAdPoint = null;
		NotificationCenter.getDefaultCenter().removeObserver(configLoadedNotificationObject);
		NotificationCenter.getDefaultCenter().removeObserver(interstitialShownNotificationObject);
		adjustContainerForAdHeight(0.0f,false);
		if(menuScreen != null){
			menuScreen.adjustLayoutForRemovingAds();
		}
		if(gamePausedScreen != null){
			gamePausedScreen.adjustLayoutForRemovingAds();
		}
		if(gameOverScreen != null){
			gameOverScreen.adjustLayoutForRemovingAds();
		}
	}

	public void insertSubviewAboveBackground(View view){
		// Bypasses the container. Scene index 1 sits between the background at 0 and the
		// container, so the view draws above the background but below all gameplay.
		super.insertSubview(view,1);
	}

	public void setInteractionEnabledIfNotAnimatingToPause(boolean enabled){
		// Ignored while the pause animation runs, so input isn't turned back on partway through
		// it.
		if(!animatingToPauseMenu) {
			setInteractionEnabled(enabled);
		}
	}

}
