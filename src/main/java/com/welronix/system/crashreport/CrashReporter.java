/*
 * Runs the send-or-skip prompt in the process CrashReporting starts. onCreate points the resource
 * loader and the store at this activity and loads the saved report. Without a report it goes
 * straight to sending older reports; with one it shows a dialog whose buttons lead to submit,
 * finish, or clearData then submit. submit waits for doSubmitReport's callback, then moves to the
 * UI thread to send leftover reports and finish.
 */
package com.welronix.system.crashreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.ResourceLoader;
import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

/**
 * The activity CrashReporting starts after a crash or an error report. It runs in its own process
 * (the crashed one exits right after starting it), reads the crash note, asks the user whether to
 * send the report, with an optional description, then submits it (and any reports left from
 * earlier runs) and finishes.
 * <p>
 * Texts come from the saved string table when it has them: CSCrashReporterTitle,
 * CSCrashReporterPrompt, CSCrashReporterErrorPrompt, CSCrashReporterDetailHint,
 * CSCrashReporterSend, CSCrashReporterDontSend, CSCrashReporterClearData. An ErrorReport's own
 * title, message and detail hint come first.
 */
public class CrashReporter extends Activity {
	private Dictionary report;
	private EditText description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReporting.setMainActivity(this);
		// This process has no application activity: the resources and the store are read through this one.
		ResourceLoader.setContext(this);
		Store.setContext(this);
		// loadReport must run before getCurrentReport. A null report means there is nothing new to
		// ask about, but reports from earlier runs may still be waiting, so those are sent before
		// finishing.
		CrashReporting.loadReport();
		report = CrashReporting.getCurrentReport();
		if (report == null) {
			sendReportsAndFinish();
			return;
		}

		description = new EditText(this);
		description.setHint(CrashReporting.customDetailHint != null ? CrashReporting.customDetailHint
				: getText("CSCrashReporterDetailHint", "What were you doing when this happened? (optional)"));
		// A custom value set on CrashReporting wins over the string table, and the string table
		// wins over the built-in English. The title and prompt switch wording when notCrash is
		// set.
		String title = CrashReporting.customTitle != null ? CrashReporting.customTitle : getText("CSCrashReporterTitle",
				CrashReporting.notCrash ? "Error" : "Sorry, the application crashed");
		String prompt = CrashReporting.customPrompt != null ? CrashReporting.customPrompt
				: CrashReporting.notCrash ? getText("CSCrashReporterErrorPrompt", "An error has occurred. Would you like to send a report about it?")
				: getText("CSCrashReporterPrompt", "Would you like to send a crash report to help us fix the problem?");

		// setCancelable(false) keeps the back button from dismissing the dialog, so the activity
		// ends only through one of its buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(prompt).setView(description)
				.setCancelable(false).setPositiveButton(getText("CSCrashReporterSend", "Send"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						submit();
					}
				}).setNegativeButton(getText("CSCrashReporterDontSend", "Don't Send"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		// clearData runs before submit, so the report is still sent after the data is gone.
		// clearData catches its own failures, so a failed reset does not stop the sending.
		if (!CrashReporting.hideClearData) {
			builder.setNeutralButton(getText("CSCrashReporterClearData", "Clear Data and Send"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					clearData();
					submit();
				}
			});
		}
		builder.show();
	}

	private String getText(String key, String defaultText) {
		// A null stringFetcher, or a key it does not have, falls back to defaultText, so every
		// text has a value.
		String text = CrashReporting.stringFetcher == null ? null : CrashReporting.stringFetcher.getString(key);
		return text != null ? text : defaultText;
	}

	/** Submits the report with the user's description, then the reports left from earlier runs. */
	private void submit() {
		String text = description.getText().toString().trim();
		// Only a non-blank description is added. Input of spaces alone trims to empty and leaves
		// USER_DESCRIPTION_KEY out of the report.
		if (text.length() > 0) {
			report.putString(CrashReporting.USER_DESCRIPTION_KEY, text);
		}
		CrashReporting.doSubmitReport(report, true, new Runnable() {
			public void run() {
				// The completion callback is not assumed to be on the UI thread, so the sending
				// and finishing are posted to it.
				runOnUiThread(new Runnable() {
					public void run() {
						sendReportsAndFinish();
					}
				});
			}
		});
	}

	private void sendReportsAndFinish() {
		CrashReporting.reportCrashes();
		finish();
	}

	/** Deletes all the application's saved data (this process has no application activity). */
	private void clearData() {
		try {
			ConcreteApplication.resetApplicationData(ConcreteApplication.ResetLevel.ALL_DATA);
		} catch (Throwable t) {
			Log.tagE("CrashReporter", "Could not clear the application data", t);
		}
	}
}
