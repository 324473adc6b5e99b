/*
 * Draws the title as one word image plus seven separate letter pieces, placed from the
 * LoadingScreen.PlainTitle layout. Callers can then remove the word, or remove individual pieces
 * one at a time by removeLetter's order.
 */
package com.welronix.wordsplosion.menu;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.List;

public class PlainTitle extends View {
	
	private static final String[] titlePartNames = new String[]{"s1", "p", "l", "o1", "si", "o2", "n"};
	private ImageView word;
	private ImageView[] titlePieces;
	
	public PlainTitle() {
		titlePieces = new ImageView[titlePartNames.length];
		word = new ImageView("title1_word.ctx");
		addSubview(word);
		for (int i = 0; i < titlePieces.length; i++) {
			titlePieces[i] = new ImageView("title1_"+titlePartNames[i] + ".ctx");
			addSubview(titlePieces[i]);
		}
		setupPlainTitle();
	}
	
	private void setupPlainTitle() {
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary("LoadingScreen.PlainTitle", false);
		
		word.setAnchorPoint(.5f, .5f);
		word.setPosition(Utilities.getPoint(dict, "wordPos"));
		Utilities.setPositionToInteger(word);
		
		Point splosionPos = Utilities.getPoint(dict, "splosionPos");
		// Each piece sits at splosionPos plus its own offset, so the list needs at least seven
		// points, one per piece in titlePartNames order.
		List<Point> letterOffsets = Utilities.getListOfPoints(dict, "splosionPartsOffsets");
		for (int i = 0; i < titlePieces.length; i++) {
			Point p = letterOffsets.get(i);
			p.offset(splosionPos);
			titlePieces[i].setPosition(p);
		}
	}
	
	public void removeWord() {
		word.removeFromParent();
	}
	
	public void removeLetter(int i) {
		boolean leftSide = ((i & 0x1) != 0);
		int letterIndex;
		if (leftSide) {
			// odd values count leftward from the middle piece, even values rightward
			letterIndex = -i - 1;
		} else {
			letterIndex = i;
		}
		// Integer division then centers the order on piece 3, so i from 0 to 6 maps to 3, 2, 4, 1,
		// 5, 0, 6. For example, i = 3 gives -4, then -2 + 3 = 1. Only i from 0 to 6 lands inside
		// the array.
		letterIndex = letterIndex/2 + 3;
		titlePieces[letterIndex].removeFromParent();
	}
}
