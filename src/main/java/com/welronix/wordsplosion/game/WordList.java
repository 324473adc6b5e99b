/*
 * Holds a word list read in full from a bundled resource as one string of five-character words
 * with no separators. Words are addressed by index: index i is the substring starting at i*5.
 * getIndex binary-searches that string, so the file must be sorted in String.compareTo order. Two
 * lazily built shared instances exist: the list secret words come from, and the dictionary used to
 * recognise guesses. getRandomWord(maxDifficulty) assumes DifficultyList indexes line up with this
 * list.
 */
package com.welronix.wordsplosion.game;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.util.Random;

import java.io.IOException;
import java.io.InputStream;

public class WordList {
    String words;
    private static final int WORD_LENGTH = 5;

    
    /**
     * Throws IOException when the resource cannot be opened. Bytes are decoded as UTF-8 once the
     * stream ends.
     */
    public WordList(String listName) throws IOException {
    	InputStream is = ResourceLoader.getInstance().loadLocalResource(Layout.getUniversalFileMap().getString(listName));
    	if (is == null) {
    		throw new IOException("Bad list name (" + listName + ") (file not found)");
    	}
    	int len = 32768;
    	byte[] data = new byte[len];
    	
    	int got = 0;
    	int read = 0;
    	// read entire input stream into a String
    	while (got != -1) {
    		// The buffer doubles when full. For example, a 70000-byte file grows it from 32768 to
    		// 65536 and then to 131072.
    		if (len - read <= 0) {
    			byte[] bigData = new byte[len*2];
    			System.arraycopy(data, 0, bigData, 0, read);
    			len *= 2;
    			data = bigData;
    		}
    		got = is.read(data, read, len-read);
    		if (got > 0) read += got;
    	}
    	words = new String(data, 0, read, "UTF-8");
    }
    
    public int count() {
    	// Any trailing bytes short of five characters are ignored by the integer division.
    	return words.length()/WORD_LENGTH;
    }
    
    public String getRandomWord() {
    	int index = Random.sharedRandom.nextInt(count());
    	return getWordAt(index);
    }
    
    /**
     * Redraws until the index's difficulty is at most maxDifficulty.
     */
    public String getRandomWord(int maxDifficulty) {
    	DifficultyList difficultyList = DifficultyList.getDifficultyList();
    	int index;
    	int wordCount = count();
    	do {
    		index = Random.sharedRandom.nextInt(wordCount);
    	} while (difficultyList.getDifficultyAt(index) > maxDifficulty);
    	return getWordAt(index);
    }
    
    public String getWordAt(int index) {
    	int start = index * WORD_LENGTH;
    	return words.substring(start, start + WORD_LENGTH);
    }

    public boolean containsWord(String word) {
    	return getIndex(word) != -1;
    }
    
    /**
     * Returns the word's index, or -1 when it is absent; correct only if the words are in sorted
     * order.
     */
    public int getIndex(String word) {
    	int min = 0, max = count() - 1;
    	while (min <= max) {
    		int i = (min+max)/2;
    		String guessWord = getWordAt(i);
    		int result = guessWord.compareTo(word);
    		if (result < 0) min = i+1;
    		else if (result > 0) max = i-1;
    		else return i;
    	}
    	return -1;
    }
    
    private static WordList wordList;
    private static WordList dictionary;
    
    public static WordList getWordList() {
    	// If loading fails, the stack trace is printed and null is returned, and the next call
    	// tries to load again.
    	if (wordList == null) {
    		try {
				wordList = new WordList("words.txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return wordList;
    }
    
    public static WordList getDictionary() {
    	if (dictionary == null) {
    		try {
				dictionary = new WordList("dictionary.txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return dictionary;
    }
}
