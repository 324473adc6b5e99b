package com.welronix.wordsplosion.game;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.Store;

/**
 * BoolList is a wrapper for an array of booleans that can be packed into bytes 
 * and saved in a store.
 * 
 * There are two cached lists: one recording which words have been solved, and one 
 * recording which words have been guessed. Both are written to their stores before 
 * the application pauses.
 */
public class BoolList {
	
	/**
	 * Names of the stores.
	 */
	public static final String	WORDS_SOLVED_STORE_NAME		= "wordSolved";
	public static final String	WORDS_GUESSED_STORE_NAME	= "wordsGuessed";
	
	/** 
	 * The cached versions of the wordGuessedList and wordSolvedList.
	 */
	private static BoolList wordGuessedList;
	private static BoolList wordSolvedList;
	
	/**
	 * The array of booleans that stores the necessary flags.
	 */
	private final boolean[] booleans;

	/**
	 * Count of how many of the booleans are true.
	 */
	private int count;
	
	/** Creates an array from the data supplied, and the specified number 
	 * of booleans. It is safe to specify more booleans than are contained 
	 * in the data byte array; the extra entries start out false.
	 * 
	 * @param data
	 * Array of bytes to be used in the initial state of the list.
	 * @param numberOfBools
	 * Number of boolean entries in the list.
	 */
	public BoolList(byte[] data, int numberOfBools) {
		this.booleans = new boolean[numberOfBools];
		if (data != null) {
			// Caps the read at the bits the data really holds, so a short or empty array leaves
			// the remaining entries false instead of indexing past its end.
			final int max = Math.min(numberOfBools, data.length * 8);
			for (int i = 0; i < max; i += 8) {
				// Only the last group can be partial; with 13 booleans the second byte supplies
				// just 5 bits.
				int myMax = Math.min(max - i, 8);
				byte theByte = data[i >> 3];
				for (int bit = 0; bit < myMax; bit++) {
					set(i + bit, ((theByte >>> (7 - bit)) & 0x01) != 0);
				}
			}
		}
	}
	
	/**
	 * Packs the booleans into bytes, most significant bit first.
	 */
	public byte[] toByteArray() {
		// Rounds up to whole bytes: 13 booleans need (13 + 7) / 8 = 2 bytes, and the 3 unused low
		// bits of the last byte stay 0.
		byte[] bytes = new byte[(booleans.length + 7) / 8];
		for ( int i = 0 ; i < booleans.length ; i += 8 ) {
			int myMax = Math.min(booleans.length - i, 8);
			int theByte = 0;
			for (int bit = 0; bit < myMax; bit++) {
				if (booleans[i + bit])
					theByte |= 1 << (7 - bit);
			}
			// Each group of 8 starts at a multiple of 8, so i >> 3 is the byte index that matches
			// the constructor's data[i >> 3].
			bytes[i >> 3] = (byte)theByte;
		}
		return bytes;
	}
	
	/**
	 * Count specified in constructor.
	 * @return
	 * Number of entries in the list.
	 */
	public int count() {
		return booleans.length;
	}
	
	/**
	 * Returns the number of 'true' booleans in the list.
	 * 
	 * @return
	 * Number of true booleans.
	 */
	public int getTrueCount() {
		return count;
	}
	
	/**
	 * Returns the status of the boolean at the specified index.
	 * 
	 * @param i
	 * Index of the boolean to be retrieved.
	 * @return
	 * Status of the boolean at i.
	 */
	public boolean get(int i) {
		return booleans[i];
	}
	
	/** Sets the value of the boolean at the specified index to the supplied value.
	 * 
	 * @param i
	 * Index of the boolean to be set.
	 * @param b
	 * New value for the boolean.
	 */
	public void set(int i, boolean b) {
		// Count changes only when the value really changes, so setting a flag to the value it
		// already has leaves the true-count unchanged.
		if (booleans[i] != b) {
			booleans[i] = b;
			if (b) 
				count++;
			else
				count--;
		}
	}
	
	/** Returns the index of the 'n'th boolean that is equal to 'b'.
	 * 
	 * @param b
	 * Boolean value to match.
	 * @param n
	 * Index of the boolean to be found.
	 * @return
	 * Index in the list of the nth 'b', or -1 if there is none.
	 */
	public int getMatchingBooleanIndex(boolean b, int n) {
		for (int i = 0; i < booleans.length; i++) {
			if (booleans[i] == b) {
				// n is zero-based: n = 0 returns the first match, and a negative n also returns
				// the first match.
				if (--n < 0) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Like getMatchingBooleanIndex(boolean, int), but only counts entries whose difficulty 
	 * is at most maxDifficulty.
	 */
	public int getMatchingBooleanIndex(boolean b, int maxDifficulty, int n) {
		DifficultyList difficultyList = DifficultyList.getDifficultyList();
		for (int i = 0; i < booleans.length; i++) {
			// Relies on DifficultyList being parallel to this list; an index beyond the difficulty
			// data reads as difficulty 0 and so always qualifies.
			if (booleans[i] == b && difficultyList.getDifficultyAt(i) <= maxDifficulty) {
				if (--n < 0) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the number of false entries whose difficulty is at most maxDifficulty.
	 */
	public int getUnsolvedCount(int maxDifficulty) {
		DifficultyList difficultyList = DifficultyList.getDifficultyList();
		int unsolvedCount = 0;
		for (int i = 0; i < booleans.length; i++) {
			if (!booleans[i] && difficultyList.getDifficultyAt(i) <= maxDifficulty) {
				unsolvedCount++;
			}
		}
		return unsolvedCount;
	}
	
	/**
	 * This method serves as a central point for getting access to the word solved list. If the list 
	 * is not cached, this method will reconstruct it from the stored data. If there is no stored 
	 * data, all entries start out 'false'.
	 * 
	 * @return
	 * Cached word solved list.
	 */
	public static BoolList getWordSolvedList() {
		if (wordSolvedList == null) {
			// Sized from the word list; stored data with more bits than that is ignored, and
			// entries beyond the stored bits start out false.
			wordSolvedList = new BoolList(Store.readData(WORDS_SOLVED_STORE_NAME), WordList.getWordList().count());
		}
		return wordSolvedList;
	}
	
	/**
	 * This method serves as a central point for getting access to the word guessed list. If the list 
	 * is not cached, this method will reconstruct it from the stored data. If there is no stored 
	 * data, all entries start out 'false'.
	 * 
	 * @return
	 * Cached word guessed list.
	 */
	public static BoolList getWordGuessedList() {
		if (wordGuessedList == null) {
			// Sized from the dictionary, not the word list, so the two cached lists can differ in
			// length.
			wordGuessedList = new BoolList(Store.readData(WORDS_GUESSED_STORE_NAME), WordList.getDictionary().count());
		}
		return wordGuessedList;
	}

	/*
	 * Writes the cached lists to their stores before the application pauses.
	 */
	static {
		// Registered once when the class is first loaded; a list never fetched stays null and
		// nothing is written for it.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				if (wordGuessedList != null) {
					Store.writeData(wordGuessedList.toByteArray(), WORDS_GUESSED_STORE_NAME);
				}
				if (wordSolvedList != null) {
					Store.writeData(wordSolvedList.toByteArray(), WORDS_SOLVED_STORE_NAME);
				}
			}
		});
	}
}
