/*
 * Static logger that sends each message to Android logcat under one tag. Once startLoggingToFile
 * has run, it also appends lines to a size-capped circular file through a buffered writer.
 * copyLogFile pauses file logging, streams the file to the caller oldest-first, then resumes it.
 * Stack traces are printed cause by cause, with frames shared with the cause trimmed.
 */
package com.welronix.util;

import com.welronix.system.saving.Store;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class Log {
	private static final String CS_LOG = "CSLog";
	private static BufferedWriter logFile;
	/**
	 * Read only when the file is opened, so a new value takes effect at the next start.
	 */
	private static int maxLogSize = 16*1024;
	public static synchronized void startLoggingToFile() {
		// Calling again while a file is open does nothing.
		if (logFile == null) {
			try {
				CircularFileOutputStream out = new CircularFileOutputStream(Store.getFile(CS_LOG, Store.StoreLocationType.APPLICATION), maxLogSize);
				logFile = new BufferedWriter(new OutputStreamWriter(out));
			} catch (Exception e) {
				// File logging is optional; ignore any failure to start it.
			}
		}
	}
	
	public static synchronized void stopLoggingToFile() {
		if (logFile != null) {
			try {
				logFile.close();
			} catch (IOException e) {
				// Ignore failures while closing the log file.
			}
			logFile = null;
		}
	}
	
	public static synchronized void copyLogFile(OutputStream out) {
		boolean fileWasRunning = logFile != null;
		if (fileWasRunning) {
			// Closing flushes the writer so the copy sees every line and an up-to-date head
			// offset.
			stopLoggingToFile();
		}
		
		CircularFileInputStream in = null;
		try {
			in = new CircularFileInputStream(Store.getFile(CS_LOG, Store.StoreLocationType.APPLICATION));
			// The buffer holds at most 0xFF8 bytes and is smaller for a smaller file.
			byte[] buffer = new byte[Math.min(in.size(), 0xFF8)];
			while (true) {
				int len = in.read(buffer, 0, buffer.length);
				// The input returns -1 once every data byte has been handed out.
				if (len < 0) {
					break;
				} 
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (fileWasRunning) {
				// Logging resumes even if the copy failed.
				startLoggingToFile();
			}
		}
	}
	
	public static void setLogFileMaxSize(int maxSize) {
		maxLogSize = maxSize;
	}
	
	private static synchronized void logToFile(char priority, String tag, String message) {
		if (logFile != null) {
			try {
				logFile.append(priority);
				logFile.append('/');
				String time = String.valueOf(System.currentTimeMillis());
				// Dropping the first two digits shortens the timestamp; 1700000000123 becomes
				// 00000000123, giving a line like d/00000000123/tag:message.
				logFile.append(time.substring(Math.min(2, time.length())));
				logFile.append('/');
				if (tag != null) {
					logFile.append(tag);
					logFile.append(':');
				}
				if (message != null) {
					logFile.append(message);
				}
				logFile.append('\n');
				// Flushing each line moves it into the circular file right away, not just when the
				// writer is closed.
				logFile.flush();
			} catch (IOException e) {
			}
		}
	}
	
	public static void d(String format, Object... args) {
		// Uses String.format, so the format and argument rules of java.util.Formatter apply.
		String s = String.format(format, args);
		android.util.Log.d(CS_LOG, s);
		logToFile('d', null, s);
	}
	
	public static void tagD(String tag, String format, Object... args) {
		String s = String.format(format, args);
		// The tag is put into the logcat text, since logcat always uses the shared tag.
		android.util.Log.d(CS_LOG, tag+": "+s);
		logToFile('d', tag, s);
	}
	
	public static void i(String format, Object... args) {
		String s = String.format(format, args);
		android.util.Log.i(CS_LOG, s);
		logToFile('i', null, s);
	}
	
	public static void tagI(String tag, String format, Object... args) {
		String s = String.format(format, args);
		android.util.Log.i(CS_LOG, tag+": "+s);
		logToFile('i', tag, s);
	}
	
	public static void w(String format, Object... args) {
		String s = String.format(format, args);
		android.util.Log.w(CS_LOG, s);
		logToFile('w', null, s);
	}
	
	public static void tagW(String tag, String format, Object... args) {
		String s = String.format(format, args);
		android.util.Log.w(CS_LOG, tag+": "+s);
		logToFile('w', tag, s);
	}
	
	public static void e(String format, Throwable t, Object... args) {
		String s = String.format(format, args);
		android.util.Log.e(CS_LOG, s);
		printStackTrace(t);
		logToFile('e', null, s);
	}
	
	public static void tagE(String tag, String format, Throwable t, Object... args) {
		String s = String.format(format, args);
		android.util.Log.e(CS_LOG, tag+": "+s);
		printStackTrace(t);
	}
	
	private static final int MAX_FRAMES_TO_PRINT = 30;
	
	public static void printStackTrace(Throwable t) {
		// Follows at most five causes below t, and t must be non-null.
		recursivelyPrintStackTrace(t, true, t.getStackTrace(), 5);
	}

	/*
	 * Prints a stack trace in the standard Java format, omitting frames
	 * that are shared with the cause's trace.
	 */
	private static void recursivelyPrintStackTrace(Throwable t, boolean topLevel, StackTraceElement[] topFrames, int maxCauses) {
		
		if (maxCauses == 0) {
			// Past the cause limit, the trace is printed in full and any further causes are only
			// noted.
			printStackTrace(t, topLevel, topFrames, topFrames.length);
			if (t.getCause() != null) {
				logForStackTrace("... caused by at least one more throwable.");
			}
			return;
		}
		
		Throwable cause = t.getCause();
		
		if (cause == null) {
			printStackTrace(t, topLevel, topFrames, topFrames.length);
		} else {
			StackTraceElement[] causeFrames = cause.getStackTrace();
			
			int causeFrame = causeFrames.length - 1;
			int parentFrame = topFrames.length - 1;
			
			int frames = 0;
			int max = Math.min(causeFrames.length, topFrames.length);
			// Walks both traces from their last frame while they match. With 10 top frames, 12
			// cause frames and 4 matching at the end, 6 frames of t are printed and 4 are
			// summarised.
			while (frames < max && topFrames[parentFrame].equals(causeFrames[causeFrame])) {
				causeFrame--;
				parentFrame--;
				frames++;
			}
			
			printStackTrace(t, topLevel, topFrames, topFrames.length - frames);
			// The cause is passed its own full trace, so its trim is worked out against its own
			// cause.
			recursivelyPrintStackTrace(cause, false, causeFrames, maxCauses-1);
		}
		
	}

	private static void printStackTrace(Throwable t, boolean topLevel, StackTraceElement[] frames, int max) {
		if (!topLevel) {
			logForStackTrace("Caused by: " + t.toString());
		} else {
			logForStackTrace(t.toString());
		}
		if (max > MAX_FRAMES_TO_PRINT) {
			max = MAX_FRAMES_TO_PRINT;
		}
		for (int i = 0; i < max; i++) {
			String format = "\tat " + frames[i].toString();
			logForStackTrace(format);
		}
		// Covers frames cut by sharing and by the 30-frame cap; 40 frames capped at 30 print "...
		// 10 more".
		if (max < frames.length) {
			logForStackTrace("... " + (frames.length - max) + " more");
		}
	}
	
	/**
	 * Synchronized because it writes to the shared file writer.
	 */
	private static synchronized void logForStackTrace(String s) {
		android.util.Log.e(CS_LOG, s);
		try {
			if (logFile != null) {
				logFile.append(s);
				logFile.append('\n');
			}
		} catch (IOException e) {
		}
	}
}
