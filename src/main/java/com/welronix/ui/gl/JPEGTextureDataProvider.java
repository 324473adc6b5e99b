/*
 * Supplies texture data from a JPEG handled by native code: a named resource is opened into a
 * native handle stored in jpeg, where zero means nothing is loaded. load and unload open and close
 * that handle, and load also ties it to a NativeObjectDestructionReference whose destroyer calls
 * closeJPEG. The size queries and copyTexture pass the handle to static native methods.
 */
package com.welronix.ui.gl;

import com.welronix.system.NativeResource;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class JPEGTextureDataProvider implements TextureDataProvider {
	private long jpeg;
	private String name;
	private NativeObjectDestructionReference destructionReference;
	
	/**
	 * One shared destroyer serves every instance, since it only needs the handle value to close
	 * it.
	 */
	private static NativeObjectDestroyer DESTROYER_OF_JPEGS = new NativeObjectDestroyer() {
		
		public void destroy(long nativeObject) {
			JPEGTextureDataProvider.closeJPEG(nativeObject);
		}
	};

	public static TextureDataProvider createWithName(String name) {
		return new JPEGTextureDataProvider(name);
	}
	
	public JPEGTextureDataProvider(String name) {
		this.name = name;
	}

	public void load() {
		// Repeated load calls keep the open handle instead of opening another.
		if (jpeg == 0) {
			jpeg = openJPEG(new NativeResource(name));
			destructionReference = new NativeObjectDestructionReference(this, jpeg, DESTROYER_OF_JPEGS);
		}
	}

	public void unload() {
		if (jpeg != 0) {
			closeJPEG(jpeg);
			jpeg = 0;
			// After the direct close, the reference is invalidated and dropped; a later load opens
			// a new handle and creates a new reference.
			destructionReference.invalidate();
			destructionReference = null;
		}
	}

	public int getTextureWidth() {
		// Without non-power-of-two support, the size is rounded by MathUtilities.nextPowerOfTwo,
		// so the texture can be larger than the image.
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			return getImageWidth();
		}
		return MathUtilities.nextPowerOfTwo(getImageWidth());
	}

	public int getTextureHeight() {
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			return getImageHeight();
		}
		return MathUtilities.nextPowerOfTwo(getImageHeight());
	}

	public int getImageWidth() {
		// Reports 0 while no JPEG is loaded.
		return jpeg == 0 ? 0 : getImageWidth(jpeg);
	}

	public int getImageHeight() {
		return jpeg == 0 ? 0 : getImageHeight(jpeg);
	}

	public boolean isOpaque() {
		return true;
	}

	public int setupTexture() {
		return 0;
	}

	public void copyTexture(int texture) {
		// load must come before copyTexture.
		if (jpeg == 0) {
			throw new NullPointerException("JPEG not loaded.");
		}
		nativeCopyTexture(jpeg, texture);
	}

	// this TextureDataProvider doesn't require a transform -- it can just be drawn normally
	public boolean adjustTransform(float[] transform) { return false; }
	
	private native static long openJPEG(NativeResource file);
	private native static void closeJPEG(long data);
	private native static int getImageWidth(long data);
	private native static int getImageHeight(long data);
	private native static void nativeCopyTexture(long data, int glTextureId);
}
