/*
 * Connects a non-UI thread to an Android AlertDialog. showModal posts the dialog's creation to the
 * UI thread and then waits on lock until dismissed becomes true. The dialog's dismiss listener and
 * dismiss() both set that flag through finished, which wakes every waiting thread. The show task
 * checks the flag first, so a dismissal that arrives before the dialog is built means the dialog
 * is never shown.
 */
package com.welronix.ui.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;

/**
 * A modal message with the buttons of its DialogType, shown as an Android dialog over the application's window (so
 * over the key window's GL surface, which keeps the input away from the game while it shows).
 */
public class DialogView {
	/**
	 * The buttons of a dialog. OK: one button, "OK" in the device's language, which dismisses it.
	 */
	public enum DialogType {
		OK
	}

	private DialogType type;
	private String message;
	/** Only touched on the UI thread. */
	private AlertDialog dialog;
	/** Guarded by lock. */
	private boolean dismissed;
	/**
	 * What showModal waits on: the Director, when there is one. The frame thread runs main-thread work while holding
	 * the Director's monitor (GLView.render), and the GL view's UI-thread callbacks (the focus change the dialog
	 * causes) need that monitor; waiting on it releases it.
	 */
	private final Object lock;

	private DialogView(DialogType type, String message) {
		this.type = type;
		this.message = message;
		Director director = Director.getDirector();
		lock = director != null ? director : new Object();
	}

	public static DialogView createDialog(DialogType type, String message) {
		return new DialogView(type, message);
	}

	/**
	 * Shows the dialog and blocks the calling thread until it is dismissed, by its button or by {@link #dismiss()}
	 * from another thread. On the Android UI thread, which the dialog itself needs, it only shows the dialog and
	 * returns.
	 */
	public void showModal() {
		synchronized (lock) {
			// Resetting the flag lets the same DialogView be shown again after an earlier
			// dismissal.
			dismissed = false;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (dismissed) {
						return;
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
						.setMessage(message).setCancelable(false);
				if (type == DialogType.OK) {
					// With a null listener the button simply dismisses the dialog, which still
					// reaches the dismiss listener set below.
					builder.setPositiveButton(android.R.string.ok, null);
				}
				dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						finished();
					}
				});
				dialog.show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
			return;
		}
		ConcreteApplication.getConcreteApplication().runOnUiThread(show);
		synchronized (lock) {
			// The loop makes any wakeup before dismissal wait again, whether it is spurious or
			// comes from other code notifying the shared lock.
			while (!dismissed) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// On interrupt, the interrupt flag is restored and the call returns while the
					// dialog may still be on screen.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Closes the dialog and releases the thread waiting in showModal.
	 */
	public void dismiss() {
		// finished runs first, so the waiting thread is released even if the UI-thread task runs
		// later; dialog is read only on the UI thread, where it is written.
		finished();
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// dialog is null when the show task has not run yet or returned because dismissed
				// was already set.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	private void finished() {
		synchronized (lock) {
			dismissed = true;
			lock.notifyAll();
		}
	}
}
