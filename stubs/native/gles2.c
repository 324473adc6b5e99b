/* Host stand-in for libGLESv2's texture upload: there is no GPU, so the calls check their
 * arguments as GL ES 2.0 does (recording the error glGetError answers), read the pixels they are
 * handed row by row as a driver copying them would, and keep the level 0 size given to the 2D
 * target so a later glTexSubImage2D is checked against it. Nothing is drawn. */
#include <GLES2/gl2.h>

static GLenum error = GL_NO_ERROR;
static GLint unpackAlignment = 4;
static GLsizei textureWidth, textureHeight;
/** Sum of the bytes last uploaded; reading them is what accepting the upload means here. */
static volatile unsigned long uploadedSum;

static void setError(GLenum e) {
	if (error == GL_NO_ERROR) {
		error = e;
	}
}

GLenum glGetError(void) {
	GLenum e = error;
	error = GL_NO_ERROR;
	return e;
}

void glPixelStorei(GLenum pname, GLint param) {
	if (pname != GL_UNPACK_ALIGNMENT && pname != 0x0D05 /* GL_PACK_ALIGNMENT */) {
		setError(GL_INVALID_ENUM);
	} else if (param != 1 && param != 2 && param != 4 && param != 8) {
		setError(GL_INVALID_VALUE);
	} else if (pname == GL_UNPACK_ALIGNMENT) {
		unpackAlignment = param;
	}
}

static int bytesPerPixel(GLenum format, GLenum type) {
	if (type != GL_UNSIGNED_BYTE) {
		return 0;
	}
	switch (format) {
	case GL_ALPHA: case GL_LUMINANCE: return 1;
	case GL_LUMINANCE_ALPHA: return 2;
	case GL_RGB: return 3;
	case GL_RGBA: return 4;
	default: return 0;
	}
}

/** Checks format/type and reads every row of the pixels, honouring the unpack alignment. */
static int acceptPixels(GLsizei width, GLsizei height, GLenum format, GLenum type, const GLvoid *pixels) {
	int bpp = bytesPerPixel(format, type);
	if (bpp == 0) {
		setError(GL_INVALID_ENUM);
		return 0;
	}
	if (pixels != 0) {
		const unsigned char *row = pixels;
		long rowBytes = (long)width * bpp;
		long stride = (rowBytes + unpackAlignment - 1) / unpackAlignment * unpackAlignment;
		unsigned long sum = 0;
		for (GLsizei y = 0; y < height; y++, row += stride) {
			for (long x = 0; x < rowBytes; x++) {
				sum += row[x];
			}
		}
		uploadedSum = sum;
	}
	return 1;
}

void glTexImage2D(GLenum target, GLint level, GLint internalformat, GLsizei width, GLsizei height, GLint border, GLenum format, GLenum type, const GLvoid *pixels) {
	if (target != GL_TEXTURE_2D && (target < 0x8515 || target > 0x851A) /* cube map faces */) {
		setError(GL_INVALID_ENUM);
	} else if (level < 0 || width < 0 || height < 0 || border != 0) {
		setError(GL_INVALID_VALUE);
	} else if ((GLenum)internalformat != format) {
		setError(GL_INVALID_OPERATION);
	} else if (acceptPixels(width, height, format, type, pixels) && target == GL_TEXTURE_2D && level == 0) {
		textureWidth = width;
		textureHeight = height;
	}
}

void glTexSubImage2D(GLenum target, GLint level, GLint xoffset, GLint yoffset, GLsizei width, GLsizei height, GLenum format, GLenum type, const GLvoid *pixels) {
	if (target != GL_TEXTURE_2D && (target < 0x8515 || target > 0x851A)) {
		setError(GL_INVALID_ENUM);
	} else if (level < 0 || xoffset < 0 || yoffset < 0 || width < 0 || height < 0
			|| (target == GL_TEXTURE_2D && level == 0 && (xoffset + width > textureWidth || yoffset + height > textureHeight))) {
		setError(GL_INVALID_VALUE);
	} else {
		acceptPixels(width, height, format, type, pixels);
	}
}
