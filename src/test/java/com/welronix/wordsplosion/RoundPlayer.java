/*
 * Provides the round-level moves. guess searches the dictionary for a word the round takes as a
 * wrong guess, fill enters it in the input row by tapping slots and keyboard keys, and drag moves
 * a finger across the GL view in steps. shown and onScreen read the view tree on the frame thread.
 * fill skips index 0 and guess keeps only words whose first letter is the secret's, so the two
 * agree on the first slot. The methods are called from the test thread and switch to the frame
 * thread through Host for every read.
 */
package com.welronix.wordsplosion;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.host.Host;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.GuessAnnotator;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.game.WordList;
import com.welronix.wordsplosion.misc.CheatCodes;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.view.GuessInputView;
import com.welronix.wordsplosion.view.LetterHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Plays a round for the gameplay tests: fills the input row on the keyboard, drags, finds words and what is shown. */
class RoundPlayer {
	/** Types the word's letters into the empty slots of the input row; slots already holding the word's letter stay. */
	static void fill(Host host, GameScene scene, String word) {
		GuessInputView input = scene.getGuessInput();
		Dictionary keys = Layout.getDefaultProperties().getChildDictionary("GameScene.Keyboard.buttons", false);
		// Slot 0 is skipped; the final comparison with getText still checks the whole word,
		// including that slot.
		for (int i = 1; i < word.length(); i++) {
			final int slot = i;
			String key = word.substring(i, i + 1);
			// The cursor is moved only when the slot lacks the letter and the cursor is somewhere
			// else; a slot that already holds the right letter is left untouched.
			if (host.onFrameThread(() -> input.getLetter(slot)) != word.charAt(slot) && host.onFrameThread(input::getCursorPos) != slot) {
				// A tap on the slot puts the cursor there.
				Player.tap(host, host.onFrameThread(() -> Player.visible(input, LetterHolder.class, new ArrayList<LetterHolder>()).get(slot)));
			}
			// Right after a reset the row swallows one press of its first letter, so a doubled first letter takes two.
			for (int tries = 0; tries < 2 && host.onFrameThread(() -> input.getLetter(slot)) != word.charAt(slot); tries++) {
				// At most two presses per slot; a slot that is still wrong after them is caught by
				// the final check.
				Player.tap(host, scene.getBottomPanel().getKeyboard(), Utilities.getRect(keys.getDictionary(key), "rect"));
			}
		}
		// Comparing the whole text also catches a press that landed in a different slot.
		if (!word.equals(host.onFrameThread(input::getText))) {
			throw new AssertionError("typed " + host.onFrameThread(input::getText) + " for " + word);
		}
	}

	/** Runs a cheat as the cheat console does, on the frame thread. */
	static void cheat(Host host, String code) {
		// A false result from doCheat fails the test with the code named.
		if (!host.onFrameThread(() -> CheatCodes.doCheat(code))) {
			throw new AssertionError("no cheat " + code);
		}
	}

	/** The visible image views under root showing the image. */
	static List<ImageView> shown(Host host, View root, String image) {
		return host.onFrameThread(() -> {
			List<ImageView> found = new ArrayList<ImageView>();
			for (ImageView view : Player.visible(root, ImageView.class, new ArrayList<ImageView>())) {
				// Image names must match exactly here, and views with no image are skipped.
				if (view.getImage() != null && image.equals(view.getImage().getImageName())) {
					found.add(view);
				}
			}
			return found;
		});
	}

	/** Where the point of the view (in its own coordinates) is on the screen. */
	static Point onScreen(Host host, View view, float x, float y) {
		return host.onFrameThread(() -> View.convertPoint(new Point(x, y), view, null, null));
	}

	/** Drags one finger from one screen point to the other in steps, letting frames pass between. */
	static void drag(Host host, Point from, Point to) {
		// Every point is shifted by the key window's position, as in Player.tap.
		Point window = Director.getWindowPosition(Director.getKeyWindow());
		long down = SystemClock.uptimeMillis();
		int steps = 8;
		// With steps = 8 there are ten events: a down at i = 0, moves at 1 to 8, and an up at 9
		// that reuses the end point.
		for (int i = 0; i <= steps + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i <= steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			// f is capped at 1 and runs 0, 0.125, ... 1; for example, going from x 100 to x 300, i
			// = 2 gives 100 + 200 × 0.25 = 150.
			float f = Math.min(i, steps) / (float) steps;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, from.x + (to.x - from.x) * f + window.x,
					from.y + (to.y - from.y) * f + window.y, 0);
			Director.getView().dispatchTouchEvent(event);
			event.recycle();
			// 0.04 s between events lets frames pass during the drag.
			host.idle(0.04);
		}
	}

	/**
	 * A dictionary word the round takes as a wrong guess that reveals no new letter and is not among those used.
	 * With misplaced, one with a letter the round sets among the possible letters (one more of it than the guess
	 * before it and the known letters account for); else one with, if it can, no letter of the secret word after its first.
	 */
	static String guess(Round round, boolean misplaced, Collection<String> used) {
		String secret = round.getSecretWord();
		boolean[] known = round.getKnownLetters();
		WordList words = WordList.getDictionary();
		// Refilled by GuessAnnotator.annotate for each candidate, with one entry per letter.
		int[] notes = new int[Game.WORD_LENGTH];
		String fallback = null;
		for (int w = 0; w < words.count(); w++) {
			String word = words.getWordAt(w);
			// A candidate must match the secret's length and first letter, differ from the secret
			// and not be in used.
			if (word.length() != secret.length() || word.charAt(0) != secret.charAt(0) || word.equals(secret) || used.contains(word)) {
				continue;
			}
			boolean fits = true;
			boolean sharesLetter = false;
			for (int i = 1; i < secret.length(); i++) {
				// Known slots hold the secret's letter in the input row, others must stay unknown.
				fits &= known[i] ? word.charAt(i) == secret.charAt(i) : word.charAt(i) != secret.charAt(i);
				// Marks whether an unknown slot holds a letter found anywhere in the secret after
				// its first; for secret CRANE, CLEAR fits with no letter known and shares E, A and
				// R.
				sharesLetter |= !known[i] && secret.substring(1).indexOf(word.charAt(i)) >= 0;
			}
			if (!fits) {
				continue;
			}
			if (misplaced) {
				// Only slots that annotate marks ELSEWHERE_IN_WORD can make the word count.
				GuessAnnotator.annotate(word, secret, 0, notes);
				for (int i = 1; i < secret.length(); i++) {
					char c = word.charAt(i);
					// inSecret counts the letter in the secret, placed is the most the round
					// reports as placed, and before counts earlier copies in the word that do not
					// sit on the same letter in the secret.
					int inSecret = GuessAnnotator.countLetters(secret, c, secret.length());
					int placed = round.getMaximumTimesPlaced(c);
					int before = 0;
					for (int j = 0; j < i; j++) {
						before += word.charAt(j) == c && secret.charAt(j) != c ? 1 : 0;
					}
					// Takes the word while the secret holds more copies than are already accounted
					// for; for example, one E in the secret with none placed and none before gives
					// 0 < 1.
					if (notes[i] == GuessAnnotator.ELSEWHERE_IN_WORD && before < inSecret - placed) {
						return word;
					}
				}
			} else if (!sharesLetter) {
				// Without misplaced, the first fitting word that shares no letter is returned at
				// once.
				return word;
			} else if (fallback == null) {
				// Otherwise the first fitting word is kept, to be returned only if no word avoids
				// the secret's letters.
				fallback = word;
			}
		}
		// In misplaced mode fallback is never set, so finding no suitable word always ends here
		// with an error.
		if (fallback == null) {
			throw new AssertionError("no guess for " + secret);
		}
		return fallback;
	}
}
