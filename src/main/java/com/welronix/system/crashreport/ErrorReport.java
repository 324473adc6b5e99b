/*
 * Holds the settings for one non-crash error report: the throwable, extra entries, dialog texts
 * and the log and clear-data flags. By default logs are collected, clear data is hidden, and the
 * title and hint are null. showErrorReporter opens the reporter without exiting;
 * submitAssertionFailure uploads at once, subject to the permit check.
 */
package com.welronix.system.crashreport;

import com.welronix.util.Dictionary;

public class ErrorReport {
	/**
	 * Create a blank ErrorReport
	 */
	public ErrorReport() {
		super();
	}

	/**
	 * Create an ErrorReport with an exception
	 */
	public ErrorReport(Throwable throwable) {
		super();
		this.throwable = throwable;
	}

	private Throwable throwable;
	private boolean collectLogMessages = true;
	/**
	 * Entries added into the report after the standard keys.
	 */
	private Dictionary dict;
	/**
	 * When false, saveReport writes hideClearData so the reporter hides that option.
	 */
	private boolean clearDataOptionVisible = false;
	private String prompt = "Sorry, an error has occurred. The error may be recoverable, but providing any relevant information about what may have caused it"
			+ " could help us fix the problem.";
	private String detailHint = null;
	private String reporterTitle = null;

	public void setExtraData(Dictionary dict){
		this.dict = dict;
	}
	public Dictionary getExtraData(){
		return dict;
	}
	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
	public Throwable getThrowable() {
		return throwable;
	}
	public void setMessage(String s){
		prompt = s;
	}
	public String getMessage(){
		return prompt;
	}
	public void setDetailHint(String s){
		detailHint = s;
	}
	public String getDetailHint(){
		return detailHint;
	}
	public void setTitle(String s){
		reporterTitle = s;
	}
	public String getTitle(){
		return reporterTitle;
	}
	public void setClearDataOptionVisible(boolean b){
		clearDataOptionVisible = b;
	}
	public boolean getClearDataOptionVisible(){
		return clearDataOptionVisible;
	}
	/**
	 * False skips both logcat and the app log file.
	 */
	public void setCollectLogMessages(boolean b){
		collectLogMessages = b;
	}
	public boolean getCollectLogMessages(){
		return collectLogMessages;
	}

	/**
	 * Start the crash reporter activity with this report.
	 */
	public void showErrorReporter(){
		CrashReporting.doErrorReport(this, false);
	}

	/**
	 * Submit this report directly, without showing the crash reporter.
	 */
	public void submitAssertionFailure(){
		// The report is uploaded with an "Assertion Failure" subject, and the dialog texts are
		// dropped.
		CrashReporting.doErrorReport(this, true);
	}

}
