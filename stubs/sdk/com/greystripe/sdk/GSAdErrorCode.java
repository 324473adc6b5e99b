// Stand-in for Greystripe's GSAdErrorCode (the stand-in's fetches do not fail).
package com.greystripe.sdk;

public enum GSAdErrorCode { }
