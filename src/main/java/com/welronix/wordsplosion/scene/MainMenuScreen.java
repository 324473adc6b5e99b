/*
 * Builds and drives the game scene's main menu: the animated title, a set of tagged buttons, an
 * inbox badge animation and the menu music. The constructor creates the buttons, sends every tap
 * through one shared listener that switches on the button's tag, hides or swaps buttons according
 * to MainApplication build flags, and then places them from the "Menu.MainMenu" layout dictionary.
 * Entry and exit animations are built as Action trees and queued on the scene's ActionRunner.
 * Leaving for gameplay, the info screen or a confirmation disables the buttons first, and
 * returning re-enables them. Resume and New are shown instead of Play whenever the current Game is
 * neither over nor pristine, and that test is repeated wherever buttons are re-added.
 */
package com.welronix.wordsplosion.scene;

import android.os.Build;

import com.welronix.sauron.inbox.InboxManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.system.sound.Sound;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.Button;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.action.AnimationUtilities;
import com.welronix.wordsplosion.game.AchievementsManager;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.GameServicesManager;
import com.welronix.wordsplosion.menu.PlainTitle;
import com.welronix.wordsplosion.menu.SoundButton;
import com.welronix.wordsplosion.menu.SplodyTitle;
import com.welronix.wordsplosion.menu.StartOverConfirmView;
import com.welronix.wordsplosion.misc.MusicFader;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.view.BouncyButton;
import com.welronix.wordsplosion.view.GrayingBouncyButton;

public class MainMenuScreen {
	/**
	 * Values stored in each button's tag field and matched by the listener's switch, so each value
	 * must stay unique.
	 */
	private static final int PLAY_BUTTON = 0;
	private static final int RESUME_BUTTON = 1;
	private static final int NEW_GAME_BUTTON = 2;
	private static final int HELP_BUTTON = 3;
	private static final int LEADERBOARD_BUTTON = 4;
	private static final int SOUND_BUTTON = 5;
	private static final int FACEBOOK_BUTTON = 6;
	private static final int TWITTER_BUTTON = 7;
	private static final int CONCRETE_BUTTON = 8;
	private static final int INFO_BUTTON = 9;
	private static final int REMOVE_ADS_BUTTON = 10;
	private static final int MORE_GAMES_BUTTON = 11;

	/**
	 * Started by startMusic and faded out by getTitleOutAction half a second into the title's
	 * exit.
	 */
	private MusicFader music = new MusicFader("menu_music.ogg", 0.5f);

	private GameScene scene;

	private InfoScreen infoScreen;
	
	private SplodyTitle title;


	private BouncyButton playButton;
	private BouncyButton resumeButton;
	private BouncyButton newGameButton;
	private BouncyButton helpButton;
	private GrayingBouncyButton leaderboardButton;
	private BouncyButton facebookButton;
	private BouncyButton twitterButton;
	private BouncyButton infoButton;
	private BouncyButton removeAdsButton;
	/**
	 * Holds either removeAdsButton or soundButton. Layout and animation code go through this
	 * field, so they follow the swap made in adjustLayoutForRemovingAds.
	 */
	private Button soundOrRemoveAdsButton;
	private BouncyButton moreGamesButton;

	/**
	 * Inbox button whose visible content is inboxAnimationView; a tap reaches doConcrete.
	 */
	private BouncyButton animatedCButton;
	private AnimationView inboxAnimationView;
	private Animation inboxAnimation;

	private SoundButton soundButton;

	/**
	 * Handle returned when the unread-count observer is registered; it stays null when the inbox
	 * button is hidden.
	 */
	private Object inboxNotificationObject;

	/**
	 * One listener is shared by every button. A tag that no case matches falls to default and does
	 * nothing.
	 */
	private Button.Listener listener = new Button.Listener() {

		@Override
		public void buttonClicked(Button button) {
			switch (button.tag) {
			case PLAY_BUTTON:
				doPlay();
				break;
			case RESUME_BUTTON:
				doResume();
				break;
			case NEW_GAME_BUTTON:
				doNewGame();
				break;
			case HELP_BUTTON:
				doHelp();
				break;
			case LEADERBOARD_BUTTON:
				doLeaderboard();
				break;
			case SOUND_BUTTON:
				doSound();
				break;
			case FACEBOOK_BUTTON:
				doFacebook();
				break;
			case TWITTER_BUTTON:
				doTwitter();
				break;
			case CONCRETE_BUTTON:
				doConcrete();
				break;
			case INFO_BUTTON:
				doInfo();
				break;
			case REMOVE_ADS_BUTTON:
				doRemoveAds();
				break;
			case MORE_GAMES_BUTTON:
				doMoreGames();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs when the confirmation view opened by doNewGame closes. It removes itself first, so a
	 * later close of the same shared view does not run it again. A result of 1 confirms the new
	 * game; any other result pops the view out, re-adds Resume and New at scale zero, pops them in
	 * 1/15 s apart and re-enables the buttons.
	 */
	private Runnable startOverListener = new Runnable() {

		@Override
		public void run() {
			StartOverConfirmView socv = scene.getStartOverConfirmView();
			socv.removeClosedListener(this);
			int result = socv.getResult();
			if (result == 1) {
				actuallyDoNewGame();
			} else {
				Analytics.logEvent("Button Tapped", "Main Screen - Cancel New",
						"identifier");
				ActionRunner runner = scene.getActionRunner();
				runner.addAction(socv.getPopOutAction());
				// doNewGame animated these two buttons out, so they must be added back at scale
				// zero before the pop-in can grow them.
				addAndScaleToZero(resumeButton, newGameButton);
				runner.addAction(AnimationUtilities
						.makeGenericPopInAnimations(resumeButton, 1 / 15f,
								newGameButton));
				setEnabledForAllButtons(true);
			}
		}
	};
	/**
	 * Runs when the confirmation view opened by confirmQuit closes. A result of 1 pops the whole
	 * scene. Otherwise it restores Play, or Resume and New, using the same game-state test
	 * confirmQuit used to decide which of them to remove.
	 */
	private Runnable quitListener = new Runnable() {

		@Override
		public void run() {
			StartOverConfirmView socv = scene.getStartOverConfirmView();
			socv.removeClosedListener(this);
			int result = socv.getResult();
			if (result == 1) {
				scene.popScene();
			} else {
				Game currentGame = Game.getGame();
				boolean needResumeNew = !currentGame.isGameOver()
						&& !currentGame.isPristine();

				ActionRunner runner = scene.getActionRunner();
				// The runner is advanced to its next break point before the restore animations are
				// queued. Interaction stays off until the runnable action at the end turns it back
				// on.
				runner.finishToNextBreakPoint();

				scene.setInteractionEnabled(false);

				runner.addAction(socv.getPopOutAction());
				if (needResumeNew) {
					addAndScaleToZero(resumeButton, newGameButton);
					runner.addAction(AnimationUtilities
							.makeGenericPopInAnimations(resumeButton, 1 / 15f,
									newGameButton));
				} else {
					addAndScaleToZero(playButton);
					runner.addAction(AnimationUtilities
							.makeGenericPopInAnimations(playButton));
				}
				runner.addRunnableAction(new Runnable() {

					@Override
					public void run() {
						// The prompt is reset because confirmQuit changed it to "Quit Game?", and
						// the same view is reused for the new-game confirmation.
						scene.getStartOverConfirmView().setPrompt("Start Over?");
						scene.setInteractionEnabled(true);
					}
				});
				setEnabledForAllButtons(true);
			}
		}
	};



	public MainMenuScreen(GameScene theScene) {
		scene = theScene;

		infoScreen = new InfoScreen(theScene, this);

		title = new SplodyTitle(scene);

		playButton = makeButton("Menu.MainMenu.playButton", PLAY_BUTTON);
		playButton.logEventOnTap("Main Screen - Play");
		resumeButton = makeButton("Menu.MainMenu.resumeButton", RESUME_BUTTON);
		resumeButton.logEventOnTap("Main Screen - Resume");
		newGameButton = makeButton("Menu.MainMenu.newButton",
				NEW_GAME_BUTTON);
		newGameButton.logEventOnTap("Main Screen - New");
		helpButton = makeButton("Menu.MainMenu.helpButton", HELP_BUTTON);
		helpButton.logEventOnTap("Main Screen - Help");
		// Built directly rather than through makeButton so it can gray when disabled; graying
		// starts off.
		leaderboardButton = new GrayingBouncyButton("Menu.MainMenu.agsButton");
		leaderboardButton.tag = LEADERBOARD_BUTTON;
		leaderboardButton.addListener(listener);
		leaderboardButton.setGrayButtonOnDisabled(false);
		leaderboardButton.logEventOnTap("Main Screen - Amazon Game Service");
		facebookButton = makeButton("Menu.MainMenu.facebookButton", FACEBOOK_BUTTON);
		facebookButton.logEventOnTap("Main Screen - Facebook");
		twitterButton = makeButton("Menu.MainMenu.twitterButton", TWITTER_BUTTON);
		twitterButton.logEventOnTap("Main Screen - Twitter");
		infoButton = makeButton("Menu.MainMenu.infoButton", INFO_BUTTON);
		infoButton.logEventOnTap("Main Screen - Information");

		// With ads, the shared slot holds the remove-ads button and soundButton stays null;
		// without ads, it holds a SoundButton and removeAdsButton stays null. Later code
		// null-checks these two fields for that reason.
		if (MainApplication.getMainApplication().hasAds()) {
			removeAdsButton = makeButton("Menu.MainMenu.removeAdsButton",
					REMOVE_ADS_BUTTON);
			removeAdsButton.logEventOnTap("Main Screen - Remove Ads");
			soundOrRemoveAdsButton = removeAdsButton;
		} else {
			soundButton = new SoundButton("Menu.MainMenu.soundButton");
			soundButton.logEventOnTap("Main Screen - Sound");
			soundButton.tag = SOUND_BUTTON;
			soundButton.addListener(listener);
			soundOrRemoveAdsButton = soundButton;
		}

		moreGamesButton = makeButton("Menu.MainMenu.moreGamesButton",
				MORE_GAMES_BUTTON);
		moreGamesButton.logEventOnTap("Main Screen - More Games");
		// Hidden from the start, but it is still positioned, added and animated with the other
		// buttons.
		moreGamesButton.setVisible(false);

		// The animation view is sent to the back and made non-interactive, so touches land on the
		// button rather than on the animation.
		animatedCButton = makeButton("ui.Button", CONCRETE_BUTTON);
		animatedCButton.logEventOnTap("Main Screen - Inbox");
		inboxAnimationView = new AnimationView();
		inboxAnimation = Animation.load("inbox.animation");
		configureAnimationForInbox();
		inboxAnimationView.sizeToFit();
		animatedCButton.addSubview(inboxAnimationView);
		animatedCButton.sendSubviewToBack(inboxAnimationView);
		inboxAnimationView.setInteractionEnabled(false);

		// The inbox button shows, and follows unread-count notifications, only when hasSauron() is
		// true, isFuhu() is false and the SDK level is below 21. In every other case it is hidden.
		if (MainApplication.getMainApplication().hasSauron() && !MainApplication.getMainApplication().isFuhu()
				&& Build.VERSION.SDK_INT < 21) {
			inboxNotificationObject = NotificationCenter.getDefaultCenter()
					.addObserver("CSInboxManagerUnreadCountChangedNotification",
							null, new NotificationCenter.NotificationRunnable() {

								@Override
								public void run(Notification notification) {
									configureAnimationForInbox();
								}
							});
		} else {
			animatedCButton.setVisible(false);
		}

		if (MainApplication.getMainApplication().isSuperclean()) {
			twitterButton.setVisible(false);
			facebookButton.setVisible(false);
		}
                
		// uiAppeared undoes the disabling done in doLeaderboard. availabilityChanged reads
		// getServicesAvailable() rather than its succeeded argument, and sets both graying and
		// disabled from that value.
		if (MainApplication.getMainApplication().isAmazonBuild()) {
			GameServicesManager
					.addServicesListener(new GameServicesManager.GameServicesListener() {

						@Override
						public void uiAppeared() {
							leaderboardButton.setGrayButtonOnDisabled(false);
							leaderboardButton.setDisabled(false);
						}

						@Override
						public void availabilityChanged(boolean succeeded) {
							boolean enabled = GameServicesManager
									.getServicesAvailable();
							leaderboardButton.setGrayButtonOnDisabled(!enabled);
							leaderboardButton.setDisabled(!enabled);
						}
					});
		}

		// When the leaderboard is hidden, setupMainMenuScreen gives its position to the more-games
		// button.
		if (!MainApplication.getMainApplication().isAmazonBuild()) {
			leaderboardButton.setVisible(false);
		}

		setupMainMenuScreen();
	}

	private void configureAnimationForInbox() {
		configureAnimationForInbox(false);
	}

	/**
	 * Writes the unread count into the animation, then chooses the sequence. Example: count 3 with
	 * no force gives "inboxOpen", count 3 with force gives "inboxClosed", and count 0 always gives
	 * "inboxClosed". Nothing changes unless hasSauron() is true and isFuhu() is false.
	 */
	private void configureAnimationForInbox(boolean forceClosedForAnimationOn) {
		if (MainApplication.getMainApplication().hasSauron() && !MainApplication.getMainApplication().isFuhu()) {
			int unreadCount = InboxManager.getSharedManager().getUnreadCount();

			// Write the unread count into the first text key frame of the alert sequence
			AnimatedViewInfo messageNumberInfo = inboxAnimation
					.getView("messageNumber");
			AnimationSequence alertSequence = inboxAnimation
					.getSequence("alert");
			// Searching from time -1 finds the earliest TEXT key frame. Infinity means there is
			// none, so the count is written at time 0 instead.
			float startTime = alertSequence.getNextKeyFrame(messageNumberInfo,
					AnimationSequence.Property.TEXT, -1);
			if (startTime == Float.POSITIVE_INFINITY) {
				startTime = 0;
			}
			alertSequence.addKeyFrame(messageNumberInfo, AnimationSequence.Property.TEXT,
					startTime, String.valueOf(unreadCount));

			String sequence = (unreadCount > 0 && !forceClosedForAnimationOn) ? "inboxOpen"
					: "inboxClosed";
			inboxAnimationView.setSequence(inboxAnimation
					.getSequence(sequence));
		}
	}

	/**
	 * Creates a themed button, tags it and attaches the shared listener, so a tap reaches the
	 * switch.
	 */
	private BouncyButton makeButton(String theme, int tag) {
		BouncyButton result = new BouncyButton(theme);
		result.tag = tag;
		result.addListener(listener);
		return result;
	}

	/**
	 * Order matters here. The "nomcg" keys overwrite positions already set above whenever hasMCG()
	 * is false. The inbox scale falls back to 0.6 when the dictionary has no "animatedScale"
	 * entry.
	 */
	private void setupMainMenuScreen() {
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary(
				"Menu.MainMenu", false);
		playButton.setPosition(Utilities.getPoint(dict, "playPos"));
		resumeButton.setPosition(Utilities.getPoint(dict, "resumePos"));
		newGameButton.setPosition(Utilities.getPoint(dict, "newPos"));
		helpButton.setPosition(Utilities.getPoint(dict, "helpPos"));
		leaderboardButton.setPosition(Utilities.getPoint(dict, "leaderboardPos"));
		if (MainApplication.getMainApplication().isAmazonBuild()) {
			moreGamesButton.setPosition(Utilities.getPoint(dict, "moreGamesWithLeaderPos"));
		} else {
			moreGamesButton.setPosition(Utilities.getPoint(dict, "leaderboardPos"));
		}
		soundOrRemoveAdsButton.setPosition(Utilities.getPoint(dict, "soundPos"));
		facebookButton.setPosition(Utilities.getPoint(dict, "facebookPos"));
		twitterButton.setPosition(Utilities.getPoint(dict, "twitterPos"));
                float inboxScale = dict.getFloat("animatedScale", 0.6f);
                inboxAnimationView.setScale(inboxScale);
		animatedCButton.setSize((int) inboxAnimationView.getWidth()*inboxScale, (int) inboxAnimationView.getHeight()*inboxScale);
		animatedCButton.setPosition(Utilities.getPoint(dict, "animatedConcretePos"));
		infoButton.setPosition(Utilities.getPoint(dict, "infoPos"));
		if(!MainApplication.getMainApplication().hasMCG()) {
			helpButton.setPosition(Utilities.getPoint(dict, "nomcgHelpPos"));
			soundOrRemoveAdsButton.setPosition(Utilities.getPoint(dict, "nomcgSoundPos"));
			facebookButton.setPosition(Utilities.getPoint(dict, "nomcgFacebookPos"));
			twitterButton.setPosition(Utilities.getPoint(dict, "nomcgTwitterPos"));
			animatedCButton.setPosition(Utilities.getPoint(dict, "nomcgInboxPos"));
			infoButton.setPosition(Utilities.getPoint(dict, "nomcgInfoPos"));
		}
	}

	/**
	 * Finish the loading animation
	 * 
	 * @param plainTitle
	 *            The element of the title previously animated for use as a
	 *            loading screen
	 * @param loadingImage
	 *            A duplicate of the title that was displayed as the loading
	 *            indicator.
	 */
	public void finishLoadAnimation(PlainTitle plainTitle, ImageView loadingImage) {
		// The loading image first grows from its current scale to 1, over a time proportional to
		// the growth still needed, then shrinks to 0 in 2/15 s and is removed. Example: at scale
		// 0.4 the growth takes 2/3 × 0.6 = 0.4 s.
		float currentSize = loadingImage.getScaleX();

		ActionRunner runner = scene.getActionRunner();

		Action removeLoading = new SequenceAction(
				new ScaleAction(loadingImage, 2.0f / 3.0f * (1.0f - currentSize), currentSize, 1),
				new ScaleAction(loadingImage, 2.0f / 15.0f, 1, 0),
				new CommonAction.RemoveFromParentAction(loadingImage));

		scene.addSubview(loadingImage);
		scene.insertSubviewAbove(title, scene.getClouds());
		title.addPlainTitle(plainTitle);

		// Clouds use the paused crop mode while the panels shift. The runnable action queued after
		// the composite switches them to menu mode and then tries the rate interstitial.
		scene.getClouds().setCropMode(GameScene.MODE_PAUSED);

		runner.addAction(new CompositeAction(scene.getShiftPanelsAction(
				4, 3), removeLoading,
				getAnimateInMenuAction()));
		runner.addRunnableAction(new Runnable() {

			@Override
			public void run() {
				scene.getClouds().setCropMode(GameScene.MODE_MENU);
				scene.attemptToShowRateInterstitial();
			}
		});
	}

	/**
	 * Three branches run in parallel: the title is moved above the clouds and the launch sound
	 * plays; the title's splode action runs; and after 7/15 s the music starts, the main-menu ad
	 * point is shown and the buttons animate in.
	 */
	public Action getAnimateInMenuAction() {
		return new CompositeAction(new CallFunctionAction(new Runnable() {

			@Override
			public void run() {
				scene.insertSubviewAbove(title, scene.getClouds());
				SoundEffect.getSoundEffectNamed("title_launch.ogg").play();
			}
		}), title.getSplodeAction(),
				new SequenceAction(new WaitAction(7f / 15f),
						new CallFunctionAction(new Runnable() {

							@Override
							public void run() {
								startMusic();
								MainApplication.getMainApplication()
										.showMainMenuAdPointNow();
							}
						}), getAnimateInButtonsAction()));
	}

	/**
	 * needResume is read when the action is built, not when it runs. The sequence first adds the
	 * buttons at scale zero and re-enables them, then pops them in staggered by 1/15 s, and
	 * finally reconfigures the inbox.
	 */
	Action getAnimateInButtonsAction() {
		Game currentGame = Game.getGame();
		final boolean needResume = !currentGame.isGameOver()
				&& !currentGame.isPristine();

		Action add = new CallFunctionAction(new Runnable() {

			@Override
			public void run() {
				if (needResume) {
					addAndScaleToZero(resumeButton, newGameButton);
				} else {
					addAndScaleToZero(playButton);
				}
				// Hidden buttons are added too; their visibility flags decide whether they appear.
				addAndScaleToZero(helpButton, moreGamesButton,
						leaderboardButton, soundOrRemoveAdsButton,
						facebookButton, twitterButton, infoButton,
						animatedCButton);

				if(MainApplication.getMainApplication().isAmazonBuild()) {
					leaderboardButton.setGrayButtonOnDisabled(!GameServicesManager.getServicesAvailable());
				}
				
				if (soundButton != null) {
					soundButton.updateState();
				}

				setEnabledForAllButtons(true);
			}
		});
		Action in;
		float delay = 1 / 15f;
		if (needResume) {
			in = AnimationUtilities.makeGenericPopInAnimations(resumeButton,
					delay, newGameButton, delay, moreGamesButton,
					leaderboardButton, delay, helpButton,
					soundOrRemoveAdsButton, facebookButton, delay,
					twitterButton, delay, animatedCButton, delay,
					infoButton);
		} else {
			in = AnimationUtilities.makeGenericPopInAnimations(playButton,
					delay, moreGamesButton, leaderboardButton, delay,
					helpButton, soundOrRemoveAdsButton, facebookButton, delay,
					twitterButton, delay, animatedCButton, delay,
					infoButton);
		}
		CallFunctionAction inbox = new CallFunctionAction(new Runnable() {

			@Override
			public void run() {
				configureAnimationForInbox();
			}
		});
		// This runs immediately while the action is being built. It forces the closed inbox
		// sequence during the pop-in, and the final inbox step may then open it.
		configureAnimationForInbox(true);

		return new SequenceAction(add, in, inbox);
	}

	/**
	 * Each view is attached to the scene and set to scale 0, ready for a pop-in animation.
	 */
	private void addAndScaleToZero(View... views) {
		for (int i = 0; i < views.length; i++) {
			scene.addSubview(views[i]);
			views[i].setScale(0);
		}
	}

	/**
	 * Disables the buttons immediately. If the Play button has no parent, Resume and New are taken
	 * to be on screen, so they go into the pop-out instead of Play.
	 */
	private Action getAnimateOutButtons(BouncyButton pressedButton) {
		setEnabledForAllButtons(false);
		float delay = 1 / 15f;
		if (playButton.getParentNode() == null) {
			return AnimationUtilities
					.makeGenericPopOutAnimationsAdjustWaitOption(pressedButton,
							pressedButton != null, resumeButton, delay,
							newGameButton, delay, moreGamesButton,
							leaderboardButton, delay, helpButton,
							soundOrRemoveAdsButton, facebookButton, delay,
							twitterButton, delay, animatedCButton, delay,
							infoButton);
		} else {
			return AnimationUtilities
					.makeGenericPopOutAnimationsAdjustWaitOption(pressedButton,
							pressedButton != null, playButton, delay,
							moreGamesButton, leaderboardButton, delay,
							helpButton, soundOrRemoveAdsButton, facebookButton,
							delay, twitterButton, delay, animatedCButton,
							delay, infoButton);
		}
	}

	private void doPlay() {
		setEnabledForAllButtons(false);
		// With zero or fewer lives left, a fresh Game is installed before the transition.
		if (Game.getGame().getLives() <= 0) {
			scene.resetForNewGame(new Game());
		}
		scene.transitionMenuToGame(true, getAnimateOutButtons(playButton),
				getTitleOutAction());
		scene.setCurrentScreen(GameScene.SCREEN_GAMEPLAY);

	}

	private void doResume() {
		setEnabledForAllButtons(false);

		scene.transitionMenuToGame(false, getAnimateOutButtons(resumeButton),
				getTitleOutAction());
		scene.setCurrentScreen(GameScene.SCREEN_GAMEPLAY);
	}

	/**
	 * Has an immediate side effect: the title is moved above the background as soon as the action
	 * is built, before it runs.
	 */
	private Action getTitleOutAction() {
		scene.insertSubviewAboveBackground(title);

		return new CompositeAction(title.getOutAction(), new SequenceAction(
				new WaitAction(0.5f), new CallFunctionAction(new Runnable() {

					@Override
					public void run() {
						music.fadeOut();
					}
				})));

	}

	/**
	 * Resume leaves after 5.5/15 s and New after 6.5/15 s. The confirmation view then pops in, and
	 * startOverListener handles its close.
	 */
	private void doNewGame() {
		setEnabledForAllButtons(false);
		ActionRunner runner = scene.getActionRunner();
		runner.addAction(new CompositeAction(new SequenceAction(
				new WaitAction(5.5f / 15f),
				resumeButton.getOutAction(true)), new SequenceAction(
				new WaitAction(6.5f / 15f), newGameButton.getOutAction(false))));

		StartOverConfirmView socv = scene.getStartOverConfirmView();
		socv.setMode(3);
		socv.addClosedListener(startOverListener);
		scene.addSubview(socv);

		runner.addAction(socv.getPopInAction());
	}
	
	/**
	 * Works like doNewGame but attaches quitListener and changes the prompt. It can also remove
	 * Play, and it keeps scene interaction off until the pop-in has finished.
	 */
	public void confirmQuit() {
		setEnabledForAllButtons(false);

		Game currentGame = Game.getGame();
		boolean needResumeNew = !currentGame.isGameOver()
				&& !currentGame.isPristine();

		ActionRunner runner = scene.getActionRunner();

		runner.finishToNextBreakPoint();
		
		scene.setInteractionEnabled(false);

		if (needResumeNew) {
			runner.addAction(new CompositeAction(new SequenceAction(
					new WaitAction(5.5f / 15f), resumeButton.getOutAction(false)),
					new SequenceAction(new WaitAction(6.5f / 15f),
							newGameButton.getOutAction(false))));
		} else {
			runner.addAction(new SequenceAction(new WaitAction(5.5f / 15f),
					playButton.getOutAction(false)));
		}

		StartOverConfirmView socv = scene.getStartOverConfirmView();
		socv.setMode(3);
		socv.addClosedListener(quitListener);
		socv.setPrompt("Quit Game?");
		scene.addSubview(socv);

		runner.addAction(socv.getPopInAction());
		runner.addRunnableAction(new Runnable() {
			
			@Override
			public void run() {
				scene.setInteractionEnabled(true);				
			}
		});
	}

	/**
	 * Resume and New were already removed by doNewGame, so only the remaining buttons pop out.
	 * Their pop-out starts 3.5/15 s before the confirmation's pop-out ends. Example: with a 0.5 s
	 * pop-out, the wait is 0.5 − 0.233 = 0.267 s.
	 */
	private void actuallyDoNewGame() {
		Analytics.logEvent("Button Tapped", "Main Screen - Confirm New",
				"identifier");
		setEnabledForAllButtons(false);

		StartOverConfirmView socv = scene.getStartOverConfirmView();
		Action socvOut = socv.getPopOutAction();

		float delay = 1 / 15f;
		socvOut = socv.getPopOutAction();
		Action out = new CompositeAction(socvOut,
				new SequenceAction(new WaitAction(socvOut.getDuration()
						- (3.5f / 15f)),
						AnimationUtilities
								.makeGenericPopOutAnimationsGeneric(
										moreGamesButton, leaderboardButton,
										delay, helpButton,
										soundOrRemoveAdsButton, facebookButton,
										delay, twitterButton, delay,
										animatedCButton, delay, infoButton)));

		// The new Game is installed before the transition to gameplay is queued.
		scene.resetForNewGame(new Game());

		scene.transitionMenuToGame(true, out, getTitleOutAction());
		scene.setCurrentScreen(GameScene.SCREEN_GAMEPLAY);

	}

	private void doHelp() {
		new TutorialSceneDisplayer().loadAndDisplayTutorialScene(6.5f / 15f);
	}

	/**
	 * The button stays grayed and disabled until the services listener's uiAppeared or
	 * availabilityChanged enables it again.
	 */
	private void doLeaderboard() {
		leaderboardButton.setGrayButtonOnDisabled(true);
		leaderboardButton.setDisabled(true);
		GameServicesManager.showUI();
	}

	/**
	 * Only restarts the menu music, and only when master audio is enabled; nothing in this method
	 * stops it.
	 */
	protected void doSound() {
		if (Sound.getMasterAudioEnabled()) {
			startMusic();
		}
	}

	/**
	 * Sets the achievement's progress to 100 before opening the page.
	 */
	private void doFacebook() {
		AchievementsManager.updateAchievement(AchievementsManager.FACE_TO_FACE, 100.0f);
		MainApplication
				.getMainApplication()
				.gotoURL(
						"http://www.publisher.example/redir/wordsplosion_android_facebook.html");
	}

	/**
	 * Sets the achievement's progress to 100 before opening the page.
	 */
	private void doTwitter() {
		AchievementsManager.updateAchievement(AchievementsManager.A_LITTLE_BIRDIE_TOLD_ME, 100.0f);
		MainApplication
				.getMainApplication()
				.gotoURL(
						"http://www.publisher.example/redir/wordsplosion_android_twitter.html");
	}

	/**
	 * Sets the achievement's progress to 100, then opens the inbox.
	 */
	private void doConcrete() {
		AchievementsManager.updateAchievement(AchievementsManager.C_U_LATER, 100.0f);
		InboxManager.getSharedManager().showInbox();
	}

	/**
	 * The panel shift is timed so its midpoint lands where the button pop-out ends, and the info
	 * content starts when the pop-out ends. Example: with a 1.0 s pop-out and a 0.4 s shift, the
	 * shift runs from 0.8 s to 1.2 s and the content starts at 1.0 s.
	 */
	private void doInfo() {
		setEnabledForAllButtons(false);

		scene.setCropMode(GameScene.MODE_INFO);
		Action shift = scene.getShiftPanelsAction(GameScene.MODE_MENU, GameScene.MODE_INFO);
		Action popOutButtons = getAnimateOutButtons(infoButton);
		Action infoIn = infoScreen.getAnimateInContentAction();

		ActionRunner runner = scene.getActionRunner();

		runner.addAction(new CompositeAction(popOutButtons, new SequenceAction(
				new WaitAction(popOutButtons.getDuration() - shift.getDuration() * 0.5f),
				shift), new SequenceAction(new WaitAction(
				popOutButtons.getDuration()), infoIn)));
	}

	private void doMoreGames() {
		MainApplication.getMainApplication().gotoMCG();
	}

	private void doRemoveAds() {
		MainApplication.getMainApplication().buyNow();
	}

	private void startMusic() {
		music.play();
	}

	/**
	 * When isAmazonBuild() is true, the leaderboard is disabled if either the menu is disabled or
	 * the services are unavailable, while graying reflects only availability. removeAdsButton is
	 * null-checked because it exists only in builds with ads.
	 */
	private void setEnabledForAllButtons(boolean enabled) {
		playButton.setInteractionEnabled(enabled);
		resumeButton.setInteractionEnabled(enabled);
		newGameButton.setInteractionEnabled(enabled);
		helpButton.setInteractionEnabled(enabled);
		if(MainApplication.getMainApplication().isAmazonBuild()) {
			boolean leaderboardEnabled = GameServicesManager.getServicesAvailable();
			leaderboardButton.setGrayButtonOnDisabled(!leaderboardEnabled);
			leaderboardButton.setDisabled(!enabled || !leaderboardEnabled);
		}
		moreGamesButton.setInteractionEnabled(enabled);
		if (removeAdsButton != null) {
			removeAdsButton.setInteractionEnabled(enabled);
		}
		facebookButton.setInteractionEnabled(enabled);
		twitterButton.setInteractionEnabled(enabled);
		infoButton.setInteractionEnabled(enabled);
		animatedCButton.setInteractionEnabled(enabled);
	}

	/**
	 * Replaces the remove-ads button with a new SoundButton at the same position, rounded to whole
	 * pixels. The new button is added to the scene only when the remove-ads button is currently
	 * attached; otherwise the next getAnimateInButtonsAction adds it through the shared slot.
	 */
	public void adjustLayoutForRemovingAds() {
		if (soundOrRemoveAdsButton != null) {
			soundButton = new SoundButton("Menu.MainMenu.soundButton");
			soundButton.logEventOnTap("Main Screen - Sound");
			soundButton.tag = SOUND_BUTTON;
			soundButton.addListener(listener);
			soundOrRemoveAdsButton = soundButton;
			soundButton.updateState();
			removeAdsButton.setVisible(false);
			soundOrRemoveAdsButton.setPosition(removeAdsButton.getPosition());
			Utilities.setPositionToInteger(soundOrRemoveAdsButton);
			if (removeAdsButton.getSuperview() != null) {
				scene.addSubview(soundOrRemoveAdsButton);
			}
		}
	}
}
