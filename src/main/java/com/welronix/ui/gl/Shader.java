/*
 * Keeps one shader's type and source, then creates and compiles the GL shader on the first
 * getShaderName call. Its name is cached, so later calls return it without compiling again.
 */
package com.welronix.ui.gl;

import android.opengl.GLES20;

import com.welronix.util.Log;

/**
 * A GLSL shader of OpenGL ES 2.0. It is compiled on first use of getShaderName, which must happen
 * on the renderer thread (Program links lazily there).
 */
public class Shader {
	private final int type;
	private final String source;
	/**
	 * 0 until a shader exists; glCreateShader returns 0 when it fails, so a failed creation is
	 * tried again on the next call.
	 */
	private int name;

	/**
	 * @param type
	 *            GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER
	 */
	public Shader(int type, String source) {
		this.type = type;
		this.source = source;
	}

	/**
	 * One scratch array shared by every Shader for the glGetShaderiv result, so no array is
	 * allocated per compile.
	 */
	private static final int[] COMPILE_RESULT = new int[1];

	/**
	 * @return the GL name of the compiled shader; a failed compile is logged and its name still
	 *         returned, so the program link fails and logs as well
	 */
	public int getShaderName() {
		if (name == 0) {
			name = GLES20.glCreateShader(type);
			GLES20.glShaderSource(name, source);
			GLES20.glCompileShader(name);
			GLES20.glGetShaderiv(name, GLES20.GL_COMPILE_STATUS, COMPILE_RESULT, 0);
			if (COMPILE_RESULT[0] != GLES20.GL_TRUE) {
				Log.w("Compile of shader failed: %s", GLES20.glGetShaderInfoLog(name));
			}
		}
		return name;
	}
}
