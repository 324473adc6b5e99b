/*
 * libcsjpeg: JPEGTextureDataProvider's natives. openJPEG opens the NativeResource (through
 * libcsleft, see cs_resource.h) and reads the JPEG header with libjpeg, so the size is known at
 * once; nativeCopyTexture decodes the image to RGB and uploads it into the texture bound to the
 * given target, padded to the texture size Java computes (the next power of two when
 * Texture2D.getNonPowerOfTwoTexturesSupported() is false). A handle can be copied more than once:
 * later copies rewind the resource and decode again.
 */
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>
#include <jerror.h>
#include <GLES2/gl2.h>
#include <android/log.h>
#include "cs_resource.h"

#define TAG "JPEGTextureDataProvider"
#define BUFFER_SIZE 4096

typedef struct JPEG {
	CSResource resource;
	struct jpeg_decompress_struct info;
	struct jpeg_error_mgr error;
	jmp_buf failure;
	struct jpeg_source_mgr source;
	JOCTET buffer[BUFFER_SIZE];
	int width;
	int height;
	/** Set once scanlines have been read; the header must then be read again. */
	int decoded;
} JPEG;

static void errorExit(j_common_ptr info) {
	JPEG *jpeg = info->client_data;
	(*info->err->output_message)(info);
	longjmp(jpeg->failure, 1);
}

static void outputMessage(j_common_ptr info) {
	char message[JMSG_LENGTH_MAX];
	(*info->err->format_message)(info, message);
	__android_log_print(ANDROID_LOG_WARN, TAG, "%s", message);
}

static void initSource(j_decompress_ptr info) {
	(void)info;
}

static boolean fillInputBuffer(j_decompress_ptr info) {
	JPEG *jpeg = info->client_data;
	long count = jpeg->resource.read(&jpeg->resource, jpeg->buffer, BUFFER_SIZE);
	if (count <= 0) {
		/* A truncated file ends in a fake end-of-image marker, as libjpeg's own sources do. */
		WARNMS(info, JWRN_JPEG_EOF);
		jpeg->buffer[0] = (JOCTET)0xFF;
		jpeg->buffer[1] = (JOCTET)JPEG_EOI;
		count = 2;
	}
	jpeg->source.next_input_byte = jpeg->buffer;
	jpeg->source.bytes_in_buffer = count;
	return TRUE;
}

static void skipInputData(j_decompress_ptr info, long count) {
	JPEG *jpeg = info->client_data;
	if (count <= 0) {
		return;
	}
	while (count > (long)jpeg->source.bytes_in_buffer) {
		count -= (long)jpeg->source.bytes_in_buffer;
		fillInputBuffer(info);
	}
	jpeg->source.next_input_byte += count;
	jpeg->source.bytes_in_buffer -= count;
}

static void termSource(j_decompress_ptr info) {
	(void)info;
}

JNIEXPORT jlong JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_openJPEG(JNIEnv *env, jclass cls, jobject file) {
	JPEG *jpeg = calloc(1, sizeof *jpeg);
	(void)cls;
	if (jpeg == NULL) {
		return 0;
	}
	if (!csResourceOpen(env, file, &jpeg->resource)) {
		__android_log_print(ANDROID_LOG_ERROR, TAG, "Couldn't open the JPEG resource");
		free(jpeg);
		return 0;
	}
	jpeg->info.err = jpeg_std_error(&jpeg->error);
	jpeg->error.error_exit = errorExit;
	jpeg->error.output_message = outputMessage;
	if (setjmp(jpeg->failure)) {
		jpeg_destroy_decompress(&jpeg->info);
		jpeg->resource.close(&jpeg->resource);
		free(jpeg);
		return 0;
	}
	jpeg_create_decompress(&jpeg->info);
	jpeg->info.client_data = jpeg;
	jpeg->source.init_source = initSource;
	jpeg->source.fill_input_buffer = fillInputBuffer;
	jpeg->source.skip_input_data = skipInputData;
	jpeg->source.resync_to_restart = jpeg_resync_to_restart;
	jpeg->source.term_source = termSource;
	jpeg->info.src = &jpeg->source;
	jpeg_read_header(&jpeg->info, TRUE);
	jpeg->width = (int)jpeg->info.image_width;
	jpeg->height = (int)jpeg->info.image_height;
	return (jlong)(intptr_t)jpeg;
}

JNIEXPORT void JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_closeJPEG(JNIEnv *env, jclass cls, jlong data) {
	JPEG *jpeg = (JPEG *)(intptr_t)data;
	(void)env;
	(void)cls;
	if (jpeg != NULL) {
		jpeg_destroy_decompress(&jpeg->info);
		jpeg->resource.close(&jpeg->resource);
		free(jpeg);
	}
}

JNIEXPORT jint JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_getImageWidth(JNIEnv *env, jclass cls, jlong data) {
	(void)env;
	(void)cls;
	return ((JPEG *)(intptr_t)data)->width;
}

JNIEXPORT jint JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_getImageHeight(JNIEnv *env, jclass cls, jlong data) {
	(void)env;
	(void)cls;
	return ((JPEG *)(intptr_t)data)->height;
}

/** Smallest power of two >= size, as MathUtilities.nextPowerOfTwo. */
static int nextPowerOfTwo(int size) {
	int result = 1;
	while (result < size) {
		result <<= 1;
	}
	return result;
}

static int nonPowerOfTwoTexturesSupported(JNIEnv *env) {
	jclass texture = (*env)->FindClass(env, "com/welronix/ui/gl/Texture2D");
	jboolean supported = JNI_FALSE;
	if (texture != NULL) {
		jmethodID method = (*env)->GetStaticMethodID(env, texture, "getNonPowerOfTwoTexturesSupported", "()Z");
		if (method != NULL) {
			supported = (*env)->CallStaticBooleanMethod(env, texture, method);
		}
		(*env)->DeleteLocalRef(env, texture);
	}
	return supported == JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_nativeCopyTexture(JNIEnv *env, jclass cls, jlong data, jint target) {
	JPEG *jpeg = (JPEG *)(intptr_t)data;
	JSAMPLE *volatile pixels = NULL;
	size_t rowBytes;
	int textureWidth, textureHeight;
	GLenum error;
	(void)cls;
	if (setjmp(jpeg->failure)) {
		free(pixels);
		jpeg_abort_decompress(&jpeg->info);
		return;
	}
	if (jpeg->decoded) {
		if (jpeg->resource.seek(&jpeg->resource, 0, SEEK_SET) != 0) {
			__android_log_print(ANDROID_LOG_ERROR, TAG, "Couldn't rewind the JPEG resource");
			return;
		}
		jpeg->source.bytes_in_buffer = 0;
		jpeg->source.next_input_byte = NULL;
		jpeg_read_header(&jpeg->info, TRUE);
	}
	jpeg->decoded = 1;
	jpeg->info.out_color_space = JCS_RGB;
	jpeg_start_decompress(&jpeg->info);
	rowBytes = (size_t)jpeg->info.output_width * jpeg->info.output_components;
	pixels = malloc(rowBytes * jpeg->info.output_height);
	if (pixels == NULL) {
		__android_log_print(ANDROID_LOG_ERROR, TAG, "Out of memory decoding a %dx%d JPEG", jpeg->width, jpeg->height);
		jpeg_abort_decompress(&jpeg->info);
		return;
	}
	while (jpeg->info.output_scanline < jpeg->info.output_height) {
		JSAMPROW row = pixels + jpeg->info.output_scanline * rowBytes;
		jpeg_read_scanlines(&jpeg->info, &row, 1);
	}
	jpeg_finish_decompress(&jpeg->info);

	textureWidth = jpeg->width;
	textureHeight = jpeg->height;
	if (!nonPowerOfTwoTexturesSupported(env)) {
		textureWidth = nextPowerOfTwo(textureWidth);
		textureHeight = nextPowerOfTwo(textureHeight);
	}
	glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
	if (textureWidth == jpeg->width && textureHeight == jpeg->height) {
		glTexImage2D(target, 0, GL_RGB, jpeg->width, jpeg->height, 0, GL_RGB, GL_UNSIGNED_BYTE, pixels);
	} else {
		glTexImage2D(target, 0, GL_RGB, textureWidth, textureHeight, 0, GL_RGB, GL_UNSIGNED_BYTE, NULL);
		glTexSubImage2D(target, 0, 0, 0, jpeg->width, jpeg->height, GL_RGB, GL_UNSIGNED_BYTE, pixels);
	}
	if ((error = glGetError()) != GL_NO_ERROR) {
		__android_log_print(ANDROID_LOG_ERROR, TAG, "Texture upload failed: GL error 0x%x", error);
	}
	free(pixels);
}
