/* Host stand-in for Android's libOpenSLES: an engine, output mixes and audio players fed PCM
 * through the Android simple buffer queue. No sound is made. Each player keeps what a real one
 * would report: play state, the queued buffers, volume, stereo position, rate and priority, and a
 * position that advances with real (monotonic) time while it plays, scaled by the playback rate.
 * A buffer's length follows from its size and the player's PCM format. When a buffer has been
 * played through, it leaves the queue and the registered callback runs. Time is brought up to date
 * whenever the player is called, so callbacks run on the calling thread, inside that call, rather
 * than on an audio thread; they may call the player again (e.g. Enqueue). Stopping rewinds to the
 * start of the head buffer and keeps the queue, as OpenSL ES 1.0.1 describes. */
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <pthread.h>
#include <SLES/OpenSLES.h>
#include <SLES/OpenSLES_Android.h>

static const struct SLInterfaceID_ iidEngine = { 0x8d97c260, 0xddd4, 0x11db, 0x958f, { 0x00, 0x02, 0xa5, 0xd5, 0xc5, 0x1b } };
static const struct SLInterfaceID_ iidPlay = { 0xef0bd9c0, 0xddd7, 0x11db, 0xbf49, { 0x00, 0x02, 0xa5, 0xd5, 0xc5, 0x1b } };
static const struct SLInterfaceID_ iidVolume = { 0x09e8ede0, 0xddde, 0x11db, 0xb4f6, { 0x00, 0x02, 0xa5, 0xd5, 0xc5, 0x1b } };
static const struct SLInterfaceID_ iidPlaybackRate = { 0x2e3b2a40, 0xddda, 0x11db, 0xa349, { 0x00, 0x02, 0xa5, 0xd5, 0xc5, 0x1b } };
static const struct SLInterfaceID_ iidSimpleBufferQueue = { 0x198e4940, 0xc5d7, 0x11df, 0xa2a6, { 0x00, 0x02, 0xa5, 0xd5, 0xc5, 0x1b } };
const SLInterfaceID SL_IID_ENGINE = &iidEngine;
const SLInterfaceID SL_IID_PLAY = &iidPlay;
const SLInterfaceID SL_IID_VOLUME = &iidVolume;
const SLInterfaceID SL_IID_PLAYBACKRATE = &iidPlaybackRate;
const SLInterfaceID SL_IID_ANDROIDSIMPLEBUFFERQUEUE = &iidSimpleBufferQueue;

enum { ENGINE, OUTPUT_MIX, PLAYER };
enum { HAS_VOLUME = 1, HAS_RATE = 2, HAS_QUEUE = 4 };

typedef struct Buffer {
	const void *data;
	SLuint32 size;
} Buffer;

typedef struct Object {
	const struct SLObjectItf_ *objectItf;
	const struct SLEngineItf_ *engineItf;
	const struct SLPlayItf_ *playItf;
	const struct SLVolumeItf_ *volumeItf;
	const struct SLPlaybackRateItf_ *rateItf;
	const struct SLAndroidSimpleBufferQueueItf_ *queueItf;
	int kind;
	int realized;
	unsigned interfaces;
	SLint32 priority;
	SLboolean preemptable;
	/* player state */
	SLuint32 playState;
	double framesPerMs;
	SLuint32 frameBytes;
	double position;		/* ms of content played since the last stop */
	double headPlayed;		/* ms of the head buffer already played */
	Buffer *buffers;
	SLuint32 capacity, head, count, completed;
	SLpermille rate;
	SLmillibel level;
	SLboolean stereoEnabled;
	SLpermille stereoPosition;
	slAndroidSimpleBufferQueueCallback callback;
	void *callbackContext;
	struct timespec lastTick;
	int inCallback;
} Object;

#define OBJECT(self, member) ((Object *)((char *)(self) - offsetof(Object, member)))

static pthread_mutex_t lock;
static pthread_once_t lockOnce = PTHREAD_ONCE_INIT;

static void initLock(void) {
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lock, &attr);
	pthread_mutexattr_destroy(&attr);
}

static void enter(void) {
	pthread_once(&lockOnce, initLock);
	pthread_mutex_lock(&lock);
}

static SLresult leave(SLresult result) {
	pthread_mutex_unlock(&lock);
	return result;
}

/** Plays the time passed since the last call: consumes buffers and runs the callback for each one finished. */
static void advance(Object *o) {
	struct timespec now;
	double content;
	if (o->inCallback) {
		return;
	}
	clock_gettime(CLOCK_MONOTONIC, &now);
	content = ((now.tv_sec - o->lastTick.tv_sec) * 1000.0 + (now.tv_nsec - o->lastTick.tv_nsec) / 1e6) * o->rate / 1000.0;
	o->lastTick = now;
	if (o->playState != SL_PLAYSTATE_PLAYING) {
		return;
	}
	while (content > 0 && o->count > 0) {
		double left = o->buffers[o->head].size / (double)o->frameBytes / o->framesPerMs - o->headPlayed;
		if (content < left) {
			o->headPlayed += content;
			o->position += content;
			break;
		}
		o->position += left;
		content -= left;
		o->headPlayed = 0;
		o->head = (o->head + 1) % o->capacity;
		o->count--;
		o->completed++;
		if (o->callback != NULL) {
			o->inCallback = 1;
			o->callback(&o->queueItf, o->callbackContext);
			o->inCallback = 0;
		}
	}
}

/* SLObjectItf */

static SLresult objectRealize(SLObjectItf self, SLboolean async) {
	Object *o = OBJECT(self, objectItf);
	(void)async;
	enter();
	if (o->realized) {
		return leave(SL_RESULT_PRECONDITIONS_VIOLATED);
	}
	o->realized = 1;
	clock_gettime(CLOCK_MONOTONIC, &o->lastTick);
	return leave(SL_RESULT_SUCCESS);
}

static SLresult objectGetInterface(SLObjectItf self, const SLInterfaceID iid, void *pInterface) {
	Object *o = OBJECT(self, objectItf);
	const void *itf = NULL;
	if (pInterface == NULL) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	if (!o->realized) {
		return leave(SL_RESULT_PRECONDITIONS_VIOLATED);
	}
	if (o->kind == ENGINE && iid == SL_IID_ENGINE) {
		itf = &o->engineItf;
	} else if (o->kind == PLAYER && iid == SL_IID_PLAY) {
		itf = &o->playItf;
	} else if (o->kind == PLAYER && iid == SL_IID_VOLUME && (o->interfaces & HAS_VOLUME)) {
		itf = &o->volumeItf;
	} else if (o->kind == PLAYER && iid == SL_IID_PLAYBACKRATE && (o->interfaces & HAS_RATE)) {
		itf = &o->rateItf;
	} else if (o->kind == PLAYER && iid == SL_IID_ANDROIDSIMPLEBUFFERQUEUE && (o->interfaces & HAS_QUEUE)) {
		itf = &o->queueItf;
	}
	*(const void **)pInterface = itf;
	return leave(itf != NULL ? SL_RESULT_SUCCESS : SL_RESULT_FEATURE_UNSUPPORTED);
}

static void objectDestroy(SLObjectItf self) {
	Object *o = OBJECT(self, objectItf);
	enter();
	free(o->buffers);
	free(o);
	leave(SL_RESULT_SUCCESS);
}

static SLresult objectSetPriority(SLObjectItf self, SLint32 priority, SLboolean preemptable) {
	Object *o = OBJECT(self, objectItf);
	enter();
	o->priority = priority;
	o->preemptable = preemptable;
	return leave(SL_RESULT_SUCCESS);
}

static const struct SLObjectItf_ objectFunctions = { objectRealize, objectGetInterface, objectDestroy, objectSetPriority };

/* SLPlayItf */

static SLresult playSetPlayState(SLPlayItf self, SLuint32 state) {
	Object *o = OBJECT(self, playItf);
	if (state < SL_PLAYSTATE_STOPPED || state > SL_PLAYSTATE_PLAYING) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	advance(o);
	o->playState = state;
	if (state == SL_PLAYSTATE_STOPPED) {
		o->position = 0;
		o->headPlayed = 0;
	}
	return leave(SL_RESULT_SUCCESS);
}

static SLresult playGetPlayState(SLPlayItf self, SLuint32 *pState) {
	Object *o = OBJECT(self, playItf);
	if (pState == NULL) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	advance(o);
	*pState = o->playState;
	return leave(SL_RESULT_SUCCESS);
}

static SLresult playGetPosition(SLPlayItf self, SLmillisecond *pMsec) {
	Object *o = OBJECT(self, playItf);
	if (pMsec == NULL) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	advance(o);
	*pMsec = (SLmillisecond)o->position;
	return leave(SL_RESULT_SUCCESS);
}

static const struct SLPlayItf_ playFunctions = { playSetPlayState, playGetPlayState, playGetPosition };

/* SLVolumeItf */

static SLresult volumeSetVolumeLevel(SLVolumeItf self, SLmillibel level) {
	Object *o = OBJECT(self, volumeItf);
	if (level > 0) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	o->level = level;
	return leave(SL_RESULT_SUCCESS);
}

static SLresult volumeEnableStereoPosition(SLVolumeItf self, SLboolean enable) {
	Object *o = OBJECT(self, volumeItf);
	enter();
	o->stereoEnabled = enable ? SL_BOOLEAN_TRUE : SL_BOOLEAN_FALSE;
	return leave(SL_RESULT_SUCCESS);
}

static SLresult volumeSetStereoPosition(SLVolumeItf self, SLpermille stereoPosition) {
	Object *o = OBJECT(self, volumeItf);
	if (stereoPosition < -1000 || stereoPosition > 1000) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	o->stereoPosition = stereoPosition;
	return leave(SL_RESULT_SUCCESS);
}

static const struct SLVolumeItf_ volumeFunctions = { volumeSetVolumeLevel, volumeEnableStereoPosition, volumeSetStereoPosition };

/* SLPlaybackRateItf: Android's range is 500..2000 permille. */

static SLresult rateSetRate(SLPlaybackRateItf self, SLpermille rate) {
	Object *o = OBJECT(self, rateItf);
	if (rate < 500 || rate > 2000) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	advance(o);
	o->rate = rate;
	return leave(SL_RESULT_SUCCESS);
}

static const struct SLPlaybackRateItf_ rateFunctions = { rateSetRate };

/* SLAndroidSimpleBufferQueueItf */

static SLresult queueEnqueue(SLAndroidSimpleBufferQueueItf self, const void *pBuffer, SLuint32 size) {
	Object *o = OBJECT(self, queueItf);
	if (pBuffer == NULL || size == 0 || size % o->frameBytes != 0) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	advance(o);
	if (o->count == o->capacity) {
		return leave(SL_RESULT_BUFFER_INSUFFICIENT);
	}
	o->buffers[(o->head + o->count) % o->capacity] = (Buffer){ pBuffer, size };
	o->count++;
	return leave(SL_RESULT_SUCCESS);
}

static SLresult queueClear(SLAndroidSimpleBufferQueueItf self) {
	Object *o = OBJECT(self, queueItf);
	enter();
	advance(o);
	o->count = 0;
	o->headPlayed = 0;
	return leave(SL_RESULT_SUCCESS);
}

static SLresult queueGetState(SLAndroidSimpleBufferQueueItf self, SLAndroidSimpleBufferQueueState *pState) {
	Object *o = OBJECT(self, queueItf);
	if (pState == NULL) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	enter();
	advance(o);
	pState->count = o->count;
	pState->index = o->completed;
	return leave(SL_RESULT_SUCCESS);
}

static SLresult queueRegisterCallback(SLAndroidSimpleBufferQueueItf self, slAndroidSimpleBufferQueueCallback callback, void *pContext) {
	Object *o = OBJECT(self, queueItf);
	enter();
	if (o->playState != SL_PLAYSTATE_STOPPED) {
		return leave(SL_RESULT_PRECONDITIONS_VIOLATED);
	}
	o->callback = callback;
	o->callbackContext = pContext;
	return leave(SL_RESULT_SUCCESS);
}

static const struct SLAndroidSimpleBufferQueueItf_ queueFunctions = { queueEnqueue, queueClear, queueGetState, queueRegisterCallback };

/* SLEngineItf */

static Object *newObject(int kind) {
	Object *o = calloc(1, sizeof *o);
	if (o != NULL) {
		o->objectItf = &objectFunctions;
		o->kind = kind;
	}
	return o;
}

static SLresult engineCreateAudioPlayer(SLEngineItf self, SLObjectItf *pPlayer, SLDataSource *pAudioSrc, SLDataSink *pAudioSnk,
		SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired) {
	const SLDataLocator_AndroidSimpleBufferQueue *queue;
	const SLDataFormat_PCM *format;
	const SLDataLocator_OutputMix *mix;
	unsigned interfaces = 0;
	Object *o;
	(void)self;
	if (pPlayer == NULL || pAudioSrc == NULL || pAudioSnk == NULL || pAudioSrc->pLocator == NULL || pAudioSrc->pFormat == NULL
			|| pAudioSnk->pLocator == NULL || (numInterfaces > 0 && (pInterfaceIds == NULL || pInterfaceRequired == NULL))) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	queue = pAudioSrc->pLocator;
	format = pAudioSrc->pFormat;
	mix = pAudioSnk->pLocator;
	if (mix->locatorType != SL_DATALOCATOR_OUTPUTMIX || mix->outputMix == NULL || OBJECT(mix->outputMix, objectItf)->kind != OUTPUT_MIX) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	/* Only what this stand-in can time: PCM handed over through a simple buffer queue. */
	if (queue->locatorType != SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE || queue->numBuffers == 0 || format->formatType != SL_DATAFORMAT_PCM
			|| format->numChannels < 1 || format->numChannels > 2 || format->samplesPerSec == 0
			|| (format->bitsPerSample != SL_PCMSAMPLEFORMAT_FIXED_8 && format->bitsPerSample != SL_PCMSAMPLEFORMAT_FIXED_16)
			|| format->containerSize != format->bitsPerSample) {
		return SL_RESULT_CONTENT_UNSUPPORTED;
	}
	for (SLuint32 i = 0; i < numInterfaces; i++) {
		if (pInterfaceIds[i] == SL_IID_VOLUME) {
			interfaces |= HAS_VOLUME;
		} else if (pInterfaceIds[i] == SL_IID_PLAYBACKRATE) {
			interfaces |= HAS_RATE;
		} else if (pInterfaceIds[i] == SL_IID_ANDROIDSIMPLEBUFFERQUEUE) {
			interfaces |= HAS_QUEUE;
		} else if (pInterfaceIds[i] != SL_IID_PLAY && pInterfaceRequired[i]) {
			return SL_RESULT_FEATURE_UNSUPPORTED;
		}
	}
	if ((o = newObject(PLAYER)) == NULL || (o->buffers = calloc(queue->numBuffers, sizeof *o->buffers)) == NULL) {
		free(o);
		return SL_RESULT_MEMORY_FAILURE;
	}
	o->playItf = &playFunctions;
	o->volumeItf = &volumeFunctions;
	o->rateItf = &rateFunctions;
	o->queueItf = &queueFunctions;
	o->interfaces = interfaces;
	o->capacity = queue->numBuffers;
	o->frameBytes = format->numChannels * format->containerSize / 8;
	o->framesPerMs = format->samplesPerSec / 1e6;
	o->playState = SL_PLAYSTATE_STOPPED;
	o->rate = 1000;
	o->preemptable = SL_BOOLEAN_TRUE;
	*pPlayer = &o->objectItf;
	return SL_RESULT_SUCCESS;
}

static SLresult engineCreateOutputMix(SLEngineItf self, SLObjectItf *pMix, SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
		const SLboolean *pInterfaceRequired) {
	Object *o;
	(void)self;
	(void)pInterfaceIds;
	if (pMix == NULL) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	for (SLuint32 i = 0; i < numInterfaces; i++) {
		if (pInterfaceRequired[i]) {
			return SL_RESULT_FEATURE_UNSUPPORTED;
		}
	}
	if ((o = newObject(OUTPUT_MIX)) == NULL) {
		return SL_RESULT_MEMORY_FAILURE;
	}
	*pMix = &o->objectItf;
	return SL_RESULT_SUCCESS;
}

static const struct SLEngineItf_ engineFunctions = { engineCreateAudioPlayer, engineCreateOutputMix };

SLresult slCreateEngine(SLObjectItf *pEngine, SLuint32 numOptions, const SLEngineOption *pEngineOptions, SLuint32 numInterfaces,
		const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired) {
	Object *o;
	(void)numOptions;
	(void)pEngineOptions;
	if (pEngine == NULL) {
		return SL_RESULT_PARAMETER_INVALID;
	}
	for (SLuint32 i = 0; i < numInterfaces; i++) {
		if (pInterfaceIds[i] != SL_IID_ENGINE && pInterfaceRequired[i]) {
			return SL_RESULT_FEATURE_UNSUPPORTED;
		}
	}
	if ((o = newObject(ENGINE)) == NULL) {
		return SL_RESULT_MEMORY_FAILURE;
	}
	o->engineItf = &engineFunctions;
	*pEngine = &o->objectItf;
	return SL_RESULT_SUCCESS;
}
