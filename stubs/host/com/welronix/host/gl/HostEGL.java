// Stand-in for the device's EGL 1.4 (Android's EGLImpl): one display, nine configs, contexts and surfaces; draws nothing.
package com.welronix.host.gl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import com.google.android.gles_jni.EGLContextImpl;

/**
 * Host stand-in for Android's EGL 1.4 (com.google.android.gles_jni.EGLImpl), which needs the
 * device's native EGL. It has one display. It offers nine configs, each with ES 1 and ES 2 and
 * window and pbuffer surfaces: RGB565, RGB888 and RGBA8888, each with no depth, 16-bit depth, or
 * 24-bit depth with 8-bit stencil. eglChooseConfig matches and sorts them by the EGL 1.4 rules.
 * Contexts, surfaces, making current, swapping and the per-thread error behave as EGL describes.
 * Nothing is drawn, and a context is never lost. A window surface accepts a Surface, SurfaceView,
 * SurfaceHolder or SurfaceTexture, as Android does, but needs no valid native surface. Its size is
 * the holder's surface frame when it has one, else 0x0.
 * <p>
 * This class must not use android.* types: EGLContext loads it outside Robolectric's sandbox,
 * so native windows are recognised by class name and read by reflection.
 */
public class HostEGL implements EGL11 {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES_BIT = 0x0001;
	private static final int EGL_OPENGL_ES2_BIT = 0x0004;
	private static final int EGL_BIND_TO_TEXTURE_RGB = 0x3039;
	private static final int EGL_BIND_TO_TEXTURE_RGBA = 0x303A;
	private static final int EGL_MIN_SWAP_INTERVAL = 0x303B;
	private static final int EGL_MAX_SWAP_INTERVAL = 0x303C;
	private static final int EGL_CONFORMANT = 0x3042;
	private static final int EGL_CLIENT_APIS = 0x308D;
	private static final int EGL_BACK_BUFFER = 0x3084;
	private static final int EGL_SWAP_BEHAVIOR = 0x3093;
	private static final int EGL_BUFFER_DESTROYED = 0x3095;
	private static final int EGL_UNKNOWN = -1;

	private static final int EXACT = 0, AT_LEAST = 1, MASK = 2;

	/** Attribute, match rule, default for eglChooseConfig (EGL 1.4 table 3.4). */
	private static final int[][] CHOOSE_RULES = {
		{ EGL_BUFFER_SIZE, AT_LEAST, 0 }, { EGL_RED_SIZE, AT_LEAST, 0 }, { EGL_GREEN_SIZE, AT_LEAST, 0 }, { EGL_BLUE_SIZE, AT_LEAST, 0 },
		{ EGL_LUMINANCE_SIZE, AT_LEAST, 0 }, { EGL_ALPHA_SIZE, AT_LEAST, 0 }, { EGL_ALPHA_MASK_SIZE, AT_LEAST, 0 },
		{ EGL_BIND_TO_TEXTURE_RGB, EXACT, EGL_DONT_CARE }, { EGL_BIND_TO_TEXTURE_RGBA, EXACT, EGL_DONT_CARE },
		{ EGL_COLOR_BUFFER_TYPE, EXACT, EGL_RGB_BUFFER }, { EGL_CONFIG_CAVEAT, EXACT, EGL_DONT_CARE }, { EGL_CONFIG_ID, EXACT, EGL_DONT_CARE },
		{ EGL_CONFORMANT, MASK, 0 }, { EGL_DEPTH_SIZE, AT_LEAST, 0 }, { EGL_LEVEL, EXACT, 0 },
		{ EGL_MAX_SWAP_INTERVAL, EXACT, EGL_DONT_CARE }, { EGL_MIN_SWAP_INTERVAL, EXACT, EGL_DONT_CARE },
		{ EGL_NATIVE_RENDERABLE, EXACT, EGL_DONT_CARE }, { EGL_NATIVE_VISUAL_TYPE, EXACT, EGL_DONT_CARE },
		{ EGL_RENDERABLE_TYPE, MASK, EGL_OPENGL_ES_BIT }, { EGL_SAMPLE_BUFFERS, AT_LEAST, 0 }, { EGL_SAMPLES, AT_LEAST, 0 },
		{ EGL_STENCIL_SIZE, AT_LEAST, 0 }, { EGL_SURFACE_TYPE, MASK, EGL_WINDOW_BIT }, { EGL_TRANSPARENT_TYPE, EXACT, EGL_NONE },
		{ EGL_TRANSPARENT_RED_VALUE, EXACT, EGL_DONT_CARE }, { EGL_TRANSPARENT_GREEN_VALUE, EXACT, EGL_DONT_CARE },
		{ EGL_TRANSPARENT_BLUE_VALUE, EXACT, EGL_DONT_CARE },
		// ignored by matching, but allowed in the list
		{ EGL_MAX_PBUFFER_WIDTH, -1, 0 }, { EGL_MAX_PBUFFER_HEIGHT, -1, 0 }, { EGL_MAX_PBUFFER_PIXELS, -1, 0 }, { EGL_NATIVE_VISUAL_ID, -1, 0 },
	};

	private static final class Config extends EGLConfig {
		final Map<Integer, Integer> attributes = new java.util.HashMap<Integer, Integer>();

		Config(int id, int red, int green, int blue, int alpha, int depth, int stencil) {
			int[] values = {
				EGL_CONFIG_ID, id, EGL_RED_SIZE, red, EGL_GREEN_SIZE, green, EGL_BLUE_SIZE, blue, EGL_ALPHA_SIZE, alpha,
				EGL_BUFFER_SIZE, red + green + blue + alpha, EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, stencil, EGL_LUMINANCE_SIZE, 0,
				EGL_ALPHA_MASK_SIZE, 0, EGL_COLOR_BUFFER_TYPE, EGL_RGB_BUFFER, EGL_CONFIG_CAVEAT, EGL_NONE, EGL_LEVEL, 0,
				EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT, EGL_CONFORMANT, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT,
				EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT, EGL_SAMPLE_BUFFERS, 0, EGL_SAMPLES, 0, EGL_NATIVE_RENDERABLE, 0,
				// android.graphics.PixelFormat RGBA_8888 = 1, RGBX_8888 = 2, RGB_565 = 4
				EGL_NATIVE_VISUAL_ID, red == 5 ? 4 : alpha > 0 ? 1 : 2, EGL_NATIVE_VISUAL_TYPE, EGL_NONE,
				EGL_TRANSPARENT_TYPE, EGL_NONE, EGL_TRANSPARENT_RED_VALUE, 0, EGL_TRANSPARENT_GREEN_VALUE, 0, EGL_TRANSPARENT_BLUE_VALUE, 0,
				EGL_BIND_TO_TEXTURE_RGB, 0, EGL_BIND_TO_TEXTURE_RGBA, 0, EGL_MIN_SWAP_INTERVAL, 1, EGL_MAX_SWAP_INTERVAL, 1,
				EGL_MAX_PBUFFER_WIDTH, 4096, EGL_MAX_PBUFFER_HEIGHT, 4096, EGL_MAX_PBUFFER_PIXELS, 4096 * 4096,
			};
			for (int i = 0; i < values.length; i += 2) {
				attributes.put(values[i], values[i + 1]);
			}
		}

		int get(int attribute) {
			return attributes.get(attribute);
		}
	}

	private static final class Surface extends EGLSurface {
		final Config config;
		final Object nativeWindow;
		final int width, height;
		final int generation;
		boolean destroyed;

		Surface(Config config, Object nativeWindow, int width, int height, int generation) {
			this.generation = generation;
			this.config = config;
			this.nativeWindow = nativeWindow;
			this.width = width;
			this.height = height;
		}
	}

	private static final class ContextState {
		final Config config;
		boolean destroyed;
		Thread owner;

		ContextState(Config config) {
			this.config = config;
		}
	}

	private static final class Current {
		EGLContextImpl context;
		Surface draw, read;
	}

	private final EGLDisplay display = new EGLDisplay() {
		@Override
		public String toString() {
			return "HostEGLDisplay";
		}
	};
	private final Config[] configs;
	private final Map<EGLContextImpl, ContextState> contexts = new IdentityHashMap<EGLContextImpl, ContextState>();
	private boolean initialized;
	/** Counts eglTerminate calls; surfaces made before the last one are gone. */
	private int generation;
	private long lastContextHandle;
	private final ThreadLocal<Integer> error = new ThreadLocal<Integer>();
	private final ThreadLocal<Current> current = new ThreadLocal<Current>() {
		@Override
		protected Current initialValue() {
			return new Current();
		}
	};

	public HostEGL() {
		int[][] formats = { { 5, 6, 5, 0 }, { 8, 8, 8, 0 }, { 8, 8, 8, 8 } };
		int[][] depths = { { 0, 0 }, { 16, 0 }, { 24, 8 } };
		configs = new Config[formats.length * depths.length];
		int id = 0;
		for (int[] format : formats) {
			for (int[] depth : depths) {
				configs[id] = new Config(id + 1, format[0], format[1], format[2], format[3], depth[0], depth[1]);
				id++;
			}
		}
	}

	private boolean fail(int code) {
		error.set(code);
		return false;
	}

	private boolean succeed() {
		error.set(EGL_SUCCESS);
		return true;
	}

	/** Checks the display; sets the error and answers false when it is not this initialized one. */
	private boolean checkDisplay(EGLDisplay display) {
		if (display != this.display) {
			return fail(EGL_BAD_DISPLAY);
		}
		return initialized || fail(EGL_NOT_INITIALIZED);
	}

	private static void checkAttributeList(int[] list) {
		if (list != null && (list.length == 0 || list[list.length - 1] != EGL_NONE)) {
			throw new IllegalArgumentException("attrib_list must be terminated with EGL_NONE");
		}
	}

	@Override
	public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
		succeed();
		return display;
	}

	@Override
	public synchronized boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (display != this.display) {
			return fail(EGL_BAD_DISPLAY);
		}
		if (majorMinor != null && majorMinor.length >= 2) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		initialized = true;
		return succeed();
	}

	/** Contexts and surfaces go with the display; one still current stays so until released. */
	@Override
	public synchronized boolean eglTerminate(EGLDisplay display) {
		if (display != this.display) {
			return fail(EGL_BAD_DISPLAY);
		}
		for (EGLContextImpl context : new ArrayList<EGLContextImpl>(contexts.keySet())) {
			destroy(context);
		}
		initialized = false;
		generation++;
		return succeed();
	}

	@Override
	public synchronized String eglQueryString(EGLDisplay display, int name) {
		if (!checkDisplay(display)) {
			return null;
		}
		succeed();
		switch (name) {
		case EGL_VENDOR:
			return "Host";
		case EGL_VERSION:
			return "1.4 host";
		case EGL_EXTENSIONS:
			return "";
		case EGL_CLIENT_APIS:
			return "OpenGL_ES";
		default:
			fail(EGL_BAD_PARAMETER);
			return null;
		}
	}

	@Override
	public synchronized boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (numConfig == null || numConfig.length < 1) {
			throw new IllegalArgumentException("num_config must have room for one value");
		}
		if (!checkDisplay(display)) {
			return false;
		}
		int count = configs == null ? this.configs.length : Math.min(configSize, this.configs.length);
		if (configs != null) {
			System.arraycopy(this.configs, 0, configs, 0, count);
		}
		numConfig[0] = count;
		return succeed();
	}

	@Override
	public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (numConfig == null || numConfig.length < 1) {
			throw new IllegalArgumentException("num_config must have room for one value");
		}
		if (configs != null && configSize > configs.length) {
			throw new IllegalArgumentException("config_size is larger than configs");
		}
		checkAttributeList(attribList);
		if (!checkDisplay(display)) {
			return false;
		}
		final Map<Integer, Integer> wanted = new java.util.HashMap<Integer, Integer>();
		for (int[] rule : CHOOSE_RULES) {
			wanted.put(rule[0], rule[2]);
		}
		for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2) {
			if (!wanted.containsKey(attribList[i]) || i + 1 >= attribList.length) {
				return fail(EGL_BAD_ATTRIBUTE);
			}
			wanted.put(attribList[i], attribList[i + 1]);
		}
		List<Config> matches = new ArrayList<Config>();
		for (Config config : this.configs) {
			if (matches(config, wanted)) {
				matches.add(config);
			}
		}
		matches.sort(new Comparator<Config>() {
			@Override
			public int compare(Config a, Config b) {
				int[] ascending = { EGL_CONFIG_CAVEAT, EGL_COLOR_BUFFER_TYPE, 0, EGL_BUFFER_SIZE, EGL_SAMPLE_BUFFERS, EGL_SAMPLES, EGL_DEPTH_SIZE,
						EGL_STENCIL_SIZE, EGL_ALPHA_MASK_SIZE, EGL_NATIVE_VISUAL_TYPE, EGL_CONFIG_ID };
				for (int attribute : ascending) {
					int order = attribute == 0 ? Integer.compare(colorBits(b, wanted), colorBits(a, wanted))
							: Integer.compare(a.get(attribute), b.get(attribute));
					if (order != 0) {
						return order;
					}
				}
				return 0;
			}
		});
		int count = configs == null ? matches.size() : Math.min(configSize, matches.size());
		for (int i = 0; configs != null && i < count; i++) {
			configs[i] = matches.get(i);
		}
		numConfig[0] = count;
		return succeed();
	}

	private static boolean matches(Config config, Map<Integer, Integer> wanted) {
		Integer id = wanted.get(EGL_CONFIG_ID);
		if (id != EGL_DONT_CARE) {
			return config.get(EGL_CONFIG_ID) == id;
		}
		for (int[] rule : CHOOSE_RULES) {
			int value = wanted.get(rule[0]);
			if (value == EGL_DONT_CARE || rule[1] < 0) {
				continue;
			}
			if ((rule[0] == EGL_TRANSPARENT_RED_VALUE || rule[0] == EGL_TRANSPARENT_GREEN_VALUE || rule[0] == EGL_TRANSPARENT_BLUE_VALUE)
					&& wanted.get(EGL_TRANSPARENT_TYPE) != EGL_TRANSPARENT_RGB) {
				continue;
			}
			int actual = config.get(rule[0]);
			if (rule[1] == EXACT ? actual != value : rule[1] == AT_LEAST ? actual < value : (actual & value) != value) {
				return false;
			}
		}
		return true;
	}

	/** The sum of the colour sizes that were asked for (non-zero and not EGL_DONT_CARE). */
	private static int colorBits(Config config, Map<Integer, Integer> wanted) {
		int bits = 0;
		for (int attribute : new int[] { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE }) {
			int value = wanted.get(attribute);
			if (value != 0 && value != EGL_DONT_CARE) {
				bits += config.get(attribute);
			}
		}
		return bits;
	}

	private Config config(EGLConfig config) {
		for (Config c : configs) {
			if (c == config) {
				return c;
			}
		}
		return null;
	}

	@Override
	public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		if (value == null || value.length < 1) {
			throw new IllegalArgumentException("value must have room for one value");
		}
		if (!checkDisplay(display)) {
			return false;
		}
		Config c = config(config);
		if (c == null) {
			return fail(EGL_BAD_CONFIG);
		}
		if (!c.attributes.containsKey(attribute)) {
			return fail(EGL_BAD_ATTRIBUTE);
		}
		value[0] = c.get(attribute);
		return succeed();
	}

	@Override
	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		checkAttributeList(attribList);
		if (!checkDisplay(display)) {
			return EGL_NO_CONTEXT;
		}
		Config c = config(config);
		if (c == null) {
			fail(EGL_BAD_CONFIG);
			return EGL_NO_CONTEXT;
		}
		if (shareContext != EGL_NO_CONTEXT && !live(shareContext)) {
			fail(EGL_BAD_CONTEXT);
			return EGL_NO_CONTEXT;
		}
		int version = 1;
		for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2) {
			if (attribList[i] != EGL_CONTEXT_CLIENT_VERSION || i + 1 >= attribList.length) {
				fail(EGL_BAD_ATTRIBUTE);
				return EGL_NO_CONTEXT;
			}
			version = attribList[i + 1];
		}
		int bit = version == 1 ? EGL_OPENGL_ES_BIT : version == 2 ? EGL_OPENGL_ES2_BIT : 0;
		if ((c.get(EGL_RENDERABLE_TYPE) & bit) == 0 || bit == 0) {
			fail(bit == 0 ? EGL_BAD_ATTRIBUTE : EGL_BAD_CONFIG);
			return EGL_NO_CONTEXT;
		}
		EGLContextImpl context = new EGLContextImpl(++lastContextHandle, version);
		contexts.put(context, new ContextState(c));
		succeed();
		return context;
	}

	private boolean live(EGLContext context) {
		ContextState state = contexts.get(context);
		return state != null && !state.destroyed;
	}

	@Override
	public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		if (!checkDisplay(display)) {
			return false;
		}
		if (!live(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		destroy(context);
		return succeed();
	}

	/** A context still current somewhere goes when that thread releases it. */
	private void destroy(EGLContext context) {
		ContextState state = contexts.get(context);
		state.destroyed = true;
		if (state.owner == null) {
			contexts.remove(context);
		}
	}

	@Override
	public synchronized boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		if (!checkDisplay(display)) {
			return false;
		}
		if (!live(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		switch (attribute) {
		case EGL_CONFIG_ID:
			value[0] = contexts.get(context).config.get(EGL_CONFIG_ID);
			break;
		case EGL_CONTEXT_CLIENT_VERSION:
			value[0] = ((EGLContextImpl)context).getClientVersion();
			break;
		case EGL_RENDER_BUFFER:
			Current now = current.get();
			value[0] = now.context == context && now.draw != null ? EGL_BACK_BUFFER : EGL_NONE;
			break;
		default:
			// EGL_CONTEXT_CLIENT_TYPE fails with EGL_BAD_ATTRIBUTE in this stub, unlike EGL 1.4,
			// which answers it for any valid context.
			return fail(EGL_BAD_ATTRIBUTE);
		}
		return succeed();
	}

	private static boolean isA(Class<?> type, String name) {
		for (; type != null; type = type.getSuperclass()) {
			if (type.getName().equals(name)) {
				return true;
			}
			for (Class<?> implemented : type.getInterfaces()) {
				if (isA(implemented, name)) {
					return true;
				}
			}
		}
		return false;
	}

	private static int call(Object target, String method) throws ReflectiveOperationException {
		Method m = target.getClass().getMethod(method);
		return (Integer)m.invoke(target);
	}

	/** The native window's size now: its surface frame (holder) or its size (view), else 0. */
	private static int[] windowSize(Object nativeWindow) {
		try {
			Object holder = isA(nativeWindow.getClass(), "android.view.SurfaceView")
					? nativeWindow.getClass().getMethod("getHolder").invoke(nativeWindow) : nativeWindow;
			if (isA(holder.getClass(), "android.view.SurfaceHolder")) {
				Object frame = holder.getClass().getMethod("getSurfaceFrame").invoke(holder);
				if (frame != null && call(frame, "width") > 0) {
					return new int[] { call(frame, "width"), call(frame, "height") };
				}
			}
			if (isA(nativeWindow.getClass(), "android.view.View")) {
				return new int[] { call(nativeWindow, "getWidth"), call(nativeWindow, "getHeight") };
			}
		} catch (ReflectiveOperationException e) {
			// a window without a readable size is 0x0
		}
		return new int[2];
	}

	@Override
	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		if (nativeWindow == null || !(isA(nativeWindow.getClass(), "android.view.Surface") || isA(nativeWindow.getClass(), "android.view.SurfaceView")
				|| isA(nativeWindow.getClass(), "android.view.SurfaceHolder") || isA(nativeWindow.getClass(), "android.graphics.SurfaceTexture"))) {
			throw new UnsupportedOperationException(
					"eglCreateWindowSurface() can only be called with an instance of Surface, SurfaceView, SurfaceHolder or SurfaceTexture at the moment.");
		}
		checkAttributeList(attribList);
		// Apart from the check that attribList ends with EGL_NONE, window surface attributes such
		// as EGL_RENDER_BUFFER are ignored in this stub. EGL would honour valid ones and reject
		// unknown ones with EGL_BAD_ATTRIBUTE.
		return createSurface(display, config, EGL_WINDOW_BIT, nativeWindow, 0, 0);
	}

	@Override
	public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		checkAttributeList(attribList);
		int width = 0, height = 0;
		// Only EGL_WIDTH and EGL_HEIGHT are read. Any other pbuffer attribute, such as
		// EGL_LARGEST_PBUFFER or EGL_TEXTURE_FORMAT, is silently ignored in this stub. EGL would
		// apply the valid ones and reject unknown ones with EGL_BAD_ATTRIBUTE.
		for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2) {
			if (attribList[i] == EGL_WIDTH) {
				width = attribList[i + 1];
			} else if (attribList[i] == EGL_HEIGHT) {
				height = attribList[i + 1];
			}
		}
		return createSurface(display, config, EGL_PBUFFER_BIT, null, width, height);
	}

	private EGLSurface createSurface(EGLDisplay display, EGLConfig config, int type, Object nativeWindow, int width, int height) {
		if (!checkDisplay(display)) {
			return EGL_NO_SURFACE;
		}
		Config c = config(config);
		if (c == null) {
			fail(EGL_BAD_CONFIG);
			return EGL_NO_SURFACE;
		}
		if ((c.get(EGL_SURFACE_TYPE) & type) == 0) {
			fail(EGL_BAD_MATCH);
			return EGL_NO_SURFACE;
		}
		if (width < 0 || height < 0) {
			fail(EGL_BAD_PARAMETER);
			return EGL_NO_SURFACE;
		}
		succeed();
		return new Surface(c, nativeWindow, width, height, generation);
	}

	@Override
	public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
		checkAttributeList(attribList);
		if (checkDisplay(display)) {
			fail(config(config) == null ? EGL_BAD_CONFIG : EGL_BAD_MATCH);
		}
		return EGL_NO_SURFACE;
	}

	private boolean live(EGLSurface surface) {
		return surface instanceof Surface && !((Surface)surface).destroyed && ((Surface)surface).generation == generation;
	}

	@Override
	public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		if (!checkDisplay(display)) {
			return false;
		}
		if (!live(surface)) {
			return fail(EGL_BAD_SURFACE);
		}
		((Surface)surface).destroyed = true;
		return succeed();
	}

	@Override
	public synchronized boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		if (!checkDisplay(display)) {
			return false;
		}
		if (!live(surface)) {
			return fail(EGL_BAD_SURFACE);
		}
		Surface s = (Surface)surface;
		int[] size = s.nativeWindow != null ? windowSize(s.nativeWindow) : new int[] { s.width, s.height };
		switch (attribute) {
		case EGL_WIDTH:
			value[0] = size[0];
			break;
		case EGL_HEIGHT:
			value[0] = size[1];
			break;
		case EGL_CONFIG_ID:
			value[0] = s.config.get(EGL_CONFIG_ID);
			break;
		case EGL_RENDER_BUFFER:
			// A pbuffer reports EGL_SINGLE_BUFFER in this stub, unlike EGL, where a pbuffer
			// surface always reports EGL_BACK_BUFFER.
			value[0] = s.nativeWindow != null ? EGL_BACK_BUFFER : EGL_SINGLE_BUFFER;
			break;
		case EGL_SWAP_BEHAVIOR:
			value[0] = EGL_BUFFER_DESTROYED;
			break;
		case EGL_HORIZONTAL_RESOLUTION:
		case EGL_VERTICAL_RESOLUTION:
		case EGL_PIXEL_ASPECT_RATIO:
			value[0] = EGL_UNKNOWN;
			break;
		// value is left untouched for every surface in this stub. EGL leaves it untouched only for
		// window and pixmap surfaces, and for a pbuffer returns the EGL_LARGEST_PBUFFER value
		// given at creation.
		case EGL_LARGEST_PBUFFER:
			break;
		default:
			// Surface attributes that EGL 1.4 answers, such as EGL_TEXTURE_FORMAT,
			// EGL_TEXTURE_TARGET, EGL_MIPMAP_TEXTURE or EGL_MULTISAMPLE_RESOLVE, fail with
			// EGL_BAD_ATTRIBUTE in this stub.
			return fail(EGL_BAD_ATTRIBUTE);
		}
		return succeed();
	}

	/**
	 * Binds context and surfaces to the calling thread, releasing what it had. A context current
	 * in another (living) thread cannot be bound: EGL_BAD_ACCESS.
	 */
	@Override
	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		Current now = current.get();
		if (context == EGL_NO_CONTEXT) {
			if (draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE) {
				return fail(EGL_BAD_MATCH);
			}
			if (display != this.display) {
				return fail(EGL_BAD_DISPLAY);
			}
			release(now);
			return succeed();
		}
		if (!checkDisplay(display)) {
			return false;
		}
		if (!live(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		if (!live(draw) || !live(read)) {
			return fail(EGL_BAD_SURFACE);
		}
		ContextState state = contexts.get(context);
		if (((Surface)draw).config != state.config || ((Surface)read).config != state.config) {
			return fail(EGL_BAD_MATCH);
		}
		if (state.owner != null && state.owner != Thread.currentThread() && state.owner.isAlive()) {
			return fail(EGL_BAD_ACCESS);
		}
		release(now);
		state.owner = Thread.currentThread();
		now.context = (EGLContextImpl)context;
		now.draw = (Surface)draw;
		now.read = (Surface)read;
		return succeed();
	}

	private void release(Current now) {
		if (now.context != null) {
			ContextState state = contexts.get(now.context);
			if (state.destroyed) {
				contexts.remove(now.context);
			} else {
				state.owner = null;
			}
		}
		now.context = null;
		now.draw = null;
		now.read = null;
	}

	@Override
	public synchronized EGLContext eglGetCurrentContext() {
		succeed();
		Current now = current.get();
		return now.context != null ? now.context : EGL_NO_CONTEXT;
	}

	@Override
	public synchronized EGLDisplay eglGetCurrentDisplay() {
		succeed();
		return current.get().context != null ? display : EGL_NO_DISPLAY;
	}

	@Override
	public synchronized EGLSurface eglGetCurrentSurface(int readDraw) {
		Current now = current.get();
		if (readDraw != EGL_READ && readDraw != EGL_DRAW) {
			fail(EGL_BAD_PARAMETER);
			return EGL_NO_SURFACE;
		}
		succeed();
		Surface surface = readDraw == EGL_READ ? now.read : now.draw;
		return surface != null ? surface : EGL_NO_SURFACE;
	}

	/** Nothing is drawn; the surface must be the calling thread's current draw surface. */
	@Override
	public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		if (!checkDisplay(display)) {
			return false;
		}
		if (!live(surface) || current.get().draw != surface) {
			return fail(EGL_BAD_SURFACE);
		}
		return succeed();
	}

	@Override
	public synchronized boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		if (!checkDisplay(display)) {
			return false;
		}
		return live(surface) ? fail(EGL_BAD_NATIVE_PIXMAP) : fail(EGL_BAD_SURFACE);
	}

	@Override
	public synchronized boolean eglWaitGL() {
		return succeed();
	}

	@Override
	public synchronized boolean eglWaitNative(int engine, Object bindTarget) {
		return succeed();
	}

	@Override
	public synchronized boolean eglReleaseThread() {
		release(current.get());
		return succeed();
	}

	/** The calling thread's last error, which is then reset to EGL_SUCCESS. */
	@Override
	public synchronized int eglGetError() {
		Integer last = error.get();
		error.set(EGL_SUCCESS);
		return last != null ? last : EGL_SUCCESS;
	}

	@Override
	public String toString() {
		return "HostEGL";
	}
}
