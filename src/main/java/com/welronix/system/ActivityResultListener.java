/*
 * Callback for a finished activity's request code, result code and result intent.
 */
package com.welronix.system;

import android.content.Intent;

/**
 * Receives the results of activities started for a result by the application
 * (see ConcreteApplication.runOnActivityResult).
 */
public interface ActivityResultListener {
	public void receivedActivityResult(int requestCode, int resultCode, Intent data);
}
