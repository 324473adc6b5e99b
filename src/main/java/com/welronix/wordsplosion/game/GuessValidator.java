/*
 * Accepts a guess only if its length matches the secret word and, unless the validation cheat is
 * on, it starts with the secret word's first letter and is in the dictionary.
 */
package com.welronix.wordsplosion.game;

import com.welronix.wordsplosion.misc.CheatCodes;

public class GuessValidator {

	public boolean validateGuess(String guess, Round round) {
		boolean result = false;
		String secretWord = round.getSecretWord();
		String matchingLetter = secretWord.substring(0, 1);
		if (guess.length() == secretWord.length()) {
			if (CheatCodes.validationDisabled) {
				result = true;
			} else {
				
				if (guess.startsWith(matchingLetter)) {
					result = WordList.getDictionary().containsWord(guess);
				}
				
			}
		}
		return result;
	}
}
