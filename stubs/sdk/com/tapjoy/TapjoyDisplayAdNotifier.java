// Stand-in for Tapjoy's TapjoyDisplayAdNotifier.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View adView);
	void getDisplayAdResponseFailed(String error);
}
