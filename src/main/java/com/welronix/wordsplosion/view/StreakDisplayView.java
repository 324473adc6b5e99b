/*
 * Builds and replays a timed celebration for a word streak: a rotating, scaling starburst, the
 * streak count popping in and then tipping and falling away, and ten letter sprites sliding across
 * the screen with glowing copies on top. The public getStreakAction(int) sets the count's text and
 * resets its pose. On first use it combines the three private builders into one CompositeAction
 * that runs them together, and later calls rewind and return that same cached action. Layout
 * values loaded once in the static block (letter stops, drift offsets, letter row, streak centre)
 * feed every builder.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.AtlasSpriteGroup;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.action.SoundAction;
import com.welronix.wordsplosion.misc.Utilities;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Vector;

public class StreakDisplayView extends View {
    /**
     * Each name gives the atlas frames "streak_<name>.png" and "streak_<name>_glow.png", and its
     * position in this array matches the entry in STOP_X.
     */
    private static final String[] STREAK_LETTERS = new String[] { "w", "o", "r", "d", "s", "t", "r", "e", "a", "k" };
    /**
     * The static block overwrites all ten entries with the layout's letterPos values, so these
     * literals hold only until class initialization ends.
     */
    private static final int[] STOP_X = new int[] { 120, 172, 209, 247, 305, 337, 369, 407, 442, 478 };
    /**
     * Added to a letter's stop x: the letter drifts from its stop to stop plus the left offset,
     * then to stop plus the right offset, where it rests before leaving.
     */
    private static final int DRIFT_LEFT_STOP_OFFSET;
    private static final int DRIFT_RIGHT_STOP_OFFSET;
    private static final int LETTER_Y;
    private static final int LETTER_COUNT = 10;

    /**
     * Shared centre for both starbursts and the count, which also starts its fall from here.
     */
    private static final Point STREAK_CENTER;

    /**
     * The count tilts from 0.1 to -0.1 while it settles, then from -0.1 to -0.7 while it falls.
     */
    private static final float INITIAL_NUMBER_ROTATION = 0.1f;
    private static final float FINAL_NUMBER_ROTATION = -0.7f;
    private static final float FALL_START_NUMBER_ROTATION = -0.1f;

    private static final float STARBURST_START_ROTATION = 0;
    private static final float STARBURST_FINAL_ROTATION = (float) -Math.PI / 2;

    private static final float[][] STARBURST_SCALE = new float[][] { { 0.66f, 0.66f }, { 0.66f, 2.0f }, };

    static {
        Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.StreakDisplayView", false);
        List<Integer> stopXs = Utilities.getListOfXInts(dict, "letterPos");
        // Needs at least ten letterPos entries; a shorter list makes get throw during class
        // initialization.
        for (int i = 0; i < LETTER_COUNT; i++) {
            STOP_X[i] = stopXs.get(i);
        }
        DRIFT_LEFT_STOP_OFFSET = Utilities.getIntXValue(dict, "driftLeftStopOffset");
        DRIFT_RIGHT_STOP_OFFSET = Utilities.getIntXValue(dict, "driftRightStopOffset");
        LETTER_Y = Utilities.getIntYValue(dict, "letterY");
        STREAK_CENTER = Utilities.getPoint(dict, "streakLengthCenter");
    }

    /**
     * Built on the first getStreakAction(int) call and rewound on later calls, so every run reuses
     * the same sprites and actions.
     */
    private Action streakAction;

    /**
     * Parallel arrays indexed like STREAK_LETTERS; both kinds of sprite belong to wordStreakGroup.
     */
    private AtlasSprite[] letters = new AtlasSprite[LETTER_COUNT];
    private AtlasSprite[] glowingLetters = new AtlasSprite[LETTER_COUNT];
    private View starburstView = new View();
    private ImageView staticStarburst;
    private ImageView turningStarburst;
    private FlashyText streakLength;
    private AtlasSpriteGroup wordStreakGroup;

    public StreakDisplayView() {
        // The container spans the nominal screen, and getStarburstAction fades this container
        // rather than the images, so both starbursts fade together.
        starburstView.setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);
        starburstView.getOpenGLState().setBlendFunction(1, 1, 1, 1);
        addSubview(starburstView);
        staticStarburst = new ImageView("starburst.ctx");
        turningStarburst = new ImageView("starburst.ctx");
        starburstView.addSubview(staticStarburst);
        // The static copy stays at half opacity beneath the turning copy, which alone gets the
        // rotation and scale.
        staticStarburst.setOpacity(0.5f);
        starburstView.addSubview(turningStarburst);
        staticStarburst.setAnchorPoint(0.5f, 0.5f);
        turningStarburst.setAnchorPoint(0.5f, 0.5f);
        staticStarburst.setPosition(STREAK_CENTER);
        turningStarburst.setPosition(STREAK_CENTER);

        streakLength = new FlashyText("GameScene.StreakDisplayView.streakLength");
        // A centred anchor makes setPosition(STREAK_CENTER) centre the text and makes its scaling
        // and rotation pivot there.
        streakLength.setAnchorPoint(0.5f, 0.5f);
        addSubview(streakLength);

        wordStreakGroup = new AtlasSpriteGroup("streakletters.atlas");
        wordStreakGroup.setVertexFormat(wordStreakGroup.getVertexFormat() | 0x300);
        addSubview(wordStreakGroup);
        // Each glow sprite is created right after its plain letter, in the same group.
        for (int i = 0; i < LETTER_COUNT; i++) {
            letters[i] = new AtlasSprite("streak_" + STREAK_LETTERS[i] + ".png", wordStreakGroup);
            glowingLetters[i] = new AtlasSprite("streak_" + STREAK_LETTERS[i] + "_glow.png", wordStreakGroup);
        }
    }

    public Action getStreakAction(int length) {
        // Text, scale, position and rotation are reset before every run, because a replay rewinds
        // the cached action instead of rebuilding it.
        streakLength.setText(String.valueOf(length));
        streakLength.sizeToFit();
        streakLength.setScale(1.0f);
        streakLength.setPosition(STREAK_CENTER);
        streakLength.setRotation(INITIAL_NUMBER_ROTATION);
        if (streakAction == null) {
            // The three parts run at the same time: starburst, number, letters.
            streakAction = new CompositeAction(getStarburstAction(), getNumberAction(), getStreakAction());
        } else {
            streakAction.rewind();
        }
        return streakAction;
    }

    private float[][] copyAndOffset(float[][] original, float offsetX, float offsetY) {
        // The copy always has two rows, each as long as row 0, so row 1 of the input must be at
        // least that long. Row 0 gets offsetX and row 1 offsetY: {{-40,120},{300,300}} with
        // offsets (-5,-3) gives {{-45,115},{297,297}}.
        int[] dimensions = {2, original[0].length};
        float[][] copy = (float[][]) Array.newInstance(float.class, dimensions);
        for (int i = 0; i < copy.length; i++) {
            for (int j = 0; j < copy[i].length; j++) {
                copy[i][j] = (i == 0 ? offsetX : offsetY) + original[i][j];
            }
        }
        return copy;
    }

    private Action getStreakAction() {
        // Durations are in thirtieths of a second, e.g. 7/30 ≈ 0.233 s for a letter to slide from
        // the left edge to its stop.
        final float LETTER_TRANSIT_TIME = 7.0f / 30.0f;

        final float FADE_OUT_TIME = 11.0f / 30.0f;
        final float DRIFT_IN_TIME = 5.0f / 30.0f;
        final float DRIFT_OUT_TIME = 8.0f / 30.0f;

        // Starting x is minus the first letter's width, just left of the screen; the exit x,
        // screen width minus this value, lies that same width past the right edge.
        final int letterX = -(int) letters[0].getWidth();
        // These positions and glow opacities are set only when the action is first built; replays
        // depend on the ABSOLUTE move paths and the zero-length fade to 1 to put the sprites back.
        for (int i = 0; i < LETTER_COUNT; i++) {
            letters[i].setPosition(letterX, LETTER_Y);
            glowingLetters[i].setOpacity(0);
        }

        Vector<Action> toComposite = new Vector<Action>();
        for (int i = 0; i < LETTER_COUNT; i++) {
            // Letters launch in reverse: i = 0 drives index 9 ("k") with no wait, and index 0
            // ("w") waits 9/30 s, so the word fills in from the right.
            int index = LETTER_COUNT - i - 1;
            // Half the size difference centres each glow sprite over its letter, because each glow
            // path is the letter's path shifted by these offsets.
            float glowOffsetX = (letters[index].getWidth() - glowingLetters[index].getWidth()) * 0.5f;
            float glowOffsetY = (letters[index].getHeight() - glowingLetters[index].getHeight()) * 0.5f;

            float[][] moveOver = new float[][] { { letterX, STOP_X[index] }, { LETTER_Y, LETTER_Y } };
            float[][] moveLeft = new float[][] { { STOP_X[index], STOP_X[index] + DRIFT_LEFT_STOP_OFFSET },
                    { LETTER_Y, LETTER_Y } };
            float[][] moveRight = new float[][] {
                    { STOP_X[index] + DRIFT_LEFT_STOP_OFFSET, STOP_X[index] + DRIFT_RIGHT_STOP_OFFSET,
                            STOP_X[index] + DRIFT_RIGHT_STOP_OFFSET },
                    { LETTER_Y, LETTER_Y, LETTER_Y } };
            float[][] moveOut = new float[][] {
                    { STOP_X[index] + DRIFT_RIGHT_STOP_OFFSET, STOP_X[index] + DRIFT_RIGHT_STOP_OFFSET,
                            Director.nominalScreenSize.width - letterX }, { LETTER_Y, LETTER_Y, LETTER_Y } };

            float[][] moveOverGlow = copyAndOffset(moveOver, glowOffsetX, glowOffsetY);
            float[][] moveLeftGlow = copyAndOffset(moveLeft, glowOffsetX, glowOffsetY);
            float[][] moveRightGlow = copyAndOffset(moveRight, glowOffsetX, glowOffsetY);
            float[][] moveOutGlow = copyAndOffset(moveOut, glowOffsetX, glowOffsetY);

            // exit duration in 30ths of a second, as a quadratic in the letter index
            float timeOut = (0.8818f + 1.2856f * index - 0.0795f * index * index) / 30.0f;
            // Per letter: wait i/30 s and slide in; on arrival the glow snaps to full and fades
            // over 11/30 s while both sprites drift left then right; after a further 7/30 s the
            // glow flashes again and fades while, after (i+5)/30 s, both sprites exit together.
            toComposite.addElement(new SequenceAction(new WaitAction(i / 30.0f), //
                    new MoveAction(letters[index], LETTER_TRANSIT_TIME, moveOver, BezierActionOffsetType.ABSOLUTE), //
                    new CompositeAction(new FadeAction(glowingLetters[index], 0, 1), //
                            new MoveAction(glowingLetters[index], 0, moveOverGlow, BezierActionOffsetType.ABSOLUTE), //
                            new FadeAction(glowingLetters[index], FADE_OUT_TIME, 0), //
                            new SequenceAction(new MoveAction(letters[index], DRIFT_IN_TIME, moveLeft,
                                    BezierActionOffsetType.ABSOLUTE),
                                    new MoveAction(letters[index], DRIFT_OUT_TIME, moveRight,
                                            BezierActionOffsetType.ABSOLUTE)), //
                            new SequenceAction(new MoveAction(glowingLetters[index], DRIFT_IN_TIME, moveLeftGlow,
                                    BezierActionOffsetType.ABSOLUTE),
                                    new MoveAction(glowingLetters[index], DRIFT_OUT_TIME, moveRightGlow,
                                            BezierActionOffsetType.ABSOLUTE))),

                    new WaitAction(LETTER_TRANSIT_TIME), //
                    new FadeAction(glowingLetters[index], 0, 1), //
                    new CompositeAction(new FadeAction(glowingLetters[index], FADE_OUT_TIME, 0), //
                            new SequenceAction(new WaitAction((i + 5) / 30.0f), //
                                    new CompositeAction(new MoveAction(letters[index], timeOut, moveOut,
                                            BezierActionOffsetType.ABSOLUTE),
                                            new MoveAction(glowingLetters[index], timeOut, moveOutGlow,
                                                    BezierActionOffsetType.ABSOLUTE)) //
                            ))));
        }
        // The roll-off sound is scheduled 32/30 s after the start, separately from the letter
        // sequences.
        toComposite.addElement(new SequenceAction(new WaitAction(32.0f / 30.0f), //
                new SoundAction("streak_rolloff.ogg")));
        return new CompositeAction(toComposite);
    }

    private Action getNumberAction() {
        final float POP_TIME = 5.0f / 30.0f;
        final float SETTLE_TIME = 2.0f / 30.0f;
        final float GLOW_TIME = 11.0f / 30.0f;
        final float TILT_TIME = 44.0f / 30.0f;
        final float FALL_TIME = 14.0f / 30.0f;

        // The fall target is CloudView's hidden Y at 0 plus height·√2/2, about 0.707 of the text's
        // height.
        int offscreenY = CloudView.getHiddenY(0) + (int) (streakLength.getHeight() * (float) Math.sqrt(2) / 2);

        // Both sounds start at once. The count then pops from scale 0 to 1.25 in 5/30 s and
        // bounces through 0.8, 1.1, 0.9 and 1.0 in four 2/30 s steps while it glows and tilts over
        // 44/30 s. Finally it rotates to -0.7 and drops straight down to offscreenY in 14/30 s.
        return new SequenceAction(new SoundAction("streak_pop.ogg"), new SoundAction("streak.ogg"),
                new ScaleAction(streakLength, POP_TIME, 0, 1.25f), //
                new CompositeAction(          //
                        new SequenceAction(   //
                                new ScaleAction(streakLength, SETTLE_TIME, 1.25f, 0.8f), //
                                new ScaleAction(streakLength, SETTLE_TIME, 0.8f, 1.1f), //
                                new ScaleAction(streakLength, SETTLE_TIME, 1.1f, 0.9f), //
                                new ScaleAction(streakLength, SETTLE_TIME, 0.9f, 1.0f) //
                        ), streakLength.getGlowAction(0, GLOW_TIME), //
                        new RotationAction(streakLength, TILT_TIME, new float[] { INITIAL_NUMBER_ROTATION,
                                FALL_START_NUMBER_ROTATION }, BezierActionOffsetType.ABSOLUTE) //
                ),
                new CompositeAction(new RotationAction(streakLength, FALL_TIME,
                        new float[] { FALL_START_NUMBER_ROTATION, FINAL_NUMBER_ROTATION },
                        BezierActionOffsetType.ABSOLUTE), //
                        new MoveAction(streakLength, FALL_TIME, new float[][] {
                                { STREAK_CENTER.x, STREAK_CENTER.x, STREAK_CENTER.x },
                                { STREAK_CENTER.y, STREAK_CENTER.y, offscreenY } },
                                BezierActionOffsetType.ABSOLUTE) //
                ));
    }

    private Action getStarburstAction() {
        // Fade in 6/30 + hold 22/30 + fade out 14/30 = 42/30 = 1.4 s, equal to the rotation and
        // scale duration.
        final float TOTAL_TIME = 1.4f;
        final float FADE_IN_TIME = 6.0f / 30.0f;
        final float HOLD_TIME = 22.0f / 30.0f;
        final float FADE_OUT_TIME = 14.0f / 30.0f;

        // The container fades only up to 0.5 opacity, while the turning copy rotates from 0 to
        // -π/2 over the full 1.4 s.
        return new CompositeAction(new SequenceAction(new FadeAction(starburstView, FADE_IN_TIME, 0.5f), //
                new WaitAction(HOLD_TIME), //
                new FadeAction(starburstView, FADE_OUT_TIME, 0)), //
                new RotationAction(turningStarburst, TOTAL_TIME, new float[] { STARBURST_START_ROTATION,
                        STARBURST_FINAL_ROTATION }, BezierActionOffsetType.ABSOLUTE), //
                new ScaleAction(turningStarburst, TOTAL_TIME, STARBURST_SCALE, false));
    }

}
