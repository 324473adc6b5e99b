/*
 * Counts failed run-time checks for the current run and passes each failure to ErrorReport. The
 * reporting side calls permitReport or augmentReport to write the running count into a report
 * dictionary, and permitReport also limits how many assertion reports go out in one run.
 */
package com.welronix.system.crashreport;

import com.welronix.util.Dictionary;
import com.welronix.util.Log;

/**
 * Run-time assertions that are reported to the crash server instead of stopping the app.
 */
public class Asserts {
	/** Failed assertions in this run of the app (carried over to the crash reporter by the crash note). */
	public static int assertionFailuresSinceLaunch;

	/** Assertion reports sent per run at most; later failures are only counted and logged. */
	private static final int MAX_REPORTS_PER_LAUNCH = 5;
	private static final String ASSERTION_FAILURES_KEY = "AssertionFailuresSinceLaunch";

	/**
	 * Counts, logs and reports (ErrorReport.submitAssertionFailure) a false condition.
	 */
	public static void CSAssert(boolean condition) {
		if (!condition) {
			AssertionError error = new AssertionError("Assertion failed");
			synchronized (Asserts.class) {
				assertionFailuresSinceLaunch++;
			}
			Log.tagE("Asserts", "Assertion failed (%d since launch)", error, assertionFailuresSinceLaunch);
			new ErrorReport(error).submitAssertionFailure();
		}
	}

	/**
	 * Whether an assertion report may be sent: only the first MAX_REPORTS_PER_LAUNCH failures of
	 * a run are.
	 */
	static boolean permitReport(Dictionary report) {
		report.putInt(ASSERTION_FAILURES_KEY, assertionFailuresSinceLaunch);
		// With the limit of 5, counts 1 to 5 return true and a count of 6 or more returns false.
		// The count is written into the report either way.
		return assertionFailuresSinceLaunch <= MAX_REPORTS_PER_LAUNCH;
	}

	/** Adds the count of failed assertions to a crash report. */
	static void augmentReport(Dictionary report) {
		report.putInt(ASSERTION_FAILURES_KEY, assertionFailuresSinceLaunch);
	}
}
