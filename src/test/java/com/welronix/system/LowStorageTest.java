/*
 * Checks the low-storage warning across the activity lifecycle: it shows at start when free space
 * is short, pausing while it shows does not block, a resume with enough space closes it, and a
 * resume with short space shows a new one that OK closes. Free space is set through ShadowStatFs
 * before each start or resume.
 */
package com.welronix.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import com.welronix.host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LowStorageTest {
	/** Waits for the low-storage warning to show and returns it. */
	private static AlertDialog warning(Host host) {
		// The dialog is matched on the text of this string resource, so other dialogs that show at
		// start are not taken for the warning.
		String message = host.activity.getStrings().getString("CSApplicationWarnLowSpace");
		assertTrue(host.idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
		}, 30));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theWarningShowsWhileSpaceIsShortAndClosesByOKOrFreedSpace() throws Exception {
		// 40 KB free on the data partition, under the 512 KB minimum.
		File data = Environment.getDataDirectory();
		// With Robolectric's 4096-byte blocks, 10 available blocks are 40,960 bytes; the 500
		// blocks set later are 2,048,000.
		ShadowStatFs.registerStats(data, 1000, 10, 10);
		Host host = Host.start();
		AlertDialog first = warning(host);

		// Home while it shows: the pause returns (else the watchdog interrupts its wait and the test fails).
		Thread test = Thread.currentThread();
		// If the pause does not return in 20000 ms, the test thread is interrupted, which makes
		// its wait fail.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(20000);
				test.interrupt();
			} catch (InterruptedException e) {
			}
		});
		watchdog.start();
		host.controller.pause();
		// If pause returns in time, this interrupt wakes the watchdog from its sleep, and the
		// empty catch lets it end quietly.
		watchdog.interrupt();

		// Back with space freed: the re-check on resume closes it.
		ShadowStatFs.registerStats(data, 1000, 500, 500);
		host.controller.resume();
		assertTrue(host.idleUntil(() -> !first.isShowing(), 30));

		// Short again at the next resume: it shows again, and OK closes it.
		host.controller.pause();
		ShadowStatFs.registerStats(data, 1000, 10, 10);
		host.controller.resume();
		AlertDialog second = warning(host);
		// A different instance shows that the warning is built anew on each resume rather than the
		// old one being shown again.
		assertNotSame(first, second);
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.idleUntil(() -> !second.isShowing(), 30));
	}
}
