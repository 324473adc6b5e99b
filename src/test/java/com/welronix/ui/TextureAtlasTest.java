/*
 * Loads a texture atlas and checks that each sprite's pixel rectangle comes from the atlas file
 * and that an unknown sprite yields null. It also checks that a sprite's texture coordinates are
 * its rectangle divided by the atlas image's size.
 */
package com.welronix.ui;

import static org.junit.Assert.*;

import com.welronix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureAtlasTest {
	@Test
	public void spriteRectsComeFromTheAtlasFileAndMapIntoItsImage() throws Exception {
		Host.start();
		// atlases/lifelights.atlas: life_full.png = (0, 0, 36, 36), life_empty.png = (38, 0, 36, 36)
		// in images/atlases/lifelights.png, which is 74 x 36.
		TextureAtlas atlas = TextureAtlas.getAtlasNamed("lifelights.atlas");
		TextureAtlas.SubtextureInfo full = atlas.getInfoForSprite("life_full.png");
		TextureAtlas.SubtextureInfo empty = atlas.getInfoForSprite("life_empty.png");
		assertArrayEquals(new int[] { 0, 0, 36, 36 }, new int[] { full.x, full.y, full.width, full.height });
		assertArrayEquals(new int[] { 38, 0, 36, 36 }, new int[] { empty.x, empty.y, empty.width, empty.height });
		// A sprite the atlas does not list gives null rather than a default rectangle.
		assertNull(atlas.getInfoForSprite("life_half.png"));

		float[] coordinates = new float[4];
		assertNotNull(empty.getTexture(coordinates));
		// Worked through: left 38 / 74, top 0 / 36, right (38 + 36) / 74 = 1, bottom 36 / 36 = 1.
		assertArrayEquals(new float[] { 38 / 74f, 0, 1, 1 }, coordinates, 1e-6f);
	}
}
