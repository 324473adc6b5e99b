package com.welronix.wordsplosion.game;

import java.util.Arrays;

/**
 * Utility class for finding correct, misplaced, or incorrect letters in a guess and setting them into an array.
 * This is a more difficult problem than it seems, since letters repeat in words. For example, if the secret
 * word is "solos" and the guess was "spool", which letters should be colored green and which yellow? Each
 * letter in the right place is marked correct, and the remaining guess letters are marked as elsewhere in the
 * word only as often as that letter is still unaccounted for in the secret word. So only one yellow "o" would
 * be allowed in this example.
 */
public class GuessAnnotator {
	/**
	 * Shared scratch counts reused on every call, so annotate must not run on two threads at once.
	 */
	private static final int[] letterCounts = new int[26];

	public static final int CORRECT = 0;
	public static final int ELSEWHERE_IN_WORD = 1;
	public static final int INCORRECT = 2;

	/**
	 * Writes WORD_LENGTH results starting at startIndex; secretWord must be lowercase a to z,
	 * while guess letters outside that range simply stay INCORRECT.
	 */
	public static void annotate(String guess, String secretWord, int startIndex, int[] results) {
		final int length = Game.WORD_LENGTH;
		// first we paint all the letters that are in the correct place
		for (int i = 0; i < length; i++) {
			if (guess.charAt(i) == secretWord.charAt(i)) {
				results[i + startIndex] = CORRECT;
			} else {
				results[i + startIndex] = INCORRECT;
			}
		}

		// then we count which letters are left to be accounted for, i.e. those marked as INCORRECT but
		// are actually in the word
		Arrays.fill(letterCounts, 0);
		for (int i = 0; i < length; i++) {
			if (results[i + startIndex] == INCORRECT) {
				// Counts secret letters not matched in place; these are the only ones a misplaced
				// guess letter can claim.
				letterCounts[secretWord.charAt(i) - 'a']++;
			}
		}
		// then we allow only the marked letters to be marked as ELSEWHERE_IN_WORD. this maintains 
		// the property that if a letter is in the word 5 times, you don't get 5 yellow when you 
		// enter it once.
		for (int i = 0; i < length; i++) {
			if (results[i + startIndex] == INCORRECT) {
				int letterValue = guess.charAt(i) - 'a';
				if (letterValue < 26 && letterValue >= 0 &&  letterCounts[letterValue] > 0) {
					results[i + startIndex] = ELSEWHERE_IN_WORD;
					--letterCounts[letterValue];
				}
			}
		}		
	}
	
	/**
	 * Counts c among the first size characters only; size must not exceed the string length.
	 */
	public static int countLetters(String string, char c, int size) {
		int count = 0;
		for (int i = 0; i < size; i++) {
			if (string.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}
}
