/* Host stand-in for the NDK's <SLES/OpenSLES.h> (OpenSL ES 1.0.1): only the types, constants and
 * interface members libcsleft9 uses: the engine and object interfaces, output mix, audio player
 * with play, volume and playback rate. Member order within each interface is the stand-in's own;
 * callers use the members by name as with the real header. See opensles.c. */
#ifndef STUB_OPENSLES_H
#define STUB_OPENSLES_H

#include <stdint.h>

#define SLAPIENTRY
#define SL_API

typedef int8_t SLint8;
typedef uint8_t SLuint8;
typedef int16_t SLint16;
typedef uint16_t SLuint16;
typedef int32_t SLint32;
typedef uint32_t SLuint32;
typedef SLuint32 SLboolean;
typedef SLuint32 SLresult;
typedef SLint16 SLmillibel;
typedef SLuint32 SLmillisecond;
typedef SLuint32 SLmilliHertz;
typedef SLint16 SLpermille;

#define SL_BOOLEAN_FALSE                    ((SLboolean) 0x00000000)
#define SL_BOOLEAN_TRUE                     ((SLboolean) 0x00000001)

#define SL_MILLIBEL_MAX                     ((SLmillibel) 0x7FFF)
#define SL_MILLIBEL_MIN                     ((SLmillibel) (-SL_MILLIBEL_MAX-1))

#define SL_RESULT_SUCCESS                   ((SLuint32) 0x00000000)
#define SL_RESULT_PRECONDITIONS_VIOLATED    ((SLuint32) 0x00000001)
#define SL_RESULT_PARAMETER_INVALID         ((SLuint32) 0x00000002)
#define SL_RESULT_MEMORY_FAILURE            ((SLuint32) 0x00000003)
#define SL_RESULT_BUFFER_INSUFFICIENT       ((SLuint32) 0x00000007)
#define SL_RESULT_CONTENT_UNSUPPORTED       ((SLuint32) 0x00000009)
#define SL_RESULT_FEATURE_UNSUPPORTED       ((SLuint32) 0x0000000C)

#define SL_PLAYSTATE_STOPPED                ((SLuint32) 0x00000001)
#define SL_PLAYSTATE_PAUSED                 ((SLuint32) 0x00000002)
#define SL_PLAYSTATE_PLAYING                ((SLuint32) 0x00000003)

#define SL_DATALOCATOR_OUTPUTMIX            ((SLuint32) 0x00000004)
#define SL_DATAFORMAT_PCM                   ((SLuint32) 0x00000002)
#define SL_PCMSAMPLEFORMAT_FIXED_8          ((SLuint16) 0x0008)
#define SL_PCMSAMPLEFORMAT_FIXED_16         ((SLuint16) 0x0010)
#define SL_SPEAKER_FRONT_LEFT               ((SLuint32) 0x00000001)
#define SL_SPEAKER_FRONT_RIGHT              ((SLuint32) 0x00000002)
#define SL_SPEAKER_FRONT_CENTER             ((SLuint32) 0x00000004)
#define SL_BYTEORDER_BIGENDIAN              ((SLuint32) 0x00000001)
#define SL_BYTEORDER_LITTLEENDIAN           ((SLuint32) 0x00000002)

typedef const struct SLInterfaceID_ {
	SLuint32 time_low;
	SLuint16 time_mid;
	SLuint16 time_hi_and_version;
	SLuint16 clock_seq;
	SLuint8 node[6];
} *SLInterfaceID;

extern SL_API const SLInterfaceID SL_IID_ENGINE;
extern SL_API const SLInterfaceID SL_IID_PLAY;
extern SL_API const SLInterfaceID SL_IID_VOLUME;
extern SL_API const SLInterfaceID SL_IID_PLAYBACKRATE;

typedef struct SLEngineOption_ {
	SLuint32 feature;
	SLuint32 data;
} SLEngineOption;

typedef struct SLDataSource_ {
	void *pLocator;
	void *pFormat;
} SLDataSource;

typedef struct SLDataSink_ {
	void *pLocator;
	void *pFormat;
} SLDataSink;

typedef struct SLDataFormat_PCM_ {
	SLuint32 formatType;
	SLuint32 numChannels;
	SLuint32 samplesPerSec;		/* in milliHertz, e.g. 44100000 */
	SLuint32 bitsPerSample;
	SLuint32 containerSize;
	SLuint32 channelMask;
	SLuint32 endianness;
} SLDataFormat_PCM;

struct SLObjectItf_;
typedef const struct SLObjectItf_ *const *SLObjectItf;

typedef struct SLDataLocator_OutputMix {
	SLuint32 locatorType;
	SLObjectItf outputMix;
} SLDataLocator_OutputMix;

struct SLObjectItf_ {
	SLresult (*Realize)(SLObjectItf self, SLboolean async);
	SLresult (*GetInterface)(SLObjectItf self, const SLInterfaceID iid, void *pInterface);
	void (*Destroy)(SLObjectItf self);
	SLresult (*SetPriority)(SLObjectItf self, SLint32 priority, SLboolean preemptable);
};

struct SLEngineItf_;
typedef const struct SLEngineItf_ *const *SLEngineItf;
struct SLEngineItf_ {
	SLresult (*CreateAudioPlayer)(SLEngineItf self, SLObjectItf *pPlayer, SLDataSource *pAudioSrc, SLDataSink *pAudioSnk,
			SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);
	SLresult (*CreateOutputMix)(SLEngineItf self, SLObjectItf *pMix, SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
			const SLboolean *pInterfaceRequired);
};

struct SLPlayItf_;
typedef const struct SLPlayItf_ *const *SLPlayItf;
struct SLPlayItf_ {
	SLresult (*SetPlayState)(SLPlayItf self, SLuint32 state);
	SLresult (*GetPlayState)(SLPlayItf self, SLuint32 *pState);
	SLresult (*GetPosition)(SLPlayItf self, SLmillisecond *pMsec);
};

struct SLVolumeItf_;
typedef const struct SLVolumeItf_ *const *SLVolumeItf;
struct SLVolumeItf_ {
	SLresult (*SetVolumeLevel)(SLVolumeItf self, SLmillibel level);
	SLresult (*EnableStereoPosition)(SLVolumeItf self, SLboolean enable);
	SLresult (*SetStereoPosition)(SLVolumeItf self, SLpermille stereoPosition);
};

struct SLPlaybackRateItf_;
typedef const struct SLPlaybackRateItf_ *const *SLPlaybackRateItf;
struct SLPlaybackRateItf_ {
	SLresult (*SetRate)(SLPlaybackRateItf self, SLpermille rate);
};

SL_API SLresult SLAPIENTRY slCreateEngine(SLObjectItf *pEngine, SLuint32 numOptions, const SLEngineOption *pEngineOptions,
		SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);

#endif
