// Stand-in for Amazon GameCircle's RequestResponse, the base of every response.
package com.amazon.ags.api;

public interface RequestResponse {
	boolean isError();
	Object getError();
}
