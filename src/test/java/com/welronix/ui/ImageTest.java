package com.welronix.ui;

import static org.junit.Assert.*;

import com.welronix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	@Test
	public void imageHasTheSizeOfItsAsset() throws Exception {
		Host.start();
		// background.ctx is images/background.png, 600 x 1024.
		Image image = Image.getImage("background.ctx");
		assertEquals(600, image.getWidth());
		assertEquals(1024, image.getHeight());
		assertSame(image, Image.getImage("background.ctx"));
	}
}
