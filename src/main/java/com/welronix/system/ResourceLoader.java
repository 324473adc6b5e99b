/*
 * A single shared loader turns resource names into input streams and bitmaps. Names containing
 * "://" are served from RemotePackageManager or from the RemoteResource cache. Other names are
 * looked up in Layout's universal file map, optionally under a variant-suffixed name, and opened
 * from the Android assets. Every opened stream passes through decompressStream, so gzip content is
 * inflated transparently.
 */
package com.welronix.system;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

public class ResourceLoader {
	/**
	 * Filled lazily on first lookup. It maps resource names to asset paths.
	 */
	static private Dictionary universalNameMap;
	/**
	 * Stored as "$" plus the name. Null turns off variant lookups.
	 */
	private String variant;
	
	static private ResourceLoader sharedLoader = new ResourceLoader();
	static private Context context = ConcreteApplication.getConcreteApplication();
	static private BitmapFactory.Options bitmapOptions = null;
	static {
		bitmapOptions = new BitmapFactory.Options();
		// With inScaled false, bitmaps decode at the pixel size stored in the file and are not
		// scaled for screen density.
		bitmapOptions.inScaled = false;
	}

	private ResourceLoader() {
	}
	
	public static ResourceLoader getInstance() {
		return sharedLoader;
	}
	
	/**
	 * The variant name is tried first, falling back to the plain name, and a leading slash is
	 * stripped from the mapped path. For example, with variant "$hd", "bg.png" looks up
	 * "bg$hd.png" before "bg.png". Returns null for a null or unmapped name.
	 */
	public String assetNameForResourceNamed(String name) {
		if (universalNameMap == null) {
			universalNameMap = Layout.getUniversalFileMap();
		}
		
		if(name == null) {
			return null;
		}
		
		String resourceName;
		if(variant != null) {
			resourceName = getVariantResourceName(name);
			String variantName = universalNameMap.getString(resourceName);
			
			if(variantName != null) {
				resourceName = variantName;
				return getResourceName(resourceName);
			}
		}
		
		resourceName = universalNameMap.getString(name);
		
		return getResourceName(resourceName);
	}
	
	/**
	 * Inserts the variant before the last dot anywhere in the name. For example "bg.png" becomes
	 * "bg$hd.png", "bg" becomes "bg$hd", and "a.b/c" becomes "a$hd.b/c".
	 */
	private String getVariantResourceName(String name) {
		int lastDot = name.lastIndexOf('.');
		String resourceName = null;

		if(lastDot == -1) {
			resourceName = name+variant;
		}
		else {
			resourceName = name.substring(0, lastDot)+variant+name.substring(lastDot, name.length());
		}
		return resourceName;
	}
	
	public void setVariantName(String variantName) {
		if(variantName == null) {
			variant = null;
		}
		else {
			variant = "$"+variantName;
		}
	}

	public boolean isRemoteResource(String resourceName) {
		return (resourceName.indexOf("://") != -1);
	}

	/**
	 * A remote package URL that names a resource needs a local file for that resource, and one
	 * that does not name a resource only needs the package to exist. Any other "://" name is
	 * checked against the cache only, and nothing is downloaded.
	 */
	public boolean resourceExists(String resourceName) {
		if(RemotePackageManager.getSharedManager().isRemotePackage(resourceName)) {
			if ((RemotePackageManager.getSharedManager().resourceNameFromURL(resourceName))!= null)
				return RemotePackageManager.getSharedManager().localFileForRemotePackageResource(resourceName) != null;
			else
				return RemotePackageManager.getSharedManager().packageExists(resourceName, null);
		}
		if(isRemoteResource(resourceName)) {
			return RemoteResource.remoteResourceIsCached(resourceName);
		}
		
		return localResourceExists(resourceName);
	}
	
	
	/**
	 * Tries the plain name before the variant, which is the opposite order from
	 * assetNameForResourceNamed.
	 */
	public boolean localResourceExists(String resourceName) {
		if(universalNameMap == null) universalNameMap = Layout.getUniversalFileMap();
		
		boolean result =  universalNameMap.containsKey(resourceName);
		
		if(!result && variant != null) {
			resourceName = getVariantResourceName(resourceName);
			result = universalNameMap.containsKey(resourceName);
		}
		
		return result;
	}

	
	/**
	 * Plain remote resources are looked up without doLoad, so one that isn't cached yields null
	 * instead of starting a download.
	 */
	public InputStream loadResourceNamed(String resourceName) {
		if (isRemoteResource(resourceName)) {
			File remoteResource;
			if (RemotePackageManager.getSharedManager().isRemotePackage(resourceName))
				remoteResource = RemotePackageManager.getSharedManager().localFileForRemotePackageResource(resourceName);
			else
				remoteResource = RemoteResource.getLocalFileForRemoteResource(resourceName);
			if (remoteResource != null)
				return loadFile(remoteResource);
		}
		else {
			String assetName = assetNameForResourceNamed(resourceName);
			if (assetName != null) {
				return loadLocalResource(assetName);
			}
		}

		return null;
	}

	
	public InputStream loadLocalResource(String assetName) {
		InputStream stream = null;
	
		try {
			// If the asset cannot be opened, stream is null, and decompressStream passes that null
			// through.
			stream = openLocalResourceStream(getResourceName(assetName));
			stream = decompressStream(stream);
		} catch(Exception e) {
			// Checked exceptions are rethrown unchecked.
			throw new RuntimeException(e);
		}
				
		return stream;
	}
	
	public InputStream loadFile(File file) {
		InputStream stream = null;

		try {
			stream = openFileStream(file);
			stream = decompressStream(stream);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return stream;
	}
	
	private static InputStream openLocalResourceStream(String resourceName) {
		InputStream is = null;
		if (resourceName != null) {
			AssetManager assets = context.getAssets();
			try {
				is  = assets.open(resourceName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return is;
	}
	
	private static InputStream openFileStream(File file) {
		InputStream is = null;
		if (file != null) {
			try {
				is = new FileInputStream(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return is;
	}
	
	private static InputStream decompressStream(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		
		// The pushback buffer holds exactly the two peeked bytes, so the returned stream still
		// starts at the first byte.
		PushbackInputStream pb = new PushbackInputStream(is, 2);
		byte []signature = new byte[2];
		int len = pb.read(signature);
		if (len > 0) {
			pb.unread(signature, 0, len);
		}
		if (len == 2 && signature[0] == (byte) 0x1f && signature[1] == (byte) 0x8b) { // gzip
			is = new GZIPInputStream(pb);
		} else {
			is = pb;
		}
		
		return is;
	}
	
	static private final String getResourceName(String name) {
		if(name == null)
			return null;
		
		if(name.startsWith("/")) {
			name = name.substring(1);
		}
		return name;
	}

	/**
	 * Closes the stream after decoding, including when decoding throws.
	 */
	public Bitmap loadBitmapNamed(String name) {
		InputStream stream = loadResourceNamed(name);
		try {
			return loadBitmap(stream);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public Bitmap loadBitmap(InputStream stream) {
		return BitmapFactory.decodeStream(stream,null,bitmapOptions);
	}

	/**
	 * Replaces the Context whose assets openLocalResourceStream reads.
	 */
	public static void setContext(Context activity) {
		context = activity;
	}
	
}
