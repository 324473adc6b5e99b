/* Host stand-in for the NDK's <android/asset_manager_jni.h>: AAssetManager_fromJava. */
#ifndef STUB_ANDROID_ASSET_MANAGER_JNI_H
#define STUB_ANDROID_ASSET_MANAGER_JNI_H

#include <jni.h>
#include <android/asset_manager.h>

AAssetManager *AAssetManager_fromJava(JNIEnv *env, jobject assetManager);

#endif
