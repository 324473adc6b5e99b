/*
 * Shows a letter orb that follows a finger from a Source and lands in a Target or flies back.
 * beginDragging places the orb and starts a short move toward the touch. touchMoved re-picks the
 * target on every move and either steers that move or sets the position. touchEnded lets the
 * chosen target accept or refuse the letter. The constructor registers the letter as a game and
 * round listener, so a round change, a submitted guess, a win or a loss cancels the drag. The
 * letter is also registered as an inverse-squish item, whose squish factor multiplies its vertical
 * scale.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

/**
 * A letter being dragged from a source towards one of several targets.
 */
public class DraggedLetter extends View implements Game.Listener,
        Round.Listener, InverseSquishable {
    public static final int DRAG_DISTANCE = 16;

    /**
     * Shared by every instance: pop-off plays when a drag starts, and pop-in plays when the letter
     * lands at its source or its target.
     */
    private static final SoundEffect popinSound = SoundEffect.getSoundEffectNamed("letter_pop_in.ogg");
    private static final SoundEffect popoffSound = SoundEffect.getSoundEffectNamed("letter_pop_off.ogg");

    /**
     * Supplies the rectangle the letter starts from and returns to. On return the source is asked
     * ShouldAnimateBack, then told Will and, after the animation, Did. On acceptance it gets
     * WillBeAccepted before the flight and WasAccepted after it.
     */
    public interface Source {
        float getSourceXForLetter(DraggedLetter draggedLetter);

        float getSourceYForLetter(DraggedLetter draggedLetter);

        float getSourceWidthForLetter(DraggedLetter draggedLetter);

        float getSourceHeightForLetter(DraggedLetter draggedLetter);

        boolean draggedLetterShouldAnimateBackToSource(DraggedLetter draggedLetter);

        void draggedLetterWillAnimateBackToSource(DraggedLetter draggedLetter);

        void draggedLetterDidAnimateBackToSource(DraggedLetter draggedLetter);

        void draggedLetterWillBeAccepted(DraggedLetter draggedLetter);

        void draggedLetterWasAccepted(DraggedLetter draggedLetter);
    }

    /**
     * willAcceptDraggedLetter is polled on every move to choose the target. acceptDraggedLetter
     * gives the final answer on release. didAcceptDraggedLetter follows as soon as the flight is
     * queued, and draggedLetterDidAnimateToTarget comes when the flight ends.
     */
    public interface Target {
        float getTargetXForLetter(DraggedLetter draggedLetter);

        float getTargetYForLetter(DraggedLetter draggedLetter);

        float getTargetWidthForLetter(DraggedLetter draggedLetter);

        float getTargetHeightForLetter(DraggedLetter draggedLetter);

        boolean willAcceptDraggedLetter(DraggedLetter draggedLetter, float x, float y);

        boolean acceptDraggedLetter(DraggedLetter draggedLetter, float x, float y);

        void didAcceptDraggedLetter(DraggedLetter draggedLetter, float x, float y);

        void draggedLetterDidAnimateToTarget(DraggedLetter draggedLetter);
    }

    private ImageView background;
    private Label letter;

    private Source source;
    private Target[] targets;
    /**
     * Result of the latest findTarget call; null when no target would take the letter at that
     * point.
     */
    private Target target;

    private GameScene gameScene;
    /**
     * Non-null only while the opening move toward the finger runs; it is cleared by the callback
     * queued in beginDragging.
     */
    private RetargetableMoveAction initialMoveUpAction;

    /**
     * Set only by cancel; afterwards touch moves and the touch end are ignored.
     */
    private boolean canceled;
    /**
     * Kept so the listener is removed from the same round it was added to, even after the game has
     * moved to a new one.
     */
    private Round round;
    /**
     * Added to every touch y, both for the letter's position and for the target tests, so the orb
     * sits apart from the finger.
     */
    private int touchOffset;

    public DraggedLetter(GameScene gameScene, String letter, Source source,
            Target[] targets) {
        this.gameScene = gameScene;
        setAnchorPoint(.5f, .5f);
        background = new ImageView("orb_purple.ctx");
        this.letter = new Label("GameScene.DraggedLetter.label");
        this.letter.setText(letter);
        this.letter.setAlignment(AnchorAlignment.MIDDLE_CENTER);
        addSubview(background);
        addSubview(this.letter);
        this.source = source;
        this.targets = targets;
        setupDraggedLetter();
        setInteractionEnabled(false);
        Game game = Game.getGame();
        game.addListener(this);
        this.round = game.getCurrentRound();
        this.round.addListener(this);
        // Listeners are removed again in touchEnded or cancel, and the squish item in the
        // callbacks that end each landing animation.
        gameScene.addInverseSquishItem(this);
    }

    private void setupDraggedLetter() {
        Dictionary props = Layout.getDefaultProperties().getChildDictionary(
                "GameScene.DraggedLetter", false);
        // The label takes the orb's size before the view is sized to fit, so the two stay centered
        // on each other.
        letter.setSize(background.getWidth(), background.getHeight());
        sizeToFit();
        letter.setPosition(Utilities.getPoint(props, "labelOffset"));
        letter.setAnchorPoint(.5f, .5f);
        letter.setScale(props.getFloat("labelScale"));
        touchOffset = Utilities.getIntYValue(props, "touchOffset");
    }

    public String getLetter() {
        return letter.getText().toString();
    }

    /**
     * The first target in array order that says yes wins, so earlier targets take priority. The
     * field briefly holds each candidate during the loop and is null if none, or an empty array,
     * agrees.
     */
    private void findTarget(float x, float y) {
        for (int i = 0; i < this.targets.length; i++) {
            this.target = this.targets[i];
            if (this.target.willAcceptDraggedLetter(this, x, y)) {
                // We found an acceptable target; we'll keep using it.
                return;
            }
        }
        // We couldn't find a target to accept this letter, so we'll
        // have to animate back to our source
        this.target = null;
    }

    /**
     * A target is looked up at once, so a release without any movement can still be accepted. With
     * interpolateFromSource the orb starts at the centre of the source rectangle and grows while
     * it moves. For example, a source 40 wide and an orb 80 wide start at scale 0.5 and reach 1
     * after 0.15 s.
     */
    public void beginDragging(Touch touch, TouchEvent event, boolean interpolateFromSource) {
        popoffSound.play();
        Point location = touch.getPosition();
        float x = location.x, y = location.y + touchOffset;
        findTarget(x, y);
        if (interpolateFromSource) {
            float sourceX = this.source.getSourceXForLetter(this);
            float sourceY = this.source.getSourceYForLetter(this);
            float sourceWidth = this.source.getSourceWidthForLetter(this);
            float sourceHeight = this.source.getSourceHeightForLetter(this);
            // Centre of the source rectangle: x + width/2 and y + height/2.
            this.setPosition(sourceX + .5f * sourceWidth, sourceY + .5f * sourceHeight);
        }
        this.initialMoveUpAction = new RetargetableMoveAction(.15f, this, getX(), getY(), x, y);
        Action action;
        if (interpolateFromSource) {
            this.setOpacity(1.0f);
            float proportion = this.source.getSourceWidthForLetter(this) / this.getWidth();
            action = new CompositeAction(this.initialMoveUpAction, new ScaleAction(this, .15f, proportion, 1.0f));
        } else {
            action = this.initialMoveUpAction;
        }
        // Once the opening move ends, the field is cleared so later moves set the position
        // directly.
        this.addAction(new SequenceAction(action,
                new CallFunctionAction(new Runnable() {
                    public void run() {
                        DraggedLetter.this.initialMoveUpAction = null;
                    }
                })));
        // Highlights the slots that can take this letter's first character; the '\0' passed after
        // the drag ends clears them.
        MainApplication.getMainApplication().getCurrentGameScene().getGuessInput().highlightAvailableLocations(getLetter().charAt(0));
    }

    @Override
    public boolean touchMoved(Touch touch, TouchEvent event) {
        if (!this.canceled) {
            Point location = touch.getPosition();
            float x = location.x, y = location.y + touchOffset;
            findTarget(x, y);
            // Moving the end point lets the short opening animation follow the finger instead of
            // jumping when it finishes.
            if (this.initialMoveUpAction != null) {
                this.initialMoveUpAction.retarget(x, y);
            } else {
                this.setPosition(x, y);
            }
        }
        return true;
    }

    @Override
    public boolean touchEnded(Touch touch, TouchEvent event) {
        if (!this.canceled) {
            // The drag is over, so later game or round events must no longer cancel it.
            Game.getGame().removeListener(this);
            round.removeListener(this);
            Point location = touch.getPosition();
            float x = location.x, y = location.y + touchOffset;
            // With no target the letter goes back, and a target that refuses at the release point
            // also sends it back.
            if (this.target == null || !this.target.acceptDraggedLetter(this, x, y)) {
                // This letter wasn't accepted. Animate back to where it came
                // from.
                animateBackToSource();
            } else {
                // This letter was accepted. Zoom into the target.
                animateToTarget();
                // Runs after the flight is queued and after the source's
                // draggedLetterWillBeAccepted, but before the flight ends.
                this.target.didAcceptDraggedLetter(this, x, y);
            }
            MainApplication.getMainApplication().getCurrentGameScene().getGuessInput().highlightAvailableLocations('\0');
        }
        return true;
    }

    @Override
    public boolean touchCanceled(Touch touch, TouchEvent event) {
        this.cancel();
        return true;
    }

    /**
     * Runs at most once, because of the flag. It is reached from touchCanceled and from every game
     * and round event handled here.
     */
    private void cancel() {
        if (!this.canceled) {
            this.canceled = true;
            animateBackToSource();
            Game.getGame().removeListener(this);
            round.removeListener(this);
            MainApplication.getMainApplication().getCurrentGameScene().getGuessInput().highlightAvailableLocations('\0');
        }
    }

    /**
     * If the source declines, no animation is added and the letter stays where it is.
     */
    private void animateBackToSource() {
        if (this.source.draggedLetterShouldAnimateBackToSource(this)) {
            this.source.draggedLetterWillAnimateBackToSource(this);
            float targetX = source.getSourceXForLetter(this);
            float targetY = source.getSourceYForLetter(this);
            float targetWidth = source.getSourceWidthForLetter(this);
            float targetHeight = source.getSourceHeightForLetter(this);
            float startScale = getScaleX();
            // Shrinks from whatever scale the orb has now, so its width ends equal to the source
            // width; for example 40 / 80 gives 0.5.
            float endScale = targetWidth / getWidth();

            float endX = targetX + .5f * targetWidth, endY = targetY + .5f * targetHeight;

            // Move and scale run together for 0.4 s toward the centre of the source rectangle.
            // Removal and notification wait until both are done.
            this.addAction(new SequenceAction(new CompositeAction(
                    new MoveAction(this, .4f,
                            new float[][] { new float[] { 0, endX, endX },
                                    new float[] { 0, endY, endY } },
                            BezierActionOffsetType.FIRST_POINT_UNKNOWN),
                    new ScaleAction(this, .4f, startScale, endScale)),
                    new CallFunctionAction(new Runnable() {
                        @Override
                        public void run() {
                            // Dropped from the squish list before leaving the view tree; the
                            // source hears about it last, after the sound.
                            gameScene.removeInverseSquishItem(DraggedLetter.this);
                            removeFromParent();
                            popinSound.play();
                            source.draggedLetterDidAnimateBackToSource(DraggedLetter.this);
                        }
                    })));
        }
    }

    /**
     * Faster than the return (0.1 s), and the orb fades to nothing while it shrinks to the
     * target's width.
     */
    private void animateToTarget() {
        this.source.draggedLetterWillBeAccepted(this);
        float targetX = target.getTargetXForLetter(this);
        float targetY = target.getTargetYForLetter(this);
        float targetWidth = target.getTargetWidthForLetter(this);
        float targetHeight = target.getTargetHeightForLetter(this);
        float startScale = getScaleX();
        float endScale = targetWidth / getWidth();

        float endX = targetX + .5f * targetWidth, endY = targetY + .5f * targetHeight;

        this.addAction(new SequenceAction(new CompositeAction(new MoveAction(
                this, .1f,
                new float[][] { new float[] { 0, endX, endX },
                        new float[] { 0, endY, endY } },
                BezierActionOffsetType.FIRST_POINT_UNKNOWN), new ScaleAction(
                this, .1f, startScale, endScale), new FadeAction(this, .1f,
                0.0f)), new CallFunctionAction(new Runnable() {
            @Override
            public void run() {
                gameScene.removeInverseSquishItem(DraggedLetter.this);
                removeFromParent();
                // The target is told before the source, so the source's draggedLetterWasAccepted
                // sees a finished landing.
                target.draggedLetterDidAnimateToTarget(DraggedLetter.this);
                source.draggedLetterWasAccepted(DraggedLetter.this);
                popinSound.play();
            }
        })));
    }

    /**
     * A two-point Bezier from start to end that writes each interpolated point to the view.
     * retarget replaces only the end point, so later frames move from the original start toward
     * the new end. For example, with a start of (0,0) and an end changed from (100,0) to (100,50)
     * halfway through, the next frame lands near (50,25).
     */
    private static class RetargetableMoveAction extends BezierAction {
        private View myView;

        public RetargetableMoveAction(float duration, View view,
                float startX, float startY, float endX, float endY) {
            super(duration, new float[][] { new float[] { startX, endX },
                    new float[] { startY, endY } });
            this.myView = view;
        }

        public void retarget(float newEndX, float newEndY) {
            // controlPoints is indexed [axis][point]; point 1 is the end.
            this.controlPoints[0][1] = newEndX;
            this.controlPoints[1][1] = newEndY;
        }

        @Override
        protected void update(float[] values) {
            myView.setPosition(values[0], values[1]);
        }
    }

    /**
     * Any change of round, submitted guess, win or loss while the letter is held sends it back
     * through cancel.
     */
    @Override
    public void roundChanged(Game game, Round oldRound, Round newRound) {
        cancel();
    }

    public Source getSource() {
        return source;
    }

    public Target getTarget() {
        return target;
    }

    @Override
    public void guessSubmitted(Round round, String guess) {
        cancel();
    }

    @Override
    public void roundWon(Round round) {
        cancel();
    }

    @Override
    public void roundLost(Round round) {
        cancel();
    }

    /**
     * The drawn vertical scale is always normalScaleY * curSquishAmount; for example scale 1 with
     * squish 0.8 draws at 0.8.
     */
    float curSquishAmount = 1.0f;
    float normalScaleY = 1.0f;
    @Override
    public void setSquishAmount(float squishAmount) {
        this.curSquishAmount = squishAmount;
        super.setScaleY(normalScaleY * squishAmount);
    }

    @Override
    public float getSquishAmount() {
        return curSquishAmount;
    }

    @Override
    public void setScale(float newScaleX, float newScaleY) {
        normalScaleY = newScaleY;
        super.setScale(newScaleX, curSquishAmount * newScaleY);
    }

    @Override
    public void setScale(float scaleFactor) {
        normalScaleY = scaleFactor;
        super.setScale(scaleFactor, curSquishAmount * scaleFactor);
    }

    @Override
    public void setScaleY(float newScaleY) {
        normalScaleY = newScaleY;
        super.setScaleY(curSquishAmount * newScaleY);
    }

    @Override
    public float getScaleY() {
        return normalScaleY;
    }
}
