/*
 * libcsleft9: OpenSLSoundEffect's natives on OpenSL ES.
 *
 * A sound effect is its Ogg Vorbis resource decoded once (libvorbisfile, reading the
 * NativeResource through libcsleft, see cs_resource.h) into 16-bit little-endian PCM. Each
 * instance plays that PCM through its own audio player fed by an Android simple buffer queue. The
 * player is made when the instance first plays and kept until releaseUnusedResources finds the
 * instance stopped. Looping enqueues the sound again whenever it has played through.
 *
 * Volume, pitch, position and velocity are mixed together with the listener (set through
 * OpenSLListener) the way OpenAL's defaults do it: distance attenuation reference/distance beyond
 * the reference distance (none while that distance is 0), stereo position from the direction
 * relative to the listener's right-hand side, and the Doppler shift for a speed of sound of
 * 343.3 units per second, which together with the pitch sets the playback rate (clamped to
 * Android's 0.5..2).
 *
 * Every call takes one recursive lock. Player callbacks take it too; a player is destroyed only
 * outside it, since destroying waits for a running callback.
 */
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <SLES/OpenSLES.h>
#include <SLES/OpenSLES_Android.h>
#include <vorbis/vorbisfile.h>
#include <android/log.h>
#include "cs_resource.h"

#define TAG "OpenSLSoundEffect"
#define SPEED_OF_SOUND 343.3f

typedef struct Effect {
	int references;			/* the Java effect plus each instance */
	short *pcm;
	long frames;
	int channels;
	long rate;
} Effect;

typedef enum { STOPPED, PLAYING, PAUSED } State;

typedef struct Instance {
	Effect *effect;
	SLObjectItf player;
	SLPlayItf play;
	SLAndroidSimpleBufferQueueItf queue;
	SLVolumeItf volume;
	SLPlaybackRateItf rate;		/* NULL where the device refuses playback rate on buffer queues */
	State state;
	long startFrame;		/* the frame the queued buffer starts at (or where play will start) */
	SLmillisecond startPosition;	/* the player's position when that buffer started */
	float gain, pitch;
	int loop, priority;
	float position[3], velocity[3];
	struct Instance *next, *previous;
} Instance;

static struct {
	float position[3], velocity[3], forward[3], up[3];
	float referenceDistance;
} listener = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, -1 }, { 0, 1, 0 }, 0 };

static SLObjectItf engineObject, outputMix;
static SLEngineItf engine;
static Instance *instances;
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

static void leave(void) {
	pthread_mutex_unlock(&lock);
}

static void releaseEffect(Effect *effect) {
	if (--effect->references == 0) {
		free(effect->pcm);
		free(effect);
	}
}

/* Ogg Vorbis input through the CSResource */

static size_t oggRead(void *buffer, size_t size, size_t count, void *source) {
	CSResource *resource = source;
	long n = resource->read(resource, buffer, (long)(size * count));
	return n > 0 ? (size_t)n / size : 0;
}

static int oggSeek(void *source, ogg_int64_t offset, int whence) {
	CSResource *resource = source;
	return resource->seek(resource, (long)offset, whence) < 0 ? -1 : 0;
}

static long oggTell(void *source) {
	CSResource *resource = source;
	return resource->seek(resource, 0, SEEK_CUR);
}

/** Decodes the whole stream into effect; returns 0 on failure. */
static int decode(CSResource *resource, Effect *effect, const char *name) {
	ov_callbacks callbacks = { oggRead, oggSeek, NULL, oggTell };
	OggVorbis_File file;
	vorbis_info *info;
	long capacity, frames = 0;
	int section, ok = 1;
	if (ov_open_callbacks(resource, &file, NULL, 0, callbacks) != 0) {
		__android_log_print(ANDROID_LOG_ERROR, TAG, "\"%s\" is not an Ogg Vorbis stream", name);
		return 0;
	}
	info = ov_info(&file, -1);
	if (info->channels < 1 || info->channels > 2) {
		__android_log_print(ANDROID_LOG_ERROR, TAG, "\"%s\" has %d channels; only mono and stereo play", name, info->channels);
		ov_clear(&file);
		return 0;
	}
	effect->channels = info->channels;
	effect->rate = info->rate;
	capacity = (long)ov_pcm_total(&file, -1);
	if (capacity <= 0) {
		capacity = info->rate;
	}
	effect->pcm = malloc(capacity * effect->channels * sizeof(short));
	while (ok && effect->pcm != NULL) {
		long bytes;
		if (frames == capacity) {
			short *grown = realloc(effect->pcm, capacity * 2 * effect->channels * sizeof(short));
			if (grown == NULL) {
				ok = 0;
				break;
			}
			effect->pcm = grown;
			capacity *= 2;
		}
		bytes = ov_read(&file, (char *)(effect->pcm + frames * effect->channels), (int)((capacity - frames) * effect->channels * sizeof(short)),
				0, 2, 1, &section);
		if (bytes == 0) {
			break;
		} else if (bytes == OV_HOLE) {
			continue;
		} else if (bytes < 0) {
			__android_log_print(ANDROID_LOG_ERROR, TAG, "Decoding \"%s\" failed (%ld)", name, bytes);
			ok = 0;
		} else {
			frames += bytes / (long)(effect->channels * sizeof(short));
		}
	}
	ov_clear(&file);
	effect->frames = frames;
	if (effect->pcm == NULL || frames == 0) {
		ok = 0;
	}
	return ok;
}

/* Mixing */

static float dot(const float *a, const float *b) {
	return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

/** Pushes gain, stereo position, playback rate and priority into the instance's player. */
static void applyMix(Instance *instance) {
	float relative[3], right[3], distance, gain, rate, pan = 0, doppler = 1;
	SLmillibel level;
	if (instance->player == NULL) {
		return;
	}
	for (int i = 0; i < 3; i++) {
		relative[i] = instance->position[i] - listener.position[i];
	}
	distance = sqrtf(dot(relative, relative));
	gain = instance->gain;
	if (listener.referenceDistance > 0 && distance > listener.referenceDistance) {
		gain *= listener.referenceDistance / distance;
	}
	if (distance > 0) {
		float length, vls, vss;
		right[0] = listener.forward[1] * listener.up[2] - listener.forward[2] * listener.up[1];
		right[1] = listener.forward[2] * listener.up[0] - listener.forward[0] * listener.up[2];
		right[2] = listener.forward[0] * listener.up[1] - listener.forward[1] * listener.up[0];
		length = sqrtf(dot(right, right));
		if (length > 0) {
			pan = dot(relative, right) / (length * distance);
		}
		/* OpenAL's Doppler: velocities projected on the source-to-listener direction. */
		vls = -dot(relative, listener.velocity) / distance;
		vss = -dot(relative, instance->velocity) / distance;
		vls = fminf(vls, SPEED_OF_SOUND * 0.99f);
		vss = fminf(vss, SPEED_OF_SOUND * 0.99f);
		doppler = (SPEED_OF_SOUND - vls) / (SPEED_OF_SOUND - vss);
	}
	level = gain <= 0 ? SL_MILLIBEL_MIN : (SLmillibel)fmaxf(SL_MILLIBEL_MIN, fminf(0, 2000 * log10f(gain)));
	(*instance->volume)->SetVolumeLevel(instance->volume, level);
	(*instance->volume)->EnableStereoPosition(instance->volume, distance > 0 ? SL_BOOLEAN_TRUE : SL_BOOLEAN_FALSE);
	(*instance->volume)->SetStereoPosition(instance->volume, (SLpermille)(fmaxf(-1, fminf(1, pan)) * 1000));
	if (instance->rate != NULL) {
		rate = fmaxf(500, fminf(2000, instance->pitch * doppler * 1000));
		(*instance->rate)->SetRate(instance->rate, (SLpermille)rate);
	}
	(*instance->player)->SetPriority(instance->player, instance->priority, SL_BOOLEAN_TRUE);
}

static void applyMixToAll(void) {
	for (Instance *instance = instances; instance != NULL; instance = instance->next) {
		applyMix(instance);
	}
}

/* Players */

static void enqueueFrom(Instance *instance, long frame) {
	Effect *effect = instance->effect;
	instance->startFrame = frame;
	(*instance->play)->GetPosition(instance->play, &instance->startPosition);
	if (frame < effect->frames) {
		(*instance->queue)->Enqueue(instance->queue, effect->pcm + frame * effect->channels,
				(SLuint32)((effect->frames - frame) * effect->channels * sizeof(short)));
	}
}

/** Runs when the queued PCM has played through: loops, or marks the instance stopped. */
static void bufferDone(SLAndroidSimpleBufferQueueItf queue, void *context) {
	Instance *instance = context;
	enter();
	if (instance->queue == queue && instance->state == PLAYING) {
		if (instance->loop) {
			enqueueFrom(instance, 0);
		} else {
			instance->state = STOPPED;
			instance->startFrame = 0;
		}
	}
	leave();
}

static SLObjectItf detachPlayer(Instance *instance);

static int ensurePlayer(Instance *instance) {
	Effect *effect = instance->effect;
	SLDataLocator_AndroidSimpleBufferQueue queueLocator = { SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE, 1 };
	SLDataFormat_PCM format = { SL_DATAFORMAT_PCM, (SLuint32)effect->channels, (SLuint32)effect->rate * 1000, SL_PCMSAMPLEFORMAT_FIXED_16,
		SL_PCMSAMPLEFORMAT_FIXED_16, effect->channels == 2 ? SL_SPEAKER_FRONT_LEFT | SL_SPEAKER_FRONT_RIGHT : SL_SPEAKER_FRONT_CENTER,
		SL_BYTEORDER_LITTLEENDIAN };
	SLDataSource source = { &queueLocator, &format };
	SLDataLocator_OutputMix mixLocator = { SL_DATALOCATOR_OUTPUTMIX, outputMix };
	SLDataSink sink = { &mixLocator, NULL };
	const SLInterfaceID ids[] = { SL_IID_ANDROIDSIMPLEBUFFERQUEUE, SL_IID_VOLUME, SL_IID_PLAYBACKRATE };
	const SLboolean required[] = { SL_BOOLEAN_TRUE, SL_BOOLEAN_TRUE, SL_BOOLEAN_FALSE };
	SLObjectItf player = NULL;
	SLresult result;
	if (instance->player != NULL) {
		return 1;
	}
	if (engine == NULL) {
		return 0;
	}
	result = (*engine)->CreateAudioPlayer(engine, &player, &source, &sink, 3, ids, required);
	if (result == SL_RESULT_SUCCESS && (result = (*player)->Realize(player, SL_BOOLEAN_FALSE)) == SL_RESULT_SUCCESS
			&& (result = (*player)->GetInterface(player, SL_IID_PLAY, &instance->play)) == SL_RESULT_SUCCESS
			&& (result = (*player)->GetInterface(player, SL_IID_ANDROIDSIMPLEBUFFERQUEUE, &instance->queue)) == SL_RESULT_SUCCESS
			&& (result = (*player)->GetInterface(player, SL_IID_VOLUME, &instance->volume)) == SL_RESULT_SUCCESS
			&& (result = (*instance->queue)->RegisterCallback(instance->queue, bufferDone, instance)) == SL_RESULT_SUCCESS) {
		if ((*player)->GetInterface(player, SL_IID_PLAYBACKRATE, &instance->rate) != SL_RESULT_SUCCESS) {
			instance->rate = NULL;
		}
		instance->player = player;
		applyMix(instance);
		return 1;
	}
	__android_log_print(ANDROID_LOG_ERROR, TAG, "Couldn't create an audio player (result %u)", (unsigned)result);
	if (player != NULL) {
		(*player)->Destroy(player);
	}
	detachPlayer(instance);
	return 0;
}

/** Detaches the instance's player (under the lock) for the caller to destroy after leaving it. */
static SLObjectItf detachPlayer(Instance *instance) {
	SLObjectItf player = instance->player;
	instance->player = NULL;
	instance->play = NULL;
	instance->queue = NULL;
	instance->volume = NULL;
	instance->rate = NULL;
	return player;
}

/** Brings the state up to date with the queue: PCM that has run out means the instance stopped. */
static void refreshState(Instance *instance) {
	SLAndroidSimpleBufferQueueState queueState;
	if (instance->state == PLAYING && instance->queue != NULL
			&& (*instance->queue)->GetState(instance->queue, &queueState) == SL_RESULT_SUCCESS && queueState.count == 0 && !instance->loop) {
		instance->state = STOPPED;
		instance->startFrame = 0;
	}
}

/* JNI */

#define INSTANCE(handle) ((Instance *)(intptr_t)(handle))
#define JNI(name) Java_com_welronix_system_sound_OpenSLSoundEffect_##name
#define LISTENER(name) Java_com_welronix_system_sound_OpenSLSoundEffect_00024OpenSLListener_##name

JNIEXPORT void JNICALL JNI(initEngine)(JNIEnv *env, jclass cls) {
	SLresult result;
	(void)env;
	(void)cls;
	enter();
	if (engine == NULL) {
		if ((result = slCreateEngine(&engineObject, 0, NULL, 0, NULL, NULL)) != SL_RESULT_SUCCESS
				|| (result = (*engineObject)->Realize(engineObject, SL_BOOLEAN_FALSE)) != SL_RESULT_SUCCESS
				|| (result = (*engineObject)->GetInterface(engineObject, SL_IID_ENGINE, &engine)) != SL_RESULT_SUCCESS
				|| (result = (*engine)->CreateOutputMix(engine, &outputMix, 0, NULL, NULL)) != SL_RESULT_SUCCESS
				|| (result = (*outputMix)->Realize(outputMix, SL_BOOLEAN_FALSE)) != SL_RESULT_SUCCESS) {
			__android_log_print(ANDROID_LOG_ERROR, TAG, "Couldn't start OpenSL ES (result %u)", (unsigned)result);
			engine = NULL;
		}
	}
	leave();
}

JNIEXPORT jlong JNICALL JNI(createSoundEffect)(JNIEnv *env, jclass cls, jobject resource, jstring name) {
	CSResource input;
	Effect *effect;
	const char *effectName;
	int ok;
	(void)cls;
	if (!csResourceOpen(env, resource, &input)) {
		return 0;
	}
	effectName = (*env)->GetStringUTFChars(env, name, NULL);
	effect = calloc(1, sizeof *effect);
	ok = effect != NULL && decode(&input, effect, effectName != NULL ? effectName : "?");
	input.close(&input);
	if (effectName != NULL) {
		(*env)->ReleaseStringUTFChars(env, name, effectName);
	}
	if (!ok) {
		if (effect != NULL) {
			free(effect->pcm);
			free(effect);
		}
		return 0;
	}
	effect->references = 1;
	return (jlong)(intptr_t)effect;
}

JNIEXPORT void JNICALL JNI(destroySoundEffect)(JNIEnv *env, jclass cls, jlong soundEffect) {
	(void)env;
	(void)cls;
	enter();
	releaseEffect((Effect *)(intptr_t)soundEffect);
	leave();
}

JNIEXPORT jfloat JNICALL JNI(getDuration)(JNIEnv *env, jclass cls, jlong soundEffect) {
	Effect *effect = (Effect *)(intptr_t)soundEffect;
	(void)env;
	(void)cls;
	return (jfloat)effect->frames / (jfloat)effect->rate;
}

/** Destroys the players of instances that are stopped; paused and playing ones keep theirs. */
JNIEXPORT void JNICALL JNI(releaseUnusedResources)(JNIEnv *env, jclass cls) {
	(void)env;
	(void)cls;
	for (;;) {
		SLObjectItf player = NULL;
		enter();
		for (Instance *instance = instances; instance != NULL && player == NULL; instance = instance->next) {
			refreshState(instance);
			if (instance->player != NULL && instance->state == STOPPED) {
				player = detachPlayer(instance);
			}
		}
		leave();
		if (player == NULL) {
			break;
		}
		(*player)->Destroy(player);
	}
}

JNIEXPORT jlong JNICALL JNI(createInstance)(JNIEnv *env, jclass cls, jlong soundEffect) {
	Instance *instance = calloc(1, sizeof *instance);
	(void)env;
	(void)cls;
	if (instance == NULL) {
		return 0;
	}
	instance->effect = (Effect *)(intptr_t)soundEffect;
	instance->gain = 1;
	instance->pitch = 1;
	enter();
	instance->effect->references++;
	instance->next = instances;
	if (instances != NULL) {
		instances->previous = instance;
	}
	instances = instance;
	leave();
	return (jlong)(intptr_t)instance;
}

JNIEXPORT void JNICALL JNI(destroyInstance)(JNIEnv *env, jclass cls, jlong handle) {
	Instance *instance = INSTANCE(handle);
	SLObjectItf player;
	(void)env;
	(void)cls;
	enter();
	player = detachPlayer(instance);
	if (instance->previous != NULL) {
		instance->previous->next = instance->next;
	} else {
		instances = instance->next;
	}
	if (instance->next != NULL) {
		instance->next->previous = instance->previous;
	}
	leave();
	if (player != NULL) {
		(*player)->Destroy(player);
	}
	enter();
	releaseEffect(instance->effect);
	leave();
	free(instance);
}

/** Resumes a paused instance, starts a stopped one from its start frame; a playing one goes on. */
JNIEXPORT void JNICALL JNI(play)(JNIEnv *env, jclass cls, jlong handle) {
	Instance *instance = INSTANCE(handle);
	(void)env;
	(void)cls;
	enter();
	refreshState(instance);
	if (instance->state == PAUSED && instance->player != NULL) {
		(*instance->play)->SetPlayState(instance->play, SL_PLAYSTATE_PLAYING);
		instance->state = PLAYING;
	} else if (instance->state != PLAYING && ensurePlayer(instance)) {
		(*instance->play)->SetPlayState(instance->play, SL_PLAYSTATE_STOPPED);
		(*instance->queue)->Clear(instance->queue);
		instance->state = PLAYING;
		enqueueFrom(instance, instance->startFrame);
		(*instance->play)->SetPlayState(instance->play, SL_PLAYSTATE_PLAYING);
	}
	leave();
}

JNIEXPORT void JNICALL JNI(stop)(JNIEnv *env, jclass cls, jlong handle) {
	Instance *instance = INSTANCE(handle);
	(void)env;
	(void)cls;
	enter();
	if (instance->player != NULL) {
		(*instance->play)->SetPlayState(instance->play, SL_PLAYSTATE_STOPPED);
		(*instance->queue)->Clear(instance->queue);
	}
	instance->state = STOPPED;
	instance->startFrame = 0;
	leave();
}

JNIEXPORT void JNICALL JNI(pause)(JNIEnv *env, jclass cls, jlong handle) {
	Instance *instance = INSTANCE(handle);
	(void)env;
	(void)cls;
	enter();
	refreshState(instance);
	if (instance->state == PLAYING) {
		(*instance->play)->SetPlayState(instance->play, SL_PLAYSTATE_PAUSED);
		instance->state = PAUSED;
	}
	leave();
}

/** Seconds into the sound; a stopped instance answers where it will start. */
JNIEXPORT jfloat JNICALL JNI(getCurrentTime)(JNIEnv *env, jclass cls, jlong handle) {
	Instance *instance = INSTANCE(handle);
	SLmillisecond position = 0;
	float seconds;
	(void)env;
	(void)cls;
	enter();
	refreshState(instance);
	if (instance->state != STOPPED) {
		/* Asked first: bringing the player up to date may loop or end, moving the start frame. */
		(*instance->play)->GetPosition(instance->play, &position);
	}
	seconds = (float)instance->startFrame / instance->effect->rate;
	if (instance->state != STOPPED) {
		seconds += (position - instance->startPosition) / 1000.0f;
	}
	leave();
	return fminf(seconds, (float)instance->effect->frames / instance->effect->rate);
}

JNIEXPORT void JNICALL JNI(setCurrentTime)(JNIEnv *env, jclass cls, jlong handle, jfloat time) {
	Instance *instance = INSTANCE(handle);
	long frame = (long)(time * instance->effect->rate);
	(void)env;
	(void)cls;
	frame = frame < 0 ? 0 : frame > instance->effect->frames ? instance->effect->frames : frame;
	enter();
	refreshState(instance);
	if (instance->state == STOPPED) {
		instance->startFrame = frame;
	} else {
		(*instance->queue)->Clear(instance->queue);
		enqueueFrom(instance, frame);
	}
	leave();
}

JNIEXPORT jboolean JNICALL JNI(getPlaying)(JNIEnv *env, jclass cls, jlong handle) {
	Instance *instance = INSTANCE(handle);
	jboolean playing;
	(void)env;
	(void)cls;
	enter();
	refreshState(instance);
	playing = instance->state == PLAYING ? JNI_TRUE : JNI_FALSE;
	leave();
	return playing;
}

JNIEXPORT void JNICALL JNI(setVolume)(JNIEnv *env, jclass cls, jlong handle, jfloat volume) {
	(void)env;
	(void)cls;
	enter();
	INSTANCE(handle)->gain = volume;
	applyMix(INSTANCE(handle));
	leave();
}

JNIEXPORT void JNICALL JNI(setPitch)(JNIEnv *env, jclass cls, jlong handle, jfloat pitch) {
	(void)env;
	(void)cls;
	enter();
	INSTANCE(handle)->pitch = pitch;
	applyMix(INSTANCE(handle));
	leave();
}

JNIEXPORT void JNICALL JNI(setPriority)(JNIEnv *env, jclass cls, jlong handle, jint priority) {
	(void)env;
	(void)cls;
	enter();
	INSTANCE(handle)->priority = priority;
	applyMix(INSTANCE(handle));
	leave();
}

JNIEXPORT void JNICALL JNI(setLoop)(JNIEnv *env, jclass cls, jlong handle, jboolean loop) {
	(void)env;
	(void)cls;
	enter();
	INSTANCE(handle)->loop = loop == JNI_TRUE;
	leave();
}

JNIEXPORT void JNICALL JNI(setPosition)(JNIEnv *env, jclass cls, jlong handle, jfloat x, jfloat y, jfloat z) {
	Instance *instance = INSTANCE(handle);
	(void)env;
	(void)cls;
	enter();
	instance->position[0] = x;
	instance->position[1] = y;
	instance->position[2] = z;
	applyMix(instance);
	leave();
}

JNIEXPORT void JNICALL JNI(setVelocity)(JNIEnv *env, jclass cls, jlong handle, jfloat x, jfloat y, jfloat z) {
	Instance *instance = INSTANCE(handle);
	(void)env;
	(void)cls;
	enter();
	instance->velocity[0] = x;
	instance->velocity[1] = y;
	instance->velocity[2] = z;
	applyMix(instance);
	leave();
}

JNIEXPORT void JNICALL JNI(setConfiguration)(JNIEnv *env, jclass cls, jlong handle, jfloat volume, jfloat pitch, jboolean loop, jint priority,
		jfloat x, jfloat y, jfloat z, jfloat dx, jfloat dy, jfloat dz) {
	Instance *instance = INSTANCE(handle);
	(void)env;
	(void)cls;
	enter();
	instance->gain = volume;
	instance->pitch = pitch;
	instance->loop = loop == JNI_TRUE;
	instance->priority = priority;
	instance->position[0] = x;
	instance->position[1] = y;
	instance->position[2] = z;
	instance->velocity[0] = dx;
	instance->velocity[1] = dy;
	instance->velocity[2] = dz;
	applyMix(instance);
	leave();
}

JNIEXPORT void JNICALL LISTENER(setListenerPosition)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
	(void)env;
	(void)self;
	enter();
	listener.position[0] = x;
	listener.position[1] = y;
	listener.position[2] = z;
	applyMixToAll();
	leave();
}

JNIEXPORT void JNICALL LISTENER(setListenerVelocity)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
	(void)env;
	(void)self;
	enter();
	listener.velocity[0] = x;
	listener.velocity[1] = y;
	listener.velocity[2] = z;
	applyMixToAll();
	leave();
}

JNIEXPORT void JNICALL LISTENER(setListenerOrientation)(JNIEnv *env, jobject self, jfloat forwardX, jfloat forwardY, jfloat forwardZ,
		jfloat upX, jfloat upY, jfloat upZ) {
	(void)env;
	(void)self;
	enter();
	listener.forward[0] = forwardX;
	listener.forward[1] = forwardY;
	listener.forward[2] = forwardZ;
	listener.up[0] = upX;
	listener.up[1] = upY;
	listener.up[2] = upZ;
	applyMixToAll();
	leave();
}

JNIEXPORT void JNICALL LISTENER(setDefaultReferenceDistance)(JNIEnv *env, jobject self, jfloat distance) {
	(void)env;
	(void)self;
	enter();
	listener.referenceDistance = distance;
	applyMixToAll();
	leave();
}
