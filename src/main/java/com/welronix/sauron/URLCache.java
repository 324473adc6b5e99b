/*
 * Downloads URLs on background threads into randomly named files under a cache folder and keeps a
 * manifest of entries keyed by a normalized URL string. An entry either names a downloaded file or
 * records a redirect target, so lookups follow chains of "redir" entries up to a redirect limit.
 * The entry map, the required-URL set, the in-progress map and the dirty flag are guarded by the
 * cache's own monitor. Readers wait() while a key sits in the in-progress map and are woken by
 * notifyAll when a download finishes, fails or is canceled. Before the application pauses, expired
 * entries are dropped and the manifest is written if anything changed.
 */
package com.welronix.sauron;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class URLCache {
	/**
	 * Lets callers decide per URL whether the query string belongs in the cache key. Delegates are
	 * asked in turn until one answers other than DONT_CARE; if every delegate answers DONT_CARE,
	 * the query is left out.
	 */
	public interface Delegate {
		public static final int DONT_CARE = -1;

		public static final int NO = 0;

		public static final int YES = 1;

		public int isQueryStringSignificantForURL(URL url);
	}

	/**
	 * Created when the class loads; the constructor reads the manifest from disk and registers the
	 * pause hook.
	 */
	private static final URLCache sharedCache = new URLCache();

	/**
	 * Caps the redirect chains followed when downloading, looking up and checking entries; each of
	 * those applies it with its own comparison (> or >=).
	 */
	private static final int MAX_REDIRECTS = 15;

	public static URLCache getSharedCache() {
		return sharedCache;
	}

	private static final String CACHE_FILE_NAME = "cache.plist";

	private IterableList<Delegate> delegates = new IterableList<Delegate>(
			Delegate.class);

	/**
	 * Normalized URL string to entry map with "file" (a name in the cache folder) or "redir", plus
	 * "date", "headers", and "url" on file entries. It lives inside manifest, so saving the
	 * manifest persists it.
	 */
	private Dictionary cacheEntries;

	/**
	 * Used as a set of keys that deleteExpiredItems never expires, together with their redirect
	 * targets.
	 */
	private Dictionary requiredURLs;

	/**
	 * Key to a per-download dictionary holding "onComplete" callbacks and the "canceled",
	 * "fileName", "file", "headers" and "url" values. It is not persisted; a key being present
	 * means a download is running.
	 */
	private Dictionary inProgressDownloads;

	private Random random = new Random();

	private Dictionary manifest;

	private int expireInterval;

	/**
	 * Set whenever entries or required URLs change; the pause hook writes the manifest only when
	 * it is true.
	 */
	private boolean cacheDirty;

	private URLCache() {
		manifest = FileUtils.createDictionaryWithContentsOfFile(getCacheManifestFile());
		
		if(manifest == null) {
			manifest = new Dictionary();
		} else {
			// If the stored sub-dictionaries have the wrong type, the exception leaves both fields
			// null, and empty ones are created below just as for a missing manifest.
			try {
				cacheEntries = manifest.getDictionary("cacheEntries", false);
				requiredURLs = manifest.getDictionary("requiredURLs", false);
			} catch(ClassCastException cce) {
			}
		}

		if (cacheEntries == null) {
			cacheEntries = new Dictionary();
			manifest.put("cacheEntries", cacheEntries);
		}
		if(requiredURLs == null) {
			requiredURLs = new Dictionary();
			manifest.put("requiredURLs", requiredURLs);
		}
		inProgressDownloads = new Dictionary();
		// Reconciles disk and manifest in both directions: first files that no entry names are
		// deleted, then entries whose file is gone are dropped.
		deleteUnknownFiles();
		deleteMissingCacheEntries();
		// 31 days in seconds: 31 * 86,400 = 2,678,400.
		expireInterval = 31 * 24 * 60 * 60;

		// Expiry runs before the dirty check so that removals it makes are saved in the same
		// pause.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable()
			{
				public void run() {
					deleteExpiredItems();
					
					if (cacheDirty) {
						saveCacheManifest();
					}
				}
			});
	}

	/**
	 * mkdirs runs on every call, so callers can assume the folder exists.
	 */
	private File getCacheFolder() {
		File cache = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
		File ret = new File(cache, "CSCache");
		ret.mkdirs();
		return ret;
	}

	private File getCacheManifestFile() {
		return new File(getCacheFolder(), CACHE_FILE_NAME);
	}

	private String getCachedURLStringFromURL(URL url) {
		String query = url.getQuery();
		int significant = -1;
		if (query != null) {
			synchronized(sharedCache.delegates) {
				IterableList.FastIterator it = sharedCache.delegates.safeEnumerate();
				for (Delegate delegate : (Delegate[]) it.get()) {
					significant = delegate.isQueryStringSignificantForURL(url);
					if (significant != -1)
						break;
				}
				it.finishIteration();
			}
		}
		if (significant == 1)
			return url.getProtocol() + "://" + url.getHost() + url.getPath() + "?" + query;
		else
			return url.getProtocol() + "://" + url.getHost() + url.getPath();
	}

	/**
	 * Keeps only files named by an entry's "file" value plus the manifest itself; redirect entries
	 * name no file and add nothing.
	 */
	private void deleteUnknownFiles() {
		File cacheDir = getCacheFolder();
		File[] contents = cacheDir.listFiles();
		Set<String> names = new HashSet<String>(cacheEntries.size() + 1);
		for (String key : cacheEntries.keySet()) {
			Map<String, Object> e = (Map<String, Object>) cacheEntries.get(key);
			String filename = (String)e.get("file");
			if (filename != null) {
				names.add(filename);
			}
		}
		names.add(CACHE_FILE_NAME);
		for (File f : contents) {
			if (!names.contains(f.getName())) {
				f.delete();
			}
		}
	}
	
	/**
	 * Keys are collected first and removed after the loop so the key set is not modified while it
	 * is being iterated.
	 */
	void deleteMissingCacheEntries() {
		File cacheDir = getCacheFolder();
		List<String> oldKeysToRemove = null;
		
		for (String key : cacheEntries.keySet()) {
			Map<String, Object> e = (Map<String, Object>) cacheEntries.get(key);
			String filename = (String) e.get("file");
			
			if (filename != null) {
				File file = new File(cacheDir, filename);
				if(!file.exists()) {
					if(oldKeysToRemove == null) {
						oldKeysToRemove = new ArrayList<String>();
					}
					oldKeysToRemove.add(key);
				}
			}
		}
		
		if(oldKeysToRemove != null) {
			for(String key : oldKeysToRemove) {
				cacheEntries.remove(key);
			}
			cacheDirty = true;
		}
	}

	/**
	 * Sets the maximum age of data in the cache, in seconds. The default value
	 * is 31 days.
	 */
	public void setExpireInterval(int value) {
		expireInterval = value;
	}

	/**
	 * First widens the required set along redirect chains, then removes unrequired entries older
	 * than expireInterval. Files are deleted after the monitor is released, keeping disk I/O out
	 * of the lock.
	 */
	public void deleteExpiredItems() {
		List<String> oldKeysToRemove = null;
		List<String> oldFilesToRemove = null;
		synchronized (this) {
			Set<String> requiredKeys = new HashSet<String>();
			for (String key : requiredURLs.keySet()) {
				// Each step adds the key and moves to its redirect's normalized key; the loop ends
				// when the key is already in the set, which happens for an entry without a
				// redirect (the key stays the same) or on a cycle. Example: required A redirects
				// to B, which holds a file, giving {A, B}.
				while (!requiredKeys.contains(key)) {
					requiredKeys.add(key);
					Map<String, Object> map = (Map<String, Object>) cacheEntries.get(key);
					String redirect = map != null ? (String) map.get("redir") : null;
					try {
						key = redirect != null ? getCachedURLStringFromURL(new URL(redirect)) : key;
					} catch (MalformedURLException e) {
						break;
					}
				}
			}
			for (String key : cacheEntries.keySet()) {
				if (!requiredKeys.contains(key)) {
					Map<String, Object> e = (Map<String, Object>) cacheEntries.get(key);
					Date date = (Date) e.get("date");
					long millisecondsPerSecond = 1000;
					// The int interval is promoted to long by the multiplication: 2,678,400 * 1000
					// = 2,678,400,000, which would not fit in an int.
					// getFileURLForCachedDataForURL refreshes "date" on each access, so this
					// measures time since last use.
					if (System.currentTimeMillis() - date.getTime() > expireInterval * millisecondsPerSecond) {
						if(oldKeysToRemove == null) {
							oldKeysToRemove = new ArrayList<String>();
						} 
						oldKeysToRemove.add(key);

						String filename = (String) e.get("file");
						if (filename != null) {
							if(oldFilesToRemove == null) {
								oldFilesToRemove = new ArrayList<String>();
							}
							oldFilesToRemove.add(filename);
						}
					}
				}
			}
			if(oldKeysToRemove != null) {
				for (String key : oldKeysToRemove) {
					cacheEntries.remove(key);
				}
				cacheDirty = true;
			}
		}

		File cacheDir = getCacheFolder();
		if(oldFilesToRemove != null) {
			for (String filename : oldFilesToRemove) {
				File f = new File(cacheDir, filename);
				if (!f.delete()) {
					System.out.println("Error deleting expired cache item: "
							+ f.getAbsolutePath());
				}
			}
		}
	}

	public void addURLToCache(URL url) {
		addURLToCache(url, null);
	}

	/**
	 * When the private overload returns false (redirect limit hit), the callback is run here so
	 * that the caller still hears back.
	 */
	public void addURLToCache(URL redirect, Runnable onComplete) {
		if (!addURLToCache(redirect, onComplete, 0)) {
			if (onComplete != null) {
				onComplete.run();
			}
		}
	}

	/**
	 * Returns false only when the redirect limit is exceeded here or further down a cached
	 * redirect chain. Under the lock it picks one of three cases: already cached, already
	 * downloading (the callback is appended), or new. In the new case the download dictionary is
	 * registered before the lock is released, so concurrent calls join it instead of starting a
	 * second download.
	 */
	private boolean addURLToCache(URL downloadURL, Runnable onComplete,
			int redirectCount) {
		if (downloadURL == null) {
			return true;
		}
		if (redirectCount > MAX_REDIRECTS) {
			Log.w("Max redirects exceeded attempting to access URL: %s", downloadURL);
			return false;
		}
		final URL url = downloadURL;
		final Runnable callback = onComplete;
		final String urlString = getCachedURLStringFromURL(downloadURL);
		boolean existing = false;
		boolean alreadyDownloading = false;
		Map<String, Object> redirectInfo = null;
		Dictionary download = null;
		synchronized (this) {
			redirectInfo = (Map<String, Object>) cacheEntries.get(urlString);
			existing = (redirectInfo != null);
			if (!existing) {
				download = inProgressDownloads.getDictionary(urlString, false);
				alreadyDownloading = (download != null);
			}
			if (!existing && !alreadyDownloading) {
				download = new Dictionary();
				if (callback != null) {
					List<Runnable> callbacks = new ArrayList<Runnable>();
					callbacks.add(callback);
					download.put("onComplete", callbacks);
				}
				inProgressDownloads.put(urlString, download);
			} else if (alreadyDownloading && callback != null) {
				List<Runnable> callbacks = download.getList("onComplete");
				if (callbacks != null) {
					callbacks.add(callback);
				} else {
					callbacks = new ArrayList<Runnable>();
					callbacks.add(callback);
					download.put("onComplete", callbacks);
				}
			}
		}
		// The runner re-reads the in-progress map: if removeURLFromCache canceled the download in
		// the meantime, the key is gone, and neither a download nor the callbacks run. Otherwise
		// the callbacks run on the background thread after doDownload returns, whether it
		// succeeded or failed.
		if (!existing && !alreadyDownloading) {
			Runnable runner = new Runnable() {
				public void run() {
					Dictionary download;
					synchronized (URLCache.this) {
						download = inProgressDownloads
								.getDictionary(urlString, false);
					}
					if (download != null) {
						doDownload(download, url, 0);

						List<Runnable> callbacks = download
								.getList("onComplete");
						if (callbacks != null) {
							for (Runnable c : callbacks) {
								c.run();
							}
						}
					}
				} // run
			};
			Director.runOnBackgroundThread(runner);
		} else {
			// A cached redirect is followed with the count raised by one. If the chain exceeds the
			// limit, this entry is dropped so that a later call downloads afresh.
			if (existing) {
				String redirect = (String) redirectInfo.get("redir");
				if (redirect != null) {
					try {
						if (!addURLToCache(new URL(redirect), onComplete,
								redirectCount + 1)) {
							synchronized (this) {
								cacheEntries.remove(urlString);
								cacheDirty = true;
							}
							return false;
						}
					} catch (MalformedURLException e) {
						// invalid URL. clear it from the cache
						synchronized (this) {
							// After removal the retry finds no entry and takes the new-download
							// path for the same URL.
							cacheEntries.remove(urlString);
							cacheDirty = true;
						}
						addURLToCache(downloadURL, onComplete,
								redirectCount + 1);
					}
				} else if (callback != null) {
					// A cached file entry runs the callback at once on the caller's thread.
					callback.run();
				}
			}
		}
		return true;
	}

	/**
	 * Automatic redirects are turned off so that each hop is stored as its own "redir" entry. The
	 * download dictionary, with its callbacks, moves to the redirect target's key before
	 * recursing, so waiters on the target key block until the final hop completes.
	 */
	private void doDownload(Dictionary download, URL url, int redirectCount) {
		InputStream in = null;
		OutputStream out = null;
		final String urlString = getCachedURLStringFromURL(url);
		try {
			if (redirectCount > MAX_REDIRECTS) {
				throw new IOException("Max redirects exceeded");
			}
			URLConnection conn = url.openConnection();
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setInstanceFollowRedirects(false);
			}
			conn.connect();
			Map<String, String> headers = getAllHeaderFields(conn);
			String redirect = headers.get("location");

			if (redirect != null) {
				// A relative Location value is resolved against the URL that returned it.
				URL redirectURL = new URL(url, redirect);
				String redirectURLString = redirectURL.toExternalForm();
				Map<String, Object> newEntry = new Hashtable<String, Object>();
				newEntry.put("redir", redirectURLString);
				newEntry.put("date", new Date());
				newEntry.put("headers", headers);
				String redirectCachedURLString = getCachedURLStringFromURL(redirectURL);
				synchronized (this) {
					cacheEntries.put(urlString, newEntry);
					inProgressDownloads.remove(urlString);
					if ((cacheEntries.get(redirectCachedURLString) != null)
							|| (inProgressDownloads
									.get(redirectCachedURLString) != null)) {
						// the redirect target is already cached or being downloaded
						notifyAll();
						return;
					}
					inProgressDownloads.put(redirectCachedURLString, download);
				}
				doDownload(download, redirectURL, redirectCount + 1);
				return;
			}

			synchronized (this) {
				download.put("headers", headers);
				download.put("url", url.toString());
			}

			// Single-element array used as an out-parameter for the generated file name.
			String[] fileName = new String[1];
			File cacheFile = createCacheFile(fileName);
			if (cacheFile == null) {
				System.out.println("Error creating cache file; canceling download of "
								+ urlString);
				removeURLFromCache(url);
				return;
			}
			// "fileName" is recorded under the same lock that removeURLFromCache uses to read it,
			// so a cancel either sees the name and deletes the file or is seen here and the file
			// is deleted.
			synchronized (this) {
				boolean canceled = PropertyListFetcher.convertToBoolean(
						download.get("canceled"), false);
				if (canceled) {
					cacheFile.delete();
					return;
				}
				download.put("fileName", fileName[0]);
				download.put("file", cacheFile);
			}
			in = conn.getInputStream();
			if (in == null) {
				throw new IOException("Unable to open stream for reading.  Did the operation time out?");
			}
			out = new FileOutputStream(cacheFile);
			// Reads in 16 KiB chunks, checking for cancellation after each one.
			byte buff[] = new byte[16384];
			int n;
			// check for a cancellation after each chunk
			while ((n = in.read(buff)) != -1) {
				out.write(buff, 0, n);
				boolean canceled;
				synchronized (this) {
					canceled = PropertyListFetcher.convertToBoolean(
							download.get("canceled"), false);
				}
				if (canceled) {
					break;
				}
			}
			out.close();
			out = null;

			in.close();
			in = null;

			Map<String, Object> newEntry = new Hashtable<String, Object>();
			newEntry.put("file", fileName[0]);
			newEntry.put("url", url.toString());
			newEntry.put("date", new Date());
			newEntry.put("headers", headers);
			// Removing the in-progress key and calling notifyAll lets waiters in
			// getFileURLForCachedDataForURL proceed; a download canceled during the copy is
			// discarded instead of committed.
			synchronized (this) {
				inProgressDownloads.remove(urlString);
				boolean canceled = PropertyListFetcher.convertToBoolean(download.get("canceled"), false);
				if(canceled) {
					cacheFile.delete();
				} else {
					cacheEntries.put(urlString, newEntry);
					cacheDirty = true;
				}
				notifyAll();
			}
			return;
		} catch (IllegalStateException ise) {
			// 2.3 pretends that some connection failures are illegal states.
			Log.e("IllegalStateException caught while caching URL. This probably means there was a connection failure and we're running 2.3.x, so we'll treat it as a connection failure.", ise);
			// Wrapped so that it is logged in the same form as the IOException path below.
			IOException e = new IOException(ise.getMessage());
			Log.e("Caching failed for URL \"%s\": ", e, url);
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e2) {
				/* ignore */
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e2) {
				/* ignore */
			}
			// Both failure paths close the streams, clear the in-progress key, wake waiters and
			// delete any partly written file by its recorded name.
			synchronized (this) {
				inProgressDownloads.remove(urlString);
				notifyAll();
			}
			String fileName = (String) download.get("fileName");
			if (fileName != null) {
				File cache = getCacheFolder();
				File file = new File(cache, fileName);
				file.delete();
			}

		} catch (IOException e) {
			Log.e("Caching failed for URL \"%s\": ", e, url);
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e2) {
				/* ignore */
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e2) {
				/* ignore */
			}
			synchronized (this) {
				inProgressDownloads.remove(urlString);
				notifyAll();
			}
			String fileName = (String) download.get("fileName");
			if (fileName != null) {
				File cache = getCacheFolder();
				File file = new File(cache, fileName);
				file.delete();
			}
		}
	}

	/**
	 * createNewFile fails without error when the name is taken, so the loop draws another random
	 * name; only an I/O error ends it with null. Example: nextLong -1 gives "iffffffffffffffff".
	 */
	private File createCacheFile(String[] outFileName) {
		File cache = getCacheFolder();
		File file;
		do {
			String newName = "i" + Long.toHexString(random.nextLong());
			file = new File(cache, newName);
			try {
				if (file.createNewFile()) {
					outFileName[0] = newName;
					break;
				}
			} catch (IOException e) {
				System.err.println("Error creating cache file: " + e);
				e.printStackTrace();
				return null;
			}
		} while (true);
		return file;
	}

	/**
	 * Walks header indices until both key and value are null; an index with only one of them null
	 * is skipped. Names are lowercased so that "location" matches whatever case the server used,
	 * and a repeated name keeps its last value.
	 */
	private Map<String, String> getAllHeaderFields(URLConnection conn) {
		Map<String, String> allHeaders = new Hashtable<String, String>();
		int key = 0;
		boolean done = false;
		while (!done) {
			String headerType = conn.getHeaderFieldKey(key);
			String currentHeaderField = conn.getHeaderField(key);
			if (headerType == null || currentHeaderField == null) {
				if (headerType == null && currentHeaderField == null) {
					done = true;
				}
			} else {
				allHeaders.put(headerType.toLowerCase(), currentHeaderField);
			}
			++key;
		}
		return allHeaders;
	}

	/**
	 * A committed entry is removed from the map. A running download is instead flagged "canceled"
	 * and removed from the in-progress map, with waiters woken, so the download thread discards
	 * its file. For a redirect entry only the entry goes, since it names no file.
	 */
	public void removeURLFromCache(URL url) {
		String urlString = getCachedURLStringFromURL(url);
		String filename = null;
		Dictionary e = null;
		synchronized (this) {
			e = cacheEntries.getDictionary(urlString, false);
			if (e == null) {
				/* See if we're downloading it */
				Dictionary download = inProgressDownloads
						.getDictionary(urlString, false);
				if (download != null) {
					inProgressDownloads.remove(urlString);
					download.putBoolean("canceled", true);
					filename = (String) download.get("fileName");
					notifyAll();
				}
			} else {
				cacheEntries.remove(urlString);
				cacheDirty = true;
			}
		}
		if (filename == null) {
			if (e != null) {
				filename = (String) e.get("file");
			}
		}
		if (filename != null) {
			File cache = getCacheFolder();
			File file = new File(cache, filename);
			file.delete();
		}

	}

	public byte[] getCachedDataForURL(URL[] url) {
		return getCachedDataForURL(url, true, null);
	}

	/**
	 * The cached file is read through its file: URL; null means nothing usable is cached.
	 */
	public byte[] getCachedDataForURL(URL[] url, boolean downloadIfNeeded,
			Map<String, String>[] headers) {
		URL cachedURL = getFileURLForCachedDataForURL(url,
				downloadIfNeeded, headers);
		if (cachedURL != null) {
			return HTTPUtils.readContentsOfURL(cachedURL);
		} else {
			return null;
		}
	}

	public URL getFileURLForCachedDataForURL(URL[] url,
			boolean downloadIfNotAvailable,
			Map<String, String>[] headers) {
		return getFileURLForCachedDataForURL(url, true, downloadIfNotAvailable, 0, headers);
	}
	
	/**
	 * url[0] is in/out: it is rewritten to each redirect target, so the caller ends with the last
	 * URL followed. Reading an entry refreshes its "date", which delays its expiry.
	 */
	private URL getFileURLForCachedDataForURL(URL[] url,
			boolean retryIfMissing, boolean downloadIfNotAvailable,
			int redirectCount, Map<String, String>[] headers) {
		if (url == null || url.length == 0) {
			throw new IllegalArgumentException("cachedDataForURL: url must be non-null and have length of at least 1");
		}
		if (redirectCount >= MAX_REDIRECTS) {
			System.out
					.println("cachedDataForURL: maximum redirects ("
							+ redirectCount + ") exceeded (at "
							+ url[0] + ")");
			return null;
		}
		String urlString = getCachedURLStringFromURL(url[0]);
		Dictionary e;

		// addURLToCache registers the in-progress key before returning, so the wait below sees a
		// download it started.
		if(downloadIfNotAvailable)
			addURLToCache(url[0]);
		
		synchronized (this) {
			// wait until any download of this URL has finished
			if (downloadIfNotAvailable) {
				// Interrupts are swallowed and the wait resumes, so this returns only once the key
				// is cleared.
				while (inProgressDownloads.get(urlString) != null) {
					try {
						wait();
					} catch (InterruptedException ie) {
						// nothing sensible to do here
					}
				}
			}
			e = cacheEntries.getDictionary(urlString, false);
			if (e != null) {
				e.putDate("date", new Date());
				cacheDirty = true;
			}
		}
		String filename;
		String redir = null;
		URL fileURL = null;

		redir = e != null ? ((String) e.get("redir")) : null;

		if (redir != null) {
			try {
				url[0] = new URL(redir);
				fileURL = getFileURLForCachedDataForURL(url,
						retryIfMissing, downloadIfNotAvailable, redirectCount + 1, headers);
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
			}
			if (fileURL == null) {
				/*
				 * the redirect doesn't lead to any file data, so drop it
				 */
				synchronized (this) {
					// The identity check leaves alone an entry that another thread has replaced
					// meanwhile.
					if (cacheEntries.get(urlString) == e) {
						cacheEntries.remove(urlString);
						cacheDirty = true;
					}
				}
			}
			return fileURL;
		}
		if (e != null) {
			filename = (String) e.get("file");
		} else {
			filename = null;
		}
		if (filename != null) {
			File cache = getCacheFolder();
			File file = new File(cache, filename);
			try {
				if (file.exists()) {
					fileURL = file.toURI().toURL();
				}
			} catch (MalformedURLException e2) {
				// return null.
			}
			Map<String, String> h = (Map<String, String>) e
					.get("headers");
			// Headers are copied whenever the entry has them, even when the file no longer exists
			// and fileURL stays null.
			if (headers != null && headers.length > 0 && h != null) {
				headers[0] = h;
			}
		}
		/*
		 * The entry is missing or its file is gone: drop the entry (unless it
		 * was replaced meanwhile) and try once more.
		 */
		if (((e != null) || downloadIfNotAvailable) && (fileURL == null)
				&& retryIfMissing) {
			synchronized (this) {
				if (cacheEntries.get(urlString) == e) {
					cacheEntries.remove(urlString);
					cacheDirty = true;
				}
			}
			// The retry runs once (retryIfMissing is false) and, with downloading enabled, starts
			// a fresh download because the entry was just removed.
			return getFileURLForCachedDataForURL(url, false, downloadIfNotAvailable, redirectCount, headers);
		}
		return fileURL;
	}

	/**
	 * Follows the redirect chain under the lock without downloading. It reports true once an entry
	 * names a file, without checking that the file is on disk, and sets url[0] to that entry's
	 * source "url".
	 */
	public boolean cachedDataExistsForURL(URL[] url) {
		if (url == null || url.length == 0) {
			return false;
		}
		String urlString = getCachedURLStringFromURL(url[0]);
		Map<String, Object> lastEntry = null;
		boolean retval = false;
		synchronized (this) {
			int count = 0;
			while (true) {
				Map<String, Object> e = (Map<String, Object>) cacheEntries.get(urlString);
				lastEntry = e;
				if (e == null) {
					break;
				}
				String filename = (String) e.get("file");
				if (filename != null) {
					retval = true;
					break;
				}
				String redirectStr = (String) e.get("redir");
				if (redirectStr != null) {
					try {
						URL u = new URL(redirectStr);
						urlString = getCachedURLStringFromURL(u);
					} catch (MalformedURLException e2) {
						urlString = null;
					}
				} else {
					urlString = null;
				}
				++count;
				if (count >= MAX_REDIRECTS) {
					break;
				}
			}
			// Reached after 15 hops without finding a file entry.
			if (count >= MAX_REDIRECTS) {
				return false; // too many redirects
			}
			try {
				/* make it point at the URL the cached data came from */
				url[0] = lastEntry != null ? new URL(
						(String) lastEntry.get("url")) : null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return false;
			}
			return retval;
		}
	}

	/**
	 * If the given URL has a cached response entry that has a redirect to a
	 * different URL, return that URL. If not, return null.
	 * 
	 * @return the redirect URL, or null
	 */
	public URL getCachedRedirectForURL(URL url) {
		String key = getCachedURLStringFromURL(url);

		Map<String, Object> entry;
		synchronized (this) {
			entry = (Map<String, Object>) cacheEntries.get(key);
		}

		if (entry == null) {
			return null;
		}
		String redirectString = (String) entry.get("redir");
		// Only the immediate target is returned, not the end of the chain; a malformed stored
		// string also yields null.
		if (redirectString != null) {
			try {
				return new URL(redirectString);
			} catch (MalformedURLException e) {
			}
		}
		return null;
	}

	public Map<String, String> getCachedHeadersForURL(URL url) {
		String key = getCachedURLStringFromURL(url);
		Map<String, Object> entry;
		synchronized (this) {
			entry = (Map<String, Object>) cacheEntries.get(key);
		}
		// Redirect entries also carry headers, those of the redirect response itself.
		return entry != null ? (Map<String, String>) entry.get("headers") : null;
	}
	
	/**
	 * The key is stored normalized, so it matches the keys that deleteExpiredItems compares
	 * against.
	 */
	public void addRequiredURLToCache(URL url) {
		addURLToCache(url);
		String urlString = getCachedURLStringFromURL(url);
		synchronized (URLCache.this) {
			/* This is just a set. The value doesn't matter. */
			requiredURLs.put(urlString, urlString);
			cacheDirty = true;
		}

	}

	public void removeRequiredURLFromCache(URL url) {
		String urlString = getCachedURLStringFromURL(url);
		synchronized (URLCache.this) {
			requiredURLs.remove(urlString);
			cacheDirty = true;
		}
	}

	public void clearRequiredURLs() {
		synchronized (URLCache.this) {
			requiredURLs.clear();
		}
	}

	/**
	 * Delegates are guarded by their own list lock, separate from the cache monitor, matching the
	 * lock taken in getCachedURLStringFromURL.
	 */
	public void addDelegate(Delegate newDelegate) {
		synchronized(delegates) {
			delegates.add(newDelegate);
		}
	}

	public void removeDelegate(Delegate oldDelegate) {
		synchronized(delegates) {
			delegates.remove(oldDelegate);
		}
	}
	
	/**
	 * Held under the monitor so that entries cannot change while the whole manifest, including
	 * both sub-dictionaries, is written.
	 */
	private void saveCacheManifest() {
		synchronized(URLCache.this) {
			FileUtils.write(manifest, getCacheManifestFile(), true);
		}
	}
}
