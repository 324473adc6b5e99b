/*
 * Creates a texture data provider for a JPEG asset by name. It checks that the automatic factory
 * returns a JPEG provider, that the provider reports the image's size once loaded and 0 after
 * unloading, and that Image.getImage reports the same size.
 */
package com.welronix.ui.gl;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.ui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPEGTextureDataProviderTest {
	@Test
	public void jpegAssetIsDecodedNativelyWithItsSize() throws Exception {
		Host.start();
		// help_background_google.jpg (the help screen's background) is a 528 x 928 JPEG.
		TextureDataProvider provider = AutomaticTextureDataProvider.createWithName("help_background_google.jpg", null);
		assertTrue(provider instanceof JPEGTextureDataProvider);
		provider.load();
		assertEquals(528, provider.getImageWidth());
		assertEquals(928, provider.getImageHeight());
		provider.unload();
		// After unload the provider no longer holds an image, so its width reads 0.
		assertEquals(0, provider.getImageWidth());

		Image image = Image.getImage("help_background_google.jpg");
		assertEquals(528, image.getWidth());
		assertEquals(928, image.getHeight());
	}
}
