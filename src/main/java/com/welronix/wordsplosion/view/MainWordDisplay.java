/*
 * Shows the five-letter main word panel and builds the timed animations that reveal, bounce, flash
 * and remove its letters and the panel itself. The constructor creates the bubble, glow and
 * starburst images and letter sprites, then setupMainWordDisplay places them from layout
 * properties, and updateDisplay fills letters from the current round. Most public methods return
 * Action trees whose CallFunctionAction steps change the subview tree when they run, not when they
 * are built. The z-order depends on lettersGroup: bubbles go just below it, glows just above it,
 * and burstView goes at index 0. Scale setters are overridden so a separate squish factor
 * multiplies the Y scale.
 */
package com.welronix.wordsplosion.view;

import android.util.FloatMath;

import com.welronix.system.layout.Layout;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.interfaces.Scalable;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.AtlasSpriteGroup;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.util.Size;
import com.welronix.wordsplosion.action.SetRectAction;
import com.welronix.wordsplosion.action.SoundAction;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.Vector;

public class MainWordDisplay extends View implements InverseSquishable {

	/**
	 * Target scale factors for the letter bounce, one more than BOUNCE_TIMES because each step
	 * runs from one size to the next.
	 */
	private static final float[] BOUNCE_SIZES = new float[] { 1.3f, 0.9f, 1.15f, 0.98f, 1.07f, 1.0f };
	/**
	 * Step durations for the bounce; together they last 4/30 + 4 × 2/30 = 12/30 of a second.
	 */
	private static final float[] BOUNCE_TIMES = new float[] { 4.0f / 30.0f, 2.0f / 30.0f, 2.0f / 30.0f, 2.0f / 30.0f, 2.0f / 30.0f };
	/**
	 * Shared scratch rows for x, y, width and height at each bounce size. getLetterBounceAction
	 * copies them into new arrays, so a later call cannot change actions already built.
	 */
	private static final float[][] RECT_TEMP = new float[][] { new float[BOUNCE_SIZES.length], new float[BOUNCE_SIZES.length], new float[BOUNCE_SIZES.length], new float[BOUNCE_SIZES.length] };

	/**
	 * Shared output point for convertPoint. It is read right after being written, so each use must
	 * copy it before the next conversion.
	 */
	private static final Point tempPoint = new Point(0.0f, 0.0f);

	private static final float SMACK_IN_DURATION = 4.0f / 30.0f;

	/**
	 * Initial rotation of the question mark burst for each letter position.
	 */
	private static final float[] questionmarkBurstInitialRotations = { 0.3f, 0.15f, 0.0f, -0.15f, -0.3f };
	/**
	 * Ring bursts behind each letter cell, hosted by burstView while a correct-letter burst plays.
	 */
	private ImageView[] starbursts = new ImageView[N_LETTERS];
	

	private GameScene scene;
	private Point position;
	
	private AtlasSpriteGroup lettersGroup;
	
	/**
	 * Full-screen container with additive blending for the starbursts. It is attached only while
	 * at least one burst is showing.
	 */
	private View burstView;

	/**
	 * The order matters: the image arrays must exist before setupMainWordDisplay positions them,
	 * and font and letterAtlas must be set before updateDisplay draws glyphs. sizeToFit runs after
	 * the panel image is added, so the view takes that image's size.
	 */
	public MainWordDisplay(GameScene scene) {
		this.scene = scene;

		display = new ImageView("maindisplay.ctx");
		addSubview(display);
		sizeToFit();

		burstView = new View();
		burstView.setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);
		burstView.getOpenGLState().setBlendFunction(1, 1, 1, 1);

		this.displaySmackParticle = new ParticleProducer("burst_pink_maindisplay.particle");

		this.displayGlow = new ImageView("mainword_burst.ctx");

		bubbles = new ImageView[N_LETTERS];
		glows = new ImageView[N_LETTERS];
		starbursts = new ImageView[N_LETTERS];
		for (int i = 0; i < N_LETTERS; i++) {
			// The last bubble reuses the side image, mirrored by a negative X scale; later scale
			// animations for that index keep the X sign negative.
			if (i == N_MAX_INDEX) {
				bubbles[ i ] = new ImageView("maindisplay_bubble_side.ctx");
				bubbles[i].setScaleX(-1.0f);
			}
			else if (i == 0) {
				bubbles[i] = new ImageView("maindisplay_bubble_side.ctx");
			} else {
				bubbles[i] = new ImageView("maindisplay_bubble_center.ctx");
			}
			bubbles[i].setAnchorPoint(0.5f, 0.5f);
			
			glows[i] = new ImageView("glow.ctx");
			glows[i].setAnchorPoint(0.5f, 0.5f);
			
			starbursts[i] = new ImageView("burst_correctletter.ctx");
			starbursts[i].setAnchorPoint(0.5f, 0.5f);
		}

		for (int i = 0; i < N_LETTERS; i++) {
			letters[i] = new AtlasSprite();
		}

		setupMainWordDisplay();

		updateDisplay();
		scene.addInverseSquishItem(this);
	}

	/**
	 * Reads layout values for this view and places the child images. It also creates lettersGroup,
	 * which all later z-order inserts use as their reference point.
	 */
	private void setupMainWordDisplay() {
		Dictionary properties = Layout.getDefaultProperties().getChildDictionary("GameScene.MainWordDisplay", false);
		position = Utilities.getPoint(properties, "position");
		setPosition(position);
		setAnchorPoint(0.5f, 0.5f);
		// The layout X is replaced by the screen centre, and position is then synced to the real
		// coordinates. The move and bounce actions use position as the resting point.
		setX(Director.nominalScreenSize.width / 2f);
		position.set(getX(), getY());

		// The smack particle lives in the front particle system's scaled space, so the panel
		// position is divided by that system's scale. For example, a scale of 2 turns x = 240 into
		// 120.
		float invertParticleEffectsScale = 1.0f / scene.getFrontParticles().getScaleX(); 
		displaySmackParticle.setPosition(position.x * invertParticleEffectsScale, position.y * invertParticleEffectsScale);

		pauseBumpOffDisplaysLocationY = Utilities.getYValue(properties, "pauseBumpOffDisplaysLocationY");
		
		displayGlow.setPosition(Utilities.getPoint(properties, "burstOffset"));

		letterSize = Utilities.getSize(properties, "labelSize");
		letterOffset = Utilities.getPoint(properties, "labelOffset");
		font = properties.getFont("font");
		Point bubbleOffset = Utilities.getPoint(properties, "bubbleCenterOffset");

		Point lastBubbleOffset = Utilities.getPoint(properties, "lastBubbleOffset");
		Point firstBubbleOffset = Utilities.getPoint(properties, "firstBubbleOffset");
		
		bubbleFinalScale = properties.getFloat("bubbleFinalScale");

		// Every cell is one letterSize.width apart. The first and last bubbles are then moved
		// again by their own offsets, because their side images differ from the centre image.
		for (int i = 0; i < N_LETTERS; i++) {
			bubbles[i].setPosition(bubbleOffset.x + letterSize.width * i, bubbleOffset.y);
			glows[i].setPosition(bubbleOffset.x + letterSize.width * i, bubbleOffset.y);
			starbursts[i].setPosition(bubbleOffset.x + letterSize.width * i, bubbleOffset.y);
		}

		bubbles[0].setPosition(bubbleOffset.x + firstBubbleOffset.x, bubbleOffset.y + firstBubbleOffset.y);
		bubbles[N_MAX_INDEX].setPosition(bubbleOffset.x + letterSize.width * (N_LETTERS - 1) + lastBubbleOffset.x,
				bubbleOffset.y + lastBubbleOffset.y);

		letterAtlas = FontTextureAtlas.getAtlasForFont(font);
		lettersGroup = new AtlasSpriteGroup(letterAtlas);
		addSubview(lettersGroup);

		labelScale = properties.getFloat("labelScale", 1.0f);

	}

	/**
	 * Loads all five letters of the secret word, then shows only those the round marks as known.
	 * It assumes the word has at least N_LETTERS characters.
	 */
	public void updateDisplay() {
		Round currentRound = Game.getGame().getCurrentRound();
		boolean[] knownLetters = currentRound.getKnownLetters();
		final String secretWord = Game.getGame().getCurrentRound().getSecretWord();
		for (int i = 0; i < N_LETTERS; i++) {
			setLetter(i, secretWord.charAt(i));
			setLetterVisible(i, knownLetters[i]);
		}
	}

	/**
	 * Returns 0 when the letter sprite is not attached or the round does not mark the letter as
	 * known; otherwise it returns the stored character.
	 */
	public char getKnownLetterAtIndex(int index) {
		return letters[index].getParentNode() == null || !scene.getGame().getCurrentRound().getKnownLetters()[index] ? 0 : characters[index];
	}

	/**
	 * Stores the character always, but rebuilds the sprite only while it is shown;
	 * setLetterVisible redraws it when it is attached later.
	 */
	private void setLetter(int index, char character) {
		characters[index] = character;
		if (letters[index].getParentNode() != null) {
			updateLetterDisplay(index);
		}
	}

	/**
	 * Converts all five stored characters to glyphs and then uses the one at index. It centres the
	 * scaled glyph in its cell: a cell 40 wide at x 100 with a glyph 20 wide at scale 1 gives x =
	 * 100 + (40 − 20) / 2 = 110.
	 */
	private void updateLetterDisplay(int index) {
		font.getGlyphsForCharacters(glyphsAsShorts, 0, characters, N_LETTERS);
		TextureAtlas.SubtextureInfo glyphInfo = letterAtlas.getInfoForGlyph(glyphsAsShorts[index]);
		letters[index].setSubtextureInfo(glyphInfo);
		Font.GlyphInfo fontGlyphInfo = font.getGlyphInfos(glyphsAsShorts)[index];

		int x = (int) (letterOffset.x + index * letterSize.width), y = (int) (letterOffset.y);
		int width = (int) letterSize.width, height = (int) letterSize.height;
		letters[index].setPosition(x + (width - fontGlyphInfo.width * labelScale) / 2f, y + (height - fontGlyphInfo.height * labelScale)
				/ 2f);

		letters[index].setScale(labelScale);
	}

	/**
	 * Acts only when the attached state differs from the request, so repeated calls do not add a
	 * sprite twice.
	 */
	private void setLetterVisible(int index, boolean visible) {
		if ((letters[index].getParentNode() != null) != visible) {
			if (visible) {
				lettersGroup.addSprite(letters[index]);
				updateLetterDisplay(index);
			} else {
				letters[index].removeFromParent();
			}
		}
	}

	/**
	 * Builds a 0.4 s sequence that resizes the letter sprite through BOUNCE_SIZES while keeping it
	 * centred in its cell. The glyph is looked up from the character passed in, not the stored
	 * one, so the caller can animate a letter that is not shown yet.
	 */
	public Action getLetterBounceAction(int index, char characterThatWillBeAtThisIndexWhenAnimationRuns) {
		this.tempChar[0] = characterThatWillBeAtThisIndexWhenAnimationRuns;
		font.getGlyphsForCharacters(glyphsAsShorts, 0, tempChar, 1);
		Font.GlyphInfo fontGlyphInfo = font.getGlyphInfos(glyphsAsShorts)[0];

		int x = (int) (letterOffset.x + index * letterSize.width), y = (int) (letterOffset.y);
		int width = (int) letterSize.width, height = (int) letterSize.height;

		// Example with a glyph 20 wide, labelScale 1 and a cell 40 wide: size 1.3 gives width 26
		// and x offset (40 − 26) / 2 = 7 within the cell.
		for (int i = 0; i < BOUNCE_SIZES.length; i++) {
			RECT_TEMP[2][i] = fontGlyphInfo.width * BOUNCE_SIZES[i] * labelScale;
			RECT_TEMP[3][i] = fontGlyphInfo.height * BOUNCE_SIZES[i] * labelScale;
			RECT_TEMP[0][i] = x + (width - RECT_TEMP[2][i]) / 2f;
			RECT_TEMP[1][i] = y + (height - RECT_TEMP[3][i]) / 2f;
		}

		// Step i moves from size i to size i + 1, which is why BOUNCE_SIZES needs one more entry
		// than BOUNCE_TIMES.
		Vector<Action> actions = new Vector<Action>(BOUNCE_TIMES.length);
		for (int i = 0; i < BOUNCE_TIMES.length; i++) {
			actions.addElement(new SetRectAction(BOUNCE_TIMES[i], letters[index], new float[][] {
					new float[] { RECT_TEMP[0][i], RECT_TEMP[0][i + 1] },
					new float[] { RECT_TEMP[1][i], RECT_TEMP[1][i + 1] },
					new float[] { RECT_TEMP[2][i], RECT_TEMP[2][i + 1] },
					new float[] { RECT_TEMP[3][i], RECT_TEMP[3][i + 1] } }));
		}
		return new SequenceAction(actions);
	}

	private void setGlowVisible(int index, boolean visible) {
		if ((glows[index].getParentNode() != null) != visible) {
			if (visible) {
				// Glows go directly above lettersGroup, so they draw over the letters.
				int position = getSubviews().indexOf(lettersGroup) + 1;
				insertSubview(glows[index], position);
			} else {
				glows[index].removeFromParent();
			}
		}
	}

	private void setBubbleVisible(int index, boolean visible) {
		if ((bubbles[index].getParentNode() != null) != visible) {
			if (visible) {
				// Bubbles go at lettersGroup's own index, which pushes the group up one place, so
				// the bubble draws under the letters.
				int position = getSubviews().indexOf(lettersGroup);
				insertSubview(bubbles[index], position);
			} else {
				bubbles[index].removeFromParent();
			}
		}
	}

	/**
	 * When it runs, this shows every letter of the given word with the panel glow and all letter
	 * glows at full opacity, then fades them out. The fade-out part is built once, cached in
	 * flashDisplayFadeOutAction, and rewound on later calls.
	 */
	public Action getFlashAnimation(final String word) {
		final Action cnaction = new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < N_LETTERS; i++) {
					setLetter(i, word.charAt(i));
					setLetterVisible(i, true);
				}

				int position = getSubviews().indexOf(display) + 1;
				if (displayGlow.getParentNode() == null) {
					insertSubview(displayGlow, position);
				}
				displayGlow.setOpacity(1.0f);

				// Each newly inserted glow moves position forward, so glows keep their index order
				// above lettersGroup; glows that are already attached are left where they are.
				position = getSubviews().indexOf(lettersGroup) + 1;
				for (int i = 0; i < N_LETTERS; i++) {
					if (glows[i].getParentNode() == null) {
						insertSubview(glows[i], position);
						glows[i].setOpacity(1.0f);
						position++;
					}
				}
			}
		});
		
		if( flashDisplayFadeOutAction == null ) {
			Vector<Action> actions = new Vector<Action>();
			// The panel glow fades over 11/12 s and the letter glows over 6/12 s, all at once
			// inside the composite.
			actions.addElement(new FadeAction(this.displayGlow, 11.0f / 12.0f, 0.0f));
			for( int i = 0; i < glows.length; i++ ) {
				actions.addElement(new FadeAction(glows[i], 6.0f/12.0f, 0.0f));
			}
			flashDisplayFadeOutAction = new SequenceAction(new CompositeAction(actions), new CallFunctionAction(new Runnable() {
				@Override
				public void run() {
					displayGlow.removeFromParent();
					for (int i = 0; i < glows.length; i++) {
						// Only glows that ended fully transparent are detached.
						if (glows[i].getOpacity() == 0.0f) {
							glows[i].removeFromParent();
						}
					}

				}
			}));
		} else {
			flashDisplayFadeOutAction.rewind();
		}
		
		return new SequenceAction(cnaction, flashDisplayFadeOutAction);
	}

	/**
	 * Puts the panel glow at full opacity, then four times fades it to 0 over 0.15 s and snaps it
	 * back to 1. It then waits, fades it out over 0.35 s and detaches it.
	 */
	public Action getDisplayBlinkAction() {
		final Action showDisplayGlow = new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				int position = getSubviews().indexOf(display) + 1;
				if (displayGlow.getParentNode() == null) {
					insertSubview(displayGlow, position);
				}
				displayGlow.setOpacity(1.0f);
				displayGlow.setVisible(true);
			}
		});
		return new SequenceAction(showDisplayGlow, new RepeatAction(new SequenceAction(new FadeAction(displayGlow, 0.15f, 0.0f),
				new FadeAction(displayGlow, 0.0f, 1.0f)), 4), new WaitAction(0.075f), new FadeAction(displayGlow, 0.35f, 0.0f),
				new CommonAction.RemoveFromParentAction(displayGlow));
	}

	/**
	 * Starts a starburst at letter i that rotates a quarter turn, fades and halves in size over
	 * 11/15 s. A glow pulse and the letter bounce follow after delays based on the bounce length.
	 * The last step removes the burst and detaches burstView once no bursts remain.
	 */
	public Action getCorrectLetterBurstAction(final int i, final boolean forHint, final boolean addBlue, final boolean playSound) {
		final char letter = Game.getGame().getCurrentRound().getSecretWord().charAt(i);

		final Action bounceAnimation = getLetterBounceAction(i, letter);

		return new SequenceAction(new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				setBurstViewVisible(true);
				burstView.addSubview(starbursts[i]);
				starbursts[i].setRotation(0.0f);
				starbursts[i].setOpacity(1.0f);
				starbursts[i].setScale(1.0f);
				
				ParticleSystem2D displayParticles = scene.getFrontParticles();
				Point letterCenter = getLetterCenter(i);
				// The letter centre is converted into the front particle system's space so the
				// particles line up with the letter on screen.
				convertPoint(letterCenter, MainWordDisplay.this, displayParticles, tempPoint);
				
				if( addBlue ) {
					ParticleProducer p = new ParticleProducer("burst_fall_blue.particle");
					p.setPosition(tempPoint);
					displayParticles.addProducer(p);					
				}
				
				if( forHint ) {
					ParticleProducer questionMarkParticle = new ParticleProducer("burst_questionmark.particle");
					// The rotation for each slot comes from questionmarkBurstInitialRotations, so
					// i must be between 0 and 4.
					questionMarkParticle.setProperty(22, 0.0f, questionmarkBurstInitialRotations[i]);
					questionMarkParticle.setPosition(tempPoint);
					displayParticles.addProducer(questionMarkParticle);
				}
			}
		}), new CompositeAction(new RotationAction(starbursts[i], 11.0f / 15.0f, (float) (-Math.PI / 2.0f)),
				new FadeAction(starbursts[i], 11.0f / 15.0f, 0.0f), new ScaleAction(starbursts[i], 11 / 15f, 1.0f, 0.5f), new SequenceAction(
						new WaitAction( bounceAnimation.getDuration() + 0.25416666f ),
						new CallFunctionAction(new Runnable() {
							@Override
							public void run() {
								// The glow is attached fully transparent, rises to 0.25, jumps to
								// full and then fades out over 0.6 s.
								setGlowVisible(i, true);
								glows[i].setOpacity(0.0f);
							}
						}), new FadeAction(glows[i], 0.1f, 0.25f), new FadeAction(glows[i], 0.00f, 1.00f),
						new FadeAction(glows[i], 0.60f, 0.00f)), new SequenceAction(
						new WaitAction(bounceAnimation.getDuration() + 0.1f + 0.25416666f), new CompositeAction(
								bounceAnimation, new CallFunctionAction( new Runnable() {
									public void run() {
										if(!forHint) {
											ParticleSystem2D particles = scene.getFrontParticles();
											ParticleProducer correctLetterParticle = new ParticleProducer("burst_pink.particle");
											if( playSound )
												SoundEffect.getSoundEffectNamed("correct_letter_sparkles.ogg").play();
											
											Point letterCenter = getLetterCenter(i);
											convertPoint(letterCenter, MainWordDisplay.this, particles, tempPoint);
											correctLetterParticle.setPosition(tempPoint);
											particles.addProducer(correctLetterParticle);											
										}
									}
								}))) ),
				new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						setGlowVisible(i, false);
						starbursts[i].removeFromParent();
						// Other letters' bursts may still be using burstView, so it is hidden only
						// when this burst was the last subview.
						setBurstViewVisible( burstView.getSubviews().size() > 0 );
					}
				})
		);
	}
	
	/**
	 * Index 0 puts the burst layer behind the panel image and all the letters.
	 */
	private void setBurstViewVisible( boolean visible ) {
		boolean isCurVisible = burstView.getParentNode() != null; 
		if( visible != isCurVisible ) {
			if( visible ) {
				insertSubview(burstView, 0);
			} else {
				burstView.removeFromParent();
			}			
		}
	}

	public Action getPopUpAnimation(int index) {
		return getPopUpAnimation(index, false);
	}

	/**
	 * Slot 0 is treated as a non-hint burst, so it gets pink particles and sound. Every other slot
	 * gets the question mark burst and no sound; all slots add the blue fall particles.
	 */
	public Action getHintPopAnimation(int index) {
		return new CompositeAction(getPopUpAnimation(index, true), getCorrectLetterBurstAction(index, index != 0, true, index == 0) );
	}

	/**
	 * Pops the bubble from scale 1 to bubbleFinalScale while the glow shrinks from 1 /
	 * bubbleFinalScale to 1. With bubbleFinalScale 0.8 the glow starts at 1.25. Bubble and glow
	 * are detached at the end.
	 */
	private Action getPopUpAnimation(final int index, boolean forHint) {
		float maxScale = 1.0f / bubbleFinalScale;

		Action maxSizeScaleAnimation;
		// The mirrored last bubble scales X from −1 to −bubbleFinalScale, so it stays flipped.
		if (index == N_MAX_INDEX) {
			maxSizeScaleAnimation = new ScaleAction(bubbles[index], 0.33333334f, new float[][] { new float[] { -1, -bubbleFinalScale },
					new float[] { 1, bubbleFinalScale } }, false);
		} else {
			maxSizeScaleAnimation = new ScaleAction(bubbles[index], 0.33333334f, 1.0f, bubbleFinalScale);
		}

		final char letter = Game.getGame().getCurrentRound().getSecretWord().charAt(index);
		final float glowMaxScale = maxScale;
		final boolean hint = forHint;
		return new SequenceAction(new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				setGlowVisible(index, true);
				glows[index].setOpacity(1.0f);

				setBubbleVisible(index, true);
				if (index != N_MAX_INDEX) {
					bubbles[index].setScale(1.0f);
				} else {
					bubbles[index].setScale(-1.0f, 1.0f);
				}

				Round currentRound = Game.getGame().getCurrentRound();
				boolean[] knownLetters = currentRound.getKnownLetters();
				// A letter the round does not yet know is hidden. A known letter is refreshed, but
				// it is made visible only for hints; otherwise its current visibility is kept.
				if (knownLetters[index]) {
					setLetter(index, currentRound.getSecretWord().charAt(index));
					if (hint) {
						setLetterVisible(index, true);
					}
				} else {
					setLetterVisible(index, false);
				}

				glows[index].setScale(glowMaxScale);
				glows[index].setOpacity(1.0f);
			} // end run
		}), new CompositeAction(new FadeAction(glows[index], 7.0f / 12.0f, 0.0f),
				new SequenceAction(new WaitAction(0.25f), new CompositeAction(maxSizeScaleAnimation, new ScaleAction(glows[index],
						1.0f / 3.0f, glowMaxScale, 1.0f), getLetterBounceAction(index, letter)), new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						setBubbleVisible(index, false);
						setGlowVisible(index, false);
					}
				}))) );

	}

	/**
	 * Computed once per index and cached: the bubble position plus the optional
	 * correctAnimationWordOffset from the layout.
	 */
	public Point getLetterCenter(int index) {
		if (letterCenters[index] == null) {
			letterCenters[index] = bubbles[index].getPosition();
			Dictionary properties = Layout.getDefaultProperties().getChildDictionary("GameScene.MainWordDisplay", false);
			if (properties != null) {
				Point offset = properties.getPoint("correctAnimationWordOffset");
				if (offset != null) {
					letterCenters[index].offset(offset);
				}
			}
		}
		return letterCenters[index];
	}

	/**
	 * Removes the letters, squashes Y to 0.78 in one frame, then restores Y while X narrows to
	 * 0.78. It moves the panel up to −height with an ease-out and finally detaches it.
	 */
	public Action getSmackOffAction() {
		float h = getHeight();

		return new SequenceAction(new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < letters.length; i++) {
					letters[i].removeFromParent();
				}
			}
		}), new ScaleAction(this, 1.0f / 30.0f, new float[][] { new float[] { 1.0f, 1.0f }, new float[] { 1.0f, 0.78f } }, false),
				new CompositeAction(new ScaleAction(this, 10.0f / 30.0f, new float[][] { new float[] { 1.0f, 1.0f },
						new float[] { 0.78f, 1.0f } }, false), DistortTimeAction.easeOut(new MoveAction(this, 10.0f / 30.0f, new float[][] {
						new float[] { position.x, position.x }, new float[] { position.y, -h } }, BezierActionOffsetType.ABSOLUTE))),
				new CommonAction.RemoveFromParentAction(this));

	}

	/**
	 * Drops the panel from −height to its resting Y while squashing Y to 0.78, then plays the
	 * smack sound and runs the damped wobble. The last step resets the scale to 1.
	 */
	public Action getBounceInAction() {
		float x = position.x;
		return new SequenceAction(new CompositeAction(new MoveAction(this, SMACK_IN_DURATION, new float[][] { new float[] { x, x },
				new float[] { -getHeight(), position.y } }, BezierActionOffsetType.ABSOLUTE), new ScaleAction(this, SMACK_IN_DURATION,
				new float[][] { new float[] { 1.0f, 1.0f }, new float[] { 1.0f, 0.78f } }, false)), new SoundAction("main_word_display_smack_on.ogg"), 
				new SimpleHarmonicSquishAction( 8.0f/30.0f, this, 0.21333334f, 0.22000003f, 0.75f, 0.001f),
						new ScaleAction(this, 0.0f,
								new float[][] { new float[] { 1.0f } }, false));

	}

	/**
	 * Bumps the panel to pauseBumpOffDisplaysLocationY, then moves it to the cloud layer's hidden
	 * Y plus half its height and detaches it. A brief stretch then scale reset runs in parallel,
	 * starting after one frame.
	 */
	public Action getPauseAction() {
		float hiddenY = CloudView.getHiddenY( 0 );
		hiddenY += (getHeight() * 0.5f);
		return new CompositeAction(new SequenceAction(
				new SoundAction("right_letter_wrong_spot.ogg"),
						new MoveAction(this, SMACK_IN_DURATION, new float[][] { 
								new float[] { position.x,  position.x  },
								new float[] { position.y, pauseBumpOffDisplaysLocationY } }, BezierActionOffsetType.ABSOLUTE), 
						new MoveAction(this, SMACK_IN_DURATION, new float[][] { 
								new float[] { position.x,  position.x,  position.x },
								new float[] { pauseBumpOffDisplaysLocationY, hiddenY, hiddenY } }, BezierActionOffsetType.ABSOLUTE), 
						new CommonAction.RemoveFromParentAction(this)), 
						new SequenceAction( new WaitAction(1.0f/30.0f), 
								new ScaleAction(this, 3.0f/30.0f,  
					new float[][] { new float[] { 1.0f, 1.052f }, new float[] { 1.0f, 0.8538461538461539f } }, false), new ScaleAction( this, 0.0f, new float[][] { new float[] { 1.0f } }, false))
					);
	}

	/**
	 * Puts the panel back below the clouds and drops it from hiddenY to its resting Y over 3/30 s.
	 * It then restarts the smack particle, plays the sound, and bounces up by half its height and
	 * back. A scale pulse runs alongside from 4/30 s.
	 */
	public Action getUnpauseAction() {
		float hiddenY = CloudView.getHiddenY( 0 );
        hiddenY += (getHeight() * 0.5f);
        float bounceY = position.y - (getHeight() * 0.5f);
        final float x = getX();
		return new CompositeAction( 
                new SequenceAction(
                        new CallFunctionAction( new Runnable() { public void run() {
                                scene.insertSubviewBelow(MainWordDisplay.this, scene.getClouds());
                        } } ),
                        new MoveAction( this, 3.0f / 30.0f, new float[][]{ new float[]{ x, x }, new float[]{ hiddenY, position.y } }, BezierActionOffsetType.ABSOLUTE ),
						new CallFunctionAction( new Runnable() { @Override
						public void run() {
							// The shared producer is reset to time 0 before being added again, so
							// each unpause plays the effect from its start.
							displaySmackParticle.setCurrentTime(0.0f);
							SoundEffect.getSoundEffectNamed( "main_display_in.ogg" ).play();
							scene.getFrontParticles().addProducer(displaySmackParticle);
						}} ),
                        new MoveAction( this, 5.0f / 30.0f, new float[][]{ new float[]{ x, x, x }, new float[]{ position.y, bounceY, position.y } }, BezierActionOffsetType.ABSOLUTE )
				),
                
                new SequenceAction(new WaitAction(4.0f / 30.0f), new ScaleAction( this, 6.0f/30.0f,
						new float[][] { new float[] { 1.0f, 1.104f, 1.0f }, 
										new float[] { 1.0f, 0.7076923076923077f, 1.0f } }, false))
		);
	}

	/**
	 * Converts a point in this view's space to its parent's space with the view anchored at its
	 * centre. With position x 240 and width 200, an input x of 10 becomes 10 + 240 − 100 = 150.
	 */
	public void standardConvertPoint(Point inPoint, Point outPoint) {
		outPoint.set(inPoint.x + (position.x - getWidth() * 0.5f), inPoint.y + (position.y - getHeight() * 0.5f));
	}

	/**
	 * display is the panel image; displayGlow is the overlay used by the flash and blink actions.
	 */
	private ImageView display, displayGlow;
	private ImageView[] bubbles;
	private ImageView[] glows;

	private ParticleProducer displaySmackParticle;

	private FontTextureAtlas letterAtlas;
	private Size letterSize;
	private Point letterOffset;
	Font font;

	private AtlasSprite[] letters = new AtlasSprite[N_LETTERS];

	/**
	 * Most loops and all the arrays assume words of exactly this length; N_MAX_INDEX must stay
	 * N_LETTERS − 1.
	 */
	private static final int N_LETTERS = 5;
	private static final int N_MAX_INDEX = 4;
	private float bubbleFinalScale;

	/**
	 * Characters last given to setLetter, kept even while their sprites are hidden.
	 */
	private char[] characters = new char[N_LETTERS];

	/**
	 * Lazy cache filled by getLetterCenter.
	 */
	private Point[] letterCenters = new Point[N_LETTERS];
	private float labelScale;
	/**
	 * Scratch glyph buffer sized for a full word; getLetterBounceAction uses only slot 0.
	 */
	private short[] glyphsAsShorts = new short[N_LETTERS];
	private char[] tempChar = new char[1];
	private float pauseBumpOffDisplaysLocationY;
	/**
	 * Created on the first getFlashAnimation call and reused after rewinding.
	 */
	private Action flashDisplayFadeOutAction;

	/**
	 * Damped sine wobble on Y scale; it forces X scale to 1 on every update.
	 */
	private static class SimpleHarmonicSquishAction extends Action {

		public SimpleHarmonicSquishAction( float __newLength,
								 						Scalable __squishable,
					 	  								float __period,
								 						float __magnitude0,
								 						float __phase0,
								 						float __dampening
								 						) {					
			duration	= __newLength;
			squishable	= __squishable;
			period		= __period;
			magnitude0	= __magnitude0;
			phase0		= __phase0;
			dampening	= __dampening;
		}

		// Action-public interface
		public void update(float deltaT) {
			// elapsed is clamped to duration on the last frame, so the final scale is the
			// formula's value at duration exactly.
			elapsed += deltaT;
			if(elapsed >= duration) {
				elapsed = duration;
				setDone();
			}
			
			// scale(t) = 1 + A0 * sin(2pi * (t / period + phase0)) * dampening^t
			final float phase  	  = (elapsed / period + phase0) * (float)Math.PI * 2.0f;
			// dampening^t shrinks the amplitude over time; with 0.001 it falls to about 0.16 of
			// its size after 8/30 s.
			final float newValue  = 1.0f + (magnitude0 * FloatMath.sin(phase)) * (float) Math.pow(dampening, elapsed);
			squishable.setScale(1.0f, newValue);
		}

		public void rewind() {
			elapsed = 0.0f;
			setDone();
			
			super.rewind();
		}
		
		public float getDuration() {
			return duration;
		}

		public float getElapsed() {
			return elapsed;
		}

		// Internal members
		private float elapsed;
		private float duration;
		
		// Parameters describing the changing scale
		private Scalable squishable; // this handles the actual call to animate.
		private float period;
		private float magnitude0;
		private float phase0;
		private float dampening;
	}

	// Scale state kept for the inverse squish effect.
	float curSquishAmount = 1.0f, normalScaleY = 1.0f;
	/**
	 * The applied Y scale is the normal scale times the squish amount; with normal 0.78 and squish
	 * 0.5 the view draws at 0.39.
	 */
	public void setSquishAmount(float amt) {
		curSquishAmount = amt;
		super.setScaleY(normalScaleY * amt);
	}
	public float getSquishAmount() {
		return curSquishAmount;
	}
	/**
	 * Each scale setter saves the unsquished Y in normalScaleY and applies the current squish, so
	 * animations and the squish effect do not overwrite each other.
	 */
	public void setScale( float newScaleX, float newScaleY ) {
		normalScaleY = newScaleY; 
		super.setScale(newScaleX, curSquishAmount * newScaleY);
	}
	public void setScale( float __newScale ) {
		normalScaleY = __newScale; 
		super.setScale(__newScale, curSquishAmount * __newScale);
	}
	public void setScaleY(float newYScale) {
		normalScaleY = newYScale;
		super.setScaleY(curSquishAmount * newYScale);
	}
	/**
	 * Returns the unsquished Y scale, so actions that read the scale never see the squish factor.
	 */
	public float getScaleY() {
		return normalScaleY;
	}
}
