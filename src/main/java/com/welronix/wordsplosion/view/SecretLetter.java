package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.interfaces.Movable;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.action.SoundAction;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.Vector;

// This view handles a letter in a secret word.  It consists of two labels: a plain one, and a glow one that is shown on top of it while the letters scoot into place.
public class SecretLetter extends View {
	private Label plainLabel = new Label();
	private Label glowLabel;
	private int dropY;
	private int finalLocationXOffset;
	
	public float finalX, finalY; // These are set by getScootActions to the letter's resting position
	
	/**
	 * The glow label is created here but not added as a subview. getScootActions adds it only
	 * after the snap-in and removes it after the fade.
	 */
	public SecretLetter(String letter, Point initialSpawnLocation) {
		plainLabel.setText(letter);
		glowLabel = new Label();
		glowLabel.setText(letter);
		addSubview(plainLabel);
		// This must run before the sizeToFit calls, because it sets the fonts that determine the
		// label and view sizes.
		setupSecretLetter();
		plainLabel.sizeToFit();
		sizeToFit();
		setAnchorPoint(0.5f, 0.5f);
		setPosition(initialSpawnLocation);
	}
	
	private void setupSecretLetter() {
        Dictionary secretLetterDictionary = Layout.getDefaultProperties().getChildDictionary("GameScene.SecretLetter", false);
        
        plainLabel.setFont(secretLetterDictionary.getFont("base"));
        glowLabel.setFont(secretLetterDictionary.getFont("glow"));
        
        dropY = Utilities.getIntYValue(secretLetterDictionary, "dropY");
        finalLocationXOffset = secretLetterDictionary.getInt("finalLocationXOffset");
	}

	// Returns an Action that will show a letter falling down onto the baseline and bouncing a little
	public Action getDropDownAction(float downwardVelocity) {
		float startingX = getX(), startingY = getY();
		BallisticMoveAction freeFall = new BallisticMoveAction(this, startingX, startingY, startingX, dropY, downwardVelocity, BallisticMoveAction.GRAVITY);
		// The bounce starts with 40% of the free fall's landing velocity, keeps 70% of its speed
		// per bounce and runs for 5 bounces.
		return new SequenceAction(
				freeFall,
				new BounceAction(this, dropY, 0.4f * freeFall.getVelocityY(freeFall.getDuration()), BallisticMoveAction.GRAVITY, 0.7f, 5)
			);
	}
	
	// Generate the scoot that lines the letters up centered on the screen.  The final location of each letter is
	// recorded, accounting for the width of each character.
	public static Action getScootActions(final SecretLetter[] letters, String initialWord) {
		// This works out to about 0.533 seconds for the snap-in.
		float moveTime = 0.8f * 2.0f / 3.0f;
		float moveOverTime = 0.1f; // This is how long the letters take to settle back after the overshot move.
		// Every advance is measured with the first letter's font, so letters must not be empty.
		final Font font = letters[0].plainLabel.getFont();
		// This centers the word on the screen. For example, a screen 480 wide and a word advance
		// of 300 give a starting x of 90.
		int finalXAcrossPosition = font.getAdvanceForString(initialWord), nextLetterX = (int) ((Director.nominalScreenSize.width - finalXAcrossPosition) / 2.0f);
		
		// Add on the adjustment value from the layout.
		nextLetterX += letters[0].finalLocationXOffset;
		
		// Letters snap in along the first letter's drop line.
		float y = letters[0].dropY;
		
		Vector<Action> snapIns = new Vector<Action>(), snapBacks = new Vector<Action>(), glowFades = new Vector<Action>();
		
		for (int i = 0; i < letters.length; i++) {
			if (i > 0) {
				// initialWord must have at least letters.length characters, or charAt throws.
				char prevChar = initialWord.charAt(i - 1);
				nextLetterX += font.getAdvanceForString(String.valueOf(prevChar));
			}
			
			// The anchor is at the center, so half the width is added to reach the letter's
			// center.
			float finalX = nextLetterX + letters[i].getWidth() * 0.5f;
			float letterX = letters[i].getX();
			// The letter overshoots by 10%. For example, moving from x 100 to 200 overshoots to
			// 210 before snapping back.
			float overshotX = letterX + 1.1f * (finalX - letterX);
			
			// Use bezier paths with differing numbers of held control points so that the letters start moving at different rates.
			Action snapIn = null, snapBack = null;
			// Letters 0 and 4 hold the start longest, 1 and 3 less, and every other index
			// (including 5 and up) moves right away.
			if (i == 0 || i == 4) {
				snapIn = new MoveAction(letters[i], moveTime, new float[][] { { letterX, letterX, letterX, overshotX }, { y, y, y, y } }, BezierActionOffsetType.ABSOLUTE);
			} else if (i == 1 || i == 3) {
				snapIn = new MoveAction(letters[i], moveTime, new float[][] { { letterX, letterX, overshotX }, { y, y, y } }, BezierActionOffsetType.ABSOLUTE);
			} else {
				snapIn = new MoveAction(letters[i], moveTime, new float[][] { { letterX, overshotX }, { y, y } }, BezierActionOffsetType.ABSOLUTE);
			}
			snapBack = new MoveAction(letters[i], moveOverTime, new float[][] { { overshotX, finalX }, { y, y } }, BezierActionOffsetType.ABSOLUTE);
			
			snapIns.addElement(snapIn);
			snapBacks.addElement(snapBack);
			
			// Record the resting position and fade out the glow label once the letters have snapped in.
			letters[i].finalX = finalX;
			letters[i].finalY = y;
			// The fade is built now but only runs after the glow label has been added in the
			// callback below.
			glowFades.addElement(new FadeAction(letters[i].glowLabel, 0.6f, 0));
		}
		
		// Play the sound, snap the letters in, show the glow, then settle back while the glow fades and is removed.
		return new SequenceAction(
				new SoundAction("wrong_word_woosh.ogg"),
				new CompositeAction(snapIns),
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						for (int i = 0; i < letters.length; i++) {
							// The glow is attached only once every snap-in has finished, so it
							// appears on all letters at the same moment.
							letters[i].addSubview(letters[i].glowLabel);
						}
					}
				}),
				new CompositeAction(
						new CompositeAction(snapBacks), 
						new SequenceAction(
								new CompositeAction(
										glowFades
								), 
								new CallFunctionAction(new Runnable() {
									
									@Override
									public void run() {
										for (int i = 0; i < letters.length; i++) {
											// The glow labels are removed once the fades finish,
											// leaving only the plain labels at rest.
											letters[i].removeSubview(letters[i].glowLabel);
										}
									}
								})
						)
				)
		);
	}
	
	private static class BounceAction extends Action {
		private float elapsed;
		private float bounceVY;
		private float bounceTime;
		private float groundY;
		private Movable bounceable;
		private float vy0;
		private float g;
		private float elasticity;
		private float duration;
		
		public BounceAction(Movable toBounce, float groundPosY, float vyAtT0, float gravity, float coeffOfRestitution, int maxBounces) {
			bounceable = toBounce;
			groundY = groundPosY;
			// The sign is flipped so the starting velocity opposes gravity and the first bounce
			// rises.
			if ((vyAtT0 < 0) == (gravity < 0)) {
				vyAtT0 = -vyAtT0;
			}
			vy0 = vyAtT0;
			g = gravity;
			elasticity = coeffOfRestitution;
			
			bounceVY = vyAtT0;
			// This precomputes the total duration. Each bounce lasts -2v/g, and v shrinks by
			// elasticity after each one, so bounceTime accumulates the end time of bounce
			// maxBounces.
			for (int i = 0; i < maxBounces; i++) {
				bounceTime = calculateBounceEndTime();
				bounceVY *= elasticity;
			}
			
			duration = bounceTime;
			bounceTime = 0; // reset to the start of the first bounce
			bounceVY = vy0;
		}
		
		private float calculateBounceEndTime() {
			// The end of the current bounce is its start plus its time of flight, which is
			// positive because bounceVY and g have opposite signs.
			return bounceTime - 2 * bounceVY / g;
		}

		@Override
		public void update(float timeSinceLastUpdate) {
			elapsed += timeSinceLastUpdate;
			// Elapsed time is clamped so the final frame rests exactly at the end of the last
			// bounce.
			if (elapsed > duration) {
				elapsed = duration;
				setDone();
			}
			float timeSinceBounce = elapsed - bounceTime;
			float y = (bounceVY + g * 0.5f * timeSinceBounce) * timeSinceBounce;
			// With positive gravity, y stays negative during a bounce and turns positive once
			// elapsed passes that bounce's end. The loop then skips ahead to the bounce that
			// contains elapsed, even when a long frame spans several bounces.
			while (y > 0) {
				bounceTime = calculateBounceEndTime();
				bounceVY *= elasticity;
				timeSinceBounce = elapsed - bounceTime;
				y = (bounceVY + g * 0.5f * timeSinceBounce) * timeSinceBounce;
			}
			// Adding 0.5 before the int cast rounds non-negative positions to the nearest pixel.
			bounceable.setY((int) (groundY + y + 0.5f));
		}
		@Override
		public void rewind() {
			// The precomputed duration is kept; only the per-bounce state returns to the first
			// bounce.
			bounceTime = 0;
			bounceVY = vy0;
			elapsed = 0;
			super.rewind();
		}
		@Override
		public float getDuration() {
			return duration;
		}
		@Override
		public float getElapsed() {
			return elapsed;
		}
	}
}
