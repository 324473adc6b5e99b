package com.welronix.wordsplosion.game;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;

import java.io.IOException;
import java.io.InputStream;

/**
 * DifficultyList is how the program's word difficulty numbers are stored. 
 * This list is parallel to the lists of words to be used.
 */
public class DifficultyList {

	private static DifficultyList  difficultyList;
	
	byte[] difficulties;
	
	public DifficultyList(String listName) throws IOException {
		
		InputStream stream = ResourceLoader.getInstance().loadLocalResource(Layout.getUniversalFileMap().getString(listName));
		if (stream == null) 
			throw new IOException("Bad list name (" + listName + ") (file not found)");
		int len = 4096;
		byte[] buffer = new byte[len];
		
		// Read the whole stream, doubling the buffer whenever it fills up
		int got = 0;
		int read = 0;
		while (got != -1) {
			// Grows only once the buffer is full, so each read asks for at least one byte and the
			// -1 end-of-stream signal is reached.
			if (len - read <= 0) {
				byte [] newBuffer = new byte[len * 2];
				System.arraycopy(buffer, 0, newBuffer, 0, read);
				len *= 2;
				buffer = newBuffer;
			}
			// A read may return fewer bytes than asked; the loop keeps going until the stream
			// returns -1.
			got = stream.read(buffer, read, len - read);
			if (got > 0) {
				read += got;
			}
		}
		
		// Trims to the bytes actually read, so count() equals the file length.
		difficulties = new byte[read];
		System.arraycopy(buffer, 0, difficulties, 0, read);
	}
	

	
	/**
	 * Returns the count of entries in the difficulty list.
	 * @return
	 * Size of the difficulty list.
	 */
	public int count() {
		return difficulties.length;
	}
	

	/**
	 * Method used to access the difficulty digit at the given index in the difficulty list.
	 * Returns 0 for an index outside the list.
	 */
	public short getDifficultyAt( int index ) {
		// The & 0xFF reads bytes as 0 to 255; without it, values above 127 would come back
		// negative.
		return ( ( index < 0 ) || ( index >= difficulties.length ) ) ? ( 0 ) : ( (short)( difficulties[ index ] & 0xFF ) );
	}
	
	
	/**
	 * Method used to access the Difficulty score for the particular word supplied.
	 */
	public short getDifficultyForWord( final String word ) {
		// An unknown word has to come back as an index outside the list to get difficulty 0 from
		// getDifficultyAt.
		int index = WordList.getWordList().getIndex(word);
		return getDifficultyAt( index );
	}
	
	
	/**
	 * Method used to get the difficulty list for the game.
	 */
	public static DifficultyList getDifficultyList() {
		if ( difficultyList == null ) {
			try {
				difficultyList = new DifficultyList( "WordListDifficulties.dat" );
			} catch (IOException e) {
				// On failure the exception is only printed and null is returned; the next call
				// retries the load.
				e.printStackTrace();
			}
		}
		return difficultyList;
	}


	/**
	 * Method used to determine the total number of words that lie up to and including the supplied difficulty. 
	 */
	public int getTotalMeetingDifficulty( int maxDifficulty ) {
		int total = 0;
		for ( int i = 0 ; i < difficulties.length ; ++i ) {
			if ( getDifficultyAt( i ) <= maxDifficulty ) {
				++total;
			}
		}
		return total;
	}
}
