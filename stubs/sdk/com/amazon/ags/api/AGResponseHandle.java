// Stand-in for Amazon GameCircle's AGResponseHandle: hands the request's result to the callback.
package com.amazon.ags.api;

public interface AGResponseHandle<T> {
	void setCallback(AGResponseCallback<T> callback);
}
