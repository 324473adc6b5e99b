// Stand-in for Greystripe's GSAd.
package com.greystripe.sdk;

public interface GSAd {
	void addListener(GSAdListener listener);
}
