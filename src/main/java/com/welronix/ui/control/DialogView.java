package com.welronix.ui.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.welronix.system.ConcreteApplication;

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
	private boolean dismissed;

	private DialogView(DialogType type, String message) {
		this.type = type;
		this.message = message;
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
		synchronized (this) {
			dismissed = false;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				synchronized (DialogView.this) {
					if (dismissed) {
						return;
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
						.setMessage(message).setCancelable(false);
				if (type == DialogType.OK) {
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
		synchronized (this) {
			while (!dismissed) {
				try {
					wait();
				} catch (InterruptedException e) {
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
		finished();
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	private synchronized void finished() {
		dismissed = true;
		notifyAll();
	}
}
