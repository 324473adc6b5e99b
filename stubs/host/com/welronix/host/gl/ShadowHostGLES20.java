// Stand-in for the GL ES 2.0 driver behind android.opengl.GLES20 (a Robolectric shadow over ShadowGLES20); draws nothing.
package com.welronix.host.gl;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Host stand-in for the GL ES 2.0 driver behind android.opengl.GLES20, on top of Robolectric's
 * ShadowGLES20 (whose shader, program and framebuffer-status fakes it keeps). Nothing is drawn,
 * but shaders compile and programs link with empty logs. Attribute and uniform locations are
 * handed out per program (glBindAttribLocation is honoured). Texture, buffer, framebuffer and
 * renderbuffer names come from {@link HostGL}'s counters. glGetString names this host and
 * glGetIntegerv answers HostGL's limits and the bindings last set. Calls not listed here keep
 * Robolectric's behaviour (no-ops answering 0, glGetError GL_NO_ERROR).
 */
@Implements(GLES20.class)
public class ShadowHostGLES20 extends ShadowGLES20 {
	private static final class Program {
		final Set<Integer> shaders = new LinkedHashSet<Integer>();
		final Map<String, Integer> boundAttributes = new HashMap<String, Integer>();
		final Map<String, Integer> attributes = new LinkedHashMap<String, Integer>();
		final Map<String, Integer> uniforms = new LinkedHashMap<String, Integer>();
		boolean linked;
	}

	private static HostGL gl = new HostGL(2);
	private static Map<Integer, Integer> shaderTypes = new HashMap<Integer, Integer>();
	private static Map<Integer, String> shaderSources = new HashMap<Integer, String>();
	private static Map<Integer, Program> programs = new HashMap<Integer, Program>();

	@Resetter
	public static synchronized void reset() {
		gl = new HostGL(2);
		shaderTypes = new HashMap<Integer, Integer>();
		shaderSources = new HashMap<Integer, String>();
		programs = new HashMap<Integer, Program>();
	}

	@Implementation
	protected static synchronized String glGetString(int name) {
		return gl.getString(name);
	}

	@Implementation
	protected static synchronized void glGetIntegerv(int pname, int[] params, int offset) {
		// Bindings and GL_CURRENT_PROGRAM answer only once they have been set. Before the first
		// bind or glUseProgram, params is left unchanged, where GLES20 writes 0.
		gl.getIntegerv(pname, params, offset);
	}

	@Implementation
	protected static synchronized void glGetIntegerv(int pname, IntBuffer params) {
		gl.getIntegerv(pname, params);
	}

	private static void put(int[] names, int[] array, int offset) {
		System.arraycopy(names, 0, array, offset, names.length);
	}

	@Implementation
	protected static synchronized void glGenTextures(int n, int[] textures, int offset) {
		put(gl.generate("Texture", n), textures, offset);
	}

	@Implementation
	protected static synchronized void glGenTextures(int n, IntBuffer textures) {
		textures.duplicate().put(gl.generate("Texture", n));
	}

	@Implementation
	protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
		put(gl.generate("Buffer", n), buffers, offset);
	}

	@Implementation
	protected static synchronized void glGenBuffers(int n, IntBuffer buffers) {
		buffers.duplicate().put(gl.generate("Buffer", n));
	}

	@Implementation
	protected static synchronized void glGenFramebuffers(int n, int[] framebuffers, int offset) {
		put(gl.generate("Framebuffer", n), framebuffers, offset);
	}

	@Implementation
	protected static synchronized void glGenFramebuffers(int n, IntBuffer framebuffers) {
		framebuffers.duplicate().put(gl.generate("Framebuffer", n));
	}

	@Implementation
	protected static synchronized void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
		put(gl.generate("Renderbuffer", n), renderbuffers, offset);
	}

	@Implementation
	protected static synchronized void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
		renderbuffers.duplicate().put(gl.generate("Renderbuffer", n));
	}

	private static void delete(String kind, int n, int[] names, int offset) {
		for (int i = 0; i < n; i++) {
			gl.delete(kind, names[offset + i]);
		}
	}

	private static void delete(String kind, int n, IntBuffer names) {
		for (int i = 0; i < n; i++) {
			gl.delete(kind, names.get(names.position() + i));
		}
	}

	@Implementation
	protected static synchronized void glDeleteTextures(int n, int[] textures, int offset) {
		delete("Texture", n, textures, offset);
	}

	@Implementation
	protected static synchronized void glDeleteTextures(int n, IntBuffer textures) {
		delete("Texture", n, textures);
	}

	@Implementation
	protected static synchronized void glDeleteBuffers(int n, int[] buffers, int offset) {
		delete("Buffer", n, buffers, offset);
	}

	@Implementation
	protected static synchronized void glDeleteBuffers(int n, IntBuffer buffers) {
		delete("Buffer", n, buffers);
	}

	@Implementation
	protected static synchronized void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
		delete("Framebuffer", n, framebuffers, offset);
	}

	@Implementation
	protected static synchronized void glDeleteFramebuffers(int n, IntBuffer framebuffers) {
		delete("Framebuffer", n, framebuffers);
	}

	@Implementation
	protected static synchronized void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset) {
		delete("Renderbuffer", n, renderbuffers, offset);
	}

	@Implementation
	protected static synchronized void glDeleteRenderbuffers(int n, IntBuffer renderbuffers) {
		delete("Renderbuffer", n, renderbuffers);
	}

	@Implementation
	protected static synchronized boolean glIsTexture(int texture) {
		return gl.isLive("Texture", texture);
	}

	@Implementation
	protected static synchronized boolean glIsBuffer(int buffer) {
		return gl.isLive("Buffer", buffer);
	}

	@Implementation
	protected static synchronized boolean glIsFramebuffer(int framebuffer) {
		return gl.isLive("Framebuffer", framebuffer);
	}

	@Implementation
	protected static synchronized boolean glIsRenderbuffer(int renderbuffer) {
		return gl.isLive("Renderbuffer", renderbuffer);
	}

	@Implementation
	protected static synchronized void glBindTexture(int target, int texture) {
		gl.bind(target, texture);
	}

	@Implementation
	protected static synchronized void glBindBuffer(int target, int buffer) {
		gl.bind(target, buffer);
	}

	@Implementation
	protected static synchronized void glBindFramebuffer(int target, int framebuffer) {
		gl.bind(target, framebuffer);
	}

	@Implementation
	protected static synchronized void glBindRenderbuffer(int target, int renderbuffer) {
		gl.bind(target, renderbuffer);
	}

	@Implementation
	protected static synchronized void glViewport(int x, int y, int width, int height) {
		gl.set(HostGL.GL_VIEWPORT, x, y, width, height);
	}

	@Implementation
	protected static synchronized void glActiveTexture(int texture) {
		gl.set(HostGL.GL_ACTIVE_TEXTURE, texture);
	}

	@Implementation
	protected static synchronized void glPixelStorei(int pname, int param) {
		gl.set(pname, param);
	}

	@Implementation
	protected static synchronized int glCreateShader(int type) {
		int shader = ShadowGLES20.glCreateShader(type);
		if (shader != GLES20.GL_INVALID_ENUM) {
			shaderTypes.put(shader, type);
		}
		return shader;
	}

	@Implementation
	protected static synchronized void glShaderSource(int shader, String source) {
		shaderSources.put(shader, source);
	}

	@Implementation
	protected static synchronized String glGetShaderSource(int shader) {
		return shaderSources.get(shader);
	}

	@Implementation
	protected static synchronized boolean glIsShader(int shader) {
		return shaderTypes.containsKey(shader);
	}

	@Implementation
	protected static synchronized void glDeleteShader(int shader) {
		// The shader is removed at once, even while attached, so glIsShader turns false; GLES20
		// only flags an attached shader for deletion until it is detached.
		shaderTypes.remove(shader);
		shaderSources.remove(shader);
	}

	private static int shaderParameter(int shader, int pname) {
		switch (pname) {
		case GLES20.GL_SHADER_TYPE:
			return shaderTypes.containsKey(shader) ? shaderTypes.get(shader) : 0;
		case GLES20.GL_COMPILE_STATUS:
			// Every shader reports compiled, with or without a source and whether or not that
			// source is valid, where GLES20 compiles it and reports failures.
			return GLES20.GL_TRUE;
		case GLES20.GL_SHADER_SOURCE_LENGTH:
			String source = shaderSources.get(shader);
			return source != null ? source.length() + 1 : 0;
		default: // GL_DELETE_STATUS, GL_INFO_LOG_LENGTH
			return 0;
		}
	}

	@Implementation
	protected static synchronized void glGetShaderiv(int shader, int pname, int[] params, int offset) {
		params[offset] = shaderParameter(shader, pname);
	}

	@Implementation
	protected static synchronized void glGetShaderiv(int shader, int pname, IntBuffer params) {
		params.put(params.position(), shaderParameter(shader, pname));
	}

	@Implementation
	protected static synchronized String glGetShaderInfoLog(int shader) {
		return "";
	}

	private static Program program(int program) {
		Program p = programs.get(program);
		if (p == null) {
			p = new Program();
			programs.put(program, p);
		}
		return p;
	}

	@Implementation
	protected static synchronized int glCreateProgram() {
		int program = ShadowGLES20.glCreateProgram();
		program(program);
		return program;
	}

	@Implementation
	protected static synchronized boolean glIsProgram(int program) {
		return programs.containsKey(program);
	}

	@Implementation
	protected static synchronized void glDeleteProgram(int program) {
		// The program is dropped and unbound at once, even while current. GLES20 keeps a current
		// program in use, with glIsProgram true, until another program is used.
		programs.remove(program);
		if (gl.get(HostGL.GL_CURRENT_PROGRAM) == program) {
			gl.set(HostGL.GL_CURRENT_PROGRAM, 0);
		}
	}

	@Implementation
	protected static synchronized void glAttachShader(int program, int shader) {
		program(program).shaders.add(shader);
	}

	@Implementation
	protected static synchronized void glDetachShader(int program, int shader) {
		program(program).shaders.remove(shader);
	}

	@Implementation
	protected static synchronized void glBindAttribLocation(int program, int index, String name) {
		program(program).boundAttributes.put(name, index);
	}

	/** Linking places the bound attributes; the locations asked for later come after them. */
	@Implementation
	protected static synchronized void glLinkProgram(int program) {
		Program p = program(program);
		p.attributes.clear();
		p.attributes.putAll(p.boundAttributes);
		p.uniforms.clear();
		// Linking always succeeds, even with no shaders attached, where GLES20 fails a program
		// that lacks a vertex or fragment shader.
		p.linked = true;
	}

	@Implementation
	protected static synchronized void glUseProgram(int program) {
		gl.set(HostGL.GL_CURRENT_PROGRAM, program);
	}

	private static int programParameter(int program, int pname) {
		Program p = programs.get(program);
		switch (pname) {
		case GLES20.GL_LINK_STATUS:
			return p != null && p.linked ? GLES20.GL_TRUE : GLES20.GL_FALSE;
		case GLES20.GL_VALIDATE_STATUS:
			// Validation always passes here, unlike GLES20, which checks the program against the
			// current state.
			return GLES20.GL_TRUE;
		case GLES20.GL_ATTACHED_SHADERS:
			return p != null ? p.shaders.size() : 0;
		case GLES20.GL_ACTIVE_ATTRIBUTES:
			// This counts the attribute locations bound or asked for so far, not the active
			// attributes of the shader source.
			return p != null ? p.attributes.size() : 0;
		case GLES20.GL_ACTIVE_UNIFORMS:
			return p != null ? p.uniforms.size() : 0;
		default: // GL_DELETE_STATUS, GL_INFO_LOG_LENGTH, max lengths
			return 0;
		}
	}

	@Implementation
	protected static synchronized void glGetProgramiv(int program, int pname, int[] params, int offset) {
		params[offset] = programParameter(program, pname);
	}

	@Implementation
	protected static synchronized void glGetProgramiv(int program, int pname, IntBuffer params) {
		params.put(params.position(), programParameter(program, pname));
	}

	@Implementation
	protected static synchronized String glGetProgramInfoLog(int program) {
		return "";
	}

	/** The lowest location not yet taken in the program, as a driver packs them. */
	private static int nextFree(Map<String, Integer> locations) {
		int location = 0;
		while (locations.containsValue(location)) {
			location++;
		}
		return location;
	}

	@Implementation
	protected static synchronized int glGetAttribLocation(int program, String name) {
		Program p = programs.get(program);
		if (p == null || !p.linked || name.startsWith("gl_")) {
			return -1;
		}
		Integer location = p.attributes.get(name);
		if (location == null) {
			// Any name gets a location, even one the shaders never declare, where GLES20 answers
			// -1 for an inactive attribute. Nothing caps locations at the 16 that HostGL reports.
			// For example, after binding "pos" to 0 and linking, asking for "uv" and then "col"
			// gives 1 and 2.
			location = nextFree(p.attributes);
			p.attributes.put(name, location);
		}
		return location;
	}

	@Implementation
	protected static synchronized int glGetUniformLocation(int program, String name) {
		Program p = programs.get(program);
		if (p == null || !p.linked || name.startsWith("gl_")) {
			return -1;
		}
		Integer location = p.uniforms.get(name);
		if (location == null) {
			// Uniforms likewise get the lowest free location for any name, starting again from 0
			// after each link.
			location = nextFree(p.uniforms);
			p.uniforms.put(name, location);
		}
		return location;
	}
}
