/*
 * Builds and drives the in-game heads-up display. It shows a dial timer that turns and shifts from
 * green through orange to red as round time passes, and a bonus bar whose filling pops out a hint
 * button with sparkles. It also handles the hint arrow with its particle shot, and the countdown
 * and result signs. Most animation is built as Action trees: the timer's glow flashes, tick and
 * buzzer live in one 60-second action that follows elapsed round time from Game rather than frame
 * time, and it is jumped forward whenever the HUD is built, reset or unfrozen. The scene plays the
 * Actions returned by the get...Action methods, while update() turns the dial each frame.
 */
package com.welronix.wordsplosion.view;

import android.util.FloatMath;

import com.welronix.system.layout.Layout;
import com.welronix.system.sound.LongSound;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.wordsplosion.action.SoundAction;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.misc.MusicFader;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.Vector;

public class HUD extends View implements InverseSquishable {
	private static final SoundEffect buzzSound = SoundEffect.getSoundEffectNamed("wrong_letter_buzz.ogg");
	/**
	 * Shared by all instances and created on first use by the getters below; getHintSparkleLoop
	 * also turns on looping at that point.
	 */
	private static LongSound tickLongSound; // Load lazily
	private static LongSound hintSparkleLongSound; // Load lazily
	private static final float HINT_POPIN_DISTANCE, HINT_POPOUT_DISTANCE;
	/**
	 * Scratch points shared by every HUD; getHintFireAction overwrites both on each call, so their
	 * values only mean something during that call.
	 */
	private static final Point tempPoint = new Point(0, 0), tempPoint2 = new Point(0, 0);
	static {
		// Runs once at class load, reading both arrow distances as x values from the HUD's layout
		// section.
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary(
				"GameScene.BottomPanel.HUD", false);
		HINT_POPIN_DISTANCE = Utilities.getXValue(dict, "hintArrowPopinDistance");
		HINT_POPOUT_DISTANCE = Utilities.getXValue(dict, "hintArrowPopoutDistance");
	}
	
	/**
	 * Indices 0 to 2 hold the 3, 2, 1 signs; countdownSound uses the same indices, and
	 * getStartAction spaces them one second apart.
	 */
	private Sign[] countdownSigns = new Sign[3];
	private SoundEffect[] countdownSound = new SoundEffect[3];
	/**
	 * Sparkles show only while this and hintButtonInSparklePosition are both true; change them
	 * through setHintSparklesAllowedAndInPosition so transitions are noticed.
	 */
	private boolean hintSparklesAllowed = true;
	private boolean hintButtonInSparklePosition;

	private GameScene scene;
	private View timer;
	private ImageView timerRed;
	private ImageView timerOrange;
	private ImageView timerGreen;
	private ImageView timerGlow;
	private ImageView fullBonusBar;
	private ImageView glowingBonusBar;
	private ImageView emptyBonusBar;
	private Sign goSign;
	private Sign notInDictionarySign;
	private Sign outOfTimeSign;
	private Sign correctSign;
	private Sign sorrySign;
	private GlowButton hintButton;
	private ImageView hintArrow;

	private Action hintOutAction;
	private Action hintInAction;
	private Action flashBonusAction;
	private Action flashBonusToFullAction;
	private Action drainBonusBarAction;
	private Action timerFlashAction;
	private CallFunctionAction bzzt;

	/**
	 * Bonus fraction last drawn; updateBonusBar animates from this value and acts only when the
	 * new fraction differs.
	 */
	private float lastBonusPercent;
	/**
	 * True while timerFlashAction is jumped forward, so the tick sound inside it stays silent.
	 */
	private boolean fastforwarding;
	/**
	 * Round time seen on the previous update; update() advances timerFlashAction by the
	 * difference, so the action follows round time, not frame time.
	 */
	private float lastElapsed;
	/**
	 * Fraction last passed to setTimerColorPercent, where 1 is pure green and 0 pure red.
	 */
	private float currentColorPercent;
	private boolean timerResetInProgress;
	/**
	 * Set in resetTimer to the old dial angle, as a negative number, and shrunk each frame until
	 * under 0.02, which ends the reset wobble.
	 */
	private float timerVibrationAmplitude;
	private float timerVibrationAngle;
	/**
	 * Share of the guess time used at the last unfrozen update; a smaller value seen later means
	 * the round clock was restarted.
	 */
	private float lastTimerFraction;
	private boolean timerFrozen;
	private boolean resetTimerNeedsPlay;
	
	private ParticleProducer hintSparkle;
	private float hintSparkleBirthrate;
	private int hintSparkleLifespan;
	/**
	 * Wall-clock millis until which the sparkle producer stays in the scene: Long.MAX_VALUE while
	 * sparkles are wanted, now plus the lifespan after they are switched off so live particles can
	 * finish, Long.MIN_VALUE when never shown.
	 */
	private long hintSparkleGoneTime;
	private boolean hintSparkling;
	/**
	 * Re-checks visibility a little over a second after sparkles are switched off; the same
	 * instance is rewound, removed and re-added, so only one check is ever pending.
	 */
	private Action doUpdateHintSparkleVisibleAction = new SequenceAction(new WaitAction(1.001f),
			new CallFunctionAction(new Runnable() {
				@Override
				public void run() {
					updateHintSparkleVisible();
				}
			}));
	
	private static LongSound getTickSound() {
		if (tickLongSound == null) {
			tickLongSound = LongSound.getLongSoundNamed("running_out_of_time.ogg");
		}
		return tickLongSound;
	}

	private static LongSound getHintSparkleLoop() {
		if (hintSparkleLongSound == null) {
			hintSparkleLongSound = LongSound.getLongSoundNamed("hint_sparkles_loop.ogg");
			hintSparkleLongSound.setLoop(true);
		}
		return hintSparkleLongSound;
	}

	/**
	 * Builds every child view and reusable Action once, then matches the current game state: bonus
	 * cover rotation, hint button if the bonus is already full, and the timer action jumped to the
	 * time already used.
	 */
	public HUD(GameScene gameScene) {
		setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);
		scene = gameScene;
		
		timer = new View();
		addSubview(timer);
		
		timerRed = new ImageView("timer_red.ctx");
		timerOrange = new ImageView("timer_orange.ctx");
		timerGreen = new ImageView("timer_green.ctx");
		timer.addSubview(timerGreen);
		// Sizes the timer to the green image alone; the orange and red layers stacked on top start
		// hidden.
		timer.sizeToFit();
		timer.addSubview(timerOrange);
		timerOrange.setVisible(false);
		timer.addSubview(timerRed);
		timerRed.setVisible(false);
		timer.setAnchorPoint(0.5f, 0.5f);
		
		timerGlow = new ImageView("timer_glow.ctx");
		timerGlow.setAnchorPoint(0.5f, 0.5f);

		fullBonusBar = new ImageView("powerup_fill.ctx");
		fullBonusBar.setAnchorPoint(0.5f, 0.93846154f); // Value from layout code, not xml
		addSubview(fullBonusBar);
		
		glowingBonusBar = new ImageView("powerup_glow.ctx");
		glowingBonusBar.setAnchorPoint(0.5f, 0.0f);
		
		emptyBonusBar = new ImageView("powerup_empty.ctx");
		emptyBonusBar.setAnchorPoint(0.5f, 0.93846154f); // Value from layout code, not xml
		addSubview(emptyBonusBar);
		
		countdownSigns[0] = new Sign("sign_3.ctx");
		countdownSigns[1] = new Sign("sign_2.ctx");
		countdownSigns[2] = new Sign("sign_1.ctx");
		countdownSound[0] = SoundEffect.getSoundEffectNamed("countdown_3.ogg");
		countdownSound[1] = SoundEffect.getSoundEffectNamed("countdown_2.ogg");
		countdownSound[2] = SoundEffect.getSoundEffectNamed("countdown_1.ogg");
		goSign = new Sign("sign_go.ctx", "sign_go_glow.ctx");
		notInDictionarySign = new Sign("sign_notindictionary.ctx");
		outOfTimeSign = new Sign("sign_timesup.ctx");
		correctSign = new Sign("sign_correct.ctx", "sign_correct_glow.ctx");
		sorrySign = new Sign("sign_sorry.ctx");
		hintButton = new GlowButton("GameScene.BottomPanel.HUD.hintButton", false);
		hintButton.logEventOnTap("Game Screen - Hint");
		hintArrow = new ImageView("hintarrow.ctx");

		Dictionary dict = Layout.getDefaultProperties().getChildDictionary(
				"GameScene.BottomPanel.HUD", false);

		// The glow and the empty cover share the fill bar's x; only the glow's y comes from
		// layout.
		glowingBonusBar.setPosition(fullBonusBar.getX(),
				Utilities.getIntYValue(dict, "glowingBonusYOffset"));
		emptyBonusBar.setPosition(fullBonusBar.getX(), fullBonusBar.getY());

		hintArrow.setAnchorPoint(0.5f, dict.getFloat("hintArrowAnchorY"));
		
		// The timer, its glow and every sign are centred on the same point as the bonus bar.
		float timerX = fullBonusBar.getX();
		float timerY = fullBonusBar.getY();
		timer.setPosition(timerX, timerY);
		timerGlow.setPosition(timerX, timerY);
		
		for (int i = 0; i < countdownSigns.length; i++) {
			countdownSigns[i].setPosition(timerX, timerY);
		}
		goSign.setPosition(timerX, timerY);
		notInDictionarySign.setPosition(timerX, timerY);
		outOfTimeSign.setPosition(timerX, timerY);
		correctSign.setPosition(timerX, timerY);
		sorrySign.setPosition(timerX, timerY);
		
		hintButton.setRotation(-dict.getFloat("hintButtonRotation"));
		hintButton.addListener(new Button.Listener() {
			public void buttonClicked(Button button) {
				hintClicked();
			}
		});

		final Point hintInPosition = Utilities.getPoint(dict, "hintButtonInPos");
		final Point hintOutPosition = Utilities.getPoint(dict, "hintButtonOutPos");

		float dx = hintOutPosition.x - hintInPosition.x;
		float dy = hintOutPosition.y - hintInPosition.y;
		// Pop-out follows a cubic Bezier whose third point lies 20% past the out position, so the
		// button overshoots, then settles; e.g. dx 100 puts that point at in.x + 120. Index 0
		// places the button beneath the other HUD children, and the glow fades from 1 to 0
		// afterwards.
		hintOutAction = new SequenceAction(
			new CallFunctionAction(new Runnable() {
					public void run() {
						SoundEffect.getSoundEffectNamed("hint_popup_twang.ogg").play();
						insertSubview(hintButton, 0);
						hintButton.setGlow(1);
						hintButton.setInteractionEnabled(true);
						setHintButtonInSparklePosition(true);
					}
				}),
			new MoveAction(hintButton, 0.41666666f, new float[][] {
					{ hintInPosition.x, hintOutPosition.x, hintInPosition.x + 1.2f * dx, hintOutPosition.x },
					{ hintInPosition.y, hintOutPosition.y, hintInPosition.y + 1.2f * dy, hintOutPosition.y } },
					BezierActionOffsetType.ABSOLUTE),
			new GlowButton.GlowAction(0.5f, hintButton, new float[][] {{1, 0}}));

		// Pop-in mirrors the overshoot in a twelfth of a second. It clears the sparkle position
		// first, so the sparkles wind down as the button leaves, then detaches the button.
		hintInAction = new SequenceAction(
				new CallFunctionAction(new Runnable() {
						public void run() {
							setHintButtonInSparklePosition(false);
						}
					}),
				new MoveAction(hintButton, 0.083333336f, new float[][] {
						{ hintOutPosition.x, hintInPosition.x + 1.2f * dx, hintOutPosition.x, hintInPosition.x },
						{ hintOutPosition.y, hintInPosition.y + 1.2f * dy, hintOutPosition.y, hintInPosition.y } },
						BezierActionOffsetType.ABSOLUTE),
				new CommonAction.RemoveFromParentAction(hintButton));
		
		// Shared first step of both flash sequences. It places the glow just above the fill bar
		// and hides the timer glow; fullBonusBar must already be a subview or insertSubviewAbove
		// throws.
		final Action addChildren = new CallFunctionAction(new Runnable() {
			public void run() {
				insertSubviewAbove(glowingBonusBar, fullBonusBar);
				timerGlow.setOpacity(0);
			}
		});
		
		// Three pulses of 1/6 s up and down, then a fade to 0 and detach; used when the bar gains
		// points but is not full.
		flashBonusAction = new SequenceAction(
				addChildren,
				new FadeAction(glowingBonusBar, 0.16666667f, 1),
				new FadeAction(glowingBonusBar, 0.16666667f, 0.2f),
				new FadeAction(glowingBonusBar, 0.16666667f, 1),
				new FadeAction(glowingBonusBar, 0.16666667f, 0.2f),
				new FadeAction(glowingBonusBar, 0.16666667f, 1),
				new FadeAction(glowingBonusBar, 0.16666667f, 0),
				new CallFunctionAction(new Runnable() {
					public void run() {
						glowingBonusBar.removeFromParent();
					}
				}));

		// Same pulses, but the glow settles at 0.3 and stays attached while the hint button pops
		// out in parallel.
		flashBonusToFullAction = new SequenceAction(
				addChildren,
				new FadeAction(glowingBonusBar, 0.16666667f, 1),
				new FadeAction(glowingBonusBar, 0.16666667f, 0.2f),
				new FadeAction(glowingBonusBar, 0.16666667f, 1),
				new FadeAction(glowingBonusBar, 0.16666667f, 0.2f),
				new FadeAction(glowingBonusBar, 0.16666667f, 1),
				new CompositeAction(
					new FadeAction(glowingBonusBar, 0.16666667f, 0.3f),
					hintOutAction));

		// Run when a hint is spent: shows the full glow and records the bar as empty. After a
		// third of a second it fades the glow while the cover turns from -PI back to 0 over 5/12
		// s.
		drainBonusBarAction = new SequenceAction(
				new CallFunctionAction(new Runnable() {
					public void run() {
						glowingBonusBar.setOpacity(1);
						lastBonusPercent = 0;
					}
				}),
				new WaitAction(0.33333334f),
				new CompositeAction(
					new FadeAction(glowingBonusBar, 0.41666666f, 0),
					new RotationAction(emptyBonusBar, 0.41666666f,
							new float[] { -(float) Math.PI, 0, 0 },
							BezierActionOffsetType.ABSOLUTE)),
				new CommonAction.RemoveFromParentAction(glowingBonusBar));

		// Laid out on a 60-second clock whose end is the moment time runs out: a 54.75 s wait, ten
		// 0.5 s glow pulses (5 s), then a final 0.25 s fade-in, totalling exactly 60.
		timerFlashAction = new SequenceAction(
			new WaitAction(54.75f),
			new CallFunctionAction(new Runnable() {
				public void run() {
					timerGlow.setOpacity(0);
					insertSubviewAbove(timerGlow, timer);
				}
			}),
			new RepeatAction(
				new SequenceAction(
					new FadeAction(timerGlow, 0.25f, 1),
					new FadeAction(timerGlow, 0.25f, 0)),
				10),
			new FadeAction(timerGlow, 0.25f, 1));
			
		// Skipped while fastforwarding, so jumping past the 55 s mark does not start the tick
		// sound.
		final Runnable tick = new Runnable() {
			public void run() {
				if (!fastforwarding && getTickSound() != null) {
					getTickSound().play();
				}
			}
		};
			
		// Fires at the 60 s mark: buzzes, tells the scene time ran out, then fades and detaches
		// the timer glow.
		bzzt = new CallFunctionAction(new Runnable() {
			public void run() {
				buzzSound.play();
				scene.doRunOutOfTime();
				timerGlow.addAction(new SequenceAction(
					new WaitAction(0.5f),
					new FadeAction(timerGlow, 0.5f, 0),
					new CommonAction.RemoveFromParentAction(timerGlow)));
			}
		});
		// The tick at 55 s and the buzzer at 60 s run beside the flash branch, so the tick sound
		// starts five seconds before the buzzer.
		timerFlashAction = new CompositeAction(timerFlashAction, new SequenceAction(
				new WaitAction(55),
				new CallFunctionAction(tick),
				new WaitAction(5),
				bzzt));

		Game game = Game.getGame();
		// The points are cast to float before dividing, so the result is fractional; e.g. 3 of 4
		// points gives 0.75.
		float percent = ((float) game.getBonusPoints()) / game.getPointsForBonus();

		lastBonusPercent = percent;
		emptyBonusBar.setRotation(emptyBonusBarRotationForPercent(percent));

		// A bar that is already full at construction shows the hint button out and the glow at its
		// 0.3 resting level, matching the end of flashBonusToFullAction.
		if (percent == 1) {
			insertSubview(hintButton, 0);
			hintButton.setPosition(hintOutPosition);
			insertSubviewAbove(glowingBonusBar, fullBonusBar);
			glowingBonusBar.setOpacity(0.3f);
		}

		Round round = game.getCurrentRound();
		float timePerGuess = game.getTimePerGuess();
		float timeElapsed = round.getTimeElapsed();
		
		fastforwarding = true;
		// Maps remaining time onto the 60-second action: e.g. 30 s per guess with 10 s used leaves
		// 20 s, so actionDT is 40 and the glow starts 14.75 s later. With no time left actionDT
		// reaches 60, hence the clamp.
		float actionDT = 60 - (timePerGuess - timeElapsed);
		if (actionDT >= 60) {
			actionDT = 59.9f; // Stay just below 60 so the buzzer doesn't fire
		}
		timerFlashAction.update(actionDT);
		fastforwarding = false;
		lastElapsed = timeElapsed;
		
		hintSparkle = new ParticleProducer("sparkle_green.particle");
		hintSparkle.setLoops(true);
		// The start value of property 17 is saved so it can be restored after being zeroed to stop
		// new sparkles; property 18 is multiplied by 1000 for use with the millisecond
		// hintSparkleGoneTime.
		hintSparkleBirthrate = hintSparkle.getFloatProperty(17, 0);
		hintSparkleLifespan = (int)(hintSparkle.getFloatProperty(18, 0) * 1000);

		// The particles are getting scaled by the scale transform on their parent node.  We don't
		// want that to happen, so we compensate by scaling the particle positions appropriately.
		float invScale = 1 / scene.getFrontParticles().getScaleX();
		// E.g. a parent scale of 2 gives invScale 0.5, so a layout position of (100, 40) is stored
		// as (50, 20).
		Point sparklePos = Utilities.getPoint(dict, "hintSparklePos");
		hintSparkle.setPosition(sparklePos.x * invScale, sparklePos.y * invScale);

		// The button has a parent here only when the bonus was full above. The field is set
		// directly and the gone time set to MAX, so updateHintSparkleVisible adds the producer
		// now; otherwise MIN keeps its time check false.
		if (hintButton.getParentNode() != null) {
			hintButtonInSparklePosition = true;
			hintSparkleGoneTime = Long.MAX_VALUE;
			updateHintSparkleVisible();
		} else {
			hintSparkleGoneTime = Long.MIN_VALUE;
		}
		
		scene.addInverseSquishItem(this);
	}
	
	public Point getTimerPos() {
		return timer.getPosition();
	}
	
	/**
	 * Cover rotation for a bonus fraction: linear up to 0.925 PI while below full, then a jump to
	 * PI when full. E.g. 0.5 gives -0.4625 PI, about -1.45 rad; 1 gives -PI.
	 */
	private float emptyBonusBarRotationForPercent(float percent) {
		return (percent < 1) ? (-percent * 0.925f * (float) Math.PI) : (-(float) Math.PI);
	}

	/**
	 * Returns to a fresh-guess state. resetTimer rewinds the timer action, which is then advanced
	 * to the current round time; the wobble it starts is cancelled below, so the dial snaps to 0
	 * and turns green. The bonus bar is emptied and the hint button removed.
	 */
	public void reset() {
		resetTimer();
		Game game = Game.getGame();
		Round round = game.getCurrentRound();
		float timePerGuess = game.getTimePerGuess();
		float timeElapsed = round.getTimeElapsed();
		
		// Put the animation in the right state
		float actionDT = 60 - (timePerGuess - timeElapsed);
		timerFlashAction.update(actionDT);
		lastElapsed = timeElapsed;
		
		resetTimerNeedsPlay = false;
		timer.setRotation(0);
		lastTimerFraction = 0;
		timerResetInProgress = false;
		setTimerColorPercent(1);
		setTimerFrozen(false);
		glowingBonusBar.removeFromParent();
		
		emptyBonusBar.setRotation(0);
		lastBonusPercent = 0;
		hintButton.removeFromParent();
		setHintButtonInSparklePosition(false);
	}
	
	/**
	 * Adds or removes the sparkle producer by comparing hintSparkleGoneTime with the wall clock,
	 * acting only when that differs from hintSparkling. Adding restarts the producer at time 0 and
	 * starts the loop sound only if the current scene is a GameScene. Removal happens only when
	 * this runs after the gone time has passed.
	 */
	private void updateHintSparkleVisible() {
		boolean shouldBeSparkling;
		if (hintSparkleGoneTime > System.currentTimeMillis()) {
			shouldBeSparkling = true;
		} else {
			shouldBeSparkling = false;
		}
		
		if (shouldBeSparkling != hintSparkling) {
			if (shouldBeSparkling) {
				hintSparkle.setProperty(17, 0f, hintSparkleBirthrate);
				if (Director.getCurrentScene() instanceof GameScene && !getHintSparkleLoop().getPlaying()) {
					getHintSparkleLoop().play();
				}
				hintSparkle.setCurrentTime(0);
				scene.getFrontParticles().addProducer(hintSparkle);
			} else {
				scene.getFrontParticles().removeProducer(hintSparkle);
			}
			hintSparkling = shouldBeSparkling;
		}
	}
	
	private boolean sparklesShouldBeVisible() {
		return hintSparklesAllowed && hintButtonInSparklePosition;
	}

	public void setHintSparkles(boolean sparkles) {
		setHintSparklesAllowedAndInPosition(sparkles, hintButtonInSparklePosition);
	}
	
	private void setHintButtonInSparklePosition(boolean inPosition) {
		setHintSparklesAllowedAndInPosition(hintSparklesAllowed, inPosition);
	}
	
	/**
	 * Compares visibility before and after storing both flags. Turning off zeroes property 17 so
	 * no new particles spawn, stops the loop and schedules the delayed removal check. Turning on
	 * restores the saved value, plays the loop and re-adds the producer at once.
	 */
	private void setHintSparklesAllowedAndInPosition(boolean allowed, boolean inPosition) {
		boolean wasVisible = sparklesShouldBeVisible();
		hintSparklesAllowed = allowed;
		hintButtonInSparklePosition = inPosition;
		if (wasVisible != sparklesShouldBeVisible()) {
			if (wasVisible) {
				hintSparkleGoneTime = System.currentTimeMillis() + hintSparkleLifespan;
				hintSparkle.setProperty(17, 0f, 0f);
				getHintSparkleLoop().stop();
				doUpdateHintSparkleVisibleAction.rewind();
				scene.removeAction(doUpdateHintSparkleVisibleAction);
				scene.addAction(doUpdateHintSparkleVisibleAction);
			} else {
				hintSparkleGoneTime = Long.MAX_VALUE;
				hintSparkle.setProperty(17, 0f, hintSparkleBirthrate);
				if (!getHintSparkleLoop().getPlaying()) {
					getHintSparkleLoop().play();
				}
				updateHintSparkleVisible();
			}
		}
	}

	/**
	 * Blends three stacked images from a fraction where 1 is all green and 0 all red. Above 0.5,
	 * orange fades in over green: 0.75 gives orange 0.5 and green 1. Between 0 and 0.5, orange is
	 * full and red fades in: 0.25 gives red 0.5, orange 1 and green 0. Layers with zero weight are
	 * hidden, not drawn transparent.
	 */
	private void setTimerColorPercent(float percent) {
		if (currentColorPercent != percent) {
			currentColorPercent = percent;
			float red, orange, green;
			if (percent == 1) {
				red = 0;
				orange = 0;
				green = 1;
			}
			else if (percent > 0.5f) {
				percent = 1-percent;
				red = 0;
				orange = percent * 2;
				green = 1;
			}
			else if (percent > 0) {
				red = (0.5f-percent) * 2;
				orange = 1;
				green = 0;
			}
			else {
				green = 0;
				orange = 0;
				red = 1;
			}
			if (green == 0) {
				timerGreen.setVisible(false);
			}
			else {
				timerGreen.setVisible(true);
				timerGreen.setOpacity(green);
			}
			if (orange == 0) {
				timerOrange.setVisible(false);
			}
			else {
				timerOrange.setVisible(true);
				timerOrange.setOpacity(orange);
			}
			if (red == 0) {
				timerRed.setVisible(false);
			}
			else {
				timerRed.setVisible(true);
				timerRed.setOpacity(red);
			}
		}
	}

	/**
	 * Inserts child directly after existingChild in this view's subview order, at index + 1;
	 * throws IllegalArgumentException when existingChild is not a subview.
	 */
	private void insertSubviewAbove(View child, View existingChild) {
		IterableList<View> children = getSubviews();
		int existingIndex = children.indexOf(existingChild);
		if (existingIndex < 0) {
			throw new IllegalArgumentException("existingChild (" + existingChild
					+ ") is not a child of this node.");
		} else {
			insertSubview(child, existingIndex + 1);
		}
	}
	
	/**
	 * Like insertSubviewAbove but at existingChild's own index, so child lands just before it in
	 * draw order.
	 */
	private void insertSubviewBelow(View child, View existingChild) {
		IterableList<View> children = getSubviews();
		int existingIndex = children.indexOf(existingChild);
		if (existingIndex < 0) {
			throw new IllegalArgumentException("existingChild (" + existingChild
					+ ") is not a child of this node.");
		} else {
			insertSubview(child, existingIndex);
		}
	}

	/**
	 * An unfrozen HUD always asks for per-frame updates; a frozen one falls back to what View
	 * decides.
	 */
	public boolean needsUpdates() {
		return !timerFrozen || super.needsUpdates();
	}
	
	/**
	 * Computes needsUpdates before and after the change and tells View only when the answer flips.
	 */
	public void setTimerFrozen(boolean b) {
		if (timerFrozen != b) {
			boolean needed = needsUpdates();
			timerFrozen = b;
			boolean needs = needsUpdates();
			if (needed && !needs) {
				setNeedsUpdates(false);
			} else if (!needed && needs) {
				setNeedsUpdates(true);
			}
			Game game = Game.getGame();
			Round round = game.getCurrentRound();
			float timePerGuess = game.getTimePerGuess();
			float timeElapsed = round.getTimeElapsed();
			float timerFraction = timeElapsed / timePerGuess;
			// E.g. frozen at 0.8 of the guess and unfrozen at 0.1: the dial runs the reset wobble
			// from its old angle, and the timer action is jumped to the new time with the tick
			// kept silent.
			if (timerFraction < lastTimerFraction) {
				// the timer was restarted while it was paused, so we have a little reset-the-timer
				// animation to catch up on.
				resetTimer();
				fastforwarding = true;
				float actionDT = 60 - (timePerGuess - timeElapsed);
				timerFlashAction.update(actionDT);
				fastforwarding = false;
				lastElapsed = timeElapsed;
			}
		}
	}	
	
	/**
	 * Driven by round time, not dt. timerFlashAction advances by the change in used round time,
	 * and the dial angle is the used share times PI, half a turn at timeout. dt only paces the
	 * reset wobble.
	 */
	public void update(float dt) {
		if (!timerFrozen) {
			Game game = Game.getGame();
			Round round = game.getCurrentRound();
			float timePerGuess = game.getTimePerGuess();
			float timeElapsed = round.getTimeElapsed();
			float actionDT = timeElapsed - lastElapsed;
			lastElapsed = timeElapsed;
			float timerFraction = timeElapsed / timePerGuess;

			timerFlashAction.update(actionDT);
			
			lastTimerFraction = timerFraction;
			
			// update the rotation and color of the timer elements
			float rotation = timerFraction * (float) Math.PI;
			float sec = timePerGuess - timeElapsed;
			// Colour fraction handed to setTimerColorPercent, where 1 means green: 11 s or more
			// left is green, 9 to 11 s ramps down to 0.5, 6 to 9 s holds 0.5, 4 to 6 s ramps to 0,
			// and under 4 s is red. E.g. 10 s left gives 0.75, 5 s gives 0.25.
			float endRed;
			if (sec < 4) {
				endRed = 0;
			}
			else if (sec < 6) {
				endRed = (sec - 4) * 0.25f;
			}
			else if (sec < 9) {
				endRed = 0.5f;
			}
			else if (sec < 11) {
				endRed = 0.5f + (sec - 9) * 0.25f;
			}
			else {
				endRed = 1;
			}
			if (timerResetInProgress) {
				if (resetTimerNeedsPlay) {
					SoundEffect.getSoundEffectNamed("reset_timer_ratchet.ogg").play();
					resetTimerNeedsPlay = false;
				}
				// Oscillate with decaying amplitude about the rotation computed above
				timerVibrationAngle += 10 * dt;
				float decay = (float) Math.pow(0.25f, dt);
				timerVibrationAmplitude *= decay;
				
				// The colour eases toward its target with the same decay, so it catches up as the
				// wobble dies out.
				setTimerColorPercent(currentColorPercent * decay + (1 - decay) * endRed);
				
				rotation -= FloatMath.cos(timerVibrationAngle) * timerVibrationAmplitude;
				// Clamped so the swing never turns the dial back past its zero position.
				if (rotation < 0) {
					rotation = 0;
				}
				timerResetInProgress = Math.abs(timerVibrationAmplitude) > 0.02f;
			}
			else {
				setTimerColorPercent(endRed);
			}
			timer.setRotation(rotation);
		}
		super.update(dt);
	}

	/**
	 * Starts the wobble from the dial's last angle and rewinds the timer action and buzzer so both
	 * can play again; callers then advance timerFlashAction to the current time.
	 */
	private void resetTimer() {
		resetTimerNeedsPlay = true;
		timerVibrationAngle = 0;
		timerVibrationAmplitude = lastTimerFraction * -(float) Math.PI;
		timerResetInProgress = true;
		timerFlashAction.rewind();
		bzzt.rewind();
		timerGlow.removeFromParent();
	}

	/**
	 * Seeks the music so it ends when time runs out: e.g. a 60 s track with 20 s left starts at 40
	 * s, clamped to the track. A tick sound already playing is stopped if more time remains than
	 * it lasts, otherwise kept playing. Switching off pauses the tick and stops the music.
	 */
	public void setTimerMusicPlaying(boolean playing) {
		if (playing) {
			Game game = Game.getGame();
			Round round = game.getCurrentRound();
			float timePerGuess = game.getTimePerGuess();
			float timeElapsed = round.getTimeElapsed();
			float timeRemaining = timePerGuess - timeElapsed;
			float timeInSong = timerMusic.getMusic().getDuration() - timeRemaining;
			if (getTickSound() != null && getTickSound().getPlaying()) {
				if (timeRemaining > getTickSound().getDuration()) {
					getTickSound().stop();
				} else {
					getTickSound().setPlaying(true);
				}
			}
			if (timeInSong < 0) {
				timeInSong = 0;
			} else if (timeInSong > timerMusic.getMusic().getDuration()) {
				timeInSong = timerMusic.getMusic().getDuration();
			}
			timerMusic.getMusic().setCurrentTime(timeInSong);
			timerMusic.fadeIn();
		} else {
			if (getTickSound() != null && getTickSound().getPlaying()) {
				getTickSound().pause();
			}
			timerMusic.stop();
		}
	}

	/**
	 * Turns the cover from the last drawn fraction to the new one over one second, then flashes
	 * the glow; reaching full uses the variant that also pops out the hint button.
	 */
	public void updateBonusBar() {
		Game game = Game.getGame();
		float percent = ((float) game.getBonusPoints()) / game.getPointsForBonus();

		if (percent != lastBonusPercent) {
			float fromRotation = emptyBonusBarRotationForPercent(lastBonusPercent);
			float toRotation = emptyBonusBarRotationForPercent(percent);
			emptyBonusBar.addAction(new RotationAction(emptyBonusBar, 1.0f,
					new float[] { fromRotation, toRotation, toRotation },
					BezierActionOffsetType.ABSOLUTE));
			lastBonusPercent = percent;
			if (percent == 1) {
				flashBonusToFullAction.rewind();
				addAction(flashBonusToFullAction);
			} else {
				flashBonusAction.rewind();
				addAction(flashBonusAction);
			}
		}
	}
	
	private final MusicFader timerMusic = new MusicFader("timer_ambient_music_accel.ogg", 0.35f);

	/**
	 * Interaction is turned off before asking the scene for a hint, so the button takes no further
	 * taps until hintOutAction turns it back on.
	 */
	private void hintClicked() {
		hintButton.setInteractionEnabled(false);
		scene.doHint();
	}

	/**
	 * Builds the hint shot toward one letter of the main word. The letter centre and the timer
	 * position are both converted to HUD coordinates; the arrow then turns to face the letter,
	 * moves along the line while a particle burst is added, and is removed. When characterToReveal
	 * is above 0 the button also pops in and the bonus bar drains alongside.
	 */
	public Action getHintFireAction(final int characterToReveal) {
		final MainWordDisplay mainWordDisplay = scene.getMainWordDisplay();
		Point letterCenter = mainWordDisplay.getLetterCenter(characterToReveal);

		final float x = timer.getX();
		final float y = timer.getY();
		tempPoint2.set(x, y);
		mainWordDisplay.standardConvertPoint(letterCenter, tempPoint);
		standardConvertPoint(tempPoint2, tempPoint2); // Convert to HUD coords
		
		final float dy = tempPoint2.y - tempPoint.y;
		final float dx = tempPoint2.x - tempPoint.x;
		// atan2 gives the angle of the letter-to-timer vector, and subtracting PI/2 measures it
		// from the vertical. The rotation Bezier starts at PI/2 and overshoots by 0.5 rad before
		// settling at -angle.
		final float angle = (float) Math.atan2(dy, dx) - ((float) Math.PI / 2);
		
		RotationAction rotate = new RotationAction(hintArrow, 0.5f, new float[] {
				((float) Math.PI / 2), -angle, -(0.5f + angle), -angle },
				BezierActionOffsetType.ABSOLUTE);

		final ParticleProducer shootParticle = new ParticleProducer("bluelaunch.particle");
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		final float xDir = dx / length;
		final float yDir = dy / length;
		// topLen is the arrow's length above its anchor, (1 - anchorY) * height. botLen is
		// negative, reaching from the timer back toward the letter and stopping half the word
		// display's height short.
		float topLen = -(hintArrow.getAnchorY() - 1) * hintArrow.getHeight();
		float botLen = -(length - 0.5f * mainWordDisplay.getHeight());
		
		// The particles are getting scaled by the scale transform on their parent node.  We don't
		// want that to happen, so we compensate by scaling the particle positions appropriately.
		float invScale = 1 / scene.getRearParticles().getScaleX();
		shootParticle.setPosition(tempPoint2.x * invScale, tempPoint2.y * invScale);

		// Keyframes on properties 0 and 1 get the x and y parts of these lengths, first at time 0
		// and then at the producer's next keyframe, scaled by invScale like the position.
		shootParticle.addKeyFrame(0, 0,
				xDir * topLen * invScale);
		shootParticle.addKeyFrame(1, 0,
				yDir * topLen * invScale);
		float nextKeyFrame = shootParticle.getNextKeyFrame(
				1, 0);
		shootParticle.addKeyFrame(0, nextKeyFrame, xDir * botLen * invScale);
		shootParticle.addKeyFrame(1, nextKeyFrame, yDir * botLen * invScale);

		// A 0.1 s Bezier from the timer point whose first control point is pulled back
		// HINT_POPOUT_DISTANCE against the letter-to-timer direction, ending HINT_POPIN_DISTANCE
		// along it; the particle producer is added as the move starts.
		Action moveAction = new MoveAction(hintArrow, 0.1f, new float[][] {
				{ x, x - (HINT_POPOUT_DISTANCE * xDir),
						x, x + (HINT_POPIN_DISTANCE * xDir) },
				{ y, y - (HINT_POPOUT_DISTANCE * yDir),
						y, y + (HINT_POPIN_DISTANCE * yDir) } },
				BezierActionOffsetType.ABSOLUTE);
		moveAction = new CompositeAction(moveAction, new CallFunctionAction(new Runnable() {
			public void run() {
				scene.getRearParticles().addProducer(shootParticle);
			}
		}));
		

		// Rewound here because the same hintInAction instance is reused on every hint.
		hintInAction.rewind();
		Action add = new CallFunctionAction(new Runnable() { // Put the arrow in place
			public void run() {
				SoundEffect.getSoundEffectNamed("particle_shot_rewind_and_fire.ogg").play();
				hintArrow.setPosition(x, y);
				// Placed just below the timer in draw order, and only when not already attached.
				if (hintArrow.getParentNode() == null) {
					insertSubviewBelow(hintArrow, timer);
				}
			}
		});

		DurationAction action;
		if (characterToReveal > 0) {
			drainBonusBarAction.rewind();
			action = new CompositeAction(hintInAction, new SequenceAction(
					add,
					rotate,
					new CompositeAction(moveAction, drainBonusBarAction),
					new CommonAction.RemoveFromParentAction(hintArrow)));
		} else {
			action = new SequenceAction(
					add,
					rotate,
					moveAction,
					new CommonAction.RemoveFromParentAction(hintArrow));
		}
		
		return action;
	}
	
	private void standardConvertPoint(Point inPoint, Point outPoint) {
		BottomPanel bottomPanel = scene.getBottomPanel();
		bottomPanel.hudConvertPoint(inPoint, outPoint);
	}

	/**
	 * With a countdown, sign i appears at i seconds with its sound (3, 2, 1 at 0, 1 and 2 s) and
	 * the go sign follows at 3 s, all running in one CompositeAction; without it, the go sign
	 * starts at once. Scene interaction is enabled when the go sign appears.
	 */
	public Action getStartAction(boolean doCountdown) {
		Action finalStage = new SequenceAction(
			new WaitAction(doCountdown ? countdownSigns.length : 0),
			new CallFunctionAction(new Runnable() {
				public void run() {
					insertSubview(goSign, 0);
					scene.setInteractionEnabledIfNotAnimatingToPause(true);
					SoundEffect.getSoundEffectNamed("countdown_go.ogg").play();
				}
			}),
			goSign.getRakeToTheFaceAction(0.23333333f),
			new CommonAction.RemoveFromParentAction(goSign));

		if (doCountdown) {
			Vector<Action> actions = new Vector<Action>();
			for (int i = 0; i < countdownSigns.length; i++) {
				final int index = i;
				actions.addElement(new SequenceAction(
						new WaitAction(i),
						new CallFunctionAction(new Runnable() {
							public void run() {
								insertSubview(countdownSigns[index], 0);
								countdownSound[index].play();
							}
						}),
						countdownSigns[index].getEaseAcrossAction(),
						new CommonAction.RemoveFromParentAction(countdownSigns[index])));
			}
			actions.addElement(finalStage);
			return new CompositeAction(actions);
		}

		return finalStage;
	}
	
	public Action getNotInDictionaryAction() {
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {
					public void run() {
						insertSubview(notInDictionarySign, 0);
						SoundEffect.getSoundEffectNamed("sign_in_and_wobble.ogg").play();
					}
				}),
				notInDictionarySign.getRakeToTheFaceAction(1),
				new CommonAction.RemoveFromParentAction(notInDictionarySign));
	}

	public Action getTimesUpAction() {
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {
					public void run() {
						insertSubview(outOfTimeSign, 0);
						SoundEffect.getSoundEffectNamed("sign_in_and_wobble.ogg").play();
					}
				}),
				outOfTimeSign.getRakeToTheFaceAction(1),
				new CommonAction.RemoveFromParentAction(outOfTimeSign));
	}

	public Action getCorrectAction() {
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {
					public void run() {
						SoundEffect.getSoundEffectNamed("correct_sign.ogg").play();
						SoundEffect.getSoundEffectNamed("crowd_yay.ogg").play();
						insertSubview(correctSign, 0);
					}
				}),
				correctSign.getRakeToTheFaceAndSmackAction(0.8f),
				new CommonAction.RemoveFromParentAction(correctSign));
	}

	/**
	 * The sign's smack animation gets timeToSmack - 0.5, while the bash sound waits the full
	 * timeToSmack; e.g. 2 s gives an argument of 1.5 and the sound at 2 s.
	 */
	public Action getSorryAction(final float timeToSmack) {
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {
					public void run() {
						insertSubview(sorrySign, 0);
						SoundEffect.getSoundEffectNamed("crowd_aww.ogg").play();
						SoundEffect.getSoundEffectNamed("sign_in_and_wobble.ogg").play();
					}
				}),
				new CompositeAction(
						sorrySign.getRakeToTheFaceAndSmackAction(timeToSmack - 0.5f),
						new SequenceAction(new WaitAction(timeToSmack), new SoundAction("wrong_word_bash.ogg"))),
				new CommonAction.RemoveFromParentAction(sorrySign));
	}

	/**
	 * Same timing as getSorryAction, using the times-up sign and without the wobble sound.
	 */
	public Action getTimesUpSmackAction(final float timeToSmack) {
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {
					public void run() {
						insertSubview(outOfTimeSign, 0);
						SoundEffect.getSoundEffectNamed("crowd_aww.ogg").play();
					}
				}),
				new CompositeAction(
						outOfTimeSign.getRakeToTheFaceAndSmackAction(timeToSmack - 0.5f),
						new SequenceAction(new WaitAction(timeToSmack), new SoundAction("wrong_word_bash.ogg"))),
				new CommonAction.RemoveFromParentAction(outOfTimeSign));
	}
	
	public Button getHintButton() {
		return hintButton;
	}

	/**
	 * Squish factor multiplied into the vertical scale that is actually applied.
	 */
	float curSquishAmount = 1;
	/**
	 * Vertical scale as set by callers, before squish is applied.
	 */
	float normalScaleY = 1;
	
	/**
	 * E.g. a normal scale of 2 with squish 0.5 is drawn at 1, while getScaleY still reports 2.
	 */
	public void setSquishAmount(float y) {
		curSquishAmount = y;
		super.setScaleY(normalScaleY * y);
	}
	public float getSquishAmount() {
		return curSquishAmount;
	}
	
	// Any new vertical scale is stored unsquished and applied together with the current
	// squish amount.

	public void setScale(float x, float y) {
		normalScaleY = y;
		super.setScale(x, curSquishAmount * y);
	}
	
	public void setScale(float z) {
		normalScaleY = z;
		super.setScale(z, curSquishAmount * z);
	}
	
	public void setScaleY(float y) {
		normalScaleY = y;
		super.setScaleY(curSquishAmount * y);
	}
	
	/**
	 * Returns the unsquished value, so callers reading back a scale they set get it unchanged.
	 */
	public float getScaleY() {
		return normalScaleY;
	}
}
