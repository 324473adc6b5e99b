package com.welronix.system;

import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class RemotePackageManager {
	private static RemotePackageManager sharedManager=null;
	private Object packageStateLock=new Object();
	private Dictionary packageStateDictionary=new Dictionary();
	private static final String documentSubdir="remotePackages";

	private static final Store.StoreLocationType defaultLocation=Store.StoreLocationType.APPLICATION;
	private String documentRoot;

	public static RemotePackageManager getSharedManager()
	{
		return sharedManager;
	}

	static
	{
		// Walk through caches and kill any tar files.
		String[] caches=RemoteResource.getCachedFiles();
		for(String cache:caches)
		{
			if(cache.toLowerCase().endsWith(".tar") || cache.toLowerCase().endsWith(".tar.gz"))
				RemoteResource.deleteCachedRemoteResource(cache);
		}

		if(sharedManager==null)
			sharedManager=new RemotePackageManager();		
	}
	
	
	/**
	 * Folder and ".plist" names that pair up cancel out of matchSet. For example "x" and "x.plist"
	 * leave nothing behind. A leftover ".plist" means the files were lost, so the package is
	 * cleaned up. A leftover folder has no metadata and is deleted.
	 */
	private RemotePackageManager()
	{
		// First let's list of the contents of our remote packages directory, and make sure there
		// is a 1:1 match between package folders in there and .plist files, so that we haven't lost
		// our way since the last run.
		String[] files=new File(getStorageDirectory()).list();
		ArrayList<String> matchSet=new ArrayList();
		
		for(String file:files)
		{
			if(file.endsWith(metadataFileExtension))
			{
				String pairedFile=file.substring(0,file.length()-metadataFileExtension.length());
				if(matchSet.contains(pairedFile))
				{
					matchSet.remove(pairedFile);
				}
				else
				{
					matchSet.add(file);
				}
				
				// Get the associated package state and update it to reflect the extant data
				String packageURL=URLFromFolderName(file.substring(0, file.length()-metadataFileExtension.length()));
				
				RemotePackageFileInfo info=remotePackageStateInfoForURL(packageURL);
				String filePath=filePathForPackage(packageURL);
				if(new File(filePath).exists())
				{
					// Restores the Present state for packages that were extracted in an earlier
					// run, so packagesOwnedBy and packageExists report them.
					info.state=RemotePackageFileState.RemotePackageFileStatePresent;
				}
			}
			else
			{
				String pairedFile=file+metadataFileExtension;
				if(matchSet.contains(pairedFile))
				{
					matchSet.remove(pairedFile);
				}
				else
				{
					matchSet.add(file);
				}
			}
		}
		for(String potentialCorruptPackage:matchSet)
		{
			if(potentialCorruptPackage.endsWith(metadataFileExtension))
			{
				// First we should try to get the directory state.
				String packageURL=URLFromFolderName(potentialCorruptPackage.substring(0,potentialCorruptPackage.length()-metadataFileExtension.length()));
				RemotePackageFileInfo info=remotePackageStateInfoForURL(packageURL);
				
				// Now just call cleanupPackage so that it can remove the potentially corrupted state
				cleanupPackage(info);
			}
			else
			{
				// There's a directory without a metadata file.  Just blow it away.
				deleteFolder(new File(getStorageDirectory()+File.separator+potentialCorruptPackage));
			}
		}
	}
	
	/**
	 * Any path containing ".tar.gz", in any letter case, counts as a package.
	 */
	public boolean isRemotePackage(String filePath)
	{
		return filePath.toLowerCase().contains(".tar.gz");
	}
	
	public File localFileForRemotePackageResource(String uri)
	{
		File rval=null;
		String resource=resourceNameFromURL(uri);
		String packageURL=packageNameFromURL(uri);
		
		if(packageExists(packageURL,null))
		{
			String newPath=pathForFile(resource, packageURL);
			File newFile=new File(newPath);
			if(newFile.exists())
				rval=newFile;
		}
		
		return rval;
	}
	
	/**
	 * With no separator, the whole string is treated as the package URL.
	 */
	public String packageNameFromURL(String uri)
	{
		int lastColon=findLastColonOfAtLeastTwo(uri);
		String rval=uri;
		if(lastColon!=-1)
			rval=uri.substring(0,lastColon);
		return rval;
	}
	
	/**
	 * Returns null when the string has no package/resource separator.
	 */
	public String resourceNameFromURL(String uri)
	{
		int lastColon=findLastColonOfAtLeastTwo(uri);
		String rval=null;
		if(lastColon!=-1)
			rval=uri.substring(lastColon+1);// Start at the character immediately after the colon
		
		return rval;
	}
	
	private int findLastColonOfAtLeastTwo(String uri)
	{
		int lastColon=uri.lastIndexOf(":");
		if(lastColon==-1 || uri.indexOf(":")==lastColon)
			return -1;
		return lastColon;
	}
	
	public boolean packageExists(String packageURL)
	{
		return packageExists(packageURL,null);
	}
	
	public boolean packageExists(String packageURL,String requestingOwner)
	{
		return packagesOwnedBy(requestingOwner).contains(packageURL);
	}

	public boolean retainPackage(String packageURL,String newOwner)
	{
		RemotePackageFileInfo info=remotePackageStateInfoForURL(packageURL);
		
		synchronized(info.lock)
		{
			// If it isn't already around, then we have bad state because there is no guarantee that this package
			// will stay around if the requesting owner (the caller) loses its reference
			if(info.state!=RemotePackageFileState.RemotePackageFileStatePresent)
				return false;
			
			info.addOwner(newOwner);
			
			return true;
		}
	}
	
	/**
	 * Missing -> Incoming -> Present or Missing. Only the caller that sees Missing downloads, and
	 * it does so outside the lock so that other callers can queue adds and releases meanwhile.
	 * Everyone else waits on info.lock until the state leaves Incoming. Returns false only when
	 * the download fails or a waiter finds the package missing afterwards.
	 */
	public boolean loadPackage(String packageURL,String newOwner)
	{
		// We need to get information about this remote package and bring it in if necessary.
		boolean download=false;

		// Get the RemotePackageFileInfo associated with this package
		RemotePackageFileInfo info=remotePackageStateInfoForURL(packageURL);

		synchronized(info.lock)
		{
			// Check to ensure that the file isn't already downloaded
			switch(info.state)
			{
				case RemotePackageFileStateMissing:
					info.state=RemotePackageFileState.RemotePackageFileStateIncoming;
					if(newOwner!=null)
						info.addOwnerQueue.add(newOwner);
					download=true;
					break;
				case RemotePackageFileStatePresent:
					// The files are local, so just lock them down for use by the requesting owner
					info.addOwner(newOwner);
					download=false;
					break;
				case RemotePackageFileStateIncoming:
					if(newOwner!=null)
					{
						// A later load cancels an earlier release queued by the same owner during
						// this download.
						if(info.releaseOwnerQueue.contains(newOwner))
							info.releaseOwnerQueue.remove(newOwner);
						if(!info.addOwnerQueue.contains(newOwner))
							info.addOwnerQueue.add(newOwner);
					}
					
					// Loop rather than a single wait, because wait can return spuriously. An
					// interrupt is swallowed, and the thread waits again.
					do
					{
						try
						{
							info.lock.wait();
						}
						catch(InterruptedException interrupt)
						{
							interrupt.printStackTrace();
						}
					}
					while(info.state==RemotePackageFileState.RemotePackageFileStateIncoming);
					
					return info.state==RemotePackageFileState.RemotePackageFileStatePresent;
			}
		}

		// At this point we can proceed with downloading the package if we have not yet been able to determine
		// that the file is present.
		if(download)
		{
			// Do we need to download the file?
			boolean success=packageExists(packageURL) || downloadPackage(packageURL);
			
			// Delete the cache item
			if(success)
				deleteCacheForPackage(packageURL);

			// Queued adds become owners here, and both queues are then cleared. notifyAll is
			// required on every exit path, or the waiters in the Incoming case block forever.
			synchronized(info.lock)
			{
				if(!success)
				{
					// We must do a full cleanup if this operation failed because things are in a bad state.
					cleanupPackage(info);
					info.state=RemotePackageFileState.RemotePackageFileStateMissing;
					info.lock.notifyAll();
					return false;
				}
				else if(newOwner!=null)
				{
					int addQueueSize=info.addOwnerQueue.size();
					// Every owner that asked for the package released it while it was downloading,
					// so the new files are removed.
					if(addQueueSize==0)
					{
						// Every requesting owner released the package while it was downloading
						cleanupPackage(info);
						info.state=RemotePackageFileState.RemotePackageFileStateMissing;
					}
					else
					{
						for(String owner:info.addOwnerQueue)
						{
							info.addOwner(owner);
						}
						info.state=RemotePackageFileState.RemotePackageFileStatePresent;
					}
				}
				else if(info.addOwnerQueue.size()==0 && info.releaseOwnerQueue.size()>0)
				{
					// Only releases were queued, so call cleanup and move the package back to absent.
					cleanupPackage(info);
					info.state=RemotePackageFileState.RemotePackageFileStateMissing;
				}
				else
				{
					if(info.addOwnerQueue.size()>0)
					{
						for(String owner:info.addOwnerQueue)
							info.addOwner(owner);
					}
					else
					{
						// Adding a null owner leaves the owner list unchanged, but it still
						// creates and writes the metadata file that marks the package as present.
						info.addOwner(null);
					}
					
					info.state=RemotePackageFileState.RemotePackageFileStatePresent;
				}
				
				info.addOwnerQueue.clear();
				info.releaseOwnerQueue.clear();
				info.lock.notifyAll();
			}
		}
		
		return true;
	}

	public boolean releasePackage(String packageURL,String oldOwner)
	{
		RemotePackageFileInfo info=remotePackageStateInfoForURL(packageURL);
		
		synchronized(info.lock)
		{
			switch(info.state)
			{
			case RemotePackageFileStatePresent:
				// If we're not removing all references, do a normal remove
				if(oldOwner!=null)
					return info.removeOwner(oldOwner);
				else if(ownersForPackageInternal(info).size()==0)
				{
					cleanupPackage(info);
				}
				break;
			case RemotePackageFileStateIncoming:
				if(oldOwner!=null)
				{
					// During a download, a release first cancels a pending add by the same owner.
					// Otherwise it is queued once and applied when the download finishes.
					boolean contains = info.addOwnerQueue.contains(oldOwner);
					if(contains)
						info.addOwnerQueue.remove(oldOwner);
					else if(!info.releaseOwnerQueue.contains(oldOwner))
						info.releaseOwnerQueue.add(oldOwner);
				}

				break;
			case RemotePackageFileStateMissing:
				// Don't do anything, there should be nothing to release.
				break;
			}
			
			return true;
		}
	}
	
	public String pathForFile(String filePath,String packageURL)
	{
		return getStorageDirectory()+File.separator+folderNameFromURL(packageURL)+File.separator+filePath;
	}

	private static final String metadataFileExtension=".plist";
	
	/**
	 * Removes metadata, extracted files and cached archives, leaving the state Missing. The caller
	 * must hold info.lock, except during construction, when the manager is not yet shared.
	 */
	private void cleanupPackage(RemotePackageFileInfo info)
	{
		String packageURL=info.packageURL;
		String metadataPath=metadataFilePathForPackage(packageURL);
		new File(metadataPath).delete();
		String folderPath=filePathForPackage(packageURL);
		deleteFolder(new File(folderPath));

		// Finally, a case could exist in which we're in the process of wiping things away while
		// someone is in the process of downloading the file.  In this case, we should delete the
		// corresponding cache entries.
		deleteCacheForPackage(packageURL);
		
		// Set our state indiciator
		info.state=RemotePackageFileState.RemotePackageFileStateMissing;
	}
	
	private void deleteFolder(File folder)
	{
		// First, rm -rf all the subfiles/subfolders
		if(folder!=null)
		{
			File[] subfiles=folder.listFiles();
			if(subfiles!=null)
			{
				for(File file:subfiles)
				{
					if(file.isDirectory())
						deleteFolder(file);
					else
						file.delete();
				}
			}
			
			folder.delete();
		}		
	}
	
	/**
	 * Both the downloaded ".tar.gz" and the ".tar" left by unGzip are cached under the package
	 * URL. For example "p.tar.gz" and "p.tar".
	 */
	private void deleteCacheForPackage(String packageURL)
	{
		RemoteResource.deleteCachedRemoteResource(packageURL);
		RemoteResource.deleteCachedRemoteResource(packageURL.replace(".gz", ""));
	}
	
	private static final String ownersDictionaryKey="owners";
	
	public List<String> ownersForPackage(String packageURL)
	{
		RemotePackageFileInfo info=remotePackageStateInfoForURL(packageURL);

		synchronized(info.lock)
		{
			return new ArrayList(ownersForPackageInternal(info));
		}
	}

	private List<String> ownersForPackageInternal(RemotePackageFileInfo info)
	{
		return info.getMetadata().getList(ownersDictionaryKey,new ArrayList<String>());
	}
	
	/**
	 * A null owner lists every present package. Locks are taken in the order packageStateLock,
	 * then info.lock. Any other path taking both must use the same order to avoid deadlock.
	 */
	public List<String> packagesOwnedBy(String preciseOwner)
	{
		List<String> rval=new ArrayList();

		synchronized (packageStateLock) {
			Set keys=packageStateDictionary.keySet();
			for(Object object:keys)
			{
				String key=(String)object;
				RemotePackageFileInfo packageInfo=(RemotePackageFileInfo)packageStateDictionary.getObject(key);
				synchronized(packageInfo.lock)
				{
					if(packageInfo.state==RemotePackageFileState.RemotePackageFileStatePresent)
					{
						if(preciseOwner==null || packageInfo.getMetadata().getList(ownersDictionaryKey).contains(preciseOwner))
						{
							rval.add(packageInfo.packageURL);
						}
					}
				}
			}			
		}
		
		return rval;
	}
	
	/**
	 * Any exception yields false, and loadPackage then cleans up whatever was partly extracted.
	 */
	private boolean downloadPackage(String packageURL)
	{
		boolean success=false;
		
		try
		{
			File downloadedFile=RemoteResource.getLocalFileForRemoteResource(packageURL,true);
			if(downloadedFile!=null)
			{
				// First, the file can be split into its enclosing cache directory.
				String filePath=downloadedFile.getAbsolutePath();
				String fileName=downloadedFile.getName();
				// Strip the file name to get the cache directory, so the unzipped tar is written
				// next to the download.
				int absPathLength=filePath.length()-fileName.length();
				String absPath=filePath.substring(0,absPathLength);
				
				File ungzippedFile=unGzip(downloadedFile, new File(absPath));
				
				File moveUnzippedPath=new File(filePathForPackage(packageURL));
				moveUnzippedPath.mkdirs();
				unTar(ungzippedFile, moveUnzippedPath);

				success=true;
			}				
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Extracts a tar file into a directory.
	 * 
	 * @param tarFile
	 * @param destinationDir
	 * @return A list of all files extracted, including directories.
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ArchiveException
	 */
	private List<File> unTar(final File tarFile, final File destinationDir) throws FileNotFoundException, IOException, ArchiveException
	{
		Log.i("Untaring %s to dir %s.", tarFile.getAbsolutePath(), destinationDir.getAbsolutePath());

		final List<File> untaredFiles = new LinkedList<File>();
		final String destinationPath = destinationDir.getCanonicalPath();
		final String destinationPrefix = destinationPath.endsWith(File.separator) ? destinationPath : destinationPath + File.separator;
		final FileInputStream is = new FileInputStream(tarFile);
		final TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
		TarArchiveEntry entry = null;
		while ((entry = (TarArchiveEntry)debInputStream.getNextEntry()) != null)
		{
			final File outputFile = new File(destinationDir, entry.getName());
			final String outputPath = outputFile.getCanonicalPath();
			// Canonical paths resolve ".." and links. The trailing separator in the prefix keeps a
			// sibling such as "dest2" from matching "dest". An entry that resolves outside the
			// destination stops the whole extraction.
			if (!outputPath.equals(destinationPath) && !outputPath.startsWith(destinationPrefix))
			{
				debInputStream.close();
				throw new IOException(String.format("Tar entry %s resolves outside of %s.", entry.getName(), destinationDir.getAbsolutePath()));
			}
			if (entry.isDirectory())
			{
				Log.i("Attempting to write output directory %s.", outputFile.getAbsolutePath());
				if (!outputFile.exists())
				{
					Log.i("Attempting to create output directory %s.", outputFile.getAbsolutePath());
					if (!outputFile.mkdirs())
					{
						throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
					}
				}
			}
			else
			{
				Log.i("Creating output file %s.", outputFile.getAbsolutePath());
				outputFile.getParentFile().mkdirs();
				final OutputStream outputFileStream = new FileOutputStream(outputFile); 
				IOUtils.copy(debInputStream, outputFileStream);
				outputFileStream.close();
			}
			untaredFiles.add(outputFile);
		}
		debInputStream.close();
		
		return untaredFiles;
	}
	
	private File unGzip(final File inputFile, final File outputDir) throws FileNotFoundException, IOException
	{
		Log.i("Ungzipping %s to dir %s.", inputFile.getAbsolutePath(), outputDir.getAbsolutePath());

		// "p.tar.gz" becomes "p.tar" in the same directory.
		final File outputFile = new File(outputDir, inputFile.getName().replaceAll(".gz", "")); 

		final GZIPInputStream in = new GZIPInputStream(new FileInputStream(inputFile));
		final FileOutputStream out = new FileOutputStream(outputFile);

		IOUtils.copy(in, out);

		in.close();
		out.close();
		
		return outputFile;
	}
	
	private enum RemotePackageFileState
	{
		RemotePackageFileStateMissing,
		RemotePackageFileStateIncoming,
		RemotePackageFileStatePresent
	};
	
	private class RemotePackageFileInfo
	{
		private Dictionary metadata;
		public String packageURL;
		private Object lock=new Object();
		public RemotePackageFileState state=RemotePackageFileState.RemotePackageFileStateMissing;
		public ArrayList<String> releaseOwnerQueue=new ArrayList();
		public ArrayList<String> addOwnerQueue=new ArrayList();
		
		/**
		 * Loads the metadata file once and caches it, creating an empty owner list when the file
		 * is missing or unreadable. Callers receive a new Dictionary built from the cached one.
		 */
		public Dictionary getMetadata()
		{
			if(metadata==null)
			{
				Dictionary rval=null;
				
				File metadataFile=new File(sharedManager.metadataFilePathForPackage(packageURL));
				if(metadataFile.exists())
				{
					rval=Dictionary.getDictionaryWithContentsOfFile(metadataFile);
				}
				
				if(rval==null)
				{
					rval=new Dictionary();
					rval.putList(ownersDictionaryKey,new ArrayList<String>());
				}
				
				metadata=rval;
				writeMetadataToFile();
			}
			
			return new Dictionary(metadata);
		}
		
		public void addOwner(String owner)
		{
			Dictionary md=getMetadata();
			List<String> mutableOwnerList=md.getList(ownersDictionaryKey,new ArrayList());
			if(!mutableOwnerList.contains(owner))
			{
				if(owner!=null)
					mutableOwnerList.add(owner);
				
				md.putList(ownersDictionaryKey,mutableOwnerList);
				writeMetadataToFile();
			}
		}
		
		/**
		 * Returns false for a null owner or one not listed. Removing the last owner deletes the
		 * whole package.
		 */
		public boolean removeOwner(String owner)
		{
			boolean rval=false;
			if(owner!=null)
			{
				Dictionary md=getMetadata();
				List<String> mutableOwnerList=md.getList(ownersDictionaryKey,new ArrayList());
				if(mutableOwnerList.size()<=0 || mutableOwnerList.contains(owner))
				{
					mutableOwnerList.remove(owner);
					
					// If there are still owners left, update the metadata file
					if(mutableOwnerList.size()>0)
						writeMetadataToFile();
					else
						sharedManager.cleanupPackage(this);
					
					rval=true;
				}
			}
			
			return rval;
		}
		
		private void writeMetadataToFile()
		{
			Dictionary md=getMetadata();
			File metaFile=new File(metadataFilePathForPackage(packageURL));
			if(md!=null)
			{
				ByteArrayOutputStream bos=null;
				OutputStream os=null;

				try {
					bos=new ByteArrayOutputStream();
					PropertyListWriter.writeObjectToStream(getMetadata(),bos);
					os=new FileOutputStream(metaFile);
					os.write(bos.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally
				{
					if(bos!=null)
					{
						try
						{
							bos.close();
						}
						catch(IOException ex)
						{
							ex.printStackTrace();
						}
					}
					
					if(os!=null)
					{
						try
						{
							os.close();
						}
						catch(IOException ex)
						{
							ex.printStackTrace();
						}
					}
				}				
			}
			else
			{
				metaFile.delete();
			}
		}
	}
	
	private String metadataFilePathForPackage(String packageURL)
	{
		return filePathForPackage(packageURL)+metadataFileExtension;
	}
	
	private String filePathForPackage(String packageURL)
	{
		return getStorageDirectory()+File.separator+folderNameFromURL(packageURL);
	}
	
	private String folderNameFromURL(String packageURL)
	{
		// We need to be somewhat correct about this.  Let's create the replacement folder
		return packageURL.replace("_", "__").replace("/", "_0").replace(":", "_1");
	}
	
	private String URLFromFolderName(String folder)
	{
		// Slightly non-trivial reverse engineering of the above.  Let's try a loop based approach
		StringBuilder builder=new StringBuilder();
		int idx=0;
		int length=folder.length();
		while(idx<length)
		{
			int sidx=idx;
			idx=folder.indexOf('_',sidx);
			if(idx<0)
			{
				builder.append(folder,sidx,folder.length());
				idx=folder.length();
			}
			else
			{
				builder.append(folder,sidx,idx);
				switch(folder.charAt(idx+1))
				{
				case '1':
					builder.append(":");
					break;
				case '0':
					builder.append("/");
					break;
				case '_':
					builder.append("_");
					break;
				default:
					Log.w("Unrecognized escape in cache file name: %s. Ignoring.",folder.substring(idx, idx+2));
					
				}
				// Skip the underscore and its escape character together.
				idx+=2;
			}
		}

		return builder.toString();
	}
	
	/**
	 * Creates the state object on first use, so each package URL maps to exactly one lock for the
	 * life of the process.
	 */
	private RemotePackageFileInfo remotePackageStateInfoForURL(String packageURL)
	{
		synchronized(packageStateLock)
		{
			RemotePackageFileInfo rval=(RemotePackageFileInfo)packageStateDictionary.get(packageURL);
			
			if(rval==null)
			{
				rval=new RemotePackageFileInfo();
				rval.packageURL=packageURL;
				packageStateDictionary.put(packageURL,rval);
			}
			
			return rval;
		}
	}
	
	/**
	 * Resolved once and cached. The directory is created if it does not exist.
	 */
	private String getStorageDirectory()
	{
		if(documentRoot==null)
		{
			// Cache the directory
			File documentDirectory=Store.getFile(documentSubdir, defaultLocation);
			documentDirectory.mkdirs();
			documentRoot=documentDirectory.getAbsolutePath();
		}
		
		return documentRoot;
	}
}
