/* Host stand-in for the NDK asset manager (libandroid's AAssetManager/AAsset). There is no APK to
 * map here, so AAssetManager_open reads the whole asset through the Java object's
 * android.content.res.AssetManager.open(String) and the AAsset serves reads from that copy. */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <pthread.h>
#include <android/asset_manager_jni.h>

struct AAssetManager {
	JavaVM *vm;
	jobject assets;			/* global reference to the Java AssetManager */
	AAssetManager *next;
};

struct AAsset {
	unsigned char *data;
	off_t length;
	off_t position;
};

static AAssetManager *managers;
static pthread_mutex_t managersLock = PTHREAD_MUTEX_INITIALIZER;

/** One AAssetManager per Java AssetManager, kept for the life of the process as on Android. */
AAssetManager *AAssetManager_fromJava(JNIEnv *env, jobject assetManager) {
	AAssetManager *mgr;
	if (assetManager == NULL) {
		return NULL;
	}
	pthread_mutex_lock(&managersLock);
	for (mgr = managers; mgr != NULL; mgr = mgr->next) {
		if ((*env)->IsSameObject(env, mgr->assets, assetManager)) {
			break;
		}
	}
	if (mgr == NULL && (mgr = calloc(1, sizeof *mgr)) != NULL) {
		(*env)->GetJavaVM(env, &mgr->vm);
		mgr->assets = (*env)->NewGlobalRef(env, assetManager);
		mgr->next = managers;
		managers = mgr;
	}
	pthread_mutex_unlock(&managersLock);
	return mgr;
}

AAsset *AAssetManager_open(AAssetManager *mgr, const char *filename, int mode) {
	JNIEnv *env;
	jclass cls;
	jobject stream;
	jbyteArray chunk;
	jmethodID read, close;
	AAsset *asset;
	size_t capacity = 0;
	(void)mode;
	if (mgr == NULL || filename == NULL || (*mgr->vm)->GetEnv(mgr->vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
		return NULL;
	}
	cls = (*env)->GetObjectClass(env, mgr->assets);
	jstring name = (*env)->NewStringUTF(env, filename);
	stream = (*env)->CallObjectMethod(env, mgr->assets, (*env)->GetMethodID(env, cls, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), name);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env)) {
		/* A missing asset (IOException) is a NULL answer, as on Android. */
		(*env)->ExceptionClear(env);
		return NULL;
	}
	if (stream == NULL || (asset = calloc(1, sizeof *asset)) == NULL) {
		return NULL;
	}
	cls = (*env)->GetObjectClass(env, stream);
	read = (*env)->GetMethodID(env, cls, "read", "([B)I");
	close = (*env)->GetMethodID(env, cls, "close", "()V");
	(*env)->DeleteLocalRef(env, cls);
	chunk = (*env)->NewByteArray(env, 16384);
	for (;;) {
		jint count = (*env)->CallIntMethod(env, stream, read, chunk);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			free(asset->data);
			free(asset);
			asset = NULL;
			break;
		}
		if (count < 0) {
			break;
		}
		if ((size_t)asset->length + count > capacity) {
			unsigned char *grown;
			capacity = capacity ? capacity * 2 : 65536;
			while ((size_t)asset->length + count > capacity) {
				capacity *= 2;
			}
			if ((grown = realloc(asset->data, capacity)) == NULL) {
				free(asset->data);
				free(asset);
				asset = NULL;
				break;
			}
			asset->data = grown;
		}
		(*env)->GetByteArrayRegion(env, chunk, 0, count, (jbyte *)asset->data + asset->length);
		asset->length += count;
	}
	(*env)->CallVoidMethod(env, stream, close);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, chunk);
	(*env)->DeleteLocalRef(env, stream);
	return asset;
}

int AAsset_read(AAsset *asset, void *buf, size_t count) {
	off_t left = asset->length - asset->position;
	if ((off_t)count > left) {
		count = (size_t)left;
	}
	memcpy(buf, asset->data + asset->position, count);
	asset->position += count;
	return (int)count;
}

off_t AAsset_seek(AAsset *asset, off_t offset, int whence) {
	off_t base = whence == SEEK_SET ? 0 : whence == SEEK_CUR ? asset->position : whence == SEEK_END ? asset->length : -1;
	if (base < 0 || base + offset < 0 || base + offset > asset->length) {
		return -1;
	}
	return asset->position = base + offset;
}

off_t AAsset_getLength(AAsset *asset) {
	return asset->length;
}

void AAsset_close(AAsset *asset) {
	free(asset->data);
	free(asset);
}
