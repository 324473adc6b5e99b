/*
 * Builds an on-screen letter keyboard from the GameScene.Keyboard layout dictionary, tracks one
 * touched key at a time and notifies listeners when a touch is released over it. Each key is a
 * KeyboardButton created with this keyboard, which holds one sprite group for key backgrounds and
 * one for font glyphs. The inner Annotator listens to the game and its current round and
 * recomputes, into the static status array, which letters earlier guesses ruled out. The keys then
 * show that through setAlertWrong. Pop-on and pop-off actions stagger every key by a delay derived
 * from its position relative to the q, z and p keys.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Font;
import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.AtlasSpriteGroup;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.Arrays;
import java.util.Set;
import java.util.Vector;

public class Keyboard extends View
{	
    /**
	 * Tracks which letters have been ruled out by earlier guesses in the
	 * current round and marks the matching keys.
	 */
	private class Annotator implements Game.Listener, Round.Listener
	{
	    private static final int STATUS_UNKNOWN = 0;
	    private static final int STATUS_NO_MORE = 1;
	    
		/**
		 * Indexed by letter, 0 to 25; buttons whose tag is 26 or more are not stored here.
		 */
		private KeyboardButton[] buttons = new KeyboardButton[26];
		private Game game;

		/**
		 * Registers for game and round events and maps each key tag to its button.
		 */
		public Annotator()
		{
		    // Built after setupKeyboard, because the loop below reads keyViews.
		    game = Game.getGame();
		    
		    game.addListener(this);
		    game.getCurrentRound().addListener(this);
			
			for (KeyboardButton button : keyViews)
			{
				if (button.tag<buttons.length)
				{
					buttons[button.tag] = button;
				}
			}

			// Only recomputes status; the keys change when Keyboard's constructor calls
			// updateAllKeys.
			updateDisplay();
		}
		
		public void resetForGame(Game g)
		{
		    // Detaches from the old game and its current round before switching, so they stop
		    // calling back into this annotator.
		    game.removeListener(this);
		    game.getCurrentRound().removeListener(this);
		    
			game = g;
			
			game.addListener(this);
			game.getCurrentRound().addListener(this);
			
			updateDisplay();
		}

		public void guessSubmitted(Round game, String guess)
		{
		    // Refreshes status only; keys change later through updateKey or updateAllKeys.
		    updateDisplay();
		}
		
		public void roundWon(Round round) { }
		
		public void roundLost(Round round) { }
		
		public void roundChanged(Game game, Round oldRound, Round newRound)
		{
		    // oldRound may be null, but newRound is used without a check.
		    if (oldRound != null)
		        oldRound.removeListener(this);
		    newRound.addListener(this);
		    updateDisplay();
		    updateAllKeys();
		}
		
		private void updateDisplay()
		{
		    Round round = game.getCurrentRound();
			int guessCount = round.getGuessCount();
			// Every letter is reset before all guesses are replayed, so status reflects only the
			// current round.
			Arrays.fill(status,STATUS_UNKNOWN);
			for (int j = 0; j < guessCount; j++)
			{
				String guess = round.getGuess(j);
				int[] annotations = round.getAnnotationsForGuess(j);
				for (int i = 1; i < 5; i++)
				{
					// Maps a letter to 0 to 25; any character outside that range is skipped by the
					// bounds check.
					int index = guess.charAt(i) - 'a';
					// Annotation value 2 marks a letter that is not in the word.
					if ((index >= 0 && index < status.length) &&
						annotations[i] == 2)
					{
						status[index] = STATUS_NO_MORE;
					}
				}
			}
		}

	    public void updateAllKeys()
		{
	        for (int i = 0; i < status.length; i++)
	        {
	            // Needs a stored button for every index 0 to 25; a null entry makes this throw.
	            buttons[i].setAlertWrong(status[i] == STATUS_NO_MORE);
	        }
		}
	    
	    public void updateKey(char letter)
	    {
	        // letter must be a lowercase a to z.
	        buttons[letter - 'a'].setAlertWrong(status[letter - 'a'] == STATUS_NO_MORE);
	    }
	}

	public interface KeyboardListener
	{
		public void keyboardButtonClicked(KeyboardButton key);
	}

	/**
	 * Scratch point that the touch handlers fill with the touch position and hitTestKeys reads; it
	 * is static, so all keyboards share it.
	 */
	private static final Point tempPoint = new Point(0, 0);
	private Vector<KeyboardButton> keyViews = new Vector<KeyboardButton>(27);
	private Vector<KeyboardListener> listeners = new Vector<KeyboardListener>();

	/**
	 * Key currently popped up under the finger, or null.
	 */
	private KeyboardButton activeButton;

	private AtlasSpriteGroup backgrounds = new AtlasSpriteGroup("keys.atlas");
	private AtlasSpriteGroup letters = new AtlasSpriteGroup((TextureAtlas) null);
	/**
	 * Static, so every Keyboard instance shares it; only Annotator.updateDisplay writes it.
	 */
	private static final int[] status = new int[26]; // Used to help update the
													// keyboard.
	private Annotator annotator;

    private Font font;
    /**
     * Rect origins of the q, z and p keys, used as reference points for the pop animations; they
     * stay null if the layout lacks those keys.
     */
    private Point topLeftKey;
    private Point bottomLeftKey;
    private Point topRightKey;

	public Keyboard()
	{
	    addSubview(backgrounds);
		addSubview(letters);
		setupKeyboard();
		annotator = new Annotator();
		updateAllKeys();
		
		setExclusiveTouch(true);
		setInteractionEnabled(true);
	}
	
	public Font getFont()
	{
	    return font;
	}
	
	public void resetForGame(Game g)
	{
		annotator.resetForGame(g);
		updateAllKeys();
	}

	public void addListener(KeyboardListener listener)
	{
		listeners.addElement(listener);
	}

    private void setupKeyboard()
    {
        Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.Keyboard", false);
        
        Dictionary labelDict = dict.getDictionary("label");
        font = labelDict.getFont("font");
        // The glyph layer takes the atlas belonging to the label font, which is why it was created
        // with no atlas.
        letters.setAtlas(FontTextureAtlas.getAtlasForFont(font));
        
        setRect(Utilities.getRect(dict, "rect"));
        setAnchorPoint(0.5f, 0);
        
        setScale(dict.getFloat("scaleXFactor", 1), dict.getFloat("scaleYFactor", 1));
        
        Dictionary buttons = dict.getDictionary("buttons");
        Dictionary buttonTypes = dict.getDictionary("buttonStyles");
        Set<String> keys = buttons.keySet();
        
        for (String key : keys)
        {
            
            Dictionary buttonDict = buttons.getDictionary(key);
            
            if (key.equalsIgnoreCase("q"))
                topLeftKey = Utilities.getPoint(buttonDict, "rect");
            else if (key.equalsIgnoreCase("z"))
                bottomLeftKey = Utilities.getPoint(buttonDict, "rect");
            else if (key.equalsIgnoreCase("p"))
                topRightKey = Utilities.getPoint(buttonDict, "rect");
            
            // Buttons without a type use the "letter" style.
            String type = buttonDict.getString("type", "letter");
            Dictionary styleDict = buttonTypes.getDictionary(type);
            keyViews.addElement(new KeyboardButton(this, buttonDict, styleDict));
        }
    }
    
	public boolean touchBegan(Touch t, TouchEvent e)
	{
		t.getPositionInView(this, tempPoint);
		hitTestKeys();
		return true;
	}

	/**
	 * Among keys whose rect contains the point, edges included, picks the one with the nearest
	 * center, or clears the active key if none match; e.g. a 40x40 key at (80, 0) and touch (105,
	 * 10) give dx -5 and dy 10, distance squared 125.
	 */
	private void hitTestKeys()
	{
		KeyboardButton closestButton = null;
		int bestDistanceSquared = Integer.MAX_VALUE;

		for (KeyboardButton button : keyViews)
		{
			Rect buttonRect = button.getNormalRect();
            int bX = (int)buttonRect.x;
            int bY = (int)buttonRect.y;
            int bWidth = (int)buttonRect.width;
            int bHeight = (int)buttonRect.height;
			if ( (tempPoint.x>=bX) && (tempPoint.y>=bY) && (tempPoint.x<=bX+bWidth) && (tempPoint.y<=bY+bHeight) )
			{
				// Half width and half height use integer division, so odd sizes round down.
				int dx = (int) (bWidth / 2 + bX - tempPoint.x);
				int dy = (int) (bHeight / 2 + bY - tempPoint.y);
				int distanceSquared = (dx * dx + dy * dy);
				if (distanceSquared < bestDistanceSquared)
				{
					closestButton = button;
					bestDistanceSquared = distanceSquared;
				}
			}
		}

		setActiveButton(closestButton);
	}

	public boolean touchMoved(Touch t, TouchEvent e)
	{
		t.getPositionInView(this, tempPoint);

		// While the touch stays inside the active key's rect, that key is kept without re-testing,
		// even if another key's center is nearer.
		if (activeButton != null)
		{
			Rect buttonRect = activeButton.getNormalRect();
			
			if (buttonRect.contains(tempPoint))
			{
				return true;
			}
		}

		hitTestKeys();
		return true;
	}

	public boolean touchEnded(Touch t, TouchEvent e)
	{
		if (activeButton != null)
		{
		    // Plays the sound and notifies listeners only for a release over an active key;
		    // nothing fires after a release outside every key.
		    SoundEffect.getSoundEffectNamed("key_press_click.ogg").play();
		    
			for (KeyboardListener listener : listeners)
				listener.keyboardButtonClicked(activeButton);
			
			// Cleared after notifying, so the key is still popped up while listeners run.
			setActiveButton(null);
		}
		return true;
	}

	public boolean touchCanceled(Touch t, TouchEvent e)
	{
		// A cancel drops the highlight without notifying listeners.
		setActiveButton(null);
		return true;
	}

	private void setActiveButton(KeyboardButton b)
	{

		// Re-selecting the same key does nothing, so setPoppedUp is not called on every move.
		if (activeButton != b)
		{
			if (activeButton != null)
			{
				activeButton.setPoppedUp(false);
			}
			if (b != null)
			{
				b.setPoppedUp(true);
			}
			activeButton = b;
		}
	}

	AtlasSpriteGroup getBackgroundLayer()
	{
		return backgrounds;
	}

	AtlasSpriteGroup getLabelsLayer()
	{
		return letters;
	}

	public void updateAllKeys()
	{
		annotator.updateAllKeys();
	}
	
	public void updateKey(char letter)
	{
	    annotator.updateKey(letter);
	}
	
	public Action getPopOutAction()
	{
	    // Clears the highlight first so no key stays popped up during the animation.
	    setActiveButton(null);
	    // The q-to-p span maps to 19/30 s, and yFactor shifts lower rows by z's offset from q;
	    // e.g. q (0,0), p (190,0), z (20,100) give factor 1/300, yFactor 0.2, and a key at
	    // (100,50) waits (100 - 10)/300 = 0.3 s. z's Y must differ from q's.
	    float delayFactor = 19.0f / (30.0f * (topRightKey.x - topLeftKey.x));
	    float yFactor = (bottomLeftKey.x - topLeftKey.x) / (bottomLeftKey.y - topLeftKey.y);
	    
	    Vector<Action> compositedActions = new Vector<Action>();
	    for (KeyboardButton button : keyViews)
	    {
	        Rect normalRect = button.getNormalRect();
	        float delay = (normalRect.x - topLeftKey.x - (normalRect.y - topLeftKey.y) * yFactor) * delayFactor;
	        compositedActions.addElement(new SequenceAction(new WaitAction(delay), button.getPopOffAction()));
	    }
	    
	    return new CompositeAction(compositedActions);
	}
	
	public Action getPopOnAction()
	{
	    float delayFactor = 19.0f / (30.0f * (topRightKey.x - topLeftKey.x));
        float yFactor = (bottomLeftKey.x - topLeftKey.x) / (bottomLeftKey.y - topLeftKey.y);
        
        Vector<Action> compositedActions = new Vector<Action>();
        // Added as the composite's first entry so all keys are prepared in one step at its start.
        compositedActions.addElement(new CallFunctionAction(new Runnable()
        {
            public void run()
            {
                for (KeyboardButton button : keyViews)
                {
                    button.prepareToPopOn();
                }
            }
        }));
        for (KeyboardButton button : keyViews)
        {
            Rect normalRect = button.getNormalRect();
            // Same delay formula as getPopOutAction, so keys pop back on in the same diagonal
            // order.
            float delay = (normalRect.x - topLeftKey.x - (normalRect.y - topLeftKey.y) * yFactor) * delayFactor;
            compositedActions.addElement(new SequenceAction(new WaitAction(delay), button.getPopOnAction()));
        }
        
        return new CompositeAction(compositedActions);
	}
}
