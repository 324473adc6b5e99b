/*
 * Bottom half of the gameplay screen: the constructor reads layout properties, sizes the panel and
 * shifts its children into panel-local space, and the panel then slides between a fixed Y for each
 * screen mode. Keyboard clicks go into the guess input, whose changes come back through
 * inputChanged to gate the submit button and to show or hide misplaced-letter holders against the
 * current Round. The parallel arrays misplacedLetterSlots and misplacedLetterHolders, indexed by
 * slot 0–3, are the state that add, remove, drag-swap, save and load all keep in step. Most
 * effects are returned as Actions for the caller to run, and several are built once, cached and
 * rewound.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Mask;
import com.welronix.ui.view.MaskedView;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.action.RandomizePositionAction;
import com.welronix.wordsplosion.action.RandomizeRotationAction;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.List;
import java.util.Vector;

/**
 * Scene points are turned into panel points by subtracting gameplayY from y; x is left alone
 * because every move keeps the panel at x 0.
 */
public class BottomPanel extends View implements GuessInputView.Listener, Keyboard.KeyboardListener, DraggedLetter.Target, MisplacedLetter.MisplacedLetterHolder, InverseSquishable {
	/* visual constants */
	private static final int BUTTON_BACKSPACE_TAG = 26;
	/**
	 * Scale of xSprites[0], the large X in the buzz animation; SMALL_X_SCALE is for the four small
	 * ones.
	 */
	private static final float LARGE_X_SCALE = 1.39f;
	private static final float SMALL_X_SCALE = 0.62f;
	
	
	private GameScene gameScene;
	private HUD hud;
	private ImageView background;
	private ImageView overlay;
	private ImageView glow;
	private MaskedView maskView;
	private GuessInputView guessInputView;
	private Keyboard keyboard;
	private GrayingBouncyButton submitButton;
	private GuessRemainingCounter guessRemainingCounter;
	/**
	 * Index 0 is the large X and indexes 1–4 are the small X's, which line up with
	 * FINAL_X_POSITIONS rows 0–3.
	 */
	private ImageView[] xSprites = new ImageView[5];
	
	/**
	 * hudPos is the HUD's layout origin; hudCenterPos adds the HUD's timer offset to it, and that
	 * point is the HUD's real position because its anchor sits on the timer.
	 */
	private Point hudPos;
	private Point hudCenterPos;
	/**
	 * How far the HUD falls in getHudDropOffAction; getHudRaiseAction starts that same distance
	 * below hudCenterPos.
	 */
	private int hudDropDistance;
	
	/**
	 * Panel Y for each mode; getYForMode maps mode numbers onto these fields.
	 */
	private int gameOverY;
	private int pauseY;
	private int mainMenuY;
	private int loadingY;
	private int infoY;
	private int gameplayY;
	
	/**
	 * Built from layout vertices shifted into panel space; it is only a subview while the submit
	 * glow runs.
	 */
	private Mask mask;
	
	/** array of characters that are in the p.l. slots; ZERO (not space!) indicates unused slot */
	private char[] misplacedLetterSlots = new char[4];
	
	/** misplaced letter squares (instances of the MisplacedLetter view class); null where letters aren't present */
	private MisplacedLetter[] misplacedLetterHolders = new MisplacedLetter[4];
	/**
	 * Bracket sprites for each slot: a letter holder is kept just above the last back, and the
	 * fronts are appended later so they draw above it. The backs sit lower by the layout's
	 * backYOffset.
	 */
	private ImageView[] misplacedLetterBacks = new ImageView[4];
	private ImageView[] misplacedLetterFronts = new ImageView[4];
	
	public BottomPanel(GameScene gameScene) {
		setInteractionEnabled(true);
		this.gameScene = gameScene;
		
		hud = new HUD(gameScene);
		hud.setHintSparkles(false);
		
		background = new ImageView("bottom_backdrop.ctx");
		addSubview(background);
		
		overlay = new ImageView("bottom_backdrop_overlay.ctx");
		
		glow = new ImageView("launch_glow.ctx");
		maskView = new MaskedView(false);
		maskView.addSubview(glow);
		// The y anchor is placed half the glow's width in from one end of its height, so the glow
		// scales about that point; a height of 200 and a width of 100 give (200-50)/200 = 0.75.
		glow.setAnchorPoint(0.5f, (glow.getHeight()-glow.getWidth()/2)/glow.getHeight());
		
		guessInputView = new GuessInputView(gameScene);
		guessInputView.addListener(this);
		
		keyboard = new Keyboard();
		keyboard.addListener(this);
		
		// Other setup
		submitButton = new GrayingBouncyButton("GameScene.BottomPanel.SubmitButton");
		// The anchor stays (0,0) until the counter below has read the button's y and height; it
		// becomes the centre further down.
		submitButton.setAnchorPoint(0, 0);
		submitButton.addListener(new Button.Listener() {
			@Override
			public void buttonClicked(Button button) {
				doSubmit();
			}
		});
		
		
		Dictionary dict = (Dictionary) Layout.getDefaultProperties()
				.getChildDictionary("GameScene.BottomPanel", false);
		submitButton.setPosition(Utilities.getPoint(dict, "submitButtonPos"));
		Point guessRemainingCounterPos = Utilities.getPoint(dict, "guessRemainingCounterPos");
		// The first argument is the submit button's y plus half its height, taken while its anchor
		// is still (0,0); the second is the counter's own layout y.
		guessRemainingCounter = new GuessRemainingCounter(submitButton.getY()+submitButton.getHeight()/2, guessRemainingCounterPos.y);
		guessRemainingCounter.setPosition(guessRemainingCounterPos);
		guessRemainingCounter.setAnchorPoint(0.5f, 0.5f);
		
		gameScene.addInverseSquishItem(guessRemainingCounter);
		
		hudPos = Utilities.getPoint(dict, "hudPos");
		hudCenterPos = new Point(hudPos.x+hud.getTimerPos().x, hudPos.y+hud.getTimerPos().y);
		// Anchor fractions make the HUD pivot on its timer, so setting its position to
		// hudCenterPos puts the timer exactly there.
		hud.setAnchorPoint(hud.getTimerPos().x/hud.getWidth(), hud.getTimerPos().y/hud.getHeight());
		hud.setPosition(hudCenterPos);
		
		hudDropDistance = Utilities.getIntYValue(dict, "hudDropDistance");


		
		overlay.setPosition(Utilities.getPoint(dict, "overlayPos"));
		
		gameOverY = Utilities.getIntYValue(dict, "gameOverY");
		pauseY = Utilities.getIntYValue(dict, "pauseY");
		mainMenuY = Utilities.getIntYValue(dict, "mainMenuY");
		loadingY = Utilities.getIntYValue(dict, "loadingY");
		infoY = Utilities.getIntYValue(dict, "infoY");
		
		submitButton.setAnchorPoint(0.5f, 0.5f);
		
		/* squishify! */
		gameScene.addInverseSquishItem(submitButton);
		
		glow.setPosition(submitButton.getPosition());
		
		// Panel size
		int height = (int) background.getHeight();
		// By default the panel sits flush with the bottom of the screen. If the layout puts it
		// higher, the backdrop and overlay are stretched to fill the gap: a screen 480 high with a
		// 160 backdrop gives a default of 320, and a layout value of 300 gives height 180 and
		// scaleY 180/160 = 1.125.
		gameplayY = Utilities.getIntYValue(dict, "gameplayY", (int) Director.nominalScreenSize.height - height);
		if (gameplayY < (int) Director.nominalScreenSize.height - height) {
			height = (int) Director.nominalScreenSize.height - gameplayY;
			background.setScaleY(height / background.getHeight());
			overlay.setScaleY(background.getScaleY());
		}
		setSize(Director.nominalScreenSize.width, height);
		setY(gameplayY);
		
		// These two children are placed in scene y, like the mask vertices and slot positions
		// below, so each is moved into panel space by subtracting gameplayY.
		keyboard.setY(keyboard.getY() - gameplayY);
		guessInputView.setY(guessInputView.getY() - gameplayY);
		
		Point[] points = Utilities.loadPointsArray("GameScene.BottomPanel.mask.vertices");
		int i;
		for (i = 0; i < points.length; i++)
			points[i].y = points[i].y - gameplayY;
		
		// Mask indices come from the layout as Integers and are cut down to short by a plain cast,
		// so each value must fit in a short.
		List<Integer> indexVector = (List<Integer>) dict.getValueForKeyPath("mask.indices");
		int count = indexVector.size();
		short[] indices = new short[count];
		i = 0;
		for (Integer so : indexVector) {
			indices[i] = (short) so.intValue();
			i++;
		}
		mask = new Mask(points, indices);
		
		int misplacedBackYOffset = Utilities.getIntYValue(Layout.getDefaultProperties()
				.getChildDictionary("GameScene.MisplacedLetter", false), "backYOffset");
		for (i = 0; i < misplacedLetterBacks.length; i++) {
			misplacedLetterBacks[i] = new ImageView("posletter_back.ctx");
			misplacedLetterFronts[i] = new ImageView("posletter_front.ctx");
			misplacedLetterBacks[i].setAnchorPoint(0.5f, 0.5f);
			misplacedLetterFronts[i].setAnchorPoint(0.5f, 0.5f);
			// MisplacedLetter.POSITIONS are scene points; the backs get the extra backYOffset and
			// the fronts do not.
			misplacedLetterBacks[i].setPosition(MisplacedLetter.POSITIONS[i].x,
					MisplacedLetter.POSITIONS[i].y - gameplayY + misplacedBackYOffset);
			misplacedLetterFronts[i].setPosition(MisplacedLetter.POSITIONS[i].x,
					MisplacedLetter.POSITIONS[i].y - gameplayY);
		}
		
		for (i = 0; i < xSprites.length; i++) {
			xSprites[i] = new ImageView("x.ctx");
			xSprites[i].setAnchorPoint(0.5f, 0.5f);
		}
		xSprites[0].setScale(LARGE_X_SCALE);
		for (i = 1; i < xSprites.length; i++)
			xSprites[i].setScale(SMALL_X_SCALE);
		
		/* squishify! */
		gameScene.addInverseSquishItem(this);
	}

	/**
	 * Needs a current round. Guesses left are 5 minus the round's guess count; every slot is
	 * emptied to char 0 and its holder is detached.
	 */
	public void reset() {
		keyboard.resetForGame(Game.getGame());
		guessRemainingCounter.setGuessesRemaining(5 - Game.getGame().getCurrentRound().getGuessCount(), false);
		for (int i = 0; i < misplacedLetterHolders.length; i++) {
			if (misplacedLetterHolders[i] != null) {
				misplacedLetterHolders[i].removeFromParent();
				misplacedLetterHolders[i] = null;
			}
			misplacedLetterSlots[i] = (char)0;
		}
		hud.reset();
	}

	/**
	 * Assumes the panel's scene is a GameScene; any other scene fails the cast.
	 */
	private void doSubmit() {
		((GameScene)getScene()).doSubmit();
	}

	/**
	 * Built on the first call and rewound on later calls, so every caller gets the same Action
	 * instance.
	 */
	private Action submitGlowAction;
	public Action getSubmitGlowAction() {
		if (submitGlowAction == null) {
			submitGlowAction = new SequenceAction(
					new CallFunctionAction(new Runnable() {
						public void run() {
							// Mask, glow and overlay go in at depths 2–4. The glow then grows from
							// scale 1 to 1.7 while fading to 0 with ease-in over two thirds of a
							// second, and all three are detached once it ends.
							insertSubview(mask, 2);
							insertSubview(maskView, 3);
							insertSubview(overlay, 4);
							glow.setScale(1);
							glow.setOpacity(1);
						}
					}),
					new CompositeAction(
							new ScaleAction(glow, 0.666666667f, 1, 1.7f),
							DistortTimeAction.easeIn(new FadeAction(glow, 0.666666667f, 0))),
					new CallFunctionAction(new Runnable() {
						public void run() {
							overlay.removeFromParent();
							maskView.removeFromParent();
							mask.removeFromParent();
						}
					}));
		} else {
			submitGlowAction.rewind();
		}
		return submitGlowAction;
	}
	
	private Action buzzAction;
	public Action getBuzzAction() {
		if (buzzAction == null) {
			// Captured once, when the action is first built; the cached action keeps these
			// coordinates on every rewind.
			final float submitX = submitButton.getX();
			final float submitY = submitButton.getY();
			Action add = new CallFunctionAction(new Runnable() {
				public void run() {
					// The small X's are reset and added first, and the large X is added after them
					// so it ends up last in the subview list.
					for (int i = 1; i < xSprites.length; i++) {
						addSubview(xSprites[i]);
						xSprites[i].setScale(SMALL_X_SCALE);
						xSprites[i].setOpacity(1);
					}
					addSubview(xSprites[0]);
	
					for (int i = 0; i < xSprites.length; i++) {
						xSprites[i].setPosition(submitX, submitY);
						xSprites[i].setRotation(0);
					}
				}
			});
			Vector<Action> littleXMoveOutActions = new Vector<Action>();
			Vector<Action> littleXWiggleOutActions = new Vector<Action>();
			Vector<Action> otherWiggleActions = new Vector<Action>();
			Vector<Action> littleXBlowOutActions = new Vector<Action>();
	
			// Offset of the small X's is 0.65 of the large X's scaled width. For example, a width
			// of 40 gives 40 × 1.39 × 0.65 ≈ 36.1, so small X 1 (row {-1, 1}) aims at submitX −
			// 36.1, submitY + 36.1.
			final float xOffset = xSprites[0].getWidth() * xSprites[0].getScaleX() * 0.65f;
			final float littleWiggleRadius = xSprites[0].getWidth() * 0.15f;
			final float bigWiggleRadius = xSprites[0].getWidth() * 0.25f;
			int i;
	
			// move the littleX's out
			for (i = 1; i < xSprites.length; i++) {
				// Each small X travels to its diagonal spot in 1/15 s while its position is
				// jittered within littleWiggleRadius at the same time.
				littleXMoveOutActions.addElement(new MoveAction(xSprites[i], 0.06666667f, new float[][] {
						{ submitX, submitX + FINAL_X_POSITIONS[i - 1][0] * xOffset },
						{ submitY, submitY + FINAL_X_POSITIONS[i - 1][1] * xOffset } },
						BezierActionOffsetType.ABSOLUTE));
				littleXMoveOutActions.addElement(new RandomizePositionAction(0.06666667f, xSprites[i],
						littleWiggleRadius, false));
			}
			// wiggle the littleX's around, centering on their new positions.
			for (i = 1; i < xSprites.length; i++) {
				// A zero-length move snaps each small X onto its exact diagonal spot, so the
				// following 4/15 s wiggle centres there and not on wherever the jitter left it.
				littleXWiggleOutActions.addElement(new MoveAction(xSprites[i], 0, new float[][] {
						{ submitX + FINAL_X_POSITIONS[i - 1][0] * xOffset },
						{ submitY + FINAL_X_POSITIONS[i - 1][1] * xOffset } },
						BezierActionOffsetType.ABSOLUTE));
				littleXWiggleOutActions.addElement(new RandomizePositionAction(0.26666668f, xSprites[i],
						littleWiggleRadius, true));
			}
	
			// wiggle all
			for (i = 0; i < xSprites.length; i++)
				otherWiggleActions.addElement(new RandomizeRotationAction(1.0f / 3.0f, xSprites[i], 0.1f, true));
			// All five X's rock in rotation for 1/3 s and the large X also jitters within
			// bigWiggleRadius; this runs in parallel with the move-out and wiggle, which also
			// total 1/15 + 4/15 = 1/3 s.
			otherWiggleActions.addElement(new RandomizePositionAction(1.0f / 3.0f, xSprites[0], bigWiggleRadius, true));
	
			// blow away the littleXs (and disappear the big X instantly)
			for (i = 1; i < xSprites.length; i++)
				littleXBlowOutActions
						.addElement(new SequenceAction(new CompositeAction(new FadeAction(xSprites[i],
								0.16666667f, 0), new ScaleAction(xSprites[i], 0.16666667f, SMALL_X_SCALE, 2
								* SMALL_X_SCALE)), new CommonAction.RemoveFromParentAction(xSprites[i])));
	
			// Timeline: add the sprites; move and wiggle alongside the rotation wiggle; detach the
			// large X at once; wait 0.4/3 s; blow out the small ones.
			buzzAction = new SequenceAction(add, new CompositeAction(new SequenceAction(new CompositeAction(
					littleXMoveOutActions), new CompositeAction(littleXWiggleOutActions)), new CompositeAction(
					otherWiggleActions)), new CommonAction.RemoveFromParentAction(xSprites[0]), new WaitAction(.4f / 3),
					new CompositeAction(littleXBlowOutActions));
		} else {
			buzzAction.rewind();
		}
		return buzzAction;
	}
	
	public HUD getHud() {
		return hud;
	}

	/**
	 * Tags 0–25 map to 'a'–'z' and tag 26 is backspace; any other tag is ignored.
	 */
	public void keyboardButtonClicked(KeyboardButton button) {
		if (button.tag <= 25) {
			guessInputView.pressedKey((char) ('a' + button.tag));
		} else if (button.tag == BUTTON_BACKSPACE_TAG) {
			guessInputView.pressedBackspace();
		}
	}

	/* Given an array of preferred slots for each slot, return the nearest unoccupied slot */
	public int getNearestUnoccupiedSlot(int preferredSlot) {
		int i;
		for (i = 0; i < misplacedLetterSlots.length; i++)
			if (misplacedLetterSlots[closestSlots[preferredSlot][i]] == (char) 0) {
				return closestSlots[preferredSlot][i];
			}
		System.out.println("No slots available, so just going to the closest one.");
		return preferredSlot;
	}

	/**
	 * Writes the slot char and a new holder first. With animate set, the holder joins the panel
	 * only when the returned action runs and then fades in, so the caller must run it. Without
	 * animate it is placed at once just above the last bracket back, and null is returned.
	 */
	public Action addMisplacedLetter(final char character, final int slot, final boolean animate) {
		misplacedLetterSlots[slot] = character;
		final MisplacedLetter letter = misplacedLetterHolders[slot] = new MisplacedLetter(gameScene, String
				.valueOf(character), this);
		letter.setAnchorPoint(0.5f, 0.5f);
		// tempPoint is a static scratch point; its value is read straight away by setPosition.
		convertSceneToGameplayPanel(MisplacedLetter.POSITIONS[slot], tempPoint);
		letter.setPosition(tempPoint);

		SequenceAction action;
		if (animate) {
			action = new SequenceAction(new CallFunctionAction(new Runnable() {
				public void run() {
					addSubview(letter);
				}
			}), letter.getFadeInAction());
		} else {
			setLetterInFrontOfBracket(letter, false);
			action = null;
		}

		return action;
	}
	
	/**
	 * The slot char and array entry are cleared at once even when animated; the returned
	 * fade-and-detach action keeps its own reference to the holder. Returns null when there is no
	 * holder or when animate is false.
	 */
	public Action removeMisplacedLetter(int slot, boolean animate) {
		Action result = null;
		misplacedLetterSlots[slot] = 0;
		if (misplacedLetterHolders[slot] != null) {
			if (animate) {
				result = new SequenceAction(new FadeAction(misplacedLetterHolders[slot], 0.3f, 0),
						new CommonAction.RemoveFromParentAction(misplacedLetterHolders[slot]));
			} else {
				misplacedLetterHolders[slot].removeFromParent();
			}
			misplacedLetterHolders[slot] = null;
		}
		return result;
	}
	
	public char getMisplacedLetter(int slot) {
		return misplacedLetterSlots[slot];
	}
	
	public MisplacedLetter[] getMisplacedLetterHolders() {
		return misplacedLetterHolders;
	}
	
	/** Return the misplaced letter holders to their home spots, and make sure
	 *  they are in front. */
	public void returnMisplacedLetterHolders() {
		// Puts each holder back on its own slot's position, lets it take touches again and puts it
		// just above the brackets' back layer.
		for (int i = 0; i < misplacedLetterSlots.length; i++) {
			if (misplacedLetterHolders[i] != null) {
				convertSceneToGameplayPanel(MisplacedLetter.POSITIONS[i], tempPoint);
				misplacedLetterHolders[i].setPosition(tempPoint);
				misplacedLetterHolders[i].setInteractionEnabled(true);
				setLetterInFrontOfBracket(misplacedLetterHolders[i], false);
			}
		}
	}
	
	/**
	 * Counts slot chars whether their holders are hidden or shown; passing 0 counts the empty
	 * slots.
	 */
	public int countMisplacedLetters(char c) {
		int sum = 0;
		for (char misplacedLetter : misplacedLetterSlots)
			if (c == misplacedLetter)
				sum++;
		return sum;
	}
	
	public GuessInputView getGuessInputView() {
		return guessInputView;
	}

	/**
	 * Disabled while buzzed, or while any of guess positions 1 through 4 holds char 0.
	 */
	private void enableSubmitButton() {
		boolean enabled = true;
		for (int i = 1; i < 5; i++) {
			if (guessInputView.getLetter(i) == (char) 0) {
				enabled = false;
				break;
			}
		}
		submitButton.setDisabled(buzzed || !enabled);
	}

	/**
	 * Each edit of the guess refreshes both the submit state and which holders are shown.
	 */
	public void inputChanged(GuessInputView guessInputView) {
		enableSubmitButton();
		checkMisplacedLetterVisibility();
	}

	/** Make sure that misplaced letter hiding and showing is perfect. */
	private void checkMisplacedLetterVisibility() {
		Round round = Game.getGame().getCurrentRound();
		
		boolean[] known = round.getKnownLetters();
		String secretWord = round.getSecretWord();
		/* how many of each letter are known placed, known misplaced? */
		for (int i = 0; i < 26; i++) {
			/* start with total known */
			int count = round.getMaximumTimesPlacedOrMisplaced((char) ('a' + i))
					- round.getMaximumTimesPlaced((char) ('a' + i));

			/* discount for user guesses */
			for (int j = 0; j < 5 && count > 0; j++) {
				if (guessInputView.getLetter(j) == (char) ('a' + i)) {
					if (!(/* placed */known[j] && secretWord.charAt(j) == (char) ('a' + i)))
						count--;
				}
			}

			/* this should never happen... */
			if (count < 0) {
				count = 0;
			}

			updateMisplacedLetterVisibility((char) ('a' + i), count, true);
		}
	}

	/**
	 * Counts the shown holders of c, then walks the slots hiding shown ones while there are too
	 * many and showing hidden ones while there are too few, stopping when the two match. Every
	 * slot holding c must have a non-null holder.
	 */
	private void updateMisplacedLetterVisibility(char c, int count, boolean animate) {
		int actualCount = 0;

		int i;
		for (i = 0; i < misplacedLetterSlots.length; i++)
			if (misplacedLetterSlots[i] == c && !misplacedLetterHolders[i].getHidden())
				actualCount++;

		for (i = 0; i < misplacedLetterSlots.length && actualCount != count; i++) {
			if (misplacedLetterSlots[i] == c) {
				if (count < actualCount) {
					if (!misplacedLetterHolders[i].getHidden()) {
						misplacedLetterHolders[i].setHidden(true, animate);
						actualCount--;
					}
				} else if (misplacedLetterHolders[i].getHidden()) {
					misplacedLetterHolders[i].setHidden(false, animate);
					actualCount++;
				}
			}
		}
	}

	public Keyboard getKeyboard() {
		return keyboard;
	}

	/**
	 * The HUD falls under gravity from wherever it is now to hudDropDistance further along y, and
	 * its sparkles are turned off first.
	 */
	public Action getHudDropOffAction() {
		final float x = hud.getX();
		final float y = hud.getY();
		
		return new SequenceAction(
				new CallFunctionAction(new Runnable() { public void run() {
					hud.setHintSparkles(false);
			}}),
				new BallisticMoveAction(hud, x, y, x, y + hudDropDistance, 0.0f, BallisticMoveAction.GRAVITY)
				);
	}

	/**
	 * The HUD is put back at depth 0 with its sparkles on, then moves over 0.2 s from
	 * hudDropDistance past hudCenterPos back to hudCenterPos, where the repeated end points slow
	 * it as it lands.
	 */
	public Action getHudRaiseAction() {
		final float x = hudCenterPos.x;
		final float y = hudCenterPos.y;
		return new SequenceAction(new CallFunctionAction(new Runnable() { public void run() {
			insertSubview(hud, 0);
			hud.setHintSparkles(true);
		}}), new MoveAction(hud, 0.2f, new float[][] {
				{ x, x, x },
				{ hudDropDistance + y, y, y } }, BezierActionOffsetType.ABSOLUTE));
	}

	public GrayingBouncyButton getSubmitButton() {
		return submitButton;
	}
	
	/**
	 * Gameplay to game over, with a slower rebound of 0.2333 s than the default 1/15 s.
	 */
	public Action getGameOverDropAction() {
		return getMoveAction(0, 1, 0.23333333f);
	}
	
	public Action getPauseDropAction() {
		return getMoveAction(0, 2);
	}
	
	public Action getUnpauseRaiseAction() {
		return getMoveAction(2, 0);
	}

	public Action getMoveAction(int fromMode, int toMode) {
		return getMoveAction(fromMode, toMode, 1.0f/15);
	}
	
	/**
	 * When the final Y is larger, the panel overshoots by 15% of the distance in 0.3 s and then
	 * rebounds over reboundDuration; going from 300 to 400 overshoots to 415. Otherwise it moves
	 * straight there in 0.3 s. x stays 0 throughout.
	 */
	public Action getMoveAction(int fromMode, int toMode, float reboundDuration) {
		int startY = getYForMode(fromMode);
		int finalY = getYForMode(toMode);
		DurationAction action;
		
		if (finalY > startY) {
			float overshootY = finalY + (finalY-startY)*0.15f;
			
			action = new SequenceAction(
					new MoveAction(this, 0.3f, new float[][] {
							{ 0, 0, 0 },
							{ startY, startY, overshootY }
						}, BezierActionOffsetType.ABSOLUTE),
					new MoveAction(this, reboundDuration, new float[][] {
							{ 0, 0, 0 },
							{ overshootY, finalY, finalY }
						}, BezierActionOffsetType.ABSOLUTE));
		} else {
			action = new MoveAction(this, 0.3f, new float[][] {
					{ 0, 0, 0 },
					{ startY, finalY, finalY }
				}, BezierActionOffsetType.ABSOLUTE);
		}
		return action;
	}
	
	
	/* modes: 0 gameplay, 1 game over, 2 pause, 3 main menu, 4 loading, 5 info */
	private int getYForMode(int mode) {
		switch(mode) {
		case 1:
			return gameOverY;
		case 2:
			return pauseY;
		case 3:
			return mainMenuY;
		case 4:
			return loadingY;
		case 5:
			return infoY;
		case 0:
			return gameplayY;
		default:
			return (int)getY();
		}
	}
	
	public void setPositionFromMode(int mode) {
		setY(getYForMode(mode));
	}
	
	public Action getAddKeyboardAction() {
		return new SequenceAction(new CallFunctionAction(new Runnable() { public void run() {
			addSubview(keyboard);
		}}), keyboard.getPopOnAction());
	}
	
	public Action getAddSubmitButtonAction() {
		return new SequenceAction(new CallFunctionAction(new Runnable() { public void run() {
			addSubview(submitButton);
		}}), submitButton.getInAction());
	}
	
	/**
	 * The guess input goes in below whichever of the submit button or keyboard has the smaller
	 * subview index, if either is a child; with the button at 5 and the keyboard at 3 it is
	 * inserted at 3. With neither present it is appended.
	 */
	public Action getAddGuessInputView() {
		return new SequenceAction(new CallFunctionAction(new Runnable() { public void run() {
			int submitButtonIndex = -1;
			if (submitButton.getParentNode() == BottomPanel.this)
				submitButtonIndex = getSubviews().indexOf(submitButton);
			int keyboardIndex = -1;
			if (keyboard.getParentNode() == BottomPanel.this)
				keyboardIndex = getSubviews().indexOf(keyboard);
			
			int minIndex = submitButtonIndex;
			if (minIndex == -1 || (keyboardIndex != -1 && keyboardIndex < minIndex))
				minIndex = keyboardIndex;
			
			if (minIndex != -1) {
				insertSubview(guessInputView, minIndex);
			}
			else
				addSubview(guessInputView);
		}}), guessInputView.getPopInAction());
	}
	
	public Action getAddGuessCounterAction() {
		return new SequenceAction(new CallFunctionAction(new Runnable() { public void run() {
			addSubview(guessRemainingCounter);
		}}), guessRemainingCounter.getInAction());
	}

	/**
	 * Both branches are gathered into one composite, so their steps run in parallel, each
	 * staggered by i/15 s per slot.
	 */
	public Action getChangeMisplacedLettersVisibilityAction(final boolean visible) {
		Vector<Action> toComposite = new Vector<Action>();
		if (!visible) {
			for (int i = 0; i < misplacedLetterSlots.length; i++) {
				final int index = i;
				// Hiding: for slot i, after i/15 s its holder hides with animation while both
				// brackets fade to 0 over 0.2 s; then both brackets are detached.
				toComposite.addElement(new SequenceAction(new WaitAction(i * 1.0f / 15),
						new CompositeAction(new CallFunctionAction(new Runnable() {
							@Override
							public void run() {
								if (misplacedLetterHolders[index] != null)
									misplacedLetterHolders[index].setHidden(!visible, true);
							}
						}), new FadeAction(misplacedLetterBacks[i], 0.2f, 0), new FadeAction(
								misplacedLetterFronts[i], 0.2f, 0)), new CommonAction.RemoveFromParentAction(
								misplacedLetterBacks[i]), new CommonAction.RemoveFromParentAction(misplacedLetterFronts[i])));
			}
		} else {
			// Showing: holder visibility is recomputed, and the backs are inserted from the first
			// present holder's index so they sit below the holders (at the end if there are none).
			// The fronts are appended on top, then each pair fades in, staggered.
			toComposite.addElement(new CallFunctionAction(new Runnable() {
				@Override
				public void run() {
					checkMisplacedLetterVisibility();
				}
			}));
			toComposite.addElement(new CallFunctionAction(new Runnable() {
				@Override
				public void run() {
					IterableList<View> children = getSubviews();
					int backInsertIndex = children.size();
					int i;
					for (i = 0; i < misplacedLetterHolders.length; i++) {
						if (misplacedLetterHolders[i] != null) {
							backInsertIndex = children.indexOf(misplacedLetterHolders[i]);
							break;
						}
					}

					for (i = 0; i < misplacedLetterBacks.length; i++) {
						insertSubview(misplacedLetterBacks[i], backInsertIndex + i);
					}
					for (i = 0; i < misplacedLetterBacks.length; i++) {
						addSubview(misplacedLetterFronts[i]);
					}
				}
			}));
			for (int i = 0; i < misplacedLetterSlots.length; i++) {
				toComposite.addElement(new SequenceAction(new WaitAction(i * 1.0f / 15), new CompositeAction(
						new FadeAction(misplacedLetterBacks[i], 0.2f, 1), new FadeAction(misplacedLetterFronts[i],
								0.2f, 1))));
			}
		}

		return new CompositeAction(toComposite);
	}

	/**
	 * Same layering as the showing branch above, but done at once with no animation, and the
	 * bracket opacity is set directly.
	 */
	public void setMisplacedLettersVisible(boolean visible) {
		if (visible) {
			checkMisplacedLetterVisibility();
			IterableList<View> children = getSubviews();
			int backInsertIndex = children.size();
			int i;
			for (i = 0; i < misplacedLetterHolders.length; i++) {
				if (misplacedLetterHolders[i] != null) {
					backInsertIndex = children.indexOf(misplacedLetterHolders[i]);
					break;
				}
			}

			for (i = 0; i < misplacedLetterBacks.length; i++) {
				insertSubview(misplacedLetterBacks[i], backInsertIndex + i);
			}
			for (i = 0; i < misplacedLetterBacks.length; i++) {
				addSubview(misplacedLetterFronts[i]);
			}
			for (i = 0; i < misplacedLetterSlots.length; i++) {
				misplacedLetterBacks[i].setOpacity(1);
				misplacedLetterFronts[i].setOpacity(1);
			}
		} else {
			for (int i = 0; i < misplacedLetterSlots.length; i++) {
				if (misplacedLetterHolders[i] != null) {
					misplacedLetterHolders[i].setHidden(!visible, false);
				}
				misplacedLetterBacks[i].removeFromParent();
				misplacedLetterBacks[i].setOpacity(0);
				misplacedLetterFronts[i].removeFromParent();
				misplacedLetterFronts[i].setOpacity(0);
			}
		}
	}

	/**
	 * Order matters: loadState reads the guess input first, then this array. Each slot is stored
	 * as its char code, and 0 means empty.
	 */
	@Override
	public void saveState(PLStateSaver os) throws StateSaverException {
		guessInputView.saveState(os);
		Integer[] misplacedCharacters = new Integer[misplacedLetterSlots.length];
		
		for (int i = 0; i < misplacedLetterSlots.length; i++)
			misplacedCharacters[i] = (int)misplacedLetterSlots[i];
		os.putArray("misplacedLetters", misplacedCharacters);
	}

	/**
	 * Reads at most four entries and adds each non-zero letter without animation, then rechecks
	 * visibility against the guess input just restored.
	 */
	public void loadState(PLStateLoader is) throws StateSaverException {
		guessInputView.loadState(is);
		
		Object[] misplacedLetterObjs = is.getRequiredArray("misplacedLetters");
		if (misplacedLetterObjs != null) {
			int count = Math.min(misplacedLetterObjs.length, misplacedLetterSlots.length);
			for (int i = 0; i < count; i++) {
				char letter = (char)PropertyListFetcher.convertToInt(misplacedLetterObjs[i], 0);
				if (letter != 0) {
					addMisplacedLetter(letter, i, false);
				}
			}
		}
		
		checkMisplacedLetterVisibility();
	}

	/**
	 * Set while a buzz is showing; it holds the submit button disabled whatever the guess holds.
	 */
	private boolean buzzed;
	public void setSubmitDisabled(boolean b) {
		buzzed = b;
		enableSubmitButton();
	}
	
	/**
	 * Removes hidden holders at once and leaves shown ones in place.
	 */
	public void removeHiddenMisplacedLetters() {
		for (int i = 0; i < misplacedLetterHolders.length; i++) {
			if (misplacedLetterHolders[i] != null && misplacedLetterHolders[i].getHidden())
				removeMisplacedLetter(i, false);
		}
	}
	
	/**
	 * Hidden holders go at once. Shown holders run their own fade-and-detach action, which keeps
	 * the reference after the array entry is cleared.
	 */
	public void removeAllMisplacedLetters() {
		for (int i = 0; i < misplacedLetterHolders.length; i++) {
			if (misplacedLetterHolders[i] != null) {
				if (misplacedLetterHolders[i].getHidden())
					removeMisplacedLetter(i, false);
				else
					misplacedLetterHolders[i].addAction(removeMisplacedLetter(i, true));
			}
		}
	}
	
	/**
	 * Taken from the first present holder, on the basis that all holders share one size; 0 when
	 * there are none.
	 */
	private float getMisplacedLetterWidth() {
		int i;
		for (i = 0; i < misplacedLetterHolders.length; i++) {
			if (misplacedLetterHolders[i] != null)
				return misplacedLetterHolders[i].getWidth();
		}
		return 0;
	}
	
	
	private float getMisplacedLetterHeight() {
		int i;
		for (i = 0; i < misplacedLetterHolders.length; i++) {
			if (misplacedLetterHolders[i] != null)
				return misplacedLetterHolders[i].getHeight();
		}
		return 0;
	}
	
	// DraggedLetter.Target implementation
	public float getTargetXForLetter(DraggedLetter letter) {
		return MisplacedLetter.POSITIONS[slotTargetedByDrag].x - getMisplacedLetterWidth() * 0.5f;
	}

	public float getTargetYForLetter(DraggedLetter letter) {
		return MisplacedLetter.POSITIONS[slotTargetedByDrag].y - getMisplacedLetterHeight() * 0.5f;
	}

	public float getTargetWidthForLetter(DraggedLetter letter) {
		return getMisplacedLetterWidth();
	}

	public float getTargetHeightForLetter(DraggedLetter letter) {
		return getMisplacedLetterHeight();
	}
	
	/**
	 * Unit diagonal directions for small X's 1–4, scaled by xOffset in getBuzzAction.
	 */
	private static final float[][] FINAL_X_POSITIONS = {
		{ -1, 1 },
		{ 1, 1 },
		{ -1, -1 },
		{ 1, -1 }
	};
	
	/**
	 * Each row lists slots in order of nearness to the row's slot, starting with the slot itself.
	 */
	private static final int[][] closestSlots = {
		{ 0, 1, 2, 3 }, // 0's next-closest slot is 1, its third-closest is 2, etc
		{ 1, 0, 2, 3 }, // 1's next-closest slot is 0, etc
		{ 2, 3, 1, 0 }, // 2's next-closest slot is 3, etc
		{ 3, 2, 1, 0} // 3's third-closest slot is 0
	};
	
	private static final Point tempPoint = new Point(0, 0);
	/**
	 * -1 after a rejected check; otherwise the slot the last accepted check chose.
	 */
	private int slotTargetedByDrag; 
	
	/**
	 * Compares squared distances to the scene slot positions, so no square root is needed. With
	 * vacantOnly set, slots whose holder is present and shown are skipped, while null or hidden
	 * holders count as vacant. If every slot is skipped, slot 0 is returned.
	 */
	private int findNearestTarget(int x, int y, boolean vacantOnly) {
		int minDistSquared = Integer.MAX_VALUE;
		int closestSlot = 0;
		
		for (int i = 0; i < misplacedLetterHolders.length; i++) {
			if (vacantOnly && misplacedLetterHolders[i] != null && !misplacedLetterHolders[i].getHidden()) {
				continue;
			}
			Point loc = MisplacedLetter.POSITIONS[i];
			int dx = (int) (loc.x - x);
			int dy = (int) (loc.y - y);
			int distSquared = dx*dx + dy*dy; // (gotta love how square roots are unnecessary here)
			if (distSquared < minDistSquared) {
				minDistSquared = distSquared;
				closestSlot = i;
			}
		}
		return closestSlot;
	}
	
	/**
	 * A drop is accepted only when it is below the panel top and above the guess input, outside
	 * the submit button's width, and its letter matches a slot whose holder is hidden. Letters
	 * dragged from the table may only land on vacant slots, and a holder dropped back on its own
	 * slot is rejected. The result is stored in slotTargetedByDrag for the calls that follow.
	 */
	public boolean willAcceptDraggedLetter(DraggedLetter letter, float x, float y) {
		// For this method, (x, y) is in scene coords.
		int targetIndex = -1;
		tempPoint.x = (int) x;
		tempPoint.y = (int) y;
		View.convertPoint(tempPoint, gameScene.getContainerView(), this, tempPoint);
		// Is the dropped letter visually over our territory?
		if (tempPoint.y > 0 && tempPoint.y < guessInputView.getY()) {
			if (tempPoint.x < submitButton.getX() - submitButton.getWidth() * 0.5f ||
					tempPoint.x > submitButton.getX() + submitButton.getWidth() * 0.5f) {
				// Is the dropped letter a misplaced letter?
				boolean isMisplaced = false;
				char thisChar = letter.getLetter().charAt(0);
				for (int i = 0; i < misplacedLetterSlots.length; i++) {
					if (thisChar == misplacedLetterSlots[i] && misplacedLetterHolders[i].getHidden()) {
						isMisplaced = true;
						break;
					}
				}
				if (isMisplaced) {
					// Find the nearest target
					DraggedLetter.Source source = letter.getSource();
					targetIndex = findNearestTarget((int) x, (int) y, !(source instanceof MisplacedLetter));
					if (targetIndex >= 0 && source == misplacedLetterHolders[targetIndex])
						targetIndex = -1;
				} 
				// else we're no go for launch
			} 
			// else we're no go for launch
		} 
		// else we're no go for launch
		slotTargetedByDrag = targetIndex;
		return targetIndex >= 0;
	}

	/**
	 * Finds the source slot, meaning the dragged holder's own slot or the first hidden holder with
	 * the same letter, then swaps source and target. For example, an 'r' from the table whose
	 * hidden holder is in slot 1, dropped on empty slot 3, moves that holder to slot 3 and shows
	 * it, while slot 1 becomes char 0 with a null holder.
	 */
	public boolean acceptDraggedLetter(DraggedLetter letter, float x, float y) {		
		if (willAcceptDraggedLetter(letter, x, y)) {
			int sourceLetter = 0;
			DraggedLetter.Source source = letter.getSource();
			if (source instanceof MisplacedLetter) {
				// Dragging from another misplaced letter
				for (int i = 0; i < misplacedLetterHolders.length; i++) {
					if (misplacedLetterHolders[i] == source) {
						sourceLetter = i;
						break;
					}
				}
			} else {
				// Dragging from the table
				final String letterStr = letter.getLetter();
				char thisChar = letterStr.charAt(0);
				for (int i = 0; i < misplacedLetterSlots.length; i++) {
					if (thisChar == misplacedLetterSlots[i] && misplacedLetterHolders[i].getHidden()) {
						sourceLetter = i;
						break;
					}
				}
			}

			MisplacedLetter targetLetterHolder = misplacedLetterHolders[slotTargetedByDrag];
			if (targetLetterHolder != null) {
				// A shown holder already in the target is teleported to the source's slot
				// position; a hidden one is simply placed there.
				if (!targetLetterHolder.getHidden()) {
					// There was a previous misplaced letter occupying the target
					// So now target should dock at the other-somewhat-misplaced letter
					convertSceneToGameplayPanel(MisplacedLetter.POSITIONS[sourceLetter], tempPoint);
					targetLetterHolder.teleport(tempPoint);
				} else {
					// There was a vacant holder
					convertSceneToGameplayPanel(MisplacedLetter.POSITIONS[sourceLetter], tempPoint);
					targetLetterHolder.setPosition(tempPoint);
				}
			}
			MisplacedLetter sourceLetterHolder = misplacedLetterHolders[sourceLetter];
			convertSceneToGameplayPanel(MisplacedLetter.POSITIONS[slotTargetedByDrag], tempPoint);
			sourceLetterHolder.setPosition(tempPoint);
			sourceLetterHolder.setHidden(false, false);
			
			// Swap targets and slots
			char temp = misplacedLetterSlots[sourceLetter];
			misplacedLetterSlots[sourceLetter] = misplacedLetterSlots[slotTargetedByDrag];
			misplacedLetterSlots[slotTargetedByDrag] = temp;
			
			misplacedLetterHolders[slotTargetedByDrag] = sourceLetterHolder;
			misplacedLetterHolders[sourceLetter] = targetLetterHolder;
			return true;
		}
		return false;
	}

	/**
	 * Seconds until the next flash sweep; it starts at 0, so the first update triggers a sweep at
	 * once.
	 */
	private float timeToPerform = 0;
	private SequenceAction flashSequenceAction;
	private void performFlashAction() {
		// Once every two seconds, each of the four slots in turn flashes whichever holder is in it
		// when its step runs, 0.125 s apart. The sequence is built once and rewound for later
		// sweeps.
		if (flashSequenceAction == null) {
			Vector<Action> actions = new Vector<Action>();
			for (int i = 0; i < 4; i++) {
				final int index = i;
				CallFunctionAction addFlashAction = new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						MisplacedLetter letter = misplacedLetterHolders[index];
						if (letter != null) {
							Action flashAction = letter.getFlashAction();
							addAction(flashAction);
						}
					}
				});
				

				actions.addElement(addFlashAction);
				actions.addElement(new WaitAction(0.125f));
			}
			flashSequenceAction = new SequenceAction(actions);
		} else {
			flashSequenceAction.rewind();
		}
		
		addAction(flashSequenceAction);
	}
	
	@Override
	protected void update(float dt) {
		super.update(dt);
		if (timeToPerform <= 0) {
			timeToPerform = 2;
			performFlashAction();
		} else {
			timeToPerform -= dt;
		}
	}

	private void convertSceneToGameplayPanel(Point inPoint, Point outPoint) {
		outPoint.set(inPoint.x, inPoint.y - gameplayY);
	}
	
	/**
	 * Reverse of convertSceneToGameplayPanel for HUD-local points: adds the HUD origin and
	 * gameplayY to give scene coordinates.
	 */
	void hudConvertPoint(Point inPoint, Point outPoint) {
		outPoint.set(inPoint.x + hudPos.x, inPoint.y + hudPos.y + gameplayY);
	}
	
	/**
	 * The holder now in the target slot ignores touches until draggedLetterDidAnimateToTarget
	 * enables all holders again.
	 */
	public void didAcceptDraggedLetter(DraggedLetter letter, float x, float y) {
		misplacedLetterHolders[slotTargetedByDrag].setInteractionEnabled(false);
	}

	public void draggedLetterDidAnimateToTarget(DraggedLetter draggedLetter) {
		for (int i = 0; i < misplacedLetterHolders.length; i++) {
			if (misplacedLetterHolders[i] != null)
				misplacedLetterHolders[i].setInteractionEnabled(true);
		}
	}

	public GuessRemainingCounter getGuessRemainingCounter() {
		return guessRemainingCounter;
	}

	/**
	 * The index is looked up after the letter is removed, so its own removal cannot shift it. The
	 * letter goes just above the last front or the last back; if that bracket is not a child, the
	 * letter is appended.
	 */
	public void setLetterInFrontOfBracket(MisplacedLetter letter, boolean inFront) {
		letter.removeFromParent();
		int targetIndex;
		if (inFront) {
			targetIndex = getSubviews().indexOf(misplacedLetterFronts[misplacedLetterFronts.length - 1]);
		} else {
			targetIndex = getSubviews().indexOf(misplacedLetterBacks[misplacedLetterBacks.length - 1]);
		}

		if (targetIndex >= 0) {
			insertSubview(letter, targetIndex + 1);
		} else {
			addSubview(letter);
		}
	}

	/**
	 * Only the bracket sprites take the squish; getSquishAmount reads the result back from the
	 * first back.
	 */
	public void setSquishAmount(float squishAmount) {
		for (int i = 0; i < misplacedLetterBacks.length; i++) {
			misplacedLetterBacks[i].setScaleY(squishAmount);
			misplacedLetterFronts[i].setScaleY(squishAmount);
		}
	}

	public float getSquishAmount() {
		return misplacedLetterBacks[0].getScaleY();
	}

	public void setMisplacedLettersEnabled(boolean enable) {
		for (int i = 0; i < misplacedLetterHolders.length; i++) {
			if (misplacedLetterHolders[i] != null) {
				misplacedLetterHolders[i].setInteractionEnabled(enable);
			}
		}
	}

}
