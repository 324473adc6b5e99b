/*
 * Builds and animates the pause screen of a GameScene: the six "paused" letter sprites, the
 * words-correct and total-score displays, and a column of buttons (resume, new game, menu, help,
 * plus either a remove-ads or a sound button depending on whether the app has ads). The
 * constructor creates every view and then setupGamePausedScreen reads positions from the
 * "GameScene.GamePausedScreen" layout dictionary. The public get…Action methods build Actions for
 * the caller to run; the views are put into the scene only inside CallFunctionActions, so they
 * appear when the action runs, not when it is built. Every button tap goes through one listener
 * that switches on the button's tag. New game does not restart at once: it shows the scene's
 * StartOverConfirmView and waits for startOverListener to read the result.
 */
package com.welronix.wordsplosion.scene;

import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.action.AnimationUtilities;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.LeaderboardsManager;
import com.welronix.wordsplosion.menu.SoundButton;
import com.welronix.wordsplosion.menu.StartOverConfirmView;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.view.BouncyButton;
import com.welronix.wordsplosion.view.CloudView;
import com.welronix.wordsplosion.view.FlashyText;
import com.welronix.wordsplosion.view.TotalScoreField;

import java.util.List;
import java.util.Vector;

public class GamePausedScreen {
	/**
	 * Every view is inserted into and removed from this scene, and its clouds view is the layering
	 * reference for all insertions.
	 */
	private GameScene scene;

	/**
	 * Stored in each button's tag and matched by the listener's switch, so the values must stay
	 * distinct.
	 */
	private static final int NEW_GAME_BUTTON = 0;
	private static final int MENU_BUTTON = 1;
	private static final int HELP_BUTTON = 2;
	private static final int RESUME_BUTTON = 3;
	private static final int SOUND_BUTTON = 4;
	private static final int REMOVE_ADS_BUTTON = 5;
	
	/**
	 * Read once in setupGamePausedScreen and used as the rest positions the animate-in moves end
	 * at.
	 */
	private Point wordsCorrectLabelPos;
	private Point wordsCorrectValuePos;
	private Point totalScoreLabelPos;
	private Point totalScoreValuePos;
	
	/**
	 * Captured right after configureLabel, so they hold the layout's scale. They are restored in
	 * getAnimateInDisplaysAction and passed to the pop animations, so the labels return to this
	 * scale rather than to 1.
	 */
	private float wordsCorrectLabelScale;
	private float totalScoreLabelScale;
	
	private BouncyButton newGameButton;
	private BouncyButton menuButton;
	private BouncyButton helpButton;
	private BouncyButton resumeButton;
	private BouncyButton removeAdsButton;
	/**
	 * Points at the same object as removeAdsButton or soundButton, whichever the layout currently
	 * uses. Layout and animation code address this slot. The constructor creates only one of the
	 * two, leaving the other null.
	 */
	private BouncyButton soundOrRemoveAdsButton;
	private SoundButton soundButton;
	
	private Label totalScore;
	private Label wordsCorrectLabel;
	private FlashyText wordsCorrectValue;
	private TotalScoreField totalScoreField;
	
	/**
	 * Index-aligned with letterNames, letterCenters, letterOnTop, letterTargets and
	 * letterVerticalVelocityFactors, one entry per letter.
	 */
	private ImageView[] letterSprites = new ImageView[TEXT_LETTER_COUNT];
	/**
	 * Declared before TEXT_LETTER_COUNT yet usable: static final int constants are initialized
	 * before instance fields, so this array and its siblings get length 6.
	 */
	private Point[] letterCenters = new Point[TEXT_LETTER_COUNT];
	/**
	 * Per-letter factors passed unchanged to the text explode action in getTextAnimateOutAction.
	 */
	private static final float[] letterVerticalVelocityFactors = new float[] {1, 0.5f, 0.45f, 0.55f, 0.5f, 0.8f};
	private static final String[] letterNames = new String[] {"p", "a", "u", "s", "e", "d"};
	/**
	 * Filled from the layout list "letterAbovePrevious". When true, the letter is inserted above
	 * the previous letter instead of above the clouds. Entry 0 is never consulted.
	 */
	private boolean[] letterOnTop = new boolean[TEXT_LETTER_COUNT];
	private Point[] letterTargets = new Point[TEXT_LETTER_COUNT];
	
	private static final int TEXT_LETTER_COUNT = 6;
	
	/**
	 * Shared by all buttons. A tag not in the switch falls to default and is ignored.
	 */
	private Button.Listener listener = new Button.Listener() {
		@Override
		public void buttonClicked(Button button) {
			switch(button.tag) {
				case NEW_GAME_BUTTON:
					doNewGame();
					break;
				case MENU_BUTTON:
					doMenu();
					break;
				case HELP_BUTTON:
					doHelp();
					break;
				case RESUME_BUTTON:
					doResume();
					break;
				case SOUND_BUTTON:
					doSound();
					break;
				case REMOVE_ADS_BUTTON:
					doRemoveAds();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * MainApplication must already exist, since hasAds is queried here. setupGamePausedScreen runs
	 * last because it positions soundOrRemoveAdsButton and sizes labels, so every view must be
	 * created first.
	 */
	public GamePausedScreen(GameScene scene) {
		this.scene = scene;
		
		totalScore = new Label();
		totalScore.setText("Total Score");
		totalScoreField = new TotalScoreField("GameScene.GamePausedScreen.TotalScoreField");
		
		newGameButton = new BouncyButton("GameScene.GamePausedScreen.newGameButton");
		menuButton = new BouncyButton("GameScene.GamePausedScreen.menuButton");
		helpButton = new BouncyButton("GameScene.GamePausedScreen.helpButton");
		resumeButton = new BouncyButton("GameScene.GamePausedScreen.resumeButton");
		
		newGameButton.tag = NEW_GAME_BUTTON;
		menuButton.tag = MENU_BUTTON;
		helpButton.tag = HELP_BUTTON;
		resumeButton.tag = RESUME_BUTTON;
		
		newGameButton.addListener(listener);
		menuButton.addListener(listener);
		helpButton.addListener(listener);
		resumeButton.addListener(listener);
		
		helpButton.logEventOnTap("Pause Menu - Help");
		menuButton.logEventOnTap("Pause Menu - Main Menu");
		newGameButton.logEventOnTap("Pause Menu - New Game");
		resumeButton.logEventOnTap("Pause Menu - Resume");
		
		// With ads, soundButton stays null, which is why getAnimateInButtonsAction checks it
		// before calling updateState.
		if (MainApplication.getMainApplication().hasAds()) {
			removeAdsButton = new BouncyButton("Menu.MainMenu.removeAdsButton");
			removeAdsButton.logEventOnTap("Pause Menu - Remove Ads");
			removeAdsButton.tag = REMOVE_ADS_BUTTON;
			removeAdsButton.addListener(listener);
			soundOrRemoveAdsButton = removeAdsButton;
		} else {
			soundButton = new SoundButton("GameScene.GamePausedScreen.soundButton");
			soundButton.logEventOnTap("Pause Menu - Sound");
			soundButton.tag = SOUND_BUTTON;
			soundButton.addListener(listener);
			soundOrRemoveAdsButton = soundButton;
		}
		
		for (int l = 0; l < TEXT_LETTER_COUNT; l++) {
			// Texture names are built from letterNames, e.g. "paused_p.ctx" for index 0. The
			// centred anchor makes letterCenters the sprite centres.
			letterSprites[l] = new ImageView("paused_" + letterNames[l] + ".ctx");
			letterSprites[l].setAnchorPoint(0.5f, 0.5f);
		}
		
		wordsCorrectLabel = new Label();
		wordsCorrectLabel.setText("Words Correct");
		wordsCorrectLabel.setAnchorPoint(0.5f, 0.5f);
		wordsCorrectLabel.setRotation(-0.033f);
		wordsCorrectValue = new FlashyText("GameScene.GameOverScreen.wordsCorrectValue");
		wordsCorrectValue.setAnchorPoint(0.5f, 0.5f);
		
		setupGamePausedScreen();
	}
	
	private void setupGamePausedScreen() {
		// Button positions are taken from the layout as given, while the letter points are stored
		// as fractions of the nominal screen and scaled below.
		Dictionary props = Layout.getDefaultProperties().getChildDictionary("GameScene.GamePausedScreen", false);
		Dictionary subset = props.getDictionary("totalScoreLabel");
		Utilities.configureLabel(totalScore, subset);
		totalScore.setAnchorPoint(0.5f, 0.5f);
		// sizeToFit runs after configureLabel so the size reflects the configured text settings.
		totalScore.sizeToFit();
		totalScoreLabelPos = Utilities.getPoint(subset, "pos");
		
		subset = props.getDictionary("newGameButton");
		newGameButton.setPosition(Utilities.getPoint(subset, "pos"));
		subset = props.getDictionary("menuButton");
		menuButton.setPosition(Utilities.getPoint(subset, "pos"));
		subset = props.getDictionary("helpButton");
		helpButton.setPosition(Utilities.getPoint(subset, "pos"));
		subset = props.getDictionary("resumeButton");
		resumeButton.setPosition(Utilities.getPoint(subset, "pos"));
		// Not read from the layout but fixed at 50% width and 61% height of the nominal screen.
		// adjustLayoutForRemovingAds repeats this formula, so change both together.
		soundOrRemoveAdsButton.setPosition(0.5f * Director.nominalScreenSize.width, 0.61f * Director.nominalScreenSize.height);

		Utilities.setPositionToInteger(newGameButton);
		Utilities.setPositionToInteger(menuButton);
		Utilities.setPositionToInteger(helpButton);
		Utilities.setPositionToInteger(soundOrRemoveAdsButton);
		Utilities.setPositionToInteger(resumeButton);
		
		// Each list is read by index 0 to 5, so each must hold at least six entries or get(l)
		// throws.
		List<Object> letterPositions = (List<Object>)props.getList("letterPositions");
		List<Object> insertOnTopOfPreviousLetter = (List<Object>)props.getList("letterAbovePrevious");
		List<Object> flyoutTargets = (List<Object>) props.getList("unpauseLetterTargets");
		
		Point letterPos;
		for (int l = 0; l < TEXT_LETTER_COUNT; l++) {
			// Converted with 0,0 passed as the fallback point. The x and y scaling below then
			// turns the fractions into screen units: with a nominal width of 320, an x of 0.5
			// becomes 160.
			letterPos = PropertyListFetcher.convertToPoint(letterPositions.get(l), 0, 0);
			letterCenters[l] = letterPos;
			letterOnTop[l] = PropertyListFetcher.convertToBoolean(insertOnTopOfPreviousLetter.get(l), false);
			letterTargets[l] = PropertyListFetcher.convertToPoint(flyoutTargets.get(l), 0, 0);
			letterCenters[l].x *= Director.nominalScreenSize.width;
			letterCenters[l].y *= Director.nominalScreenSize.height;
			letterTargets[l].x *= Director.nominalScreenSize.width;
			letterTargets[l].y *= Director.nominalScreenSize.height;
		}
		
		Utilities.configureLabel(wordsCorrectLabel, props.getDictionary("wordsCorrectLabel"));
		wordsCorrectLabel.sizeToFit();
		
		wordsCorrectLabelPos = Utilities.getPoint(props, "wordsCorrectLabelPos");
		wordsCorrectValuePos = Utilities.getPoint(props, "wordsCorrectValuePos");
		
		totalScoreValuePos = Utilities.getPoint(props.getDictionary("TotalScoreField"), "pos");
		
		// Read after configureLabel and sizeToFit, so any scale the layout set is what gets
		// recorded.
		wordsCorrectLabelScale = wordsCorrectLabel.getScaleX();
		totalScoreLabelScale = totalScore.getScaleX();
	}
	
	/**
	 * Letter i waits 0.1·i seconds, so the sixth starts at 0.5 s and each drop lasts about 0.233
	 * s. The four y control points start at minus the sprite height, then repeat a point half a
	 * sprite height past yEnd, so the path overshoots before settling at yEnd.
	 */
	public Action getTextAnimateInAction() {
		final Vector<Action> actions = new Vector<Action>();
		
		for (int i = 0; i < TEXT_LETTER_COUNT; i++) {
			final float delay = 0.1f * i;
			final int index = i; // needs to be final in the anonymous inner class

			float x = letterCenters[i].x;
			float yEnd = letterCenters[i].y;
			float yStart = yEnd + 0.5f * letterSprites[i].getHeight();
			float yStart2 = -letterSprites[i].getHeight();

			actions.addElement(new SequenceAction(
				new WaitAction(delay), // letters appear one after another
				new CallFunctionAction(new Runnable() {
					public void run() {
						// Insertion happens when the letter's delay ends. A letter stacked on the
						// previous one relies on that letter having been inserted 0.1 s earlier.
						if (index == 0 || !letterOnTop[index]) {
							scene.insertSubviewAbove(letterSprites[index], scene.getClouds());
						} else {
							scene.insertSubviewAbove(letterSprites[index], letterSprites[index - 1]);
						}
					}
				}),
				new MoveAction(letterSprites[i], 0.23333333f,
				new float[][] {{ x, x, x, x },
							   { yStart2, yStart, yStart, yEnd }},
				BezierActionOffsetType.ABSOLUTE)
			));
		}
		return new CompositeAction(actions);
	}
	
	public Action getAnimateInDisplaysAction() {
		// startY is a single offset added to both words-correct rest positions so the label and
		// value travel the same distance. For example, basement 500, label y 300 and label height
		// 20 give startY 220, so the label starts at y 520.
		int basementDepth = CloudView.getHiddenY(GameScene.MODE_PAUSED);
		float startY = basementDepth - wordsCorrectLabelPos.y + wordsCorrectLabel.getHeight();
		
		float totalScoreLabelStartY = basementDepth + totalScore.getHeight()*0.5f;
		// The score field only slides by 0.7 of its height: a height of 40 starts it 28 units from
		// its rest y.
		float totalScoreStartY = totalScoreValuePos.y + totalScoreField.getHeight()*0.7f;
		
		// Scales are reset when this method is called, not when the action runs, undoing any scale
		// left by the pop-out in doNewGame.
		wordsCorrectLabel.setScale(wordsCorrectLabelScale);
		wordsCorrectValue.setScale(1.0f);
		
		totalScore.setScale(totalScoreLabelScale);
		totalScoreField.setScale(1.0f);
		
		return new CompositeAction(

				new CallFunctionAction(new Runnable() { public void run() {
					View basement = scene.getClouds();
					totalScoreField.updateDisplayInstantaneously();
					
					// The words-correct views go below the clouds and the score field above them.
					// The count is read when the action runs, so it reflects the game at that
					// moment.
					scene.insertSubviewBelow(wordsCorrectLabel, basement);
					scene.insertSubviewBelow(wordsCorrectValue, basement);
					
					wordsCorrectValue.setText(String.valueOf(Game.getGame().getCorrectWordCount()));
					wordsCorrectValue.sizeToFit();
					
					scene.insertSubviewAbove(totalScoreField, basement);
				}}),

				new MoveAction(
						wordsCorrectLabel, 0.56666666f,
						new float[][] {{wordsCorrectLabelPos.x, wordsCorrectLabelPos.x, wordsCorrectLabelPos.x},
									   {wordsCorrectLabelPos.y + startY, wordsCorrectLabelPos.y, wordsCorrectLabelPos.y}},
						BezierActionOffsetType.ABSOLUTE),
				new MoveAction(
						wordsCorrectValue, 0.56666666f,
						new float[][] {{wordsCorrectValuePos.x, wordsCorrectValuePos.x, wordsCorrectValuePos.x},
									   {wordsCorrectValuePos.y + startY, wordsCorrectValuePos.y, wordsCorrectValuePos.y}},
						BezierActionOffsetType.ABSOLUTE),
				
				new MoveAction(totalScoreField, 0.43333334f,
						new float[][] {{ totalScoreValuePos.x, totalScoreValuePos.x, totalScoreValuePos.x },
									   { totalScoreStartY, totalScoreValuePos.y, totalScoreValuePos.y }},
						BezierActionOffsetType.ABSOLUTE),

				new SequenceAction(
						new WaitAction(0.2f),
						new CallFunctionAction(new Runnable() { public void run() {
							// The label waits 0.2 s, is inserted, then moves for 0.2 s.
							scene.insertSubviewBelow(totalScore, scene.getClouds());
						}}),
						new MoveAction(totalScore, 0.2f,
								new float[][] { { totalScoreLabelPos.x, totalScoreLabelPos.x, totalScoreLabelPos.x },
												{ totalScoreLabelStartY, totalScoreLabelPos.y, totalScoreLabelPos.y } },
								BezierActionOffsetType.ABSOLUTE))
		);
	}

	/**
	 * All five buttons are added at once. The four main buttons are disabled and scaled to 0 so
	 * they stay hidden until their in-actions grow them. Their in-actions are staggered 1/15 s
	 * apart, and the last CallFunctionAction re-enables them.
	 */
	public Action getAnimateInButtonsAction() {
		return new CompositeAction(
				new CallFunctionAction(new Runnable() { public void run() {
					if (soundButton != null) {
						soundButton.updateState();
					}
					
					scene.addSubview(soundOrRemoveAdsButton);
					scene.addSubview(resumeButton);
					scene.addSubview(newGameButton);
					scene.addSubview(menuButton);
					scene.addSubview(helpButton);
					setEnabledForAllButtons(false);
					
					resumeButton.setScale(0);
					newGameButton.setScale(0);
					menuButton.setScale(0);
					helpButton.setScale(0);
					
					SoundEffect.getSoundEffectNamed("pop_5x.ogg").play();
				}}),
				soundOrRemoveAdsButton.getInAction(),
				new SequenceAction(new WaitAction(0.06666667f), resumeButton.getInAction()),
				new SequenceAction(new WaitAction(0.13333334f), newGameButton.getInAction()),
				new SequenceAction(new WaitAction(0.2f), menuButton.getInAction()),
				new SequenceAction(new WaitAction(0.26666668f), helpButton.getInAction()),
				new CallFunctionAction(new Runnable() { public void run() {
					setEnabledForAllButtons(true);
				}}));
	}
	
	/**
	 * Covers only the four main buttons; soundOrRemoveAdsButton's interaction is never changed
	 * here.
	 */
	protected void setEnabledForAllButtons(boolean enable) {
		resumeButton.setInteractionEnabled(enable);
		newGameButton.setInteractionEnabled(enable);
		menuButton.setInteractionEnabled(enable);
		helpButton.setInteractionEnabled(enable);
	}
	
	/**
	 * Positions are read at call time. Each display falls straight down to the paused-mode hidden
	 * y plus half its own height, then is removed from its parent. The score field instead falls
	 * just its own height below its current y.
	 */
	public Action getAnimateOutDisplaysAction() {
		float fall = CloudView.getHiddenY(GameScene.MODE_PAUSED);
		float yf1 = fall + wordsCorrectLabel.getHeight() * 0.5f;
		float yf2 = fall + wordsCorrectValue.getHeight() * 0.5f;
		float yf3 = fall + totalScore.getHeight() * 0.5f;
		float yf4 = totalScoreField.getY() + totalScoreField.getHeight();
		return new CompositeAction(
				new SequenceAction(
						new BallisticMoveAction(wordsCorrectLabel, wordsCorrectLabel.getX(), wordsCorrectLabel.getY(), wordsCorrectLabel.getX(), yf1, 0,  BallisticMoveAction.GRAVITY),
						new CommonAction.RemoveFromParentAction(wordsCorrectLabel)
						),
				new SequenceAction(
						new BallisticMoveAction(wordsCorrectValue, wordsCorrectValue.getX(), wordsCorrectValue.getY(), wordsCorrectValue.getX(), yf2, 0, BallisticMoveAction.GRAVITY),
						new CommonAction.RemoveFromParentAction(wordsCorrectValue)
						),
				new SequenceAction(
						new BallisticMoveAction(totalScore, totalScore.getX(), totalScore.getY(), totalScore.getX(), yf3, 0, BallisticMoveAction.GRAVITY),
						new CommonAction.RemoveFromParentAction(totalScore)
						),
				new SequenceAction(
						new BallisticMoveAction(totalScoreField, totalScoreField.getX(), totalScoreField.getY(), totalScoreField.getX(), yf4, 0, BallisticMoveAction.GRAVITY),
						new CommonAction.RemoveFromParentAction(totalScoreField)
						)
		);
	}
	
	/**
	 * The second BouncyButtonAction argument is !forResume for resume, forResume for menu, and
	 * true for the other two. The steps are 1/15 s apart, starting after the sound or remove-ads
	 * button's out action.
	 */
	public Action getAnimateOutButtons(boolean forResume) {
		return new CompositeAction(
				new CallFunctionAction(new Runnable() { public void run() {
					setEnabledForAllButtons(false);
				}}),
				soundOrRemoveAdsButton.getOutAction(true),
				new SequenceAction(
						new WaitAction(0.06666667f),
						resumeButton.new BouncyButtonAction(true, !forResume),
						new WaitAction(0.06666667f),
						newGameButton.new BouncyButtonAction(true, true),
						new WaitAction(0.06666667f),
						menuButton.new BouncyButtonAction(true, forResume),
						new WaitAction(0.06666667f),
						helpButton.new BouncyButtonAction(true, true)
						)
				);
	}
	
	public Action getTextAnimateOutAction() {
		// Hands over the four index-aligned arrays built in setupGamePausedScreen.
		return AnimationUtilities.makeGenericTextExplodeAction(letterCenters, letterTargets, letterVerticalVelocityFactors, letterSprites);
	}
	
	protected void doSound() {

	}

	protected void doResume() {
		// Disables the main buttons before control passes back to gameplay. A new game uses
		// resumeGame(true) instead.
		setEnabledForAllButtons(false);
		scene.resumeGame(false);
		scene.setCurrentScreen(GameScene.SCREEN_GAMEPLAY);
	}

	protected void doHelp() {
		// The main buttons are left enabled here.
		TutorialSceneDisplayer td = new TutorialSceneDisplayer();
		td.loadAndDisplayTutorialScene(0.433333333f);
	}

	protected void doMenu() {
		// High scores are submitted before any transition is built. The buttons leave after a
		// 0.233 s wait with forResume false.
		LeaderboardsManager.submitHighScores();
		setEnabledForAllButtons(false);
		
		Action buttonsOut = new SequenceAction(
				new WaitAction(0.23333333f),
				getAnimateOutButtons(false));
		
		float yf4 = totalScoreField.getY() + totalScoreField.getHeight();
		
		// The score field falls its own height. The other displays and all six letters drop toward
		// the menu-mode hidden y.
		scene.transitionPauseToMainMenu(
				buttonsOut, 
				new CompositeAction(
						new SequenceAction(
								new BallisticMoveAction(totalScoreField, totalScoreField.getX(), totalScoreField.getY(), totalScoreField.getX(), yf4, 0, BallisticMoveAction.GRAVITY),
								new CommonAction.RemoveFromParentAction(totalScoreField)
								),
				AnimationUtilities.makeGenericDropAnimations(CloudView.getHiddenY(GameScene.MODE_MENU), totalScore, wordsCorrectValue, wordsCorrectLabel, letterSprites[0], letterSprites[1], letterSprites[2], letterSprites[3], letterSprites[4], letterSprites[5])));
		// The screen is switched to menu right after the transition is handed to the scene.
		scene.setCurrentScreen(GameScene.SCREEN_MENU);
		
		scene.attemptToShowRateInterstitial();
	}
	
	/**
	 * Undoes doNewGame's pop-out after a cancel. It re-enables the buttons, removes the confirm
	 * view, re-inserts the displays with the same layering as getAnimateInDisplaysAction, and pops
	 * them back to the stored label scales and to 1.0 for the value and field, with a 1/12 s delay
	 * step.
	 */
	private Action getPopDisplaysBackInAction() {
		final float half = 1.0f;
		final float delay = 0.083333336f;
		return new SequenceAction(
				new CallFunctionAction(new Runnable() { public void run() {
					setEnabledForAllButtons(true);
					scene.getStartOverConfirmView().removeFromParent();
					
					View basement = scene.getClouds();
					scene.insertSubviewBelow(wordsCorrectLabel, basement);
					scene.insertSubviewBelow(wordsCorrectValue, basement);
					scene.insertSubviewBelow(totalScore, basement);
					scene.insertSubviewAbove(totalScoreField, basement);
				}}),
				AnimationUtilities.makeScaledPopInAnimations(
						wordsCorrectLabel, wordsCorrectLabelScale, delay,
						wordsCorrectValue, half, delay,
						totalScore, totalScoreLabelScale, delay,
						totalScoreField, half)
		);
	}
	
	protected void doNewGame() {
		final StartOverConfirmView confirmView;
		// The buttons stay disabled until startOverListener either restarts the game or, on
		// cancel, re-enables them through getPopDisplaysBackInAction.
		setEnabledForAllButtons(false);
		
		final float half = 1.0f;
		final float delay = 0.083333336f;
		
		Action out = AnimationUtilities.makeScaledPopOutAnimations(
				wordsCorrectLabel, wordsCorrectLabelScale, delay,
				wordsCorrectValue, half, delay,
				totalScore, totalScoreLabelScale, delay,
				totalScoreField, half);
		
		confirmView = scene.getStartOverConfirmView();
		// Mode 2 and the listener are set before the view is shown, so its close is always
		// reported to startOverListener.
		confirmView.setMode(2);
		confirmView.addClosedListener(startOverListener);
		
		final StartOverConfirmView tmp = confirmView;
		ActionRunner runner = scene.getActionRunner();
		// Queued on the scene's runner in this order: displays pop out, then the confirm view is
		// added, then it pops in.
		runner.addAction(out);
		runner.addAction(new CallFunctionAction(new Runnable() { public void run() {
			scene.addSubview(tmp);
		}}));
		runner.addAction(tmp.getPopInAction());
	}
	
	private Runnable startOverListener = new Runnable() { public void run() {
		StartOverConfirmView confirmView = scene.getStartOverConfirmView();
		// Removes itself first, so each doNewGame registration fires once and repeated new-game
		// taps do not stack listeners.
		confirmView.removeClosedListener(this);
		// Only a result of 1 confirms. Any other value takes the cancel path.
		if (confirmView.getResult() == 1) {
			actuallyDoNewGame();
		} else {
			Analytics.logEvent("Button Tapped", "Pause Menu - Cancel New", "identifier");
			
			// We canceled a New Game, pop the pause displays back in.
			ActionRunner runner = scene.getActionRunner();
			runner.addAction(confirmView.getPopOutAction());
			runner.addAction(getPopDisplaysBackInAction());
		}
	}};

	private void actuallyDoNewGame() {
		Analytics.logEvent("Button Tapped", "Pause Menu - Confirm New", "identifier");
		
		// A fresh Game replaces the current one before play resumes with true.
		scene.resetForNewGame(new Game());
		scene.resumeGame(true);
		scene.setCurrentScreen(GameScene.SCREEN_GAMEPLAY);
	}
	
	private void doRemoveAds() {
		// Only starts the purchase. The layout change comes later through
		// adjustLayoutForRemovingAds.
		MainApplication.getMainApplication().buyNow();
	}
	
	public void adjustLayoutForRemovingAds() {
		// Builds a sound button, puts it in the shared slot, hides the remove-ads button, and
		// places the new button at the same fixed spot the constructor uses.
		if (soundOrRemoveAdsButton != null) {
			soundButton = new SoundButton("GameScene.GamePausedScreen.soundButton");
			soundButton.logEventOnTap("Pause Menu - Sound");
			soundButton.tag = SOUND_BUTTON;
			soundButton.addListener(listener);
			soundOrRemoveAdsButton = soundButton;
			
			soundButton.updateState();
			
			removeAdsButton.setVisible(false);
			
			soundOrRemoveAdsButton.setPosition(0.5f * Director.nominalScreenSize.width, 0.61f * Director.nominalScreenSize.height);

			Utilities.setPositionToInteger(soundOrRemoveAdsButton);
			
			// If the pause buttons are off screen, the new button is not added now;
			// getAnimateInButtonsAction adds it from the slot next time.
			if (removeAdsButton.getSuperview() != null) { // the remove-ads button is currently on screen
				scene.addSubview(soundOrRemoveAdsButton);
			}
		}
	}
}
