package com.welronix.system.crashreport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.welronix.host.Host;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashAfterAssertionTest {
	@Test
	@SuppressWarnings("removal")
	public void aCrashAfterAnAssertionIsReportedAsACrash() throws Exception {
		Host host = Host.start();
		// A failed assertion is reported at once.
		Asserts.CSAssert(false);
		assertTrue(host.idleUntil(() -> host.server.crashReports.size() == 1, 30));

		// Then an exception nobody catches: the handler saves the crash, starts the reporter and ends the process
		// (refused here, so the test goes on).
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkPermission(Permission permission, Object context) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("crash");
			});
			thread.start();
			thread.join();
		} finally {
			System.setSecurityManager(null);
		}

		// The reporter, started as Android starts it, asks about a crash and sends it as one.
		Intent reporter = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(CrashReporter.class.getName(), reporter.getComponent().getClassName());
		Robolectric.buildActivity(CrashReporter.class, reporter).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, the application crashed", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.idleUntil(() -> host.server.crashReports.size() == 2, 30));
		assertTrue(host.server.crashReports.get(1).contains("subject=Crash%20Report%20for"));
	}
}
