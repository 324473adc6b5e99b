/*
 * Builds and animates the end-of-round screen inside a GameScene: a title made of eight letter
 * sprites, a tallied total score with a new-high-score badge, floating per-round statistics, and a
 * row of buttons. The constructor creates every view once and reads positions from the layout
 * dictionary through setupGameOverScreen. Each public get…Action method returns a timed Action for
 * the caller to run, and its CallFunctionAction steps add views to the scene, so nothing shows
 * until those steps fire. Button taps reach one shared listener that dispatches on each button's
 * tag. Leaderboard support depends on isAmazonBuild: only then is a GameServicesManager listener
 * registered, and later code treats that listener being non-null as the flag.
 */
package com.welronix.wordsplosion.scene;

import com.welronix.sauron.social.FacebookInterface;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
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
import com.welronix.ui.control.Button;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.action.AnimationUtilities;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.action.SoundAction;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.GameServicesManager;
import com.welronix.wordsplosion.misc.MusicFader;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.view.BouncyButton;
import com.welronix.wordsplosion.view.CloudView;
import com.welronix.wordsplosion.view.FlashyText;
import com.welronix.wordsplosion.view.FloatingView;
import com.welronix.wordsplosion.view.GrayingBouncyButton;
import com.welronix.wordsplosion.view.TotalScoreField;

import java.util.List;
import java.util.Vector;

public class GameOverScreen {
    /**
     * Shows "Round N". It is positioned off screen and given its text in getAnimateInStatsAction,
     * not in the constructor.
     */
    private FlashyText roundNumber;
    /**
     * Non-null only when isAmazonBuild was true at construction. doLeaderboard, doMenu and
     * doNewGame test it instead of asking the application again.
     */
    private GameServicesManager.GameServicesListener gameServicesListener;
    private BouncyButton removeAdsButton;
    private BouncyButton facebookButton;
    private BouncyButton twitterButton;
    private ImageView shareImage;
    private GrayingBouncyButton leaderboardButton;

    /**
     * Button tags read by the listener switch at the bottom of the class. Each value must stay
     * distinct, or two buttons would run the same handler.
     */
    private static final int NEW_GAME_BUTTON = 0;
    private static final int MENU_BUTTON = 1;

    private static final int LEADERBOARD_BUTTON = 2;

    private static final int REMOVE_ADS_BUTTON = 3;
    private static final int FACEBOOK_BUTTON = 4;
    private static final int TWITTER_BUTTON = 5;
    /**
     * The badge image that replaces the "Total Score" label on a new high score. It sits in
     * newHighScoreGroup with its glow.
     */
    private ImageView newHighScore;

    /**
     * Container for the badge and its glow, so both can be scaled and placed together at
     * totalScorePos.
     */
    private View newHighScoreGroup;
    private ImageView newHighScoreGlow;
    /**
     * The label's scale as configured from the layout, captured in setupGameOverScreen.
     * getAddFieldsAction restores it because the high-score path shrinks the label to 0.
     */
    private float totalScoreNormalScale;

    private Label bestStreakLabel;
    private Label wordsCorrectLabel;
    private FlashyText wordsCorrectValue;
    private FlashyText bestStreakValue;
    private Label hintsUsedLabel;
    private FlashyText hintsUsedValue;

    /**
     * Target positions read from the layout dictionary in setupGameOverScreen. The stat views
     * animate from off screen to these points.
     */
    private Point totalScorePos;
    private Point bestStreakLabelPos;
    private Point wordsCorrectLabelPos;
    private Point wordsCorrectValuePos;
    private Point bestStreakValuePos;
    private Point hintsUsedLabelPos;
    private Point hintsUsedValuePos;
    private Point roundNumberPos;

    private MusicFader music;

    private GameScene scene;
    private Label totalScore;
    private TotalScoreField totalScoreField;
    private BouncyButton newGameButton;
    private BouncyButton menuButton;

    /**
     * Three star sprites for the launch burst, spaced evenly across the screen width in
     * setupGameOverScreen.
     */
    private ImageView[] launchSparkle;

    private ImageView[] plainLetterSprites;
    private ImageView[] glowLetterSprites;
    /**
     * Resting centre of each title letter in screen pixels. getAddTextAction places letters here
     * and getAnimateOutTextAction explodes them from here.
     */
    private Point[] letterCenters;
    /**
     * Per-letter end points, also in screen pixels, handed to the text explode animation.
     */
    private Point[] letterTargets;

    /**
     * Wrappers that let each stat label and value drift. setWiggle sets their drift amounts, and
     * setAnimating(true) starts the drift once a view has landed.
     */
    private FloatingView floatingWordsCorrectLabel;
    private FloatingView floatingWordsCorrectValue;
    private FloatingView floatingBestStreakLabel;
    private FloatingView floatingBestStreakValue;
    private FloatingView floatingHintsUsedLabel;
    private FloatingView floatingHintsUsedValue;

    /**
     * Sizes the letter arrays. letterVerticalVelocityFactors and letterNames must hold at least
     * this many entries, or the constructor and setupGameOverScreen index past them.
     */
    private static final int TEXT_LETTER_COUNT = 8;

    /**
     * One factor per letter, symmetric and largest for the two middle letters (.55). It is passed
     * to the explode animation in getAnimateOutTextAction.
     */
    private static final float[] letterVerticalVelocityFactors = {
        .3f, .4f, .5f, .55f,
        .55f, .5f, .4f, .3f,
    };
    /**
     * Letter keys used to build the sprite file names, e.g. index 3 gives "gameover_e1.ctx" and
     * "gameover_e1_glow.ctx". Suffixes keep repeated letters distinct.
     */
    private static final String[] letterNames = {
        "g", "a", "m", "e1",
        "o", "v", "e2", "r",
    };

    /**
     * Creates all views up front. The `listener` field initializer runs before this body, so
     * addListener below receives a non-null listener even though the field is declared at the end
     * of the class.
     */
    public GameOverScreen(GameScene scene) {
        // The music fader is created here but only played once the round number lands, and faded
        // out when leaving the screen.
        music = new MusicFader("game_over_music.ogg", .5f);
        launchSparkle = new ImageView[3];
        plainLetterSprites = new ImageView[TEXT_LETTER_COUNT];
        glowLetterSprites = new ImageView[TEXT_LETTER_COUNT];
        letterCenters = new Point[TEXT_LETTER_COUNT];
        letterTargets = new Point[TEXT_LETTER_COUNT];
        this.scene = scene;

        totalScore = new Label();
        totalScore.setText("Total Score");
        totalScoreField = new TotalScoreField("GameScene.GameOverScreen.TotalScoreField");

        newHighScoreGroup = new View();
        newHighScore = new ImageView("newhighscore.ctx");
        newHighScoreGlow = new ImageView("newhighscore_glow.ctx");
        newHighScoreGroup.addSubview(newHighScore);
        newHighScoreGroup.addSubview(newHighScoreGlow);
        // Sizing the group to its children before centring the anchor makes scaling pivot about
        // the badge's middle.
        newHighScoreGroup.sizeToFit();
        newHighScoreGroup.setAnchorPoint(0.5f,  0.5f);

        newGameButton = new BouncyButton("GameScene.GameOverScreen.newGameButton");
        menuButton = new BouncyButton("GameScene.GameOverScreen.menuButton");
        removeAdsButton = new BouncyButton("Menu.MainMenu.removeAdsButton");
        facebookButton = new BouncyButton("GameScene.GameOverScreen.facebookButton");
        twitterButton = new BouncyButton("GameScene.GameOverScreen.twitterButton");
        shareImage = new ImageView("share.ctx");
        shareImage.setAnchorPoint(0.5f,0.5f);

        leaderboardButton = new GrayingBouncyButton("GameScene.GameOverScreen.agsButton");
        // Scales the leaderboard button to the height of the play-again button. For example,
        // heights of 80 and 100 give a custom scale of 0.8.
        leaderboardButton.setCustomScale(newGameButton.getHeight()/leaderboardButton.getHeight());
        leaderboardButton.tag = LEADERBOARD_BUTTON;
        leaderboardButton.addListener(listener);

        leaderboardButton.logEventOnTap("Game Over - Leaderboards");

        newGameButton.logEventOnTap("Game Over - Play Again");
        menuButton.logEventOnTap("Game Over - Main Menu");
        removeAdsButton.logEventOnTap("Game Over - Remove Ads");
        facebookButton.logEventOnTap("Game Over - Facebook Share");
        twitterButton.logEventOnTap("Game Over - Twitter Share");
        // Leaderboard support exists only in this build type. Elsewhere the button is hidden, but
        // it is still added to the scene and animated like the others.
        if (MainApplication.getMainApplication().isAmazonBuild()) {
            // Keeps the leaderboard button's enabled and grayed state in step with service
            // availability while this screen exists.
            gameServicesListener = new GameServicesManager.GameServicesListener() {
                @Override
                public void uiAppeared() {
                    leaderboardButton.setGrayButtonOnDisabled(false);
                    leaderboardButton.setInteractionEnabled(true);

                }

                @Override
                public void availabilityChanged(boolean available) {
                    // Reads the manager's current availability. The button is grayed exactly when
                    // it is disabled.
                    boolean enabled = GameServicesManager.getServicesAvailable();
                    leaderboardButton.setInteractionEnabled(enabled);
                    leaderboardButton.setGrayButtonOnDisabled(!enabled);
                }
            };
            GameServicesManager.addServicesListener(gameServicesListener);

        } else {
            leaderboardButton.setVisible(false);
        }

        // All three sparkles share one image and are centred so their scale and rotation pivot
        // about the star's middle.
        for (int i = 0; i < launchSparkle.length; i++) {
            launchSparkle[i] = new ImageView("particle_star_white.ctx");
            launchSparkle[i].setAnchorPoint(.5f, .5f);
        }
        // Each letter gets a plain sprite and a glow sprite at the same anchor. getAddTextAction
        // shows the glow first, then swaps in the plain sprite underneath.
        for (int i = 0; i < TEXT_LETTER_COUNT; i++) {
            plainLetterSprites[i] = new ImageView("gameover_" + letterNames[i] + ".ctx");
            glowLetterSprites[i] = new ImageView("gameover_" + letterNames[i] + "_glow.ctx");
            plainLetterSprites[i].setAnchorPoint(.5f, .5f);
            glowLetterSprites[i].setAnchorPoint(.5f, .5f);
        }

        roundNumber = new FlashyText("GameScene.GameOverScreen.roundNumber");
        wordsCorrectLabel = new Label();
        wordsCorrectLabel.setText("Words Correct");
        wordsCorrectValue = new FlashyText("GameScene.GameOverScreen.wordsCorrectValue");

        newGameButton.tag = NEW_GAME_BUTTON;
        menuButton.tag = MENU_BUTTON;
        removeAdsButton.tag = REMOVE_ADS_BUTTON;
        facebookButton.tag = FACEBOOK_BUTTON;
        twitterButton.tag = TWITTER_BUTTON;
        newGameButton.addListener(listener);
        menuButton.addListener(listener);
        removeAdsButton.addListener(listener);
        facebookButton.addListener(listener);
        twitterButton.addListener(listener);

        bestStreakLabel = new Label();
        bestStreakLabel.setText("Best Streak");
        bestStreakValue = new FlashyText("GameScene.GameOverScreen.bestStreakValue");

        hintsUsedLabel = new Label();
        hintsUsedLabel.setText("Hints Used");
        hintsUsedValue = new FlashyText("GameScene.GameOverScreen.hintsUsedValue");


        // Must run before the FloatingView setup below, because it fills wordsCorrectLabelPos and
        // the other position fields that those lines read.
        setupGameOverScreen();

        floatingWordsCorrectLabel = new FloatingView(wordsCorrectLabel);
        floatingWordsCorrectLabel.setAnchorPoint(0.5f, 0.5f);
        // Small fixed tilts give each label its resting angle. setWiggle then records that angle
        // as the centre of the rotation drift.
        floatingWordsCorrectLabel.setRotation(-0.033f);
        floatingWordsCorrectLabel.setPosition(wordsCorrectLabelPos);
        setWiggle(floatingWordsCorrectLabel);

        floatingWordsCorrectValue = new FloatingView(wordsCorrectValue);
        floatingWordsCorrectValue.setAnchorPoint(0.5f, 0.5f);
        floatingWordsCorrectValue.setPosition(wordsCorrectValuePos);
        setWiggle(floatingWordsCorrectValue);

        floatingBestStreakLabel = new FloatingView(bestStreakLabel);
        floatingBestStreakLabel.setAnchorPoint(0.5f, 0.5f);
        floatingBestStreakLabel.setRotation(0.02f);
        floatingBestStreakLabel.setPosition(bestStreakLabelPos);
        setWiggle(floatingBestStreakLabel);

        floatingBestStreakValue = new FloatingView(bestStreakValue);
        floatingBestStreakValue.setAnchorPoint(0.5f, 0.5f);
        floatingBestStreakValue.setPosition(bestStreakValuePos);
        setWiggle(floatingBestStreakValue);

        floatingHintsUsedLabel = new FloatingView(hintsUsedLabel);
        floatingHintsUsedLabel.setAnchorPoint(0.5f, 0.5f);
        floatingHintsUsedLabel.setRotation(0.035f);
        floatingHintsUsedLabel.setPosition(hintsUsedLabelPos);
        setWiggle(floatingHintsUsedLabel);

        floatingHintsUsedValue = new FloatingView(hintsUsedValue);
        floatingHintsUsedValue.setAnchorPoint(0.5f, 0.5f);
        floatingHintsUsedValue.setPosition(hintsUsedValuePos);
        setWiggle(floatingHintsUsedValue);

    }

    /**
     * Sets how far a floating view may drift: .025 rotation and 1% of the nominal screen width on
     * both axes. With a width of 640 that is 6.4 pixels each way. setCentersFromCurrent records
     * the present position and rotation as the drift centre, so callers must set position and
     * rotation before calling this.
     */
    private void setWiggle(FloatingView floatingView) {
        floatingView.rotationWiggle = .025f;
        floatingView.xWiggle = Director.nominalScreenSize.width / 100f;
        floatingView.yWiggle = Director.nominalScreenSize.width / 100f;
        floatingView.setCentersFromCurrent();
    }

    /**
     * Reads the "GameScene.GameOverScreen" layout dictionary and places the views. Button
     * positions are fractions of the nominal screen size. For example, with a 640x960 screen,
     * (0.25, 0.875) puts the play-again button at (160, 840).
     */
    private void setupGameOverScreen() {
        Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.GameOverScreen", false);
        Dictionary totalScoreLabelDict = dict.getDictionary("totalScoreLabel");
        Utilities.configureLabel(totalScore, totalScoreLabelDict);
        // Captured right after configuring the label and before any animation changes it, so it
        // holds the layout scale.
        totalScoreNormalScale = totalScore.getScaleX();
        totalScore.setAnchorPoint(0.5f, 0.5f);
        totalScore.sizeToFit();
        totalScorePos = Utilities.getPoint(totalScoreLabelDict, "pos");
        totalScore.setPosition(totalScorePos);
        // The high-score badge occupies the same spot as the label it replaces.
        newHighScoreGroup.setPosition(totalScorePos);

        newGameButton.setPosition(0.25f * Director.nominalScreenSize.width,0.875f * Director.nominalScreenSize.height);

        leaderboardButton.setPosition(0.75f * Director.nominalScreenSize.width,0.875f * Director.nominalScreenSize.height);
        // Snaps to whole pixels after the fractional placement, like the other buttons below.
        Utilities.setPositionToInteger(leaderboardButton);

        // With a leaderboard button at 0.75 width, the menu button moves to the centre. Otherwise
        // it takes the right-hand spot the hidden leaderboard button would use.
        if (MainApplication.getMainApplication().isAmazonBuild()) {
            menuButton.setPosition(0.5f * Director.nominalScreenSize.width,0.875f * Director.nominalScreenSize.height);
        } else {
            menuButton.setPosition(0.75f * Director.nominalScreenSize.width,0.875f * Director.nominalScreenSize.height);
        }

        removeAdsButton.setPosition(0.1875f * Director.nominalScreenSize.width,0.72f * Director.nominalScreenSize.height);

        facebookButton.setPosition(0.425f * Director.nominalScreenSize.width,0.74f * Director.nominalScreenSize.height);
        twitterButton.setPosition(0.575f * Director.nominalScreenSize.width,0.74f * Director.nominalScreenSize.height);
        shareImage.setPosition(.5f * Director.nominalScreenSize.width,0.675f * Director.nominalScreenSize.height);

        Utilities.setPositionToInteger(newGameButton);
        Utilities.setPositionToInteger(menuButton);
        Utilities.setPositionToInteger(removeAdsButton);
        Utilities.setPositionToInteger(facebookButton);
        Utilities.setPositionToInteger(twitterButton);
        Utilities.setPositionToInteger(shareImage);

        // Both lists hold points as screen fractions and must have at least TEXT_LETTER_COUNT
        // entries. convertToPoint falls back to (0, 0) for entries it cannot convert.
        List<Object> letterPositions = dict.getList("letterPositions");
        List<Object> letterFinalPositions = dict.getList("letterTargets");
        int ySum = 0;
        for (int i = 0; i < TEXT_LETTER_COUNT; i++) {
            Point p = PropertyListFetcher.convertToPoint(letterPositions.get(i), 0, 0);
            p.x *= Director.nominalScreenSize.width;
            p.y *= Director.nominalScreenSize.height;
            // ySum is an int, so each compound addition truncates the running total back to an
            // int.
            ySum += p.y;
            letterCenters[i] = p;
            plainLetterSprites[i].setPosition(p);
            glowLetterSprites[i].setPosition(p);

            letterTargets[i] = PropertyListFetcher.convertToPoint(letterFinalPositions.get(i), 0, 0);
            letterTargets[i].x *= Director.nominalScreenSize.width;
            letterTargets[i].y *= Director.nominalScreenSize.height;
        }
        // The sparkles sit at the average letter height, truncated by integer division.
        int sparkleY = ySum / TEXT_LETTER_COUNT;
        for (int i = 0; i < launchSparkle.length; i++) {
            // Splits the width into length+1 equal gaps. With three sparkles and a width of 640
            // they sit at x = 160, 320 and 480.
            int x = (int)((i + 1) * Director.nominalScreenSize.width / (launchSparkle.length + 1));
            launchSparkle[i].setPosition(x, sparkleY);
        }

        Utilities.configureLabel(wordsCorrectLabel, dict.getDictionary("wordsCorrectLabel"));
        Utilities.configureLabel(hintsUsedLabel, dict.getDictionary("hintsUsedLabel"));
        Utilities.configureLabel(bestStreakLabel, dict.getDictionary("bestStreakLabel"));
        wordsCorrectLabel.sizeToFit();
        bestStreakLabel.sizeToFit();
        hintsUsedLabel.sizeToFit();
        roundNumberPos = Utilities.getPoint(dict, "roundNumberPos");
        wordsCorrectLabelPos = Utilities.getPoint(dict, "wordsCorrectLabelPos");
        wordsCorrectValuePos = Utilities.getPoint(dict, "wordsCorrectValuePos");
        bestStreakLabelPos = Utilities.getPoint(dict, "bestStreakLabelPos");
        bestStreakValuePos = Utilities.getPoint(dict, "bestStreakValuePos");
        hintsUsedLabelPos = Utilities.getPoint(dict, "hintsUsedLabelPos");
        hintsUsedValuePos = Utilities.getPoint(dict, "hintsUsedValuePos");

        // The remove-ads and share controls are hidden rather than left out, so the add and remove
        // animations still run on them.
        if (!MainApplication.getMainApplication().hasAds()) {
            removeAdsButton.setVisible(false);
        }
        if (MainApplication.getMainApplication().isSuperclean()) {
            shareImage.setVisible(false);
            facebookButton.setVisible(false);
            twitterButton.setVisible(false);
        }
    }

    /**
     * Fires three sparkle bursts at once in parallel branches. The middle sparkle (distance 0)
     * starts immediately and plays the launch sound. The outer two wait 5/30 s. Each branch emits
     * launch particles, adds the star 0.1 s later, grows it from 0.75 to 1.5 while rotating, then
     * shrinks it to 0 while rotating further, and removes it.
     */
    public Action getLaunchAction() {
        Vector<Action> toComposite = new Vector<Action>();
        for (int i = 0; i < launchSparkle.length; i++) {
            // For 3 sparkles, length/2 is 1, so distances are 1, 0 and 1 for indices 0, 1 and 2.
            int distanceFromCenter = Math.abs(i - launchSparkle.length/2);
            final int index = i;
            toComposite.addElement(new SequenceAction(
                    new WaitAction(distanceFromCenter * 5f / 30f),
                    new CallFunctionAction(new Runnable() {
                        @Override
                        public void run() {
                            if (index == 1) {
                                SoundEffect.getSoundEffectNamed("title_launch.ogg").play();
                            }
                            ParticleProducer pp = new ParticleProducer("whitelaunch.particle");
                            // The producer position is in the particle system's own coordinate
                            // space, so the screen position is divided by the system's scale. With
                            // a scale of 0.5, a sparkle at (320, 200) becomes (640, 400).
                            float invertedScale = 1.0f / scene.getRearParticles().getScaleX();
                            pp.setPosition(launchSparkle[index].getX() * invertedScale, launchSparkle[index].getY() * invertedScale);
                            scene.getRearParticles().addProducer(pp);

                        }
                    }),
                    new WaitAction(.1f),
                    new CallFunctionAction(new Runnable() {
                        @Override
                        public void run() {
                            scene.addSubview(launchSparkle[index]);
                            // Starts at the scale the next ScaleAction begins from, so the star
                            // does not flash at full size for a frame.
                            launchSparkle[index].setScale(.75f);
                        }
                    }),
                    new CompositeAction(
                            new ScaleAction(launchSparkle[index], .1f, .75f, 1.5f),
                            new RotationAction(launchSparkle[index], .1f, new float[] {0, -0.65316933f}, BezierActionOffsetType.ABSOLUTE)
                    ),
                    new CompositeAction(
                            new ScaleAction(launchSparkle[index], .36666667f, 1.5f, 0),
                            new RotationAction(launchSparkle[index], .36666667f, new float[] {-0.65316933f, -1.3734008f}, BezierActionOffsetType.ABSOLUTE)
                    ),
                    new CommonAction.RemoveFromParentAction(launchSparkle[index])
            ));
        }
        return new CompositeAction(toComposite);
    }

    /**
     * Adds the "Total Score" label below the cloud layer and the score field above it when the
     * action runs. It resets the label's position and scale because a previous high-score tally
     * shrank the label to 0 and removed it.
     */
    public Action getAddFieldsAction() {
        return new CallFunctionAction(new Runnable() {
            @Override
            public void run() {
                View clouds = scene.getClouds();
                scene.insertSubviewBelow(totalScore, clouds);
                scene.insertSubviewAbove(totalScoreField, clouds);
                totalScoreField.setupPosition();
                totalScore.setPosition(totalScorePos);
                totalScore.setScale(totalScoreNormalScale);
                newHighScoreGroup.setPosition(totalScorePos);
            }
        });
    }

    /**
     * Wraps the score field's tally. On a new high score a second branch runs in parallel: it
     * starts 0.5 s before the tally ends, shrinks the label away over 2/15 s and swaps in the
     * badge with a pink burst and fanfare. It then bounces the badge through scales 1.25, .9, 1.1,
     * .95, 1.05 and 1 while fading its glow to .5. Otherwise the leaderboard button only pulses
     * after the tally.
     */
    public Action getTallyScoreAction() {
        Action tallyAction = totalScoreField.getTallyScoreAction();
        if (Game.getGame().isNewHighScore()) {
            return new CompositeAction(
                    new SequenceAction(
                            tallyAction,
                            new CallFunctionAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The field keeps pulsing once the count finishes, and nothing
                                    // in this class stops it.
                                    totalScoreField.pulseForever();
                                }
                            })
                    ),
                    new SequenceAction(
                            new WaitAction(tallyAction.getDuration() - .5f),
                            new ScaleAction(totalScore, 2 / 15f, 1f, 0f),
                            new CallFunctionAction(new Runnable() {
                                @Override
                                public void run() {
                                    totalScore.removeFromParent();

                                    // Inserted below the clouds at the spot the label just left.
                                    scene.insertSubviewBelow(newHighScoreGroup, scene.getClouds());
                                    ParticleProducer pp = new ParticleProducer("burst_pink_highscore.particle");
                                    ParticleSystem2D particles = scene.getFrontParticles();
                                    float invertedScale = 1.0f / particles.getScaleX();
                                    pp.setPosition(newHighScoreGroup.getX() * invertedScale, newHighScoreGroup.getY() * invertedScale);
                                    // The front particle layer is brought to the front each time
                                    // so the burst draws over views added since.
                                    scene.bringSubviewToFront(particles);
                                    particles.addProducer(pp);
                                    SoundEffect.getSoundEffectNamed("highscore_fanfare.ogg").play();
                                    newHighScoreGroup.setScale(1.25f);

                                    // The pulse points at the leaderboard only when the button
                                    // exists and the services can be reached.
                                    if (MainApplication.getMainApplication().isAmazonBuild() && GameServicesManager.getServicesAvailable()) {
                                        leaderboardButton.pulse();
                                    }
                                }
                            }),
                            new WaitAction(.2f),
                            new ScaleAction(newHighScoreGroup, .1f, 1.25f, .9f),
                            new ScaleAction(newHighScoreGroup, 2 / 30f, .9f, 1.1f),
                            new ScaleAction(newHighScoreGroup, 2 / 30f, 1.1f, .95f),
                            new CompositeAction(
                                    new SequenceAction(
                                            new ScaleAction(newHighScoreGroup, 2 / 30f, .95f, 1.05f),
                                            new ScaleAction(newHighScoreGroup, 2 / 30f, 1.05f, 1f)
                                    ),
                                    new FadeAction(newHighScoreGlow, 1 / 6f, .5f)
                            )
                    )

            );
        } else {
            return new SequenceAction(tallyAction, new CallFunctionAction(new Runnable() {
                @Override
                public void run() {
                    if (MainApplication.getMainApplication().isAmazonBuild() && GameServicesManager.getServicesAvailable()) {
                        leaderboardButton.pulse();
                    }
                }
            }));
        }
    }

    /**
     * Brings in the buttons in parallel branches with staggered starts: play again at 0, menu at
     * 1/15 s, leaderboard at 2/15 s, share image at 4/15 s, remove ads and Facebook at 5/15 s, and
     * Twitter at 6/15 s. Each is added at scale 0 and then scaled through the values 0, 1.3 and 1
     * over 1/6 s.
     */
    public Action getAddButtonsAction() {
        return new CompositeAction(
                new CallFunctionAction(new Runnable() {
                    @Override
                    public void run() {
                        scene.addSubview(newGameButton);
                        newGameButton.setScale(0);
                    }
                }),
                new ScaleAction(newGameButton, 1/6f, 0, 1.3f, 1),
                new SequenceAction(
                        new WaitAction(1/15f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.addSubview(menuButton);
                            menuButton.setScale(0);
                            }
                        }),

                        new ScaleAction(menuButton, 1/6f, 0, 1.3f, 1)
                ),
                new SequenceAction(
                        new WaitAction(2/15f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.addSubview(leaderboardButton);
                                // Before the button enables are restored, the leaderboard button's
                                // tap state follows service availability. The
                                // setEnabledForAllButtons call right after sets every button
                                // tappable from this point, even those still waiting to appear.
                                leaderboardButton.setScale(0);
                                if (MainApplication.getMainApplication().isAmazonBuild()) {
                                    leaderboardButton.setInteractionEnabled(GameServicesManager.getServicesAvailable());
                                }
                                setEnabledForAllButtons(true);
                            }
                        }),
                        leaderboardButton.getInAction()
                ),
                new SequenceAction(
                        new WaitAction(5/15f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.addSubview(removeAdsButton);
                                removeAdsButton.setScale(0);
                            }
                        }),
                        new ScaleAction(removeAdsButton, 1/6f, 0, 1.3f, 1)
                ),
                new SequenceAction(
                        new WaitAction(5/15f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.addSubview(facebookButton);
                                facebookButton.setScale(0);
                            }
                        }),
                        new ScaleAction(facebookButton, 1/6f, 0, 1.3f, 1)
                ),
                new SequenceAction(
                        new WaitAction(6/15f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.addSubview(twitterButton);
                                twitterButton.setScale(0);
                            }
                        }),
                        new ScaleAction(twitterButton, 1/6f, 0, 1.3f, 1)
                ),
                new SequenceAction(
                        new WaitAction(4/15f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.addSubview(shareImage);
                                shareImage.setScale(0);
                                // The idle pulse is attached to the share image itself, so it
                                // outlives the returned action. getAnimateOutShareImage clears it
                                // with removeAllActions.
                                shareImage.addAction(new SequenceAction(
                                        new WaitAction(1/6f),
                                        new RepeatForeverAction(
                                                new ScaleAction(shareImage, 1f, 1, 1.3f,1)
                                        )
                                ));
                            }
                        }),
                        new ScaleAction(shareImage, 1/6f, 0, 1.3f, 1)
                )
        );
    }

    /**
     * Reveals the eight title letters from the centre outward. Each letter shows its glow sprite
     * at 1.3 with a pink burst, shrinks it to 1 over 1/10 s, places the plain sprite beneath,
     * fades the glow out over 4/30 s and removes it. One sparkle sound plays at the start
     * alongside all letters.
     */
    public Action getAddTextAction() {
        Vector<Action> toComposite = new Vector<Action>();
        final float middle = 3.5f;
        for (int i = 0; i < TEXT_LETTER_COUNT; i++) {
            final int index = i;
            // The int cast truncates toward zero around the middle of 3.5. Indices 0 to 7 give
            // distances 3, 2, 1, 0, 0, 1, 2, 3, so letters 3 and 4 start at once. Index 0 uses a
            // fixed 2/15 s instead, which matches index 1 and index 6. Index 7 waits 3/15 s.
            int distanceFromMiddle = Math.abs((int) (i - middle));
            toComposite.addElement(new SequenceAction(
                    new WaitAction(i == 0 ? 2 / 15f : 1 / 15f * distanceFromMiddle),
                    new CallFunctionAction(new Runnable() {
                        @Override
                        public void run() {
                            // The glow goes below the bottom panel. The plain sprite is later
                            // inserted below the glow, so it is hidden until the glow fades.
                            scene.insertSubviewBelow(glowLetterSprites[index], scene.getBottomPanel());
                            glowLetterSprites[index].setScale(1.3f);
                            glowLetterSprites[index].setOpacity(1);
                            ParticleProducer pp = new ParticleProducer("burst_pink.particle");
                            ParticleSystem2D particles = scene.getFrontParticles();
                            float invertedScale = 1.0f / particles.getScaleX();
                            pp.setPosition(glowLetterSprites[index].getX() * invertedScale, glowLetterSprites[index].getY() * invertedScale);
                            scene.bringSubviewToFront(particles);
                            particles.addProducer(pp);
                        }
                    }),
                    new ScaleAction(glowLetterSprites[index], 1 / 10f, 1.3f, 1f),
                    new CallFunctionAction(new Runnable() {
                        @Override
                        public void run() {
                            scene.insertSubviewBelow(plainLetterSprites[index], glowLetterSprites[index]);
                            plainLetterSprites[index].setPosition(letterCenters[index]);

                        }
                    }),
                    new FadeAction(glowLetterSprites[index], 4/30f, 0),
                    new CommonAction.RemoveFromParentAction(glowLetterSprites[index])
            ));
        }
        toComposite.addElement(new SoundAction("correct_letter_sparkles.ogg"));
        return new CompositeAction(toComposite);
    }

    /**
     * Places the round number and the words-correct and hints-used labels just below the hidden
     * cloud line, then returns parallel timed branches that move each into place and pop in the
     * values. MoveAction start points are read here, when the action is built, so each view's
     * position before the return is where it starts.
     */
    public Action getAnimateInStatsAction() {
        int offY = CloudView.getHiddenY(GameScene.MODE_GAME_OVER);
        // Views are centre-anchored, so adding half the height puts each view's top edge at the
        // hidden line.
        float wordsCorrectLabelOffY = offY + (wordsCorrectLabel.getHeight() * .5f);
        float hintsUsedLabelOffY = offY + (hintsUsedLabel.getHeight() * .5f);

        // The text is set before sizeToFit so the height used for the off-screen offset matches
        // the final text.
        roundNumber.setText("Round " + Game.getGame().getCurrentRoundNumber());
        roundNumber.setAnchorPoint(0.5f, 0.5f);
        roundNumber.sizeToFit();
        float roundNumOffY = offY + (roundNumber.getHeight() * .5f);

        floatingWordsCorrectLabel.setPosition(wordsCorrectLabelPos.x, wordsCorrectLabelOffY);
        floatingHintsUsedLabel.setPosition(hintsUsedLabelPos.x, hintsUsedLabelOffY);

        roundNumber.setPosition(roundNumberPos.x, roundNumOffY);
        return new CompositeAction(
                new CallFunctionAction(new Runnable() {
                    @Override
                    public void run() {
                        scene.insertSubviewBelow(roundNumber, totalScore);
                    }
                }),
                new SequenceAction(
                        new MoveAction(roundNumber, 4/5f, roundNumber.getPosition(), roundNumberPos, roundNumberPos),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                music.play();
                            }
                        }),
                        roundNumber.getGlowAction(.4f, 11f / 30f)
                ),
                new CallFunctionAction(new Runnable() {
                    @Override
                    public void run() {
                        scene.insertSubviewBelow(floatingWordsCorrectLabel, totalScore);
                    }
                }),
                new SequenceAction(
                        new WaitAction(.5f),
                        new MoveAction(floatingWordsCorrectLabel, 11 / 15f, floatingWordsCorrectLabel.getPosition(), wordsCorrectLabelPos, wordsCorrectLabelPos),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                // Drift starts only after the view has landed, so it wobbles
                                // around its target.
                                floatingWordsCorrectLabel.setAnimating(true);
                            }
                        })
                ),
                new SequenceAction(
                        new WaitAction(37 / 30f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.insertSubviewBelow(floatingWordsCorrectValue, scene.getClouds());
                                // The value text is filled from the game at run time, not when the
                                // action is built. sizeToFit on the text and then on its wrapper
                                // keeps the wrapper's size matching the new number.
                                wordsCorrectValue.setText(String.valueOf(Game.getGame().getCorrectWordCount()));
                                wordsCorrectValue.sizeToFit();
                                floatingWordsCorrectValue.sizeToFit();
                                floatingWordsCorrectValue.setPosition(wordsCorrectValuePos);
                                floatingWordsCorrectValue.setScale(0);
                                SoundEffect.getSoundEffectNamed("end_game_scores.ogg").play();
                            }
                        }),
                        new CompositeAction(
                                wordsCorrectValue.getFlashAction(),
                                new SequenceAction(
                                        new ScaleAction(floatingWordsCorrectValue, 2 / 15f, 0, 1.25f),
                                        new CompositeAction(
                                                new ScaleAction(floatingWordsCorrectValue, 2 / 30f, 1.25f, .95f),
                                                new CallFunctionAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ParticleProducer pp = new ParticleProducer("sparks_gold_large.particle");
                                                        ParticleSystem2D particles = scene.getFrontParticles();
                                                        float invertedScale = 1.0f / particles.getScaleX();
                                                        pp.setPosition(floatingWordsCorrectValue.getX() * invertedScale, floatingWordsCorrectValue.getY() * invertedScale);
                                                        scene.bringSubviewToFront(particles);
                                                        particles.addProducer(pp);
                                                    }
                                                })
                                        ),
                                        new ScaleAction(floatingWordsCorrectValue, 2 / 30f, .95f, 1.1f),
                                        new ScaleAction(floatingWordsCorrectValue, 2 / 30f, 1.1f, 1)
                                ),
                                new CallFunctionAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        floatingWordsCorrectValue.setAnimating(true);
                                    }
                                })
                        )
                ),


                new SequenceAction(
                        new WaitAction(43 / 30f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.insertSubviewBelow(floatingBestStreakLabel, totalScore);
                            }
                        }),
                        new MoveAction(floatingBestStreakLabel, 2 / 3f, floatingBestStreakLabel.getPosition(), bestStreakLabelPos, bestStreakLabelPos),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                floatingBestStreakLabel.setAnimating(true);
                            }
                        })
                ),

                new SequenceAction(
                        new WaitAction(56 / 30f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                // The value is placed at its target before being shown. It appears
                                // by growing in place rather than moving.
                                floatingBestStreakValue.setPosition(bestStreakValuePos);
                                scene.insertSubviewAbove(floatingBestStreakValue, floatingBestStreakLabel);
                                bestStreakValue.setText(String.valueOf(Game.getGame().getLongestStreak()));
                                bestStreakValue.sizeToFit();
                                floatingBestStreakValue.sizeToFit();
                            }
                        }),
                        new CompositeAction(
                                bestStreakValue.getGlowAction(),
                                makeWeirdLabelPopAction(floatingBestStreakValue)
                        ),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                floatingBestStreakValue.setAnimating(true);
                            }
                        })
                ),

                new SequenceAction(
                        new WaitAction(49 / 30f),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                scene.insertSubviewBelow(floatingHintsUsedLabel, totalScore);
                            }
                        }),
                        new MoveAction(floatingHintsUsedLabel, 2 / 3f,
                                floatingHintsUsedLabel.getPosition(), hintsUsedLabelPos, hintsUsedLabelPos),
                        new CallFunctionAction(new Runnable() {
                            @Override
                            public void run() {
                                floatingHintsUsedLabel.setAnimating(true);
                            }
                        })
                ),

                new SequenceAction(
                new WaitAction(63 / 30f),
                new CallFunctionAction(new Runnable() {
                    @Override
                    public void run() {
                        floatingHintsUsedValue.setPosition(hintsUsedValuePos);
                        scene.insertSubviewAbove(floatingHintsUsedValue, floatingHintsUsedLabel);
                        hintsUsedValue.setText(String.valueOf(Game.getGame().getHintUsedCount()));
                        hintsUsedValue.sizeToFit();
                        floatingHintsUsedValue.sizeToFit();
                    }
                }),
                new CompositeAction(
                        hintsUsedValue.getGlowAction(),
                        makeWeirdLabelPopAction(floatingHintsUsedValue)
                ),
                new CallFunctionAction(new Runnable() {
                    @Override
                    public void run() {
                        floatingHintsUsedValue.setAnimating(true);
                    }
                })
        ));
    }

    /**
     * A five-step scale pop with total duration 1/10 + .2 + 2/30 + 2/30 + 2/15 = 17/30 s. It goes
     * from 1 up to 1.5, down to .88, back to 1, dips to .88 again and ends at 1.
     */
    private Action makeWeirdLabelPopAction(View view) {
        return new SequenceAction(
                new ScaleAction(view, 1 / 10f, 1f, 1.50f),
                new ScaleAction(view, .2f, 1.50f, .88f),
                new ScaleAction(view, 2 / 30f, .88f, 1f),
                new ScaleAction(view, 2 / 30f, 1f, .88f),
                new ScaleAction(view, 2 / 15f, .88f, 1f)
        );
    }

    /**
     * Opens the services UI only when the listener was registered, which happens only when
     * isAmazonBuild was true.
     */
    private void doLeaderboard() {
        if (gameServicesListener != null) {
            GameServicesManager.showUI();
        }
    }

    /**
     * Buttons are disabled at once so a second tap cannot start another transition. The
     * availability listener is removed so it stops touching the button after leaving. The rest
     * runs on the scene's action runner, which fades the music, builds the button pop-outs and
     * share-image exit, and hands them to the scene's menu transition. That transition also
     * receives the stats drop-out including the title letters.
     */
    protected void doMenu() {
        setEnabledForAllButtons(false);
        if (gameServicesListener != null) {
            GameServicesManager.removeServicesListener(gameServicesListener);
        }
        scene.getActionRunner().addRunnableAction(new Runnable() {
            @Override
            public void run() {
                music.fadeOut();
                // The same Float delay is interleaved between the views passed to the pop-out
                // helper.
                Float delay = 1 / 15f;
                Action buttonsOut = AnimationUtilities.makeGenericPopOutAnimationsAdjustWaitOption(
                        menuButton, true,
                        newGameButton, delay, menuButton, delay, leaderboardButton, delay, removeAdsButton, facebookButton, delay,
                        twitterButton);
                scene.transitionGameOverToMainMenu(new CompositeAction(
                                buttonsOut,
                                getAnimateOutShareImage()
                        ),
                        getAnimateOutStatsAction(true)
                );
                scene.setCurrentScreen(GameScene.SCREEN_MENU);
                scene.attemptToShowRateInterstitial();
            }

        });

    }

    /**
     * Same teardown as doMenu, but the runner step installs a fresh Game in the scene before the
     * transition and switches the scene to gameplay.
     */
    private void doNewGame() {
        setEnabledForAllButtons(false);
        if (gameServicesListener != null) {
            GameServicesManager.removeServicesListener(gameServicesListener);
        }
        scene.getActionRunner().addRunnableAction(new Runnable() {
            @Override
            public void run() {
                music.fadeOut();
                scene.resetForNewGame(new Game());
                scene.transitionGameOverToNewGame();
                scene.setCurrentScreen(GameScene.SCREEN_GAMEPLAY);
            }
        });
    }

    /**
     * Drops the stat views, labels, round number, score label and badge to the hidden cloud line.
     * When alsoDropLetters is true it also drops the eight plain title letters. In parallel the
     * score field falls under gravity and is removed.
     */
    public Action getAnimateOutStatsAction(boolean alsoDropLetters) {
        Action indvidualDropAnims;
        int offY = CloudView.getHiddenY(GameScene.MODE_GAME_OVER);
        if (alsoDropLetters) {
            indvidualDropAnims = AnimationUtilities.makeGenericDropAnimations(offY,
                    floatingHintsUsedValue, floatingHintsUsedLabel,
                    floatingBestStreakValue, floatingBestStreakLabel,
                    floatingWordsCorrectValue, floatingWordsCorrectLabel, roundNumber, totalScore, newHighScoreGroup,
                    plainLetterSprites[0], plainLetterSprites[1], plainLetterSprites[2], plainLetterSprites[3],
                    plainLetterSprites[4], plainLetterSprites[5], plainLetterSprites[6], plainLetterSprites[7]);
        } else {
            indvidualDropAnims = AnimationUtilities.makeGenericDropAnimations(offY,
                    floatingHintsUsedValue, floatingHintsUsedLabel,
                    floatingBestStreakValue, floatingBestStreakLabel,
                    floatingWordsCorrectValue, floatingWordsCorrectLabel, roundNumber, totalScore, newHighScoreGroup);
        }
        // Positions are read when the action is built. A field at y 300 with height 60 falls to
        // 390.
        float finalY = totalScoreField.getY() + totalScoreField.getHeight() * 1.5f;
        return new CompositeAction(
                new SequenceAction(
                        new BallisticMoveAction(totalScoreField, totalScoreField.getX(), totalScoreField.getY(),
                                totalScoreField.getX(), finalY, 0,
                                BallisticMoveAction.GRAVITY),
                        new CommonAction.RemoveFromParentAction(totalScoreField)
                ),
                indvidualDropAnims
        );
    }

    /**
     * Pops the buttons out with 1/12 s between groups and sends the share image out alongside.
     */
    public Action getAnimateOutButtons() {
        Float delay = 1 / 12f;
        Action buttonsOut = AnimationUtilities.makeGenericPopOutAnimationsGeneric(
                newGameButton, delay, menuButton, delay, leaderboardButton, delay, removeAdsButton,
                facebookButton, delay, twitterButton);

        return new CompositeAction(
                buttonsOut,
                getAnimateOutShareImage()
        );
    }

    /**
     * Runs at action time so it reads the share image's live scale. It clears the endless pulse,
     * waits 10/30 s, then scales from the current scale through 1.3 to 0 over 1/6 s.
     */
    private Action getAnimateOutShareImage() {
        return new CallFunctionAction(new Runnable() {
            @Override
            public void run() {
                shareImage.removeAllActions();
                shareImage.addAction(new SequenceAction(
                        new WaitAction(10/30f),
                        new ScaleAction(shareImage, 1/6f, shareImage.getScaleX(), 1.3f,0)
                ));
            }
        });
    }

    /**
     * Uses the same centre and target arrays filled in setupGameOverScreen, so the letters fly
     * from where getAddTextAction placed them.
     */
    public Action getAnimateOutTextAction() {
        return AnimationUtilities.makeGenericTextExplodeAction(letterCenters, letterTargets, letterVerticalVelocityFactors, plainLetterSprites);
    }

    /**
     * Only in the isAmazonBuild case is the leaderboard button tappable, and only when both the
     * request and service availability allow it. Graying follows availability alone, so a disable
     * request with services up leaves it untappable but not grayed.
     */
    protected void setEnabledForAllButtons(boolean enabled) {
        newGameButton.setInteractionEnabled(enabled);
        menuButton.setInteractionEnabled(enabled);
        if (MainApplication.getMainApplication().isAmazonBuild()) {
            boolean leaderboardEnabled;
            leaderboardEnabled = GameServicesManager.getServicesAvailable();
            leaderboardButton.setInteractionEnabled(enabled && leaderboardEnabled);
            leaderboardButton.setGrayButtonOnDisabled(!leaderboardEnabled);
        }

        removeAdsButton.setInteractionEnabled(enabled);
        facebookButton.setInteractionEnabled(enabled);
        twitterButton.setInteractionEnabled(enabled);
    }

    private void doRemoveAds() {
         MainApplication.getMainApplication().buyNow();
    }

    /**
     * Builds the wall post from the current game's score and correct-word count. The plural "s" is
     * dropped only for exactly 1, so 0 reads "0 points" and 1 reads "1 point".
     */
    private void shareFacebook() {
        int score = Game.getGame().getScore();
        int wordsGuessed = Game.getGame().getCorrectWordCount();
        FacebookInterface.postToWall(
                "I earned " + score + " point" + (score == 1 ? "" : "s") +
                        " in Wordsplosion by guessing " + wordsGuessed + " word" + (wordsGuessed == 1 ? "" : "s") + ".",
                "Download the game for FREE to try and beat ME!",
                "The fast-paced word game that always keeps you guessing.",
                "http://www.samplestudio.example/redir/wordsplosion_facebook_download.html",
                "http://www.samplestudio.example/files/facebook/ws_icon_stylized.png",
                "Like Sample Studio",
                "http://www.samplestudio.example/redir/wordsplosion_android_facebook_wall.html"
        );
    }

    /**
     * Builds a twitter.com share link with url, text and related query parameters and opens it.
     * %23 in the text is the percent-encoded '#'.
     */
    private void shareTwitter() {
        int score = Game.getGame().getScore();
        int wordsGuessed = Game.getGame().getCorrectWordCount();
        String text = "Just played %23Wordsplosion and got " +
                score + " point" + (score == 1 ? "" : "s") + " by guessing " + wordsGuessed + " word" + (wordsGuessed == 1 ? "" : "s") + ".  Try to beat me!";
        String related = "SampleStudio";
        String url = "http://www.samplestudio.example/redir/ws_android_share_twitter.html";
        ConcreteApplication.getConcreteApplication().gotoURL("https://twitter.com/share?url=" + url + "&text=" + text + "&related=" + related);
    }

    /**
     * One listener serves every button and dispatches on the tag set in the constructor. A tag
     * with no case does nothing.
     */
    private Button.Listener listener = new Button.Listener() {
        @Override
        public void buttonClicked(Button b) {
            switch (b.tag) {
            case MENU_BUTTON:
                doMenu();
                break;
            case NEW_GAME_BUTTON:
                doNewGame();
                break;

            case LEADERBOARD_BUTTON:
                doLeaderboard();
                break;
            case REMOVE_ADS_BUTTON:
                doRemoveAds();
                break;
            case FACEBOOK_BUTTON:
                shareFacebook();
                break;
            case TWITTER_BUTTON:
                shareTwitter();
                break;
            }
        }
    };
	/**
	 * The null check guards calls made before the button is created.
	 */
	public void adjustLayoutForRemovingAds() {
		if (removeAdsButton != null) {
			removeAdsButton.setVisible(false);
		}
	}
}
