/*
 * Starts the host and checks the default layout: its nominal screen size, how
 * selectLayoutForScreenSize accepts, clamps or refuses a screen size, and the first group's name.
 * It then opens every resource in the universal file map and reads one byte from each, so a mapped
 * file that is missing or empty fails with its name. Last, it composes the resource names the game
 * builds at run time and checks that each exists locally.
 */
package com.welronix.system.layout;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.system.ResourceLoader;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	@Test
	public void phoneLayoutIsSelectedAndEveryMappedResourceOpens() throws Exception {
		Host.start();
		// layout.plist's group phone_portrait: 600 x 1024, at least 200 x 300, at most 600 x 1024.
		assertEquals(new Size(600, 1024), Director.nominalScreenSize);
		Layout layout = Layout.getDefaultLayout();
		Size selected = new Size(), designed = new Size();
		// 480 x 800 lies between the group's 200 x 300 minimum and 600 x 1024 maximum, so it is
		// selected unchanged, and the designed size is the group's 600 x 1024.
		assertTrue(layout.selectLayoutForScreenSize(new Size(480, 800), selected, designed));
		assertEquals(new Size(480, 800), selected);
		assertEquals(new Size(600, 1024), designed);
		// 800 x 1280 is above the maximum, so the selected size is clamped to 600 x 1024. 150 x
		// 250 is below the minimum on both axes, so that call returns false.
		assertTrue(layout.selectLayoutForScreenSize(new Size(800, 1280), selected, designed));
		assertEquals(new Size(600, 1024), selected);
		assertFalse(layout.selectLayoutForScreenSize(new Size(150, 250), selected, designed));
		assertEquals("phone_portrait", layout.getAvailableLayouts()[0].getDictionary("groupinfo").getString("name"));

		Dictionary files = Layout.getUniversalFileMap();
		ResourceLoader loader = ResourceLoader.getInstance();
		for (String name : files.keySet()) {
			InputStream in = loader.loadResourceNamed(name);
			assertNotNull(name, in);
			// read() returns -1 at end of stream, so a non-negative first byte proves the file has
			// content.
			assertTrue(name + " is empty", in.read() >= 0);
			in.close();
		}
		// Names the game builds: the bonus multipliers (GameScene), the letters of the paused and
		// game-over signs and of both titles.
		List<String> built = new ArrayList<String>();
		// With i from 1 to 4, this adds the glyphs x2 to x5, each with a glow, and the sounds x1
		// to x4.
		for (int i = 1; i <= 4; i++) {
			built.add("x" + (i + 1) + ".ctx");
			built.add("x" + (i + 1) + "_glow.ctx");
			built.add("x" + i + ".ogg");
		}
		for (String letter : new String[] { "p", "a", "u", "s", "e", "d" }) {
			built.add("paused_" + letter + ".ctx");
		}
		for (String letter : new String[] { "g", "a", "m", "e1", "o", "v", "e2", "r" }) {
			built.add("gameover_" + letter + ".ctx");
			built.add("gameover_" + letter + "_glow.ctx");
		}
		for (String letter : new String[] { "s1", "p", "l", "o1", "si", "o2", "n" }) {
			built.add("title1_" + letter + ".ctx");
		}
		for (String letter : new String[] { "s1", "p", "l", "o1", "s2", "i", "o2", "n" }) {
			built.add("title2_" + letter + ".ctx");
			built.add("title2_" + letter + "_glow.ctx");
		}
		for (String name : built) {
			assertTrue(name, loader.localResourceExists(name));
		}
	}
}
