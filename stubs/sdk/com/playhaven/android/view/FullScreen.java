// Stand-in for PlayHaven's FullScreen: the activity that shows a placement's content; the stand-in's content
// closes at once. Needs a manifest <activity> entry.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.Placement;

public class FullScreen extends Activity {
	/**
	 * The placement is ignored here; PlayHaven hands it to the activity.
	 */
	public static Intent createIntent(Context context, Placement placement) { return new Intent(context, FullScreen.class); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
