/*
 * Builds a .tar.gz on disk holding only a nested file and no entry for its folder, loads it as a
 * remote package from a file URL, and reads the file back through ResourceLoader. The loader has
 * to create the missing folder itself.
 */
package com.welronix.system;

import static org.junit.Assert.*;

import com.welronix.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemotePackageTest {
	@Test
	public void aPackageWithoutFolderEntriesLoadsItsFiles() throws Exception {
		Host.start();
		// A .tar.gz whose one entry is a file in a folder, with no entry for the folder.
		File archive = File.createTempFile("package", ".tar.gz");
		// The archive is a temp file removed when the JVM exits.
		archive.deleteOnExit();
		byte[] text = "inside".getBytes("UTF-8");
		// Closing the tar stream closes the gzip stream under it as well, so the archive is
		// complete before it is loaded.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive)))) {
			TarArchiveEntry entry = new TarArchiveEntry("sub/b.txt");
			// A tar header holds the entry's size, so it must be set before putArchiveEntry and
			// match the bytes written.
			entry.setSize(text.length);
			tar.putArchiveEntry(entry);
			tar.write(text);
			tar.closeArchiveEntry();
		}
		String url = "file://" + archive.getAbsolutePath();

		assertTrue(RemotePackageManager.getSharedManager().loadPackage(url, "test"));
		// A file in a package is named by the package URL, a colon, then its path inside the
		// archive.
		try (InputStream in = ResourceLoader.getInstance().loadResourceNamed(url + ":sub/b.txt")) {
			assertArrayEquals(text, in.readAllBytes());
		}
	}
}
