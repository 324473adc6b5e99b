/* Host stand-in for the NDK's <android/asset_manager.h>: the AAssetManager/AAsset types and the
 * calls libcsleft makes to open and read an asset (see asset_manager.c). */
#ifndef STUB_ANDROID_ASSET_MANAGER_H
#define STUB_ANDROID_ASSET_MANAGER_H

#include <stddef.h>
#include <sys/types.h>

typedef struct AAssetManager AAssetManager;
typedef struct AAsset AAsset;

enum {
	AASSET_MODE_UNKNOWN = 0,
	AASSET_MODE_RANDOM = 1,
	AASSET_MODE_STREAMING = 2,
	AASSET_MODE_BUFFER = 3
};

/** Returns NULL when the asset does not exist. */
AAsset *AAssetManager_open(AAssetManager *mgr, const char *filename, int mode);
/** Bytes read, 0 at the end, negative on error. */
int AAsset_read(AAsset *asset, void *buf, size_t count);
/** The new position, or -1 if it would fall outside the asset. */
off_t AAsset_seek(AAsset *asset, off_t offset, int whence);
off_t AAsset_getLength(AAsset *asset);
void AAsset_close(AAsset *asset);

#endif
