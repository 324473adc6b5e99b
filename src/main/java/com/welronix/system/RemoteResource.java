/*
 * Downloads remote resources into an on-disk cache and returns the local files, keeping one state
 * record per URL in a shared map so concurrent callers for the same URL share one download.
 * getLocalFileForRemoteResource finds or creates the record under the map lock, then under that
 * record's own lock decides whether to return a file, wait, or load. The thread that moves the
 * record to INCOMING runs fetchRemoteResource, which reuses an existing cache file or else builds
 * the real URL, streams it to disk and wakes any waiters. Cache file names encode the URL
 * reversibly, and getCachedFiles decodes them.
 */
package com.welronix.system;

import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class RemoteResource {
	private static final String CACHE_FILE_NAME_PREFIX = "remoteresources/";
	private static final String DEFAULT_REMOTE_RESOURCE_SERVER = "https://mobile.resources.example/";
	private static String REMOTE_PREFIX;
	private static final String REMOTE_RESOURCE_DIRECTORY_NAME = "remoteresources";
	private static final String APP_REMOTE_PREFIX = "remote://";
	
	
	
	public static void setAppName(String appName) {
		REMOTE_PREFIX = DEFAULT_REMOTE_RESOURCE_SERVER + appName + "/" + REMOTE_RESOURCE_DIRECTORY_NAME;
	}
	
	public static boolean remoteResourceIsCached(String remoteURL)
	{
		// Uses doLoad false, so it never downloads, though it may mark an existing cache file as
		// PRESENT.
		return getLocalFileForRemoteResource(remoteURL) != null;
	}
	
	public static void deleteCachedRemoteResource(String remoteURL)
	{
		// The map entry is left as it is; a PRESENT entry is rechecked with exists() on the next
		// lookup.
		getCacheFile(remoteURL).delete();
	}
	
	public static String[] getCachedFiles()
	{
		String[] files = Store.getFiles(REMOTE_RESOURCE_DIRECTORY_NAME, Store.StoreLocationType.CACHE);
		for (int i = 0; i < files.length; i++)
		{
			String name = files[i];
			StringBuilder newName = new StringBuilder();
			for (int position = 0, nameLength = name.length(); position < nameLength; )
			{
				int escape = name.indexOf('_', position);
				if (escape < 0)
				{
					newName.append(name, position, name.length());
					position = name.length();
				}
				else
				{
					newName.append(name, position, escape);
					switch (name.charAt(escape + 1))
					{
					case '_':
						newName.append("_");
						break;
					case '0':
						newName.append("/");
						break;
					case '1':
						newName.append(":");
						break;
					// An unknown escape drops both characters, since position still advances by
					// two.
					default:
						Log.w("Unrecognized escape in cache file name: %s. Ignoring.", name.substring(escape, escape + 2));
						break;
					}
					position = escape + 2;
				}
			}
			files[i] = newName.toString();
		}
		return files;
	}
	
	/**
	 * UNKNOWN means never checked, MISSING means checked and absent, INCOMING means a download is
	 * running, and PRESENT means file is set.
	 */
	private static enum FileState
	{
		UNKNOWN,
		MISSING,
		INCOMING,
		PRESENT,
	}
	
	private static class FileInfo
	{	
		File file;
		FileState state;
		
		public FileInfo()
		{
			this.state = FileState.UNKNOWN;
		}
	}
	
	/**
	 * Guarded by its own monitor and entries are never removed; each FileInfo's monitor guards its
	 * fields and is the one waited on.
	 */
	private static final HashMap<String, FileInfo> cacheFileState = new HashMap<String, FileInfo>();
	
	public static File getLocalFileForRemoteResource(String remoteURL)
	{
		return getLocalFileForRemoteResource(remoteURL, false);
	}
	
	public static File getLocalFileForRemoteResource(String remoteURL, boolean doLoad)
	{
		
		FileInfo info; 
		
		// The map lock is held only for lookup and insert, so work on different URLs does not
		// contend.
		synchronized(cacheFileState)
		{
			info = cacheFileState.get(remoteURL);
			
			if (info == null)
			{
				info = new FileInfo();
				cacheFileState.put(remoteURL, info);
			}
		}
		
		boolean needsLoad = false;
		
	
		
		synchronized (info) {		
			// With doLoad, a thread that finds INCOMING waits for the fetching thread's notifyAll
			// and re-reads the state; without doLoad the body runs once.
			do
			{
				switch (info.state)
				{
				case PRESENT:
					if (info.file.exists())
					{
						return info.file;
					}
					else
					{
						//file has been deleted since we fetched it. Try again.
						info.file = null;
						
						if (doLoad)
							info.state = FileState.INCOMING;
						else
							info.state = FileState.MISSING;
						
						needsLoad = true;
					}
					break;
				case MISSING:
				case UNKNOWN:
					if (doLoad)
						info.state = FileState.INCOMING;
					
					needsLoad = true;
					break;
				// Without doLoad, needsLoad stays false here, so the caller gets null at once
				// instead of blocking.
				case INCOMING:
					if (doLoad)
					{
						try {
							info.wait();
						} catch (InterruptedException ignore) {  }
					}
					break;
				}
			} while (info.state == FileState.INCOMING && !needsLoad && doLoad);
		}
		
		// I/O runs outside the entry lock; with doLoad, only the thread that just set INCOMING
		// reaches the fetch.
		if (needsLoad)
		{
			if (doLoad)
				fetchRemoteResource(info, remoteURL);
			else
				checkCachedFile(info, remoteURL, false);
		}
		
		synchronized (info) 
		{
			// After a failed fetch the state is MISSING, so this yields null.
			return (info.state == FileState.PRESENT) ? info.file : null;
		}
	}
	
	// ignoreIncoming lets the fetching thread accept a cached file while the state is INCOMING
	private static boolean checkCachedFile(FileInfo info, String remoteURL, boolean ignoreIncoming)
	{
		File cache = getCacheFile(remoteURL);
		
		boolean exists = false;
		
		if (cache.exists())
		{
			synchronized (info)
			{
				// A non-loading check must not overwrite a download in progress; only the fetching
				// thread passes true.
				if (ignoreIncoming || info.state != FileState.INCOMING)
				{
					info.file = cache;
					info.state = FileState.PRESENT;
					info.notifyAll();
					exists = true;
				}
			}
		}
		return exists;
	}
	
	/**
	 * Returns the matched length or 0; every var passed is non-empty, so 0 always means no match.
	 */
	private static int matchesVariable(String url, int position, String var)
	{
		int len = var.length();
		
		if (url.regionMatches(position, var, 0, len))
			return len;
		else
			return 0;
	}
	
	
	/**
	 * Example: with a nominal screen of 1024x768, "img_$screenWidthx$screenHeight" becomes
	 * "img_1024x768", "$$" becomes "$", and an unknown "$foo" keeps "$" and continues at "foo". A
	 * URL without "$" is returned unchanged.
	 */
	private static String doVariableSubstitutions(String url)
	{
		int position = 0;
		int len = url.length();
		
		StringBuilder subbedUrl = null;
		
		
		while (position < len)
		{
			int dollar = url.indexOf('$', position);
			
			if (dollar < 0)
			{
				if (subbedUrl != null)
					url = subbedUrl.append(url, position, url.length()).toString();
				
				return url;
			}
			
			if (subbedUrl == null)
				subbedUrl = new StringBuilder();
			
			subbedUrl.append(url, position, dollar);
			
			int addlPosition;
			
			// Names match as prefixes with no delimiter, so "$buildX" becomes the build name
			// followed by "X".
			if ((addlPosition = matchesVariable(url, dollar + 1, "build")) != 0)
			{
				subbedUrl.append(Layout.getBuildName("androidmarket"));
			}
			else if ((addlPosition = matchesVariable(url, dollar + 1, "screenWidth")) != 0)
			{
				subbedUrl.append((int) Director.nominalScreenSize.width);
			}
			else if ((addlPosition = matchesVariable(url, dollar + 1, "screenHeight")) != 0)
			{
				subbedUrl.append((int) Director.nominalScreenSize.height);
			}
			else if ((addlPosition = matchesVariable(url, dollar + 1, "$")) != 0)
			{
				subbedUrl.append("$");
			}
			else
			{
				subbedUrl.append("$");
			}
			
			position = dollar + 1 + addlPosition;
		}
		
		return subbedUrl.toString();
	}
	
	private static void fetchRemoteResource(FileInfo info, String url)
	{
		InputStream input = null;
		FileOutputStream output = null;
		
		File saveFile = null;
		
		// A file may already be on disk from an earlier run; true is passed because this thread
		// holds the INCOMING state.
		if (checkCachedFile(info, url, true))
			return;
		
		String realURL = url;
		
		try
		{
			saveFile = getCacheFile(url);
			
			if (url.startsWith(APP_REMOTE_PREFIX))
			{
				String baseName = url.substring(APP_REMOTE_PREFIX.length());
				
				if (REMOTE_PREFIX == null)
				{
					String name = ConcreteApplication.getConcreteApplication().getPackage(); 
					int dotPos = name.lastIndexOf('.');
					
					// "com.acme.game" becomes "game"; a name with a trailing dot or no dot is kept
					// whole.
					if (dotPos >= 0 && dotPos < name.length() - 1)
					{
						name = name.substring(dotPos + 1);
					}
					
					setAppName(name);
				}
				
				realURL = REMOTE_PREFIX + "/" + doVariableSubstitutions(baseName);
			}
			
			
			URL theURL;
			
			// Only http and https URLs get the server parameters appended; other schemes are
			// opened as given.
			if (realURL.startsWith("http:") || realURL.startsWith("https:"))
			{
				theURL = HTTPUtils.createURLByAppendingParameters(AppInstanceInfo.getParametersForServer(true, false), realURL);
			}
			else
			{
				try {
					theURL = new URL(realURL);
				} catch (MalformedURLException e) {
					Log.tagE(RemoteResource.class.getSimpleName(), "Invalid URL.", e);
					saveFile.delete();
					synchronized (info)
					{
						info.state = FileState.MISSING;
						info.notifyAll();
						return;
					}
				}
			}
			
			Log.tagD(RemoteResource.class.getSimpleName(), "Downloading resource from %s", theURL);
			
			input = theURL.openStream();
			saveFile.getParentFile().mkdirs();
			output = new FileOutputStream(saveFile);
			
			
			
			byte[] bytes = new byte[65520];
			int n;
			boolean done = false;
			
			while (!done)
			{
				n = input.read(bytes);
				if (n >= 0)
					output.write(bytes, 0, n);
				else
					done = true;
			}
			
			// Waiters are woken only after the whole body has been copied.
			synchronized (info)
			{
				info.state = FileState.PRESENT;
				info.file = saveFile;
				info.notifyAll();
			}
		}
		catch (IOException e)
		{
			Log.tagE(RemoteResource.class.getSimpleName(), "Error loading resource %s", e, realURL);
			if (saveFile != null)
				saveFile.delete();
			synchronized (info)
			{
				info.state = FileState.MISSING;
				info.notifyAll();
			}
		}
		catch (Throwable e)
		{
			if (saveFile != null)
				saveFile.delete();
			synchronized (info)
			{
				info.state = FileState.MISSING;
				info.notifyAll();
			}
			throw e;
		}
		finally
		{
			if (input != null)
			{
				try {
					input.close();
				} catch (IOException ignore) {
				}
			}
			if (output != null)
			{
				try {
					output.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
	private static File getCacheFile(String remoteURL)
	{
		// "_" is doubled first so the "_0" and "_1" escapes added later cannot be confused with a
		// literal underscore.
		String fileName = CACHE_FILE_NAME_PREFIX + remoteURL.replace("_", "__").replace("/","_0").replace(":", "_1");
		
		return Store.getFile(fileName, Store.StoreLocationType.CACHE);
	}
}
