package com.welronix.system;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import com.welronix.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * NativeResource is a small wrapper class that native code can use to 
 * load resources, either from the application package or from a local copy 
 * of a remote resource.
 */
public class NativeResource {
	/**
	 * Held only while the package file descriptor is handed to native code, so closeNativeResource
	 * can release it; it stays null on every other path.
	 */
	private AssetFileDescriptor assetFile;
	private String fileName;
	private File file;
	
	public NativeResource(String name) {
		// Exactly one of file or fileName ends up set; a remote name never falls back to an asset
		// lookup.
		if (ResourceLoader.getInstance().isRemoteResource(name)) {
			file = RemoteResource.getLocalFileForRemoteResource(name);
		} else {
			fileName = ResourceLoader.getInstance().assetNameForResourceNamed(name);
		}
		
		// Either lookup may return null, and there is nothing to open without one of them, so
		// construction fails here.
		if (fileName == null && file == null) {
			throw new RuntimeException("Resource not found: "+name);
		}
	}
	
    private native void finishOpenWithFileDescriptor(long nativeHandle, FileDescriptor fileDescriptor, long offset, long length);
    private native boolean finishOpenWithAssetManager(long nativeHandle, AssetManager assets, String path);
    private native void finishOpenWithData(long nativeHandle, byte[] data, long length);
    private native void finishOpenWithPath(long nativeHandle, String path);
	
	/**
	 * Tries a local file path first, then the file descriptor or asset manager route, then reads
	 * the whole asset in Java if the route before it fails.
	 */
	private void openNativeResource(long nativeHandle) {
        AssetManager assets = ConcreteApplication.getConcreteApplication().getAssets();

        if (file != null) {
        		finishOpenWithPath(nativeHandle, file.getAbsolutePath());
        } else if (Build.VERSION.SDK_INT <= 8) { // The fast method: hand native code a file descriptor into the package.
            assetFile = null;
            try {
                assetFile = assets.openFd(fileName);
                long offset = assetFile.getStartOffset();
                long length = assetFile.getLength();
                finishOpenWithFileDescriptor(nativeHandle, assetFile.getFileDescriptor(), offset, length);
            } catch (IOException e) {
                e.printStackTrace();
                Log.tagE("NativeResource", "Couldn't load file descriptor for \"%s\".", e, fileName);
                // Falls back to the slow read when openFd throws, for example for an asset that
                // cannot be opened as a descriptor.
                openFromStream(nativeHandle, assets);
            }
        } else if (!finishOpenWithAssetManager(nativeHandle, assets, fileName)) { // The medium method:
            // call into native code, and pass it the asset manager and file name.
        	openFromStream(nativeHandle, assets);
        }
    }
	
	private void openFromStream(long nativeHandle, AssetManager assets) { 
		Log.tagW("NativeResource", "Using fallback method to open \"%s\"", fileName);
		// The slow method: read the whole file in Java and pass it to native code.
		try { 
			InputStream is = assets.open(fileName);
			// The buffer doubles whenever it is full: 1024, 2048, 4096, so a 3000-byte asset ends
			// in a 4096-byte array with pos at 3000.
			byte[] data = new byte[1024];
			int pos = 0;
			boolean done = false;
			while (!done) {
				if (data.length == pos) {
					byte[] newData = new byte[data.length * 2];
					System.arraycopy(data, 0, newData, 0, pos);
					data = newData;
				}
				
				// A read of 0 bytes only loops again; only a negative return ends the loop.
				int bytesRead = is.read(data, pos, data.length - pos);
				if (bytesRead < 0) {
					done = true;
				} else {
					pos += bytesRead;
				}
			}
			// Native code gets the length separately because the array is usually larger than the
			// data read into it.
			finishOpenWithData(nativeHandle, data, pos);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed read never calls finishOpenWithData; it only releases any asset descriptor
			// still held.
			closeNativeResource();
		}
	}
	
	private void closeNativeResource() {
		if (assetFile != null) {
			try {
				assetFile.close();
			} catch (IOException e) {
				
			}
			assetFile = null;
		}
	}

}
