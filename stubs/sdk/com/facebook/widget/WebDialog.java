// Stand-in for the Facebook SDK's WebDialog: a shown dialog completes with the parameters it was given and closes.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * The session and action are ignored here, unlike the real builder, which opens the web
		 * dialog for that action with the session's token.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener completeListener) { listener = completeListener; return this; }
		public WebDialog build() { return new WebDialog(context, parameters, listener); }
	}

	private final Bundle parameters;
	private final OnCompleteListener listener;

	/** Test hook: the parameters the dialog was built with (a feed's name, link, caption...). */
	public Bundle getParameters() { return parameters; }

	private WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.parameters = parameters;
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(() -> {
			dismiss();
			if (listener != null) listener.onComplete(new Bundle(parameters), null);
		});
	}
}
