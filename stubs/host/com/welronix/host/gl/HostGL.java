// Stand-in for the GL ES 1.x object an EGL context hands out (Android's GLImpl) and the GL state shared with ShadowHostGLES20; draws nothing.
package com.welronix.host.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Host stand-in for the GL a device's EGL context hands out (Android's GLImpl, GL10 to
 * GL11ExtensionPack), and the GL state that {@link ShadowHostGLES20} answers GLES20 queries from.
 * Nothing is drawn. Texture, buffer, framebuffer and renderbuffer names come from counters and
 * stay live until deleted. glGetString names this host and its extensions. glGetIntegerv answers
 * fixed limits and the bindings, viewport and unpack alignment last set. glGetError answers
 * GL_NO_ERROR. Every other call is accepted and answers 0, false or null.
 * <p>
 * This class must not use android.* types: EGLContext loads it outside Robolectric's sandbox.
 */
public final class HostGL implements InvocationHandler {
	static final int GL_TEXTURE_2D = 0x0DE1;
	static final int GL_ARRAY_BUFFER = 0x8892;
	static final int GL_ELEMENT_ARRAY_BUFFER = 0x8893;
	static final int GL_FRAMEBUFFER = 0x8D40;
	static final int GL_RENDERBUFFER = 0x8D41;
	static final int GL_TEXTURE_BINDING_2D = 0x8069;
	static final int GL_ARRAY_BUFFER_BINDING = 0x8894;
	static final int GL_ELEMENT_ARRAY_BUFFER_BINDING = 0x8895;
	static final int GL_FRAMEBUFFER_BINDING = 0x8CA6;
	static final int GL_RENDERBUFFER_BINDING = 0x8CA7;
	static final int GL_CURRENT_PROGRAM = 0x8B8D;
	static final int GL_VIEWPORT = 0x0BA2;
	static final int GL_ACTIVE_TEXTURE = 0x84E0;
	static final int GL_CLIENT_ACTIVE_TEXTURE = 0x84E1;
	static final int GL_MATRIX_MODE = 0x0BA0;
	static final int GL_UNPACK_ALIGNMENT = 0x0CF5;
	static final int GL_PACK_ALIGNMENT = 0x0D05;

	private static final Map<Integer, int[]> LIMITS = new HashMap<Integer, int[]>();
	static {
		int[][] limits = {
			{ 0x0D33, 4096 },		// GL_MAX_TEXTURE_SIZE
			{ 0x0D3A, 4096, 4096 },	// GL_MAX_VIEWPORT_DIMS
			{ 0x84E8, 4096 },		// GL_MAX_RENDERBUFFER_SIZE
			{ 0x851C, 4096 },		// GL_MAX_CUBE_MAP_TEXTURE_SIZE
			{ 0x8869, 16 },			// GL_MAX_VERTEX_ATTRIBS
			{ 0x8872, 16 },			// GL_MAX_TEXTURE_IMAGE_UNITS
			{ 0x8B4C, 16 },			// GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS
			{ 0x8B4D, 32 },			// GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS
			{ 0x8DFB, 256 },		// GL_MAX_VERTEX_UNIFORM_VECTORS
			{ 0x8DFC, 15 },			// GL_MAX_VARYING_VECTORS
			{ 0x8DFD, 224 },		// GL_MAX_FRAGMENT_UNIFORM_VECTORS
			{ 0x84E2, 4 },			// GL_MAX_TEXTURE_UNITS (ES 1.x)
			{ 0x0D31, 8 },			// GL_MAX_LIGHTS
			{ 0x0D32, 6 },			// GL_MAX_CLIP_PLANES
			{ 0x0D36, 16 },			// GL_MAX_MODELVIEW_STACK_DEPTH
			{ 0x0D38, 2 },			// GL_MAX_PROJECTION_STACK_DEPTH
			{ 0x0D39, 2 },			// GL_MAX_TEXTURE_STACK_DEPTH
			{ 0x0D50, 4 },			// GL_SUBPIXEL_BITS
			{ 0x0D52, 8 }, { 0x0D53, 8 }, { 0x0D54, 8 }, { 0x0D55, 8 },	// GL_RED/GREEN/BLUE/ALPHA_BITS
			{ 0x0D56, 24 },			// GL_DEPTH_BITS
			{ 0x0D57, 8 },			// GL_STENCIL_BITS
			{ 0x86A2, 0 },			// GL_NUM_COMPRESSED_TEXTURE_FORMATS
			{ 0x8DF9, 0 },			// GL_NUM_SHADER_BINARY_FORMATS
			{ 0x8DFA, 1 },			// GL_SHADER_COMPILER
			{ 0x8B9A, 0x1401 },		// GL_IMPLEMENTATION_COLOR_READ_TYPE: GL_UNSIGNED_BYTE
			{ 0x8B9B, 0x1908 },		// GL_IMPLEMENTATION_COLOR_READ_FORMAT: GL_RGBA
		};
		for (int[] limit : limits) {
			int[] value = new int[limit.length - 1];
			System.arraycopy(limit, 1, value, 0, value.length);
			LIMITS.put(limit[0], value);
		}
	}

	private final int clientVersion;
	private final Map<String, Integer> lastNames = new HashMap<String, Integer>();
	private final Map<String, Set<Integer>> liveNames = new HashMap<String, Set<Integer>>();
	private final Map<Integer, int[]> state = new HashMap<Integer, int[]>();

	/** A GL for a context of the given EGL_CONTEXT_CLIENT_VERSION (1 or 2). */
	public static GL create(int clientVersion) {
		return (GL)Proxy.newProxyInstance(HostGL.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class }, new HostGL(clientVersion));
	}

	HostGL(int clientVersion) {
		this.clientVersion = clientVersion;
		state.put(GL_VIEWPORT, new int[4]);
		state.put(GL_ACTIVE_TEXTURE, new int[] { 0x84C0 });
		state.put(GL_CLIENT_ACTIVE_TEXTURE, new int[] { 0x84C0 });
		state.put(GL_MATRIX_MODE, new int[] { GL10.GL_MODELVIEW });
		state.put(GL_UNPACK_ALIGNMENT, new int[] { 4 });
		state.put(GL_PACK_ALIGNMENT, new int[] { 4 });
	}

	/** GL_VENDOR, GL_RENDERER, GL_VERSION, GL_EXTENSIONS and GL_SHADING_LANGUAGE_VERSION. */
	String getString(int name) {
		switch (name) {
		case GL10.GL_VENDOR:
			return "Host";
		case GL10.GL_RENDERER:
			return "Host stand-in (draws nothing)";
		case GL10.GL_VERSION:
			return clientVersion >= 2 ? "OpenGL ES 2.0 host" : "OpenGL ES-CM 1.1 host";
		case GL10.GL_EXTENSIONS:
			return clientVersion >= 2
					? "GL_OES_texture_npot GL_OES_rgb8_rgba8 GL_OES_depth24 GL_OES_packed_depth_stencil GL_OES_element_index_uint GL_EXT_texture_format_BGRA8888"
					: "GL_OES_framebuffer_object GL_OES_texture_npot GL_OES_rgb8_rgba8 GL_OES_depth24 GL_OES_packed_depth_stencil GL_OES_blend_subtract "
							+ "GL_OES_blend_func_separate GL_OES_blend_equation_separate GL_OES_point_sprite GL_OES_point_size_array GL_OES_matrix_get "
							+ "GL_OES_draw_texture GL_OES_element_index_uint GL_EXT_texture_format_BGRA8888";
		case 0x8B8C: // GL_SHADING_LANGUAGE_VERSION
			return clientVersion >= 2 ? "OpenGL ES GLSL ES 1.00" : null;
		default:
			return null;
		}
	}

	/** The value of pname, or null for a name this host does not know. */
	int[] getInteger(int pname) {
		int[] value = state.get(pname);
		return value != null ? value : LIMITS.get(pname);
	}

	/**
	 * A pname held neither in the state nor in LIMITS leaves params unchanged and records no
	 * error. GL instead fills in every valid pname and flags GL_INVALID_ENUM for the rest. A
	 * binding never set, such as GL_TEXTURE_BINDING_2D before any glBindTexture, is also left
	 * unchanged rather than answered with 0.
	 */
	void getIntegerv(int pname, int[] params, int offset) {
		int[] value = getInteger(pname);
		if (value != null) {
			System.arraycopy(value, 0, params, offset, value.length);
		}
	}

	void getIntegerv(int pname, IntBuffer params) {
		int[] value = getInteger(pname);
		if (value != null) {
			params.duplicate().put(value);
		}
	}

	/**
	 * Any pname is stored as given, so glPixelStorei accepts an alignment other than 1, 2, 4 or 8
	 * without the GL_INVALID_VALUE that GL raises.
	 */
	void set(int pname, int... value) {
		state.put(pname, value);
	}

	int get(int pname) {
		int[] value = state.get(pname);
		return value != null ? value[0] : 0;
	}

	/** The binding glBindTexture/glBindBuffer/glBindFramebuffer/glBindRenderbuffer sets for target, or 0. */
	static int bindingFor(int target) {
		// Only the 2D texture target is tracked here; a GL_TEXTURE_CUBE_MAP bind is dropped, while
		// GL keeps a separate cube-map binding.
		switch (target) {
		case GL_TEXTURE_2D: return GL_TEXTURE_BINDING_2D;
		case GL_ARRAY_BUFFER: return GL_ARRAY_BUFFER_BINDING;
		case GL_ELEMENT_ARRAY_BUFFER: return GL_ELEMENT_ARRAY_BUFFER_BINDING;
		case GL_FRAMEBUFFER: return GL_FRAMEBUFFER_BINDING;
		case GL_RENDERBUFFER: return GL_RENDERBUFFER_BINDING;
		default: return 0;
		}
	}

	/**
	 * Binding does not mark the name live, so glIsTexture and the like stay false for a name that
	 * was bound without being generated; in GL, binding an unused name creates the object.
	 */
	void bind(int target, int name) {
		int pname = bindingFor(target);
		if (pname != 0) {
			state.put(pname, new int[] { name });
		}
	}

	/** New names of a kind ("Texture", "Buffer", "Framebuffer", "Renderbuffer", ...), counting up from 1. */
	int[] generate(String kind, int n) {
		int[] names = new int[n];
		int last = lastNames.containsKey(kind) ? lastNames.get(kind) : 0;
		Set<Integer> live = live(kind);
		for (int i = 0; i < n; i++) {
			names[i] = ++last;
			live.add(last);
		}
		lastNames.put(kind, last);
		return names;
	}

	/** Deleting a bound name binds 0 in its place, as GL does. */
	void delete(String kind, int name) {
		live(kind).remove(name);
		int[] bindings = kind.equals("Texture") ? new int[] { GL_TEXTURE_BINDING_2D }
				: kind.equals("Buffer") ? new int[] { GL_ARRAY_BUFFER_BINDING, GL_ELEMENT_ARRAY_BUFFER_BINDING }
				: kind.equals("Framebuffer") ? new int[] { GL_FRAMEBUFFER_BINDING }
				: kind.equals("Renderbuffer") ? new int[] { GL_RENDERBUFFER_BINDING } : new int[0];
		for (int pname : bindings) {
			if (get(pname) == name) {
				set(pname, 0);
			}
		}
	}

	boolean isLive(String kind, int name) {
		return live(kind).contains(name);
	}

	private Set<Integer> live(String kind) {
		Set<Integer> live = liveNames.get(kind);
		if (live == null) {
			live = new HashSet<Integer>();
			liveNames.put(kind, live);
		}
		return live;
	}

	/** "glGenFramebuffersOES" gives "Framebuffer", "glIsTexture" gives "Texture". */
	private static String kind(String method, String prefix) {
		String kind = method.substring(prefix.length());
		if (kind.endsWith("OES")) {
			kind = kind.substring(0, kind.length() - 3);
		}
		return kind.endsWith("s") ? kind.substring(0, kind.length() - 1) : kind;
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("toString")) {
			return "HostGL(ES " + clientVersion + ")@" + Integer.toHexString(System.identityHashCode(proxy));
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("equals")) {
			return proxy == args[0];
		} else if (name.equals("glGetString")) {
			return getString((Integer)args[0]);
		} else if (name.equals("glGetIntegerv")) {
			if (args[1] instanceof int[]) {
				getIntegerv((Integer)args[0], (int[])args[1], (Integer)args[2]);
			} else {
				getIntegerv((Integer)args[0], (IntBuffer)args[1]);
			}
		} else if (name.startsWith("glGen") && args.length >= 2 && (args[1] instanceof int[] || args[1] instanceof IntBuffer)) {
			int[] names = generate(kind(name, "glGen"), (Integer)args[0]);
			if (args[1] instanceof int[]) {
				System.arraycopy(names, 0, (int[])args[1], (Integer)args[2], names.length);
			} else {
				((IntBuffer)args[1]).duplicate().put(names);
			}
		} else if (name.startsWith("glDelete") && args.length >= 2 && (args[1] instanceof int[] || args[1] instanceof IntBuffer)) {
			String kind = kind(name, "glDelete");
			for (int i = 0; i < (Integer)args[0]; i++) {
				delete(kind, args[1] instanceof int[] ? ((int[])args[1])[(Integer)args[2] + i] : ((IntBuffer)args[1]).get(((IntBuffer)args[1]).position() + i));
			}
		} else if (name.startsWith("glIs") && args.length == 1 && !name.equals("glIsEnabled")) {
			return isLive(kind(name, "glIs"), (Integer)args[0]);
		} else if (name.startsWith("glBind") && args.length == 2 && args[0] instanceof Integer) {
			bind((Integer)args[0], (Integer)args[1]);
		} else if (name.equals("glViewport")) {
			set(GL_VIEWPORT, (Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
		} else if (name.equals("glActiveTexture")) {
			set(GL_ACTIVE_TEXTURE, (Integer)args[0]);
		} else if (name.equals("glClientActiveTexture")) {
			set(GL_CLIENT_ACTIVE_TEXTURE, (Integer)args[0]);
		} else if (name.equals("glMatrixMode")) {
			set(GL_MATRIX_MODE, (Integer)args[0]);
		} else if (name.equals("glPixelStorei")) {
			set((Integer)args[0], (Integer)args[1]);
		} else if (name.equals("glCheckFramebufferStatusOES")) {
			// This always answers complete, whatever is attached, unlike the driver, which checks
			// the attachments.
			return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
		}
		// Every call not matched above does nothing and answers 0, false or null. So glIsEnabled
		// is always false and glGetError always GL_NO_ERROR, where GL reports the enabled state
		// and any recorded errors.
		return zero(method.getReturnType());
	}

	private static Object zero(Class<?> type) {
		if (type == int.class) {
			return 0;
		} else if (type == boolean.class) {
			return false;
		} else if (type == float.class) {
			return 0f;
		} else if (type == long.class) {
			return 0L;
		}
		return null;
	}
}
