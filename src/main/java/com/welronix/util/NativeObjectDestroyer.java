package com.welronix.util;

/** Frees a native object (a native handle or GL name) once its Java owner is gone. */
public interface NativeObjectDestroyer {
	/** Called on the cleanup thread ("NativeObjectDestruction"), at most once per reference. */
	void destroy(long nativeObject);
}
