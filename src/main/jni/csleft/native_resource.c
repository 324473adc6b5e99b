/*
 * NativeResource's natives: each finishOpenWith* turns one way of handing over a resource into
 * the CSResource whose address is nativeHandle (see cs_resource.h).
 */
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/stat.h>
#include <android/asset_manager_jni.h>
#include <android/log.h>
#include "cs_resource.h"

#define TAG "NativeResource"

/** A window of a file: the whole file for a path, the asset's range for a package descriptor. */
typedef struct FileState {
	int fd;
	off_t start;
	off_t length;
	off_t position;
} FileState;

/** The bytes Java read itself. */
typedef struct DataState {
	unsigned char *data;
	long length;
	long position;
} DataState;

static long newPosition(long position, long length, long offset, int whence) {
	long base = whence == SEEK_SET ? 0 : whence == SEEK_CUR ? position : whence == SEEK_END ? length : -1;
	if (base < 0 || base + offset < 0 || base + offset > length) {
		return -1;
	}
	return base + offset;
}

static long fileRead(CSResource *resource, void *buffer, long count) {
	FileState *file = resource->state;
	ssize_t n;
	if (count > file->length - file->position) {
		count = file->length - file->position;
	}
	if (count <= 0) {
		return 0;
	}
	do {
		n = pread(file->fd, buffer, count, file->start + file->position);
	} while (n < 0 && errno == EINTR);
	if (n > 0) {
		file->position += n;
	}
	return n;
}

static long fileSeek(CSResource *resource, long offset, int whence) {
	FileState *file = resource->state;
	long position = newPosition(file->position, file->length, offset, whence);
	if (position >= 0) {
		file->position = position;
	}
	return position;
}

static void fileClose(CSResource *resource) {
	FileState *file = resource->state;
	close(file->fd);
	free(file);
}

static void setFile(CSResource *resource, int fd, off_t start, off_t length) {
	FileState *file = malloc(sizeof *file);
	if (file == NULL) {
		close(fd);
		return;
	}
	*file = (FileState){ fd, start, length, 0 };
	resource->state = file;
	resource->seek = fileSeek;
	resource->close = fileClose;
	resource->read = fileRead;
}

static long dataRead(CSResource *resource, void *buffer, long count) {
	DataState *data = resource->state;
	if (count > data->length - data->position) {
		count = data->length - data->position;
	}
	memcpy(buffer, data->data + data->position, count);
	data->position += count;
	return count;
}

static long dataSeek(CSResource *resource, long offset, int whence) {
	DataState *data = resource->state;
	long position = newPosition(data->position, data->length, offset, whence);
	if (position >= 0) {
		data->position = position;
	}
	return position;
}

static void dataClose(CSResource *resource) {
	DataState *data = resource->state;
	free(data->data);
	free(data);
}

static long assetRead(CSResource *resource, void *buffer, long count) {
	return AAsset_read(resource->state, buffer, count);
}

static long assetSeek(CSResource *resource, long offset, int whence) {
	return AAsset_seek(resource->state, offset, whence);
}

static void assetClose(CSResource *resource) {
	AAsset_close(resource->state);
}

/**
 * The descriptor belongs to the AssetFileDescriptor Java holds, so a duplicate is kept and Java
 * is told to close its own (closeNativeResource).
 */
JNIEXPORT void JNICALL Java_com_welronix_system_NativeResource_finishOpenWithFileDescriptor(JNIEnv *env, jobject self, jlong nativeHandle,
		jobject fileDescriptor, jlong offset, jlong length) {
	CSResource *resource = (CSResource *)(intptr_t)nativeHandle;
	jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
	/* Android's java.io.FileDescriptor keeps the number in "descriptor", a desktop JVM in "fd". */
	jfieldID field = (*env)->GetFieldID(env, cls, "descriptor", "I");
	int fd;
	if (field == NULL) {
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, cls, "fd", "I");
	}
	(*env)->DeleteLocalRef(env, cls);
	if (field == NULL) {
		return;
	}
	fd = dup((*env)->GetIntField(env, fileDescriptor, field));
	if (fd < 0) {
		__android_log_print(ANDROID_LOG_ERROR, TAG, "dup failed: %s", strerror(errno));
	} else {
		setFile(resource, fd, (off_t)offset, (off_t)length);
	}
	cls = (*env)->GetObjectClass(env, self);
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "closeNativeResource", "()V"));
	(*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL Java_com_welronix_system_NativeResource_finishOpenWithAssetManager(JNIEnv *env, jobject self, jlong nativeHandle,
		jobject assets, jstring path) {
	CSResource *resource = (CSResource *)(intptr_t)nativeHandle;
	AAssetManager *manager = AAssetManager_fromJava(env, assets);
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	AAsset *asset = manager != NULL && name != NULL ? AAssetManager_open(manager, name, AASSET_MODE_RANDOM) : NULL;
	(void)self;
	if (name != NULL) {
		(*env)->ReleaseStringUTFChars(env, path, name);
	}
	if (asset == NULL) {
		return JNI_FALSE;
	}
	resource->state = asset;
	resource->seek = assetSeek;
	resource->close = assetClose;
	resource->read = assetRead;
	return JNI_TRUE;
}

/** data is usually longer than the file; only its first length bytes are kept. */
JNIEXPORT void JNICALL Java_com_welronix_system_NativeResource_finishOpenWithData(JNIEnv *env, jobject self, jlong nativeHandle,
		jbyteArray data, jlong length) {
	CSResource *resource = (CSResource *)(intptr_t)nativeHandle;
	DataState *state = malloc(sizeof *state);
	(void)self;
	if (state == NULL || (state->data = malloc(length > 0 ? length : 1)) == NULL) {
		free(state);
		return;
	}
	(*env)->GetByteArrayRegion(env, data, 0, (jsize)length, (jbyte *)state->data);
	if ((*env)->ExceptionCheck(env)) {
		free(state->data);
		free(state);
		return;
	}
	state->length = (long)length;
	state->position = 0;
	resource->state = state;
	resource->seek = dataSeek;
	resource->close = dataClose;
	resource->read = dataRead;
}

JNIEXPORT void JNICALL Java_com_welronix_system_NativeResource_finishOpenWithPath(JNIEnv *env, jobject self, jlong nativeHandle, jstring path) {
	CSResource *resource = (CSResource *)(intptr_t)nativeHandle;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	struct stat info;
	int fd;
	(void)self;
	if (name == NULL) {
		return;
	}
	fd = open(name, O_RDONLY);
	if (fd < 0 || fstat(fd, &info) < 0) {
		__android_log_print(ANDROID_LOG_ERROR, TAG, "Couldn't open \"%s\": %s", name, strerror(errno));
		if (fd >= 0) {
			close(fd);
		}
	} else {
		setFile(resource, fd, 0, info.st_size);
	}
	(*env)->ReleaseStringUTFChars(env, path, name);
}
