package com.welronix.ui.event;

import android.util.SparseIntArray;

import com.welronix.ui.Node;

@SuppressWarnings("unused")
public class KeyEvent extends Event
{
	/**
	 * Describes where an event sits in a key's press lifecycle.
	 */
	public enum Phase
	{
		/**
		 * The key has just been pressed.
		 */
		DOWN,
		/**
		 * The key has just been released. This is only sent if DOWN has already been sent. If the key is held for
		 * a long time, then multiple DOWN events may be sent, depending on the auto repeat properties of the hardware,
		 * but a single UP event will be sent for each sequence of DOWN events.
		 */
		UP,
		/**
		 * A fake event that's sent if the key is pressed on the device, but the app loses focus before the key is 
		 * released. This guarantees that each DOWN event will have a cooresponding event (either UP or CANCELED).
		 */
		CANCELED,
		/**
		 * A fake event that is sent when a key is pressed on the device. It's a shortcut for sending a DOWN event
		 * followed immediately by an UP event. Nodes should treat PRESS events as if they had received DOWN and 
		 * UP events. If you only need to respond to taps, then only handling this will reduce the number of state
		 * changes in a node.
		 */
		PRESSED,
	}
	
	/**
	 * Represents the lack of any modifiers. Any keys that get pushed with this modifier are unmodified.
	 */
	public static final int MODIFIER_NONE = 0;
	
	/**
	 * Represents the state of the shift key. If this is the modifier state, then the shift key is depressed. Note that
	 * is doesn't matter whether it's the left or right shift key, it always functions the same. Also, if the CAPs LOCK
	 * key is active, then the ALL CAPS mode should actually be treated as NO_MODIFIERS.
	 */
	public static final int MODIFIER_SHIFT = 1;
	
	/**
	 * Represents the state of the ALT key. This is like MODIFIER_SHIFT, except that it indicates that the ALT key is
	 * pressed instead of SHIFT. Again, the left and right keys are treated the same.
	 */
	public static final int MODIFIER_ALT = 2;
	
	/**
	 * These values match the Android KeyEvent key codes so that platform codes can be compared
	 * directly.
	 */
	public static final int KEY_UP = 19;
	public static final int KEY_DOWN = 20;
	public static final int KEY_LEFT = 21;
	public static final int KEY_RIGHT = 22;
	public static final int KEY_FIRE = 23;
	public static final int KEY_VOLUME_UP = 24;
	public static final int KEY_VOLUME_DOWN = 25;
	public static final int KEY_DELETE = 67;
	public static final int KEY_BACKSPACE = KEY_DELETE; // this is the same thing
	public static final int KEY_ENTER = 66;
	public static final int KEY_ESCAPE = 111;
	public static final int KEY_MENU = 82;
	public static final int KEY_BACK = 4;
	public static final int KEY_BUTTON_A = 96;
	public static final int KEY_BUTTON_B = 97;
	public static final int KEY_BUTTON_X = 99;
	public static final int KEY_BUTTON_Y = 100;
	public static final int KEY_BUTTON_L1 = 102;
	public static final int KEY_BUTTON_R1 = 103;
	public static final int KEY_BUTTON_THUMBL = 106;
	public static final int KEY_BUTTON_THUMBR = 107;
	
	private KeyEvent.Phase phase;
	private int code;
	private int modifiers;
	private int char0, char1, char2, char3;
	
	/**
	 * Folds gamepad and keyboard keys onto KEY_BACK or KEY_ENTER. A, B and Escape map to back;
	 * fire, thumb-left, X and Y map to enter.
	 */
	public static final SparseIntArray KEY_MAP = new SparseIntArray();
	
	static {
		KEY_MAP.put(KEY_ESCAPE, KEY_BACK);
		KEY_MAP.put(KEY_BUTTON_A, KEY_BACK);
		KEY_MAP.put(KEY_BUTTON_B, KEY_BACK);
		KEY_MAP.put(KEY_FIRE, KEY_ENTER);
		KEY_MAP.put(KEY_BUTTON_THUMBL, KEY_ENTER);
		KEY_MAP.put(KEY_BUTTON_X, KEY_ENTER);
		KEY_MAP.put(KEY_BUTTON_Y, KEY_ENTER);
	}
	
	/**
	 * characters must have at least four entries, in the order none, shift, alt, shift+alt, to
	 * match getCharacter.
	 */
	public KeyEvent(Phase phase, int code, int modifiers, int[] characters, long time) {
		super(time);
		
		this.phase = phase;
		this.code = code;
		this.modifiers = modifiers;

		this.char0 = characters[0];
		this.char1 = characters[1];
		this.char2 = characters[2];
		this.char3 = characters[3];
	}
	
	/**
	 * Retrieves the key code of the key associated with this event. The key codes are the same as what the
	 * Android Java API provides.
	 * @return the key code for the key associated with this event
	 */
	public int getKeyCode()
	{
		return code;
	}
	
	
	/**
	 * Return the phase of this event.
	 * @return the phase
	 */
	public Phase getPhase() 
	{
		return phase;
	}
	
	
	/**
	 * Retrieves the current state of the modifer keys (shift, alt, etc.), just before this event occured.
	 * @return the current modifier state -- one of the MODIFIER_* constants
	 */
	public int getModifierState()
	{
		return modifiers;
	}
	
	
	/**
	 * Retrieves the character associated with the key event for the current modifier state.
	 * @return the character that the user wanted to type
	 */
	public int getCharacter()
	{
		return getCharacter(modifiers);
	}
	
	
	/**
	 * Retrieves the character associated with the key event for the the given modier state.
	 * @return the character that the user wanted to type
	 */
	public int getCharacter(int modifiers)
	{
		// Only the four exact combinations are mapped. Any other modifier bits give 0.
		switch (modifiers)
		{
			case MODIFIER_NONE:  return char0;
			case MODIFIER_SHIFT: return char1;
			case MODIFIER_ALT:   return char2;
			case MODIFIER_SHIFT|MODIFIER_ALT:  return char3;
			default:             return 0;
		}
	}


	@Override
	public boolean dispatch(Node node)
	{
		return node.keyEvent(this);
	}
	
	
}
