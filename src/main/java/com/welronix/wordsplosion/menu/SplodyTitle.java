/*
 * Builds an animated title view out of starbursts, a word image and per-letter images, and
 * produces the actions for its explosive intro and its exit. The constructor loads every image
 * view and then calls setupSplodyTitle, which places them from the "Menu.MainMenu.SplodyTitle"
 * layout properties. getSplodeAction resets the pieces and returns one composite holding the
 * starburst, particle launch, word hop and letter boom actions. If a PlainTitle was handed in
 * through addPlainTitle, its word and letters are removed as their replacements appear, and it is
 * detached once the booms finish. getOutAction stops the idle spin, flings the letters through
 * AnimationUtilities and finally removes this view from its parent.
 */
package com.welronix.wordsplosion.menu;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;
import com.welronix.wordsplosion.action.AnimationUtilities;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.List;
import java.util.Vector;

public class SplodyTitle extends View {
	
	/**
	 * Indices into letterNames and into every per-letter array below; all of these arrays share
	 * the order of letterNames.
	 */
	private static final int S1_INDEX = 0;
	private static final int P_INDEX = 1;
	private static final int L_INDEX = 2;
	private static final int O1_INDEX = 3;
	private static final int S2_INDEX = 4;
	private static final int I_INDEX = 5;
	private static final int O2_INDEX = 6;
	private static final int N_INDEX = 7;
	
	/**
	 * A boom scales a piece from INITIAL_SCALE to MAX_SCALE over 3/30 s, then back to 1 over
	 * another 3/30 s, which gives an overshooting pop.
	 */
	private static final float INITIAL_SCALE = .85f;
	private static final float MAX_SCALE = 1.05f;

	private Point flashPoint;

	/**
	 * Control points for the word's hop path in makeWordPath.
	 */
	private Point wordBounce1;
	private Point wordBounce2;
	private Point wordBounce3;
	private Point wordBounce4;

	private Point wordStartCenter;
	private Point wordFinishCenter;

	static private final String letterNames[] = { "s1", "p", "l", "o1", "s2", "i", "o2", "n" };
	/**
	 * These arrays are static, so all instances share them, and each call to setupSplodyTitle
	 * overwrites the positions that any other instance reads.
	 */
	private static final Point letterCenters[] = new Point[letterNames.length];
	private static final Point targetLetterCenters[] = new Point[letterNames.length];
	/**
	 * Rotations in radians, chosen through the letter index passed to makeLetterBoom; each boom
	 * eases from this value back to 0.
	 */
	private static final float letterStartRotations[] = { 0.1f, -0.1f, -0.1f, 0, 0.1f, -.1f, -.1f, .1f };
	/**
	 * letterVelocities, letterFallRotations and letterFlyStartTimeOffset are passed together to
	 * makeSpecialTextExplodeAction in getOutAction, index-aligned with letterNames.
	 */
	private static final float letterVelocities[] = { 0.8f, 0.35f, 0.4f, 1.0f, 0.6f, 0.5f, 0.6f, 0.3f };
	
	private float []letterFlyStartTimeOffset = { 1/30f, 1/30f, 1/30f, 0, 1/30f, 1/30f, 0, 1/30f };
	private float [] letterFallRotations = { .17453294f,  -1.047197616f, .7853982f, .5235988f, -1.047197616f, .7853982f, 2.617993814f, .15707964f, };

	/**
	 * Glowing letters are shown while the letters boom; plain letters are then inserted beneath
	 * them and revealed as the glows fade out.
	 */
	private ImageView plainLetters[] = new ImageView[letterNames.length];
	private ImageView glowingLetters[] = new ImageView[letterNames.length];

	private ImageView blueStarburst;
	private ImageView whiteStarburst;
	private ImageView wordPlain;
	private ImageView wordGlow;
	private ImageView explodedStuff;
	private ImageView middleStar;
	private PlainTitle plainTitle;
	private GameScene scene;
	private ParticleProducer launchParticle;

	public SplodyTitle(GameScene theScene) {

		setInteractionEnabled(false);
		scene = theScene;
		// Load up all the pieces
		blueStarburst = new ImageView("starburst_blue.ctx");
		addSubview(blueStarburst);
		// The blue starburst starts invisible and is faded in by getStarburstsAction.
		blueStarburst.setOpacity(0);
		whiteStarburst = new ImageView("starburst_white.ctx");
		whiteStarburst.setAnchorPoint(0.5f, 0.5f);
		// Additive blending (GL_ONE for all factors)
		whiteStarburst.getOpenGLState().setBlendFunction(1, 1, 1, 1);
		addSubview(whiteStarburst);
		// The word views, explodedStuff and middleStar are only loaded here; the animations add
		// them as subviews later.
		wordPlain = new ImageView("title2_word.ctx");
		wordGlow = new ImageView("title2_word_glow.ctx");

		wordPlain.setAnchorPoint(0.5f, 0.5f);
		wordGlow.setAnchorPoint(0.5f, 0.5f);
		
		explodedStuff = new ImageView("title2_explodedstuff.ctx");
		middleStar = new ImageView("title2_middlestar.ctx");

		for (int i = 0; i < letterNames.length; i++) {
			plainLetters[i] = new ImageView("title2_" + letterNames[i] + ".ctx");
			glowingLetters[i] = new ImageView("title2_" + letterNames[i] + "_glow.ctx");
			plainLetters[i].setAnchorPoint(0.5f, 0.5f);
			glowingLetters[i].setAnchorPoint(0.5f, 0.5f);
		}

		// One producer is reused for every launch; getLaunchAction rewinds its time before adding
		// it to the particle system.
		launchParticle = new ParticleProducer("whitelaunch.particle");

		// Must run after the views are loaded, because it positions them and reads their sizes.
		setupSplodyTitle();
	}

	private void setupSplodyTitle() {

		Dictionary props = Layout.getDefaultProperties().getChildDictionary("Menu.MainMenu.SplodyTitle", false);

		flashPoint = Utilities.getPoint(props, "flashpoint");
		whiteStarburst.setPosition(flashPoint);

		Size blueSize = Utilities.getSize(props, "blueStarburstSize");
		// The scale makes the displayed size match the configured size; for example, an image 256
		// wide with a configured width of 512 gets an x scale of 2.
		blueStarburst.setScale(blueSize.width / blueStarburst.getWidth(), blueSize.height / blueStarburst.getHeight());
		// x is set to half of the width left over beside the configured size; for example, a
		// nominal width of 1024 with a starburst 512 wide gives x = 256.
		blueStarburst.setX((Director.nominalScreenSize.width - blueSize.width) / 2);

		wordStartCenter = Utilities.getPoint(props, "wordStartCenter");
		wordBounce1 = Utilities.getPoint(props, "wordBounce1");
		wordBounce2 = Utilities.getPoint(props, "wordBounce2");
		wordBounce3 = Utilities.getPoint(props, "wordBounce3");
		wordBounce4 = Utilities.getPoint(props, "wordBounce4");
		wordFinishCenter = Utilities.getPoint(props, "wordFinishCenter");
		// The finish center is snapped to whole pixels through wordPlain. The hop then ends on the
		// same integer position that getOutAction later starts the drop from.
		wordPlain.setPosition(wordFinishCenter);
		Utilities.setPositionToInteger(wordPlain);
		wordFinishCenter.set((int)wordPlain.getX(),(int)wordPlain.getY());


		// Letter centers are stored as fractions of the nominal screen size
		List<Object> letterCentersVector = props.getList("letterCenters");
		List<Object> targetCentersVector = props.getList("targetLetterCenters");
		for (int i = 0; i < letterCenters.length; i++) {
			// Each list needs at least as many entries as letterNames; get(i) throws otherwise.
			letterCenters[i] = PropertyListFetcher.convertToPoint(letterCentersVector.get(i), null);
			// For example, a fraction of 0.25 on a nominal width of 1024 gives x = 256.
			letterCenters[i].x = letterCenters[i].x * Director.nominalScreenSize.width;
			letterCenters[i].y = letterCenters[i].y * Director.nominalScreenSize.height;
			plainLetters[i].setPosition(letterCenters[i]);
			Utilities.setPositionToInteger(plainLetters[i]);
			// The stored center is replaced by the integer-snapped position. Resets in
			// getSplodeAction and the exit fling then start from the same pixel the letter was
			// drawn at.
			letterCenters[i].set(plainLetters[i].getX(), plainLetters[i].getY());
			glowingLetters[i].setAnchorPoint(0.5f, 0.5f);
			glowingLetters[i].setPosition(letterCenters[i]);

			// Target centers are scaled the same way but are not snapped to integers.
			targetLetterCenters[i] = PropertyListFetcher.convertToPoint(targetCentersVector.get(i), null);
			targetLetterCenters[i].x = targetLetterCenters[i].x * Director.nominalScreenSize.width;
			targetLetterCenters[i].y = targetLetterCenters[i].y * Director.nominalScreenSize.height;
		}

		explodedStuff.setAnchorPoint(0.5f, 0.5f);
		explodedStuff.setPosition(Utilities.getPoint(props, "explodedStuffPos"));

		// With the anchor at (1, 0), the configured point is matched by the image's right edge on
		// the x axis.
		middleStar.setAnchorPoint(1, 0);
		middleStar.setPosition(Utilities.getPoint(props, "middleStarPos"));
	}

	/**
	 * The pieces are reset first so the returned action can be replayed, and both bursts start
	 * hidden at scale 0. Delays are waits at the head of sequences, counted in 1/30 s frames: the
	 * word hop starts after 15 frames and the letter booms after 14.
	 */
	public Action getSplodeAction() {
		blueStarburst.setOpacity(0);
		whiteStarburst.removeAllActions();
		// Clear out all bursts
		whiteStarburst.setScale(0);
		whiteStarburst.setRotation(0);
		whiteStarburst.setOpacity(0);
		for (int i = 0; i < letterCenters.length; i++) {
			plainLetters[i].setPosition(letterCenters[i]);
			plainLetters[i].setRotation(0);
			glowingLetters[i].setOpacity(1.0f);
		}

		// explodedStuff and middleStar are detached so the boom actions can add them again;
		// without this, a replay would find them already attached.
		explodedStuff.removeFromParent();
		middleStar.removeFromParent();
		explodedStuff.setOpacity(1);
		middleStar.setOpacity(1);

		CompositeAction mainAction = new CompositeAction();
		mainAction.add(getStarburstsAction());

		mainAction.add(getLaunchAction());
		// Word!
		mainAction.add(new SequenceAction(new WaitAction(15f / 30), getWordHopAction()));

		// Letters Splosions!
		mainAction.add(new SequenceAction(new WaitAction(14f / 30), getSplosionSplodeAction()));

		return mainAction;
	}

	private Action getWordHopAction() {
		CompositeAction wordAction = new CompositeAction();
		wordAction.add(new CallFunctionAction(new Runnable() {
			public void run() {
				if (plainTitle != null) {
					plainTitle.removeWord();
				}
				// The first two children are the blue and white starbursts added in the
				// constructor, so index 2 places the word above them.
				insertSubview(wordPlain, 2);
				insertSubview(wordGlow, 3);
				wordGlow.setOpacity(1);
			}

		}));
		// Both word views follow the same path so the glow tracks the plain word; the glow then
		// fades over 4/6 s and is detached.
		wordAction.add(makeWordPath(wordPlain));
		wordAction.add(makeWordPath(wordGlow));
		wordAction.add(new SequenceAction(new FadeAction(wordGlow, 4 / 6f, 0f), new CommonAction.RemoveFromParentAction(wordGlow)));
		return wordAction;
	}

	private Action makeWordPath(ImageView word) {
		CompositeAction wordPath = new CompositeAction();
		SequenceAction wordSequenceOffset = new SequenceAction();
		// The movement legs last 4, 4 (a wait), 5, 3, 2 and 1 frames, 19 frames in total, and pass
		// through the bounce points to the snapped finish center.
		wordSequenceOffset.add(new MoveAction(word, 4 / 30f, wordStartCenter, wordBounce1, wordBounce1));
		wordSequenceOffset.add(new WaitAction(4 / 30f));
		wordSequenceOffset.add(new MoveAction(word, 5 / 30f, wordBounce1, wordBounce1, wordBounce2));
		wordSequenceOffset.add(new MoveAction(word, 3 / 30f, wordBounce2, wordBounce3, wordBounce3));
		wordSequenceOffset.add(new MoveAction(word, 2 / 30f, wordBounce3, wordBounce3, wordBounce4));
		wordSequenceOffset.add(new MoveAction(word, 1 / 30f, wordBounce4, wordFinishCenter, wordFinishCenter));

		wordPath.add(wordSequenceOffset);

		SequenceAction wordSequenceRotation = new SequenceAction();
		// Tilts to 0.1 rad over 6 frames, holds for 9, then eases from 0.1 back to 0 over 4, which
		// totals the same 19 frames as the move.
		wordSequenceRotation.add(new RotationAction(word, 6 / 30f, 0.1f));
		wordSequenceRotation.add(new WaitAction(9 / 30f));
		wordSequenceRotation
				.add(new RotationAction(word, 4 / 30f, new float[] { 0.1f, 0f }, BezierActionOffsetType.ABSOLUTE));

		wordPath.add(wordSequenceRotation);

		return wordPath;
	}

	/**
	 * The sprite is inserted at the child count minus insertDistanceFromTop; with 10 children and
	 * a distance of 1 it goes to index 9, just below the current top child. removeOriginalPiece is
	 * passed to plainTitle.removeLetter.
	 */
	private Action makeLetterBoom(float delay, final ImageView sprite, final int removeOriginalPiece,
			final int insertDistanceFromTop, int rotationIndex) {
		// Some letters are also provided by the Plain title
		SequenceAction boomSequence = new SequenceAction();

		boomSequence.add(new WaitAction(delay));

		boomSequence.add(new CallFunctionAction(new Runnable() {
			public void run() {
				insertSubview(sprite, getChildren().size() - insertDistanceFromTop);
				if (plainTitle != null) {
					plainTitle.removeLetter(removeOriginalPiece);
				}
			}
		}));

		boomSequence.add(new ScaleAction(sprite, 3 / 30f, INITIAL_SCALE, MAX_SCALE));
		boomSequence.add(new ScaleAction(sprite, 3 / 30f, MAX_SCALE, 1));
		
		// A rotationIndex of -1 skips the rotation, which is used for explodedStuff since it has
		// no start rotation.
		if (rotationIndex != -1){
			// The rotation waits the same delay as the scale sequence and then eases from the
			// letter's start rotation to 0 over 3 frames, running alongside the scale pop.
			return new CompositeAction( new SequenceAction( new WaitAction(delay), new RotationAction( sprite, 3/30f, new float[] {letterStartRotations[rotationIndex], 0}, BezierActionOffsetType.ABSOLUTE)), boomSequence);
		}
		return boomSequence;
	}

	private Action getSplosionSplodeAction() {
		SequenceAction action = new SequenceAction();
		// Distances grow by one per boom because each earlier boom has added a child; when
		// insertions happen in the listed order, each piece lands below the ones before it. Two
		// letters pass piece 4 to removeLetter.
		action.add(new CompositeAction(
				new CallFunctionAction(new Runnable() {
					public void run() {
						addSubview(middleStar);
						middleStar.setScale(0);
					}
				}),
				new ScaleAction(middleStar, 3 / 30f, 0f, 1f),
				// Explosion order; the exploded star piece counts as well
				makeLetterBoom(0f, glowingLetters[O1_INDEX], 0, 1, O1_INDEX),
				makeLetterBoom(0f, explodedStuff, 0, 2, -1),
				makeLetterBoom(1 / 30f, glowingLetters[L_INDEX], 1, 3, L_INDEX),
				makeLetterBoom(1 / 30f, glowingLetters[S2_INDEX], 2, 4, S2_INDEX),
				makeLetterBoom(2 / 30f, glowingLetters[P_INDEX], 3, 5, P_INDEX),
				makeLetterBoom(2 / 30f, glowingLetters[I_INDEX], 4, 6, I_INDEX),
				makeLetterBoom(2 / 30f, glowingLetters[O2_INDEX], 4, 7, O2_INDEX),
				makeLetterBoom(3 / 30f, glowingLetters[S1_INDEX], 5, 8, S1_INDEX),
				makeLetterBoom(4 / 30f, glowingLetters[N_INDEX], 6, 9, N_INDEX)));
		// Runs only after every boom has finished, so the plain title is detached once nothing of
		// it is still shown.
		action.add(new CallFunctionAction(new Runnable() {
			public void run() {
				if (plainTitle != null) {
					plainTitle.removeFromParent();
					plainTitle = null;
				}
			}
		}));
		action.add(getLetterFadeAction());
		
		return action;
	}

	/**
	 * Each plain letter is inserted directly below its glowing twin; the glows then fade to 0 over
	 * 16 frames and are detached, leaving the plain letters in their place.
	 */
	private Action getLetterFadeAction() {
		Vector<Action> toComposite = new Vector<Action>();

		toComposite.add(new CallFunctionAction(new Runnable() {

			@Override
			public void run() {

				for (int i = 0; i < glowingLetters.length; i++) {
					insertChildBelow(plainLetters[i], glowingLetters[i]);
				}

			}
		}));

		for (int i = 0; i < glowingLetters.length; i++) {
			toComposite.addElement(new SequenceAction(new FadeAction(glowingLetters[i], 16 / 30f, 0.0f), new CommonAction.RemoveFromParentAction(glowingLetters[i])));
		}

		return new CompositeAction(toComposite);
	}

	/**
	 * Inserts child at existingChild's index, which puts it just beneath that child. Throws
	 * IllegalArgumentException when existingChild is not a child of this view.
	 */
	public void insertChildBelow(View child, View existingChild){
		IterableList<Node >children = getChildren();
		int index = children.indexOf(existingChild);
		if (index < 0) {
			throw new IllegalArgumentException("existingChild (" + existingChild + ") is not a child of this node.");
		}
		insertSubview(child, index);
	}
	
	private Action getStarburstsAction() {
		CompositeAction burstAction = new CompositeAction();

		// The blue burst fades in over 11 frames. The white burst waits 10 frames, fades in over 3
		// frames while growing from 0 to 1.5 over 5, then settles to scale 1 and turns a
		// quarter-pi over 19 frames.
		burstAction.add(new FadeAction(blueStarburst, 11 / 30.0f, 1));

		SequenceAction whiteFadeSequence = new SequenceAction();
		whiteFadeSequence.add(new WaitAction(10 / 30.0f));

		CompositeAction fadeExpand = new CompositeAction();
		fadeExpand.add(new FadeAction(whiteStarburst, 3 / 30.0f, 1.0f));
		fadeExpand.add(new ScaleAction(whiteStarburst, 5 / 30.0f, 0.0f, 1.5f));
		whiteFadeSequence.add(fadeExpand);

		// Always move toward 0.65
		CompositeAction glowSpin = new CompositeAction();
		glowSpin.add(new FadeAction(whiteStarburst, 19 / 30.0f, 0.65f));
		glowSpin.add(new ScaleAction(whiteStarburst, 19 / 30.0f, 1.5f, 1));
		glowSpin.add(new RotationAction(whiteStarburst, 19 / 30.0f, -((float) Math.PI) / 4));

		whiteFadeSequence.add(glowSpin);

		// Idle spin that keeps going after the intro
		whiteFadeSequence.add(new CallFunctionAction(new Runnable() {

			public void run() {
				// The spin is added to whiteStarburst itself, so it keeps running after the intro
				// action has completed. It first eases through keyframes over about 6.33 s to
				// -7.0685835, which is -pi/4 minus a full turn, then loops from -pi/4 to that
				// angle every 10.13 s, so each loop joins without a jump.
				whiteStarburst.addAction(new SequenceAction(new RotationAction(whiteStarburst, 6.3333335f,	new float[] { -((float) Math.PI) / 4, -3.403392f, -5.759587f, -7.0685835f }, BezierActionOffsetType.ABSOLUTE), new RepeatForeverAction(new RotationAction(whiteStarburst, 10.133333f,	new float[] { -(float) Math.PI / 4,	-7.0685835f }, BezierActionOffsetType.ABSOLUTE))));
			}
		}));

		burstAction.add(whiteFadeSequence);
		return burstAction;
	}

	private Action getLaunchAction() {

		return new CallFunctionAction(new Runnable() {

			public void run() {
				ParticleSystem2D system = scene.getRearParticles();
				launchParticle.setCurrentTime(0);
				// The particle system is scaled, so flashPoint is divided by that scale to place
				// the producer at flashPoint on screen; with a scale of 2, (400, 300) becomes
				// (200, 150). A copy is used so flashPoint itself stays unchanged.
				float invertedScale = 1/system.getScaleX();
				Point flashPointCopy = new Point(flashPoint);
				flashPointCopy.x *= invertedScale;
				flashPointCopy.y *= invertedScale;
				launchParticle.setPosition(flashPointCopy);
				system.addProducer(launchParticle);
			}

		});
	}

	public void addPlainTitle(PlainTitle title) {
		plainTitle = title;
		// Index 2 places the plain title above the two starbursts, at the spot the word later
		// takes.
		insertSubview(title, 2);
	}

	public Action getOutAction() {
		CompositeAction animationAction = new CompositeAction();
		// Stop the idle spin before animating the starburst out.
		animationAction.add(new CallFunctionAction(new Runnable() {

			public void run() {
				// Without this, the endless idle rotation would keep competing with the exit
				// rotation below.
				whiteStarburst.removeAllActions();
			}

		}));

		animationAction.add(new FadeAction(blueStarburst, 7f / 15f, 0f));
		// RELATIVE adds a further -3pi/2 to whatever rotation the spin had reached, over 7/15 s.
		animationAction.add(new RotationAction(whiteStarburst, 7f / 15f, new float[] { 0, -3 * (float) Math.PI / 2 },
				BezierActionOffsetType.RELATIVE));

		SequenceAction starburstBling = new SequenceAction();
		// The white burst grows to 1.5 over 3/15 s, then shrinks to 0 and fades out over 3.5/15 s,
		// ending at 6.5/15 s.
		starburstBling.add(new ScaleAction(whiteStarburst, 3f / 15f, 1, 1.5f));
		CompositeAction scaleAction = new CompositeAction();
		scaleAction.add(new ScaleAction(whiteStarburst, 3.5f / 15f, 1.5f, 0));
		scaleAction.add(new FadeAction(whiteStarburst, 3.5f / 15f, 0));
		starburstBling.add(scaleAction);

		animationAction.add(starburstBling);

		SequenceAction exploded = new SequenceAction();
		// explodedStuff grows and fades, and middleStar fades, from 6/15 s to 8.5/15 s.
		exploded.add(new WaitAction(6f / 15f));
		CompositeAction explodedAction = new CompositeAction();
		explodedAction.add(new ScaleAction(explodedStuff, 2.5f / 15f, 1, 1.5f));

		explodedAction.add(new FadeAction(explodedStuff, 2.5f / 15f, 0));
		explodedAction.add(new FadeAction(middleStar, 2.5f / 15f, 0));
		exploded.add(explodedAction);
		animationAction.add(exploded);

		SequenceAction burstLetterAction = new SequenceAction();
		// The letters start flying at 6.5/15 s, just as the white burst vanishes, and this view is
		// detached only after the fling action completes.
		burstLetterAction.add(new WaitAction(6.5f / 15f));
		burstLetterAction.add(AnimationUtilities.makeSpecialTextExplodeAction(letterCenters, targetLetterCenters,
				letterVelocities, plainLetters, letterFallRotations, letterFlyStartTimeOffset));
		burstLetterAction.add(new CommonAction.RemoveFromParentAction(this));

		animationAction.add(burstLetterAction);

		// Drop the word off the bottom of the screen
		SequenceAction wordAction = new SequenceAction();
		wordAction.add(new WaitAction(0.5f));

		// x stays at the finish center while y runs from the finish center to minus half the
		// word's height. With the centered anchor, that puts the whole word past y = 0 after 4/60
		// s.
		float[][] points = new float[][] {
				new float[] {wordFinishCenter.x, wordFinishCenter.x},
				new float[] { wordFinishCenter.y, -0.5f * wordPlain.getHeight() }
		};
		
		wordAction.add(new MoveAction(wordPlain, 4 / 60f, points, BezierActionOffsetType.ABSOLUTE));

		animationAction.add(wordAction);
		 
		return animationAction;
	}
}
