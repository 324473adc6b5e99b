/*
 * Shows and edits a five-slot guess row: slot 0 holds the secret word's first letter (loadState
 * writes it), and only slots 1–4 get a cursor or accept typed, dragged or dropped letters. Key
 * presses and backspace write through setLetter at cursorPos and then move the cursor; taps move
 * the cursor, and drags lift a letter out as an InputDraggedLetter that can be dropped on another
 * slot or elsewhere. The letters array, cursorPos and lastDragPos are shared across the input,
 * touch and drag paths. The submit action removes the letter layer and clears saveLetters; the
 * animate-in action and resetView put the layer back and turn saving on again.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Mask;
import com.welronix.ui.view.MaskedView;
import com.welronix.util.Dictionary;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.misc.AnalyticsHelper;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.Arrays;
import java.util.Vector;

public class GuessInputView extends View implements DraggedLetter.Target, DraggedLetter.Source, InverseSquishable
{
    /**
     * Persisted form of the row: the cursor position plus the five slot characters, held as
     * Integer codes so they can be written as a property-list array.
     */
    public static class SavedInfo implements PLSavable
    {
        public int cursorPos;
        public Integer [] letters;

        public SavedInfo()
        {
            letters = new Integer [5];
        }

        public void saveState(PLStateSaver stateSaver) throws StateSaverException
        {
            stateSaver.putArray("letters", letters);
            stateSaver.putInt("cursorPos", cursorPos);
        }

        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            // Reads exactly letters.length entries, so the stored array must hold at least five.
            Object [] objLetters = loader.getRequiredArray("letters");
            for (int i = 0; i < letters.length; i++) {
                // An entry that cannot be converted falls back to 0, the code used for an empty
                // slot.
                letters[i] = PropertyListFetcher.convertToInt(objLetters[i], 0);
            }
            cursorPos = loader.getInt("cursorPos");
            // Clamped to 1..5, where 5 means the cursor is past the last slot.
            if (cursorPos < 1) {
                cursorPos = 1;
            }
            if (cursorPos > 5) {
                cursorPos = 5;
            }
        }

        /**
         * Copies chars.length entries, so the source array must be no longer than five.
         */
        public void setChar(char [] chars)
        {
            for (int i = 0; i < chars.length; i++) {
                letters[i] = (int)chars[i];
            }
        }

        /**
         * Unboxes each entry, so every letter must already be set by setChar, clearLetters or
         * initWithStateLoader.
         */
        public void getChar(char [] chars)
        {
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char)letters[i].intValue();
            }
        }

        public void clearLetters()
        {
            for (int i = 0; i < letters.length; i++) {
                letters[i] = 0;
            }
        }
    }

    /**
     * Called by setLetter only when a slot's character actually changes and the caller asks for
     * notification.
     */
    public static interface Listener
    {
        public void inputChanged(GuessInputView v);
    }

    /**
     * Horizontal distance between slot centres. It is also the divisor that maps a touch or drop x
     * to a slot index.
     */
    private int letterSpacing;
    /**
     * Read as a Y value from the layout, but added to x before dividing by letterSpacing when
     * hit-testing slots.
     */
    private int touchOffset;
    /**
     * Index 0 is never created; only slots 1–4 have a cursor.
     */
    private Cursor[] cursor = new Cursor[5];
    private LetterHolder[] letterHolders = new LetterHolder[5];
    /**
     * Ranges over 1..5. The value 5 means no slot is selected and no cursor is drawn.
     */
    private int cursorPos = 1;
    /**
     * A character of 0 marks an empty slot.
     */
    private char[] letters = new char[5];
    private Vector<Listener> listeners = new Vector<Listener>();
    private GameScene gameScene;

    /**
     * Records what a backspace removed and when, so the next letter typed into that slot can be
     * logged with the delay.
     */
    private static class DeleteInfo
    {
        public long deleteTime;
        public char original;
    }

    private final DeleteInfo [] deleteInfo = new DeleteInfo[5];

    private ImageView background;
    private ImageView glowingBackground;
    /**
     * Holds the letter holders clipped by the mask. The submit action removes it and
     * restoreLettersAfterGuess reinserts it.
     */
    private MaskedView maskedView;
    private ImageView overlay;
    private Mask mask;

    public GuessInputView(GameScene scene) {
        gameScene = scene;

        background = new ImageView("word_input_background.ctx");
        addSubview(background);

        glowingBackground = new ImageView("word_input_launch_glow.ctx");

        maskedView = new MaskedView(true);
        maskedView.setInteractionEnabled(false);
        addSubview(maskedView);

        overlay = new ImageView("word_input_overlay.ctx");
        addSubview(overlay);

        // Each slot gets a letter holder and a delete record. Only slots 1–4 get a cursor, and
        // holder 0 is built with the true flag.
        for (int i = 0; i < 5; i++) {
            if (i != 0) {
                cursor[i] = new Cursor(this, i);
            }
            letterHolders[i] = new LetterHolder(i == 0);
            maskedView.addSubview(letterHolders[i]);
            deleteInfo[i] = new DeleteInfo();
        }

        setupGuessInputView();
        setAnchorPoint(0.5f, 0.5f);
        
        scene.addInverseSquishItem(this);
    }

    private void setupGuessInputView() {
        Dictionary layoutProperties = Layout.getDefaultProperties();
        Dictionary settings = layoutProperties.getChildDictionary("GameScene.GuessInputView", false);

        setPosition(Utilities.getPoint(settings, "pos"));

        // The mask points come in scene coordinates and are shifted by this view's position to
        // become local, so setPosition must run first. For example, with the view at (100, 50), a
        // point at (130, 60) becomes (30, 10).
        Point[] points = Utilities.loadPointsArray("GameScene.GuessInputView.mask");
        int myX = (int) getX();
        int myY = (int) getY();
        for (Point p : points) {
            p.offset(-myX, -myY);
        }
        mask = new Mask(points);
        // Inserted at index 0, below the background.
        insertSubview(mask, 0);

        setSize(background.getSize());

        glowingBackground.setPosition(Utilities.getPoint(settings, "glowingBackgroundOffset"));
        overlay.setPosition(Utilities.getPoint(settings, "overlayOffset"));

        letterSpacing = Utilities.getIntXValue(settings, "letterSpacing");

        Point letterOffset = Utilities.getPoint(settings, "letterOffset");
        for (int i = 0; i < letterHolders.length; i++) {
            // Slot i is centred at letterOffset.x + i × letterSpacing. With an offset of 20 and a
            // spacing of 40, slot 3 sits at x = 140.
            letterHolders[i].setPosition(letterOffset.x + letterSpacing * i, letterOffset.y);
            letterHolders[i].setAnchorPoint(0.5f, 0.5f);
        }

        touchOffset = Utilities.getIntYValue(settings, "touchOffset");
    }

    /**
     * Only clamps from below. The cursor on the old slot is hidden and the one on the new slot is
     * shown when that slot is in 1..4; a value of 5 shows no cursor.
     */
    public void setCursorPos(int newPos) {
        if (newPos < 1) {
            newPos = 1;
        }
        if (cursorPos >= 1 && cursorPos < 5) {
            cursor[cursorPos].setCursorVisible(false);
        }
        cursorPos = newPos;
        if (cursorPos >= 1 && cursorPos < 5) {
            cursor[cursorPos].setCursorVisible(true);
        }
    }

    public void advanceCursor() {
        if (cursorPos >= 5) {
            return;
        }

        boolean set = false;

        // Get the first empty slot. If there isn't one, get the first slot which is not a known correct letter.
        for (int i = cursorPos + 1; i < letters.length; i++) {
            if (letters[i] == 0) {
                setCursorPos(i);
                set = true;
                break;
            }
        }
        // Second pass: no later slot is empty, so take the first later slot that does not already
        // hold its known correct letter. With the cursor on 1, slots 2–4 filled and slot 2 holding
        // a known correct letter, the cursor goes to 3.
        if (!set) {
            Round currentRound = Game.getGame().getCurrentRound();
            boolean knownLetters[] = currentRound.getKnownLetters();
            String secretWord = currentRound.getSecretWord();

            for (int i = cursorPos + 1; i < letters.length; i++) {
                boolean skip = knownLetters[i] && letters[i] == secretWord.charAt(i);
                if (!skip) {
                    setCursorPos(i);
                    set = true;
                    break;
                }
            }
        }

        // Fallback: step forward one slot. From slot 4 there is no later slot to scan, so the
        // cursor becomes 5.
        if (!set) {
            setCursorPos(cursorPos + 1);
        }
    }

    /**
     * Moves back to the nearest earlier slot, not below 1, that does not hold its known correct
     * letter. If every earlier slot does, it steps back one slot.
     */
    public void unadvanceCursor() {
        if (cursorPos <= 1) {
            return;
        }
        Round currentRound = Game.getGame().getCurrentRound();
        boolean knownLetters[] = currentRound.getKnownLetters();
        String secretWord = currentRound.getSecretWord();

        boolean set = false;

        for (int i = cursorPos - 1; i >= 1; i--) {
            if (!knownLetters[i] || letters[i] != secretWord.charAt(i)) {
                setCursorPos(i);
                set = true;
                break;
            }
        }
        if (!set) {
            setCursorPos(cursorPos - 1);
        }
    }

    public void addListener(Listener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(Listener listener) {
        listeners.removeElement(listener);
    }

    public void setLetter(int pos, char c, boolean animate, boolean notifyListeners) {
        // Clearing slot 1 arms shouldSkipFirst, so pressedKey then ignores a single press of the
        // slot-0 letter while the cursor is on slot 1.
        if (pos == 1 && c == 0) {
            shouldSkipFirst = true;
        }

        // Computed before the write, so listeners hear only of real changes.
        boolean change = letters[pos] != c;
        letters[pos] = c;

        // The holder also receives the main word display's known letter for this index.
        letterHolders[pos].setCharacter(c, animate, gameScene.getMainWordDisplay().getKnownLetterAtIndex(pos));
        // Fires only when a slot emptied by backspace receives a non-zero letter. The delay is the
        // elapsed time in whole seconds, passed through roundDynamic.
        if (deleteInfo[pos].original != 0 && c != 0) {
            AnalyticsHelper.logAnalyticsEvent("Backspace Used", Utilities.makeHashtableWithObjectsAndKeys(String.valueOf(pos), "pos",
                                                                                                          String.valueOf(deleteInfo[pos].original), "original",
                                                                                                          String.valueOf(c), "new",
                                                                                                          String.valueOf(MathUtilities.roundDynamic((int) ((System.currentTimeMillis() - deleteInfo[pos].deleteTime) / 1000))), "delay"));
        }
        // Cleared on every write, including the clearing write inside pressedBackspace. That is
        // why pressedBackspace stores original only after calling setLetter.
        deleteInfo[pos].original = 0;

        if (change) {
            if (notifyListeners) {
                for (Listener listener : listeners) {
                    listener.inputChanged(this);
                }
            }
        }
    }

    public char getLetter(int i) {
        return letters[i];
    }

    /**
     * Ignored when the cursor is at 5, past the last slot.
     */
    public void pressedKey(char c) {
        if (cursorPos == 1 && shouldSkipFirst && c == letters[0]) {
            shouldSkipFirst = false;
            return;
        }

        if (cursorPos < 5) {
            setLetter(cursorPos, c, true, true);
            advanceCursor();
            // Typing leaves delete-first mode, so the next backspace moves back before it clears.
            deleteModeDeleteFirst = false;
        }
    }

    /**
     * In delete-first mode, set by tapping a slot, backspace clears the slot under the cursor and
     * then moves back. Otherwise it moves back first and then clears. For example, with letters in
     * slots 1–2 and the cursor on 3, backspace clears slot 2. After a tap on slot 3, it clears
     * slot 3 itself. At cursorPos 5 in delete-first mode, nothing is cleared and the cursor only
     * moves back.
     */
    public void pressedBackspace() {
        Analytics.logEvent("Button Tapped", "Game Screen - Backspace", "identifier");

        if (deleteModeDeleteFirst) {
            if(cursorPos < 5){
                char originalContent = letters[cursorPos];
                deleteInfo[cursorPos].deleteTime = System.currentTimeMillis();
                setLetter(cursorPos, (char) 0, true, true);
                deleteInfo[cursorPos].original = originalContent;
            }
            if(cursorPos > 1){
                unadvanceCursor();
            }
        } else {
            if(cursorPos > 1){
                unadvanceCursor();
            }
            if(cursorPos < 5){
                char originalContent = letters[cursorPos];
                deleteInfo[cursorPos].deleteTime = System.currentTimeMillis();
                setLetter(cursorPos, (char) 0, true, true);
                deleteInfo[cursorPos].original = originalContent;
            }
        }
    }

    /**
     * Slot 0 is cleared too. Only the slot-4 write may notify, so listeners get at most one
     * inputChanged call, and none if slot 4 was already empty.
     */
    public void clear() {
        for (int i = 0; i < 5; i++) {
            setLetter(i, (char) 0, false, i == 4);
        }
        setCursorPos(1);
    }

    /**
     * Always five characters long, with NUL characters in the empty slots.
     */
    public String getText() {
        return new String(letters);
    }

    /**
     * Turns off saveLetters, adds the glow at child index 1 and makes the letters glow. It then
     * fades the glow out while moving the letter layer along a Bezier path whose second control
     * row ends at −myHeight, and removes both views. Durations are written as fractions of 0.6.
     */
    public Action getSubmitAction() {
        float myHeight = getHeight();
        return new SequenceAction(new CallFunctionAction(new Runnable() {
            public void run() {
                saveLetters = false;
                insertSubview(glowingBackground, 1);

                glowingBackground.setOpacity(1.0f);
                for (int i = 0; i < 5; i++) {
                    letterHolders[i].setGlowing(true);
                }
            }
        }), new CompositeAction(new SequenceAction(new FadeAction(glowingBackground, 0.35f/0.6f, 0),
                                                   new CommonAction.RemoveFromParentAction(glowingBackground)),
                                new SequenceAction(new MoveAction(maskedView, 0.2f/0.6f,
                                                                  new float[][]{
                                                {0, 0, 0, 0},
                                                {0, 0.1f * myHeight, 0, -myHeight}
                                                }, BezierActionOffsetType.ABSOLUTE),
                                                   new CommonAction.RemoveFromParentAction(maskedView))));
    }

    /**
     * First calls restoreLettersAfterGuess, which zero-scales every holder, then grows each holder
     * through the scale values 0, 1, 1.2, 1. Each slot waits i × 0.15 s before it starts, so slot
     * 4 begins at 0.6 s.
     */
    public Action getAnimateInAction() {
        Action restoreAction = new CallFunctionAction(new Runnable() {
            public void run() {
                restoreLettersAfterGuess();
                SoundEffect.getSoundEffectNamed("pop_5x.ogg").play();
            }
        });

        Vector<Action> actions = new Vector<Action>();
        for (int i = 0; i < letterHolders.length; i++) {
            Action scale = new ScaleAction(letterHolders[i], 0.2f/0.6f, 0, 1, 1.2f, 1);
            if (i == 0) {
                actions.addElement(scale);
            } else {
                actions.addElement(new SequenceAction(new WaitAction(i * 0.15f), scale));
            }
        }
        Action letterActions = new CompositeAction(actions);
        return new SequenceAction(restoreAction, letterActions);
    }

    private boolean shouldSkipFirst;

    /**
     * The submit action removed maskedView. Reinserting it at index 2 puts it back between the
     * background (index 1, above the mask at 0) and the overlay, which is where the constructor
     * placed it.
     */
    private void restoreLettersAfterGuess() {
        saveLetters = true;
        shouldSkipFirst = true;
        if (maskedView.getParentNode() == null) {
            insertSubview(maskedView, 2);
        }
        maskedView.setPosition(0, 0);
        for (int i = 0; i < 5; i++) {
            letterHolders[i].setGlowing(false);
            letterHolders[i].setScale(0);
        }
    }

    /**
     * Same restore as after a guess, but the holders are set straight to full scale with no
     * animation.
     */
    public void resetView() {
        restoreLettersAfterGuess();
        for (int i = 0; i < 5; i++) {
            letterHolders[i].setScale(1);
        }
    }

    /**
     * Slot chosen by the last willAcceptDraggedLetter call, or −1 when there is none. The target
     * getters index letterHolders with it, so they rely on a preceding accepted position.
     */
    private int lastDragPos = -1;

    /**
     * These static scratch points are shared by every instance and are overwritten on each touch
     * or conversion.
     */
    private static final Point startPoint = new Point(0, 0);
    private static final Point tempPoint = new Point(0, 0);

    private boolean dragging;
    private DraggedLetter draggedLetter;

    private int touchedLetter;

    public boolean touchBegan(Touch t, TouchEvent event) {
        t.getPositionInView(this, startPoint);
        dragging = false;

        t.getPositionInView(this, tempPoint);
        // The slot index is (x + touchOffset) / letterSpacing, truncated and clamped to 0..4. With
        // a spacing of 40, an offset of 20 and x = 65, the index is 85 / 40 = 2.
        int touched = (int) ((tempPoint.x + touchOffset) / letterSpacing);
        if (touched < 0) {
            touched = 0;
        }
        if (touched >= 5) {
            touched = 4;
        }
        touchedLetter = touched;

        return true;
    }

    public boolean touchMoved(Touch t, TouchEvent event) {
        // A drag starts only from a filled slot other than 0, and only after the touch moves more
        // than 16 density-scaled units on either axis.
        if (!dragging && letters[touchedLetter] != 0 && touchedLetter > 0) {
            t.getPositionInView(this, tempPoint);
            if (Math.abs(tempPoint.x - startPoint.x) > 16 * MainApplication.densityFactor ||
                Math.abs(tempPoint.y - startPoint.y) > 16 * MainApplication.densityFactor) {
                dragging = true;
                GameScene gs = (GameScene) getScene();
                draggedLetter = new InputDraggedLetter(gs, new String(letters, touchedLetter, 1), this, gs.getDragTargets(), touchedLetter);
                // The slot is emptied silently here. The drop handlers or
                // draggedLetterShouldAnimateBackToSource decide what is written next.
                setLetter(touchedLetter, (char) 0, false, false);
                draggedLetter.setAnchorPoint(0.5f, 0.5f);
                getScene().addSubview(draggedLetter);
                draggedLetter.beginDragging(t, event, true);
                AnalyticsHelper.logAnalyticsEvent("Letter Dragged", Utilities.makeHashtableWithObjectsAndKeys("InputLetter", "type"));
            }
        } else if (dragging) {
            draggedLetter.touchMoved(t, event);
        }
        return true;
    }

    /**
     * A tap with x > 0 moves the cursor to the tapped slot, clamped to 1..4, and turns on
     * delete-first mode for backspace.
     */
    public boolean touchEnded(Touch t, TouchEvent event) {
        if (!dragging) {
            t.getPositionInView(this, tempPoint);
            if (tempPoint.x > 0) {
                int newCursorPos = (int) ((tempPoint.x + touchOffset) / letterSpacing);
                if (newCursorPos < 1) {
                    newCursorPos = 1;
                }
                if (newCursorPos >= 5) {
                    newCursorPos = 4;
                }
                setCursorPos(newCursorPos);
                deleteModeDeleteFirst = true;
            }
        } else {
            draggedLetter.touchEnded(t, event);
        }

        touchedLetter = -1;
        return true;
    }

    /**
     * Resets the drag bookkeeping only when a dragged letter exists.
     */
    public boolean touchCanceled(Touch t, TouchEvent event) {
        if (draggedLetter != null) {
            draggedLetter.touchCanceled(t, event);
            draggedLetter = null;
            lastDragPos = -1;
            touchedLetter = -1;
        }
        return true;
    }

    /**
     * Converts the target holder's origin into the scene container's coordinates.
     */
    public float getTargetXForLetter(DraggedLetter letter) {
        tempPoint.set(0, 0);
        View.convertPoint(tempPoint, letterHolders[lastDragPos], gameScene.getContainerView(), tempPoint);
        return tempPoint.x;
    }

    public float getTargetYForLetter(DraggedLetter letter) {
        tempPoint.set(0, 0);
        View.convertPoint(tempPoint, letterHolders[lastDragPos], gameScene.getContainerView(), tempPoint);
        return tempPoint.y;
    }

    public float getTargetWidthForLetter(DraggedLetter letter) {
        return letterHolders[lastDragPos].getWidth();
    }

    public float getTargetHeightForLetter(DraggedLetter letter) {
        return letterHolders[lastDragPos].getHeight();
    }

    /**
     * A drop counts when it lands within the view's width and between 0.4 × height above the top
     * and the bottom edge; with a height of 100, y runs from −40 to 100. The slot is clamped to
     * 1..4, so slot 0 is never a target.
     */
    public boolean willAcceptDraggedLetter(DraggedLetter letter, float x, float y) {
        tempPoint.x = (int) x;
        tempPoint.y = (int) y;
        View.convertPoint(tempPoint, gameScene.getContainerView(), this, tempPoint);

        int myPos;
        if (tempPoint.x > 0 && tempPoint.x < getWidth() && tempPoint.y > -0.4f * getHeight() && tempPoint.y < getHeight()) {
            myPos = (int) ((tempPoint.x + touchOffset) / letterSpacing);
            if (myPos < 1) {
                myPos = 1;
            }
            if (myPos >= 5) {
                myPos = 4;
            }
        } else {
            myPos = -1;
        }

        if(myPos != lastDragPos){
            lastDragPos = myPos;
        }

        return myPos != -1;
    }

    /**
     * A drag between two slots of this row swaps them. The source slot silently receives the
     * target's old letter, then the target gets the dragged letter and notifies. Dragging 'a' from
     * slot 2 onto 'b' in slot 4 leaves 'b' in slot 2 and 'a' in slot 4. A letter dragged in from
     * elsewhere simply replaces the old one.
     */
    public boolean acceptDraggedLetter(DraggedLetter letter, float x, float y) {
        if (willAcceptDraggedLetter(letter, x, y)) {
            char oldLetter = letters[lastDragPos];
            if (letter instanceof InputDraggedLetter) {
                if (((InputDraggedLetter) letter).sourceIndex != lastDragPos) {
                    setLetter(((InputDraggedLetter) letter).sourceIndex, oldLetter, true, false);
                }
            }
            setLetter(lastDragPos, letter.getLetter().charAt(0), true, true);
            // Dropping onto the cursor slot moves the cursor on, unless that slot is the last one.
            if (cursorPos == lastDragPos && cursorPos + 1 < 5) {
                advanceCursor();
            }
            return true;
        }
        return false;
    }

    public void didAcceptDraggedLetter(DraggedLetter letter, float x, float y) {
        lastDragPos = -1;
        touchedLetter = -1;
    }

    public void draggedLetterDidAnimateToTarget(DraggedLetter letter) {
    }

    public float getSourceXForLetter(DraggedLetter letter) {
        tempPoint.set(0, 0);
        View.convertPoint(tempPoint, letterHolders[((InputDraggedLetter) letter).sourceIndex], gameScene.getContainerView(), tempPoint);
        return tempPoint.x;
    }

    public float getSourceYForLetter(DraggedLetter letter) {
        tempPoint.set(0, 0);
        View.convertPoint(tempPoint, letterHolders[((InputDraggedLetter) letter).sourceIndex], gameScene.getContainerView(), tempPoint);
        return tempPoint.y;
    }

    public float getSourceWidthForLetter(DraggedLetter letter) {
        return letterHolders[((InputDraggedLetter) letter).sourceIndex].getWidth();
    }

    public float getSourceHeightForLetter(DraggedLetter letter) {
        return letterHolders[((InputDraggedLetter) letter).sourceIndex].getHeight();
    }

    /**
     * Shared by all instances and refilled on each call.
     */
    private static boolean[] disqualifiedLocations = new boolean[5];

    /**
     * A character outside 'a'..'z' turns highlighting off for slots 1–4. Otherwise slot j is
     * marked disqualified if an earlier guess had c at j with annotation 1 or 2, or if slot j's
     * letter is known and differs from c.
     */
    public void highlightAvailableLocations(char c) {
        if (c < 'a' || c > 'z') {
            for (int i = 1; i < disqualifiedLocations.length; i++) {
                letterHolders[i].setShowHighlighting(false, false, true);
            }
            return;
        }

        Arrays.fill(disqualifiedLocations, false);
        Round round = Game.getGame().getCurrentRound();
        int count = round.getGuessCount();
        for (int i = 0; i < count; i++) {
            String guess = round.getGuess(i);
            int[] annotation = round.getAnnotationsForGuess(i);
            for (int j = 1; j < 5; j++) {
                if (guess.charAt(j) == c && (annotation[j] == 1 || annotation[j] == 2)) {
                    disqualifiedLocations[j] = true;
                }
            }
        }

        boolean knownLetters[] = round.getKnownLetters();
        String secretWord = round.getSecretWord();

        for (int i = 1; i < 5; i++) {
            if (knownLetters[i] && secretWord.charAt(i) != c) {
                disqualifiedLocations[i] = true;
            }
        }

        for (int i = 1; i < disqualifiedLocations.length; i++) {
            letterHolders[i].setShowHighlighting(true, disqualifiedLocations[i], true);
        }
    }

    /**
     * False from submit until restoreLettersAfterGuess runs. While it is false, saveState stores
     * zeros instead of the typed letters.
     */
    private boolean saveLetters;
    /**
     * Set by a tap, cleared by typing. It chooses the order of clearing and moving back in
     * pressedBackspace.
     */
    private boolean deleteModeDeleteFirst;

    public void draggedLetterWillBeAccepted(DraggedLetter letter) {
    }

    public void draggedLetterWasAccepted(DraggedLetter letter) {
    }

    public boolean draggedLetterShouldAnimateBackToSource(DraggedLetter draggedLetter) {
        // The letter is not returned. The slot was already emptied silently when the drag began,
        // so it is set to 1 first to make the clearing setLetter count as a change and notify
        // listeners. The dragged letter then scales up 1.5× and fades over 0.2 s before it is
        // removed.
        int pos = ((InputDraggedLetter) draggedLetter).sourceIndex;
        letters[pos] = 1;
        setLetter(pos, (char) 0, false, true);
        draggedLetter.setInteractionEnabled(false);
        draggedLetter.addAction(new SequenceAction(new CompositeAction(new ScaleAction(draggedLetter, 0.2f, draggedLetter.getScaleX(), draggedLetter.getScaleX() * 1.5f),
                                                                                        new FadeAction(draggedLetter, 0.2f, 0)),
                                                   new CommonAction.RemoveFromParentAction(draggedLetter)));
        return false;
    }

    public void draggedLetterWillAnimateBackToSource(DraggedLetter draggedLetter) {
    }

    public void draggedLetterDidAnimateBackToSource(DraggedLetter draggedLetter) {
        int pos = ((InputDraggedLetter) draggedLetter).sourceIndex;
        setLetter(pos, draggedLetter.getLetter().charAt(0), false, false);
    }

    /**
     * Records the slot the letter was lifted from, for the source getters and the swap in
     * acceptDraggedLetter.
     */
    private static class InputDraggedLetter extends DraggedLetter
    {
        public final int sourceIndex;

        public InputDraggedLetter(GameScene gameScene, String letter, Source dragSource, Target[] targets, int sourceIndex) {
            super(gameScene, letter, dragSource, targets);
            this.sourceIndex = sourceIndex;
        }
    }

    /**
     * Scale keyframes 1, 1.3, 0 over 0.1/0.6 s; getPopInAction runs 0, 1.3, 1.
     */
    public Action getPopOffAction() {
        return new ScaleAction(this, 0.1f/0.6f, 1, 1.3f, 0);
    }

    public Action getPopInAction() {
        return new ScaleAction(this, 0.1f/0.6f, 0, 1.3f, 1);
    }

    /**
     * Always writes the cursor position. Letters are saved only while saveLetters is true,
     * otherwise every slot is stored as 0.
     */
    public void saveState(PLStateSaver stateSaver) throws StateSaverException
    {
        SavedInfo info = new SavedInfo();
        info.cursorPos = cursorPos;
        if (saveLetters) {
            info.setChar(letters);
        } else {
            info.clearLetters();
        }
        stateSaver.putSavable("guessInputView", info);
    }

    public void loadState(PLStateLoader loader) throws StateSaverException
    {
        // The cursor is restored first. Slot 0 is then written straight into the array from the
        // secret word's first letter, without going through setLetter.
        SavedInfo info = (SavedInfo) loader.getSavable("guessInputView");
        if (info != null) {
            setCursorPos(info.cursorPos);
            info.getChar(letters);
            letters[0] = Game.getGame().getCurrentRound().getSecretWord().charAt(0);
            for (int i = 1; i < letters.length; i++) {
                // Each slot is zeroed and then refilled through setLetter so its holder updates.
                // Empty saved slots are skipped, and only slot 4 notifies, so listeners hear of a
                // load only when slot 4 had a letter.
                char c = letters[i];
                letters[i] = 0;
                if (c != letters[i]) {
                    setLetter(i, c, false, i == letters.length - 1);
                }
            }
        }
    }

    public int getCursorPos()
    {
        return cursorPos;
    }

    /**
     * The squish factor multiplies the applied Y scale, while normalScaleY keeps the unsquished
     * value. With a squish of 0.5, setScale(2) applies a Y scale of 1.0, yet getScaleY returns 2.
     */
    float curSquishAmount = 1;
    float normalScaleY = 1;

    public void setSquishAmount(float amt) {
        curSquishAmount = amt;
        super.setScaleY(normalScaleY * amt);
    }

    public float getSquishAmount()
    {
        return curSquishAmount;
    }

    public void setScale(float scaleX, float scaleY) {
    	normalScaleY = scaleY;
    	super.setScale(scaleX, curSquishAmount * scaleY);
    }
	public void setScale(float scale) {
    	normalScaleY = scale;
    	super.setScale(scale, curSquishAmount * scale);
    }
    public void setScaleY(float scaleY) {
    	normalScaleY = scaleY;
    	super.setScaleY(curSquishAmount * scaleY);
    }
    public float getScaleY() { return normalScaleY; }
}
