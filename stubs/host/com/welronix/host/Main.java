// Stand-in for the device's launcher: starts the game under Robolectric (the Start class), which takes
// commands from stdin. Robolectric's main thread does not end by itself, so this exits when Start ends.
package com.welronix.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Main {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
