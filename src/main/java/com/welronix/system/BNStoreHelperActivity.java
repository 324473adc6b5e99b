/*
 * Starts the shop's details activity for EAN, asking for a result, and finishes as soon as any
 * result arrives, or at once if starting it throws.
 */
package com.welronix.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welronix.util.Log;

/**
 * Opens the Barnes &amp; Noble (NOOK) shop's details page for the product EAN, then finishes when
 * the shop returns.
 */
public class BNStoreHelperActivity extends Activity {
	/** The EAN of the product to show; set before starting this activity. */
	public static String EAN;

	private static final String SHOP_DETAILS_ACTION = "com.bn.sdk.shop.details";
	private static final String PRODUCT_EAN_EXTRA = "product_details_ean";
	private static final int SHOP_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A recreated activity has already started the shop, so it does not start it again.
			return;
		}
		Intent intent = new Intent(SHOP_DETAILS_ACTION);
		intent.putExtra(PRODUCT_EAN_EXTRA, EAN);
		try {
			startActivityForResult(intent, SHOP_REQUEST);
		} catch (Exception e) {
			Log.tagE("BNStoreHelperActivity", "Cannot open the shop for EAN %s", e, EAN);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code ends this activity; nothing is passed back.
		finish();
	}
}
