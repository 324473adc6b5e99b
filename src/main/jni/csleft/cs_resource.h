/*
 * The native handle of com.welronix.system.NativeResource.
 *
 * A library that wants a resource's bytes allocates a CSResource and passes its address to
 * csResourceOpen, which calls the Java object's openNativeResource(long). That picks one of four
 * routes (local file path, package file descriptor, asset manager, or the whole file read in Java)
 * and calls back into libcsleft's NativeResource.finishOpenWith*, which fill in the function
 * pointers below. The functions live in libcsleft, so the other libraries read through them
 * without linking against it; libcsleft must be loaded before any of them is opened.
 */
#ifndef CS_RESOURCE_H
#define CS_RESOURCE_H

#include <jni.h>
#include <stdint.h>
#include <string.h>

typedef struct CSResource CSResource;

struct CSResource {
	/** Reads up to count bytes; returns the number read, 0 at the end, negative on error. */
	long (*read)(CSResource *resource, void *buffer, long count);
	/** Moves like lseek (SEEK_SET, SEEK_CUR, SEEK_END); returns the new position or -1. */
	long (*seek)(CSResource *resource, long offset, int whence);
	/** Releases whatever the route opened; the CSResource itself stays the caller's. */
	void (*close)(CSResource *resource);
	void *state;
};

/**
 * Opens resource (a com.welronix.system.NativeResource) into *handle. Returns nonzero when one of
 * the routes succeeded; otherwise nothing is left open (a Java exception may be pending).
 */
static inline int csResourceOpen(JNIEnv *env, jobject resource, CSResource *handle) {
	jclass cls = (*env)->GetObjectClass(env, resource);
	jmethodID open = (*env)->GetMethodID(env, cls, "openNativeResource", "(J)V");
	memset(handle, 0, sizeof *handle);
	(*env)->DeleteLocalRef(env, cls);
	if (open != NULL) {
		(*env)->CallVoidMethod(env, resource, open, (jlong)(intptr_t)handle);
	}
	if (handle->read != NULL && (*env)->ExceptionCheck(env)) {
		handle->close(handle);
		memset(handle, 0, sizeof *handle);
	}
	return handle->read != NULL;
}

#endif
