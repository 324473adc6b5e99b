/*
 * Chooses between JPEG and bitmap texture loading for a named image by its file extension. Remote
 * names are checked as given, other names through the asset file ResourceLoader maps them to.
 */
package com.welronix.ui.gl;

import com.welronix.system.ResourceLoader;

import java.util.Locale;

/**
 * Picks the texture data provider for an image resource from the type of the file it maps to:
 * JPEG files (.jpg, .jpeg) go through the native JPEGTextureDataProvider, everything else (PNG) is
 * decoded into an Android Bitmap.
 */
public class AutomaticTextureDataProvider {
	private AutomaticTextureDataProvider() {
	}

	public static TextureDataProvider createWithName(String name, BitmapTextureDataProvider.Format format) {
		ResourceLoader loader = ResourceLoader.getInstance();
		String file = loader.isRemoteResource(name) ? name : loader.assetNameForResourceNamed(name);
		// When no asset name is found the plain name is tested; lowercasing with Locale.US makes
		// ".JPG" match too.
		String lower = (file != null ? file : name).toLowerCase(Locale.US);
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return JPEGTextureDataProvider.createWithName(name);
		}
		return BitmapTextureDataProvider.createWithName(name, format);
	}
}
