/*
 * Checks that after a failed assertion is reported, an uncaught exception on the game's thread is
 * still reported as a crash. The handler's process exit is refused by a security manager, so the
 * test can then start CrashReporter from the saved intent, fill in the player's text and check the
 * URL-encoded report that reaches the server.
 */
package com.welronix.system.crashreport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.welronix.host.Host;
import com.welronix.ui.Director;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicBoolean;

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
		// The assertion's report is sent without any further step, as the first entry in
		// crashReports.
		assertTrue(host.idleUntil(() -> host.server.crashReports.size() == 1, 30));

		// Then an exception nobody catches on the game's thread: the handler saves the crash, starts the reporter and
		// ends the process (refused here, so the test goes on).
		AtomicBoolean exited = new AtomicBoolean();
		// A SecurityManager is deprecated for removal, hence the suppression on the method.
		System.setSecurityManager(new SecurityManager() {
			// Both permission checks allow everything, so installing the manager changes nothing
			// but exit.
			public void checkPermission(Permission permission) {
			}

			public void checkPermission(Permission permission, Object context) {
			}

			// Throwing here makes System.exit fail, so the JVM running the test stays up, while
			// the flag records that exit was tried.
			public void checkExit(int status) {
				exited.set(true);
				throw new SecurityException("exit");
			}
		});
		try {
			Director.runOnMainThread(() -> {
				throw new IllegalStateException("crash");
			});
			assertTrue(host.idleUntil(exited::get, 30));
		} finally {
			// The manager is removed in finally, so a failed wait does not leave exit blocked for
			// later tests.
			System.setSecurityManager(null);
		}
		assertTrue(host.activity.isFinishing());

		// The reporter, started as Android starts it, asks about a crash and sends it as one, with what the player wrote.
		Intent reporter = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(CrashReporter.class.getName(), reporter.getComponent().getClassName());
		CrashReporter screen = Robolectric.buildActivity(CrashReporter.class, reporter).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, the application crashed", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText("Tapped Play");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.idleUntil(() -> host.server.crashReports.size() == 2, 30));
		// Index 1 is the crash report, sent after the assertion's report at index 0.
		String report = host.server.crashReports.get(1);
		assertTrue(report, report.contains("subject=Crash%20Report%20for"));
		// Report fields are URL-encoded: %20 is a space and %3A a colon.
		assertTrue(report, report.contains("Exception=java.lang.IllegalStateException%3A%20crash&"));
		assertTrue(report, report.contains("UserDescription=Tapped%20Play&"));
		// A report without a message is marked as a crash.
		assertTrue(report, report.contains("message=crash&"));
		assertTrue(host.idleUntil(screen::isFinishing, 10));
	}
}
