/* Host stand-in for the NDK's <SLES/OpenSLES_Android.h>: the Android simple buffer queue
 * (locator, interface, state and callback) that libcsleft9 plays its decoded PCM through. */
#ifndef STUB_OPENSLES_ANDROID_H
#define STUB_OPENSLES_ANDROID_H

#include <SLES/OpenSLES.h>

#define SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE ((SLuint32) 0x800007BD)

extern SL_API const SLInterfaceID SL_IID_ANDROIDSIMPLEBUFFERQUEUE;

typedef struct SLDataLocator_AndroidSimpleBufferQueue {
	SLuint32 locatorType;
	SLuint32 numBuffers;
} SLDataLocator_AndroidSimpleBufferQueue;

typedef struct SLAndroidSimpleBufferQueueState_ {
	SLuint32 count;		/* buffers queued, including the one playing */
	SLuint32 index;		/* buffers completed so far */
} SLAndroidSimpleBufferQueueState;

struct SLAndroidSimpleBufferQueueItf_;
typedef const struct SLAndroidSimpleBufferQueueItf_ *const *SLAndroidSimpleBufferQueueItf;

typedef void (SLAPIENTRY *slAndroidSimpleBufferQueueCallback)(SLAndroidSimpleBufferQueueItf caller, void *pContext);

struct SLAndroidSimpleBufferQueueItf_ {
	SLresult (*Enqueue)(SLAndroidSimpleBufferQueueItf self, const void *pBuffer, SLuint32 size);
	SLresult (*Clear)(SLAndroidSimpleBufferQueueItf self);
	SLresult (*GetState)(SLAndroidSimpleBufferQueueItf self, SLAndroidSimpleBufferQueueState *pState);
	SLresult (*RegisterCallback)(SLAndroidSimpleBufferQueueItf self, slAndroidSimpleBufferQueueCallback callback, void *pContext);
};

#endif
