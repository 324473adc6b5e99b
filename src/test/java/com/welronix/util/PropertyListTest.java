/*
 * Parses an XML property list into a Dictionary, writes it back with PropertyListWriter and parses
 * the output again to check that nothing changes. It also checks that cut-off XML fails with an
 * IOException, and how getPoint reads braced number strings. Every test goes through parse, which
 * casts the root object to Dictionary, so a root of any other type ends in a ClassCastException.
 */
package com.welronix.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {
	/**
	 * One nested dict, GameScene holding BottomPanel, with one of each value kind: point, rect,
	 * inset and color strings, an integer array, a real and a true. The tests reach it with the
	 * dotted path "GameScene.BottomPanel".
	 */
	private static final String LAYOUT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
			+ "<key>GameScene</key><dict><key>BottomPanel</key><dict>"
			+ "<key>hudPos</key><string>{0.5, 120}</string>"
			+ "<key>menuRect</key><string>{{10, 20}, {300, 400}}</string>"
			+ "<key>insets</key><string>{1, 2, 3, 4}</string>"
			+ "<key>color</key><string>{1, 0.5, 0}</string>"
			+ "<key>indices</key><array><integer>0</integer><integer>1</integer><integer>2</integer></array>"
			+ "<key>scale</key><real>0.75</real><key>hidden</key><true/>"
			+ "</dict></dict></dict></plist>";

	private static Dictionary parse(String xml) throws IOException {
		return (Dictionary) new PropertyList(xml.getBytes("UTF-8")).getRootObject();
	}

	@Test
	public void writtenPlistReadsBackEqual() throws IOException {
		Dictionary original = parse(LAYOUT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PropertyListWriter.writeObjectToStream(original, out);
		Dictionary copy = (Dictionary) new PropertyList(out.toByteArray()).getRootObject();
		// The round trip must keep every key and value, including the array and the real, or the
		// dictionaries differ.
		assertEquals(original, copy);
		List<Integer> indices = copy.getChildDictionary("GameScene.BottomPanel", false).getList("indices");
		// The list must hold Integer elements for this equality with Arrays.asList(0, 1, 2) to
		// pass.
		assertEquals(Arrays.asList(0, 1, 2), indices);
	}

	@Test(expected = IOException.class)
	public void unparsableDataThrows() throws IOException {
		// The XML stops inside a key, so the constructor itself has to throw; no root object is
		// ever read.
		new PropertyList("<plist><dict><key>a".getBytes("UTF-8"));
	}

	@Test
	public void aPointIsTheLeadingPairOrTheDefault() throws IOException {
		Dictionary panel = parse(LAYOUT).getChildDictionary("GameScene.BottomPanel", false);
		// A rect read as a point gives its origin (Keyboard reads its corner keys' rects so).
		Point p = panel.getPoint("menuRect", 7, 8);
		assertEquals(10f, p.x, 0);
		assertEquals(20f, p.y, 0);
		// A single number is no point: the default comes back.
		p = panel.getPoint("scale", 7, 8);
		assertEquals(7f, p.x, 0);
		assertEquals(8f, p.y, 0);
	}
}
