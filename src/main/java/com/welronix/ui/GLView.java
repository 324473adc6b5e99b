/*
 * Hosts an EGL context and window surface on a SurfaceView and feeds input events to a
 * DirectorEventHandler. A render thread calls validateContext and then render, while the UI thread
 * delivers focus and surface callbacks; the two meet on the renderer object, which serves as lock
 * and wait/notify monitor for the shared flags. validateContext blocks until the view has focus, a
 * native surface and the proper orientation, then calls initializeEGL and createSurface as needed.
 * EGL failures tear down through destroySurface and terminate and set a 5-second hold before the
 * context is rebuilt. setConfigChooser must come before initializeEGL, and setRenderer before any
 * surface callback, because those callbacks synchronize on the renderer.
 */
package com.welronix.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.gl.GLBridge;
import com.welronix.util.Log;
import com.welronix.util.Size;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class GLView extends SurfaceView implements SurfaceHolder.Callback
{
	interface EGLConfigChooser
	{
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
	}

	public interface Renderer
	{
		void surfaceCreated(GLView caller);

		void contextLost(GLView caller);

		void gainedNativeSurface(GLView caller);

		void willLoseNativeSurface(GLView caller);

		void surfaceChanged(GLView caller, int width, int height);

		void focusChanged(boolean hasFocus);

		/**
		 * Renders an OpenGL frame. Implementations call swapBuffers on the caller when they are done drawing.
		 * 
		 * @param caller
		 *            The GLView being rendered.
		 */
		void render(GLView caller);

	}

	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private EGLSurface eglSurface;
	private EGLConfig eglConfig;
	private boolean hasFocus;
	/**
	 * Time in SystemClock.elapsedRealtime milliseconds before which waitToRestoreContext holds off
	 * rebuilding; focus loss and terminate set it 5000 ms ahead.
	 */
	private long readyToRecreateContextTime;
	private Renderer renderer;
	private String rendererName;
	private boolean isPixelFlinger;
	private boolean rendering;
	private EGLConfigChooser configChooser;
	/**
	 * Static, so it is shared by every GLView: destroySurface(true) sets it and
	 * waitToRestoreContext clears it once the hold time has passed; while it is set, a missing
	 * eglSurface alone also makes validateContext return false.
	 */
	private static boolean throttleSurfaceRecreation = true;
	private boolean haveNativeSurface;
	private boolean hasProperOrientation;
	/**
	 * -1 means no surface size with the proper orientation has been accepted yet; getScreenSize
	 * and surfaceChanged both test for it.
	 */
	private int lastWidth = -1;
	private int lastHeight;
	/**
	 * Remembered so that restoreDisplay knows whether the view came from a layout.
	 */
	private static int contentViewLayoutID;

	private DirectorEventHandler eventHandler = new DirectorEventHandler();

	public GLView(Context context)
	{
		super(context);
		doInit();
	}

	public GLView(Context context, AttributeSet atts)
	{
		super(context, atts);
		doInit();
	}

	private void doInit()
	{
		// Focus is needed so that onKeyDown and onKeyUp reach this view.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	public static GLView createAndInstallView(int contentViewLayoutID, int glViewID)
	{
		GLView.contentViewLayoutID = contentViewLayoutID;
		GLView view;
		// With both ids 0 the view is built in code and becomes the whole content view; otherwise
		// the layout is inflated and the view found by id, so that id must name a GLView or the
		// cast throws.
		if (contentViewLayoutID == 0 && glViewID == 0)
		{
			view = new GLView(ConcreteApplication.getConcreteApplication().getApplicationContext());
			ConcreteApplication.getConcreteApplication().setContentView(view);
		}
		else
		{
			ConcreteApplication.getConcreteApplication().setContentView(contentViewLayoutID);
			view = (GLView) ConcreteApplication.getConcreteApplication().findViewById(glViewID);
		}
		return view;
	}

	public void restoreDisplay()
	{
		// A layout-based view reinstalls its root view so its siblings come back with it.
		if (contentViewLayoutID != 0)
		{
			ConcreteApplication.getConcreteApplication().setContentView(getRootView());
		}
		else
		{
			ConcreteApplication.getConcreteApplication().setContentView(this);
		}
		requestFocus();
	}

	Size getScreenSize()
	{
		Size result;
		// Until surfaceChanged accepts a size, the display metrics stand in for the surface size.
		if (lastWidth == -1)
		{
			result = new Size();
			DisplayMetrics metrics = new DisplayMetrics();
			ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			result.width = metrics.widthPixels;
			result.height = metrics.heightPixels;
		}
		else
		{
			result = new Size(lastWidth, lastHeight);
		}
		return result;
	}

	public void setRenderer(Renderer renderer)
	{
		this.renderer = renderer;
	}

	public Renderer getRenderer()
	{
		return renderer;
	}

	public void setConfigChooser(EGLConfigChooser chooser)
	{
		this.configChooser = chooser;
	}

	public EGLConfigChooser getConfigChooser()
	{
		return configChooser;
	}

	public String getRendererName()
	{
		return rendererName;
	}

	public void initializeEGL()
	{
		Log.tagD("GLView", "creating eglcontext");
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL10.EGL_NO_DISPLAY)
		{
			throw new RuntimeException("eglGetDisplay failed: " + egl.eglGetError());
		}

		// eglInitialize writes the major and minor version here; the values are not read.
		int[] version = new int[2];
		if (!egl.eglInitialize(eglDisplay, version))
		{
			throw new RuntimeException("Unbelievable! eglInitialize actually failed!");
		}

		if (configChooser == null)
		{
			throw new NullPointerException("You must call setConfigChooser before initializeEGL");
		}

		try
		{
			eglConfig = configChooser.chooseConfig(egl, eglDisplay);
		}
		catch (Exception e)
		{
			Log.tagE("GLView", "Caught exception while choosing context. Ignoring.", e);
			// terminate also sets the 5-second hold, and eglContext stays null, so validateContext
			// retries initializeEGL after the hold.
			terminate();
			return;
		}

		int[] contextList;

		// For OpenGL ES 2 and later, the attribute list asks EGL for a version 2 client context;
		// otherwise the list is empty.
		if (GLBridge.OPEN_GL_VERSION >= 20)
		{
			contextList = new int[3];
			contextList[0] = 0x3098; // EGL_CONTEXT_CLIENT_VERSION
			contextList[1] = 2;
			contextList[2] = EGL10.EGL_NONE;
		}
		else
		{
			contextList = new int[1];
			contextList[0] = EGL10.EGL_NONE;
		}

		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextList);

		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT)
		{
			Log.tagW("GLView", "Failed to create eglContext: %d", egl.eglGetError());
			terminate();
		}
	}

	public void createSurface()
	{
		Log.tagD("GLView", "creating eglsurface");
		// Any previous surface is unbound and destroyed before a new one is made on the same
		// holder.
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE)
		{
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}
		try
		{
			eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE)
		{
			Log.tagW("GLView", "eglCreateWindowSurface failed: %d", egl.eglGetError());
			destroySurface(true);
		}
		else if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
		{
			// A lost context makes the surface useless too, so both are torn down and
			// validateContext rebuilds from initializeEGL.
			if (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST)
			{
				Log.tagW("GLView", "Context lost (in createSurface)");
				destroySurface(true);
				terminate();
			}
			else
			{
				Log.tagW("GLView", "eglMakeCurrent failed:%d", egl.eglGetError());
				destroySurface(true);
			}
		}
		else
		{
			// glGetString needs a current context, so the renderer is identified only after
			// eglMakeCurrent has succeeded.
			rendererName = GLBridge.gl.glGetString(GL10.GL_RENDERER);
			// A PixelFlinger result makes tryMakeCurrent skip eglMakeCurrent on every later frame.
			isPixelFlinger = (rendererName != null && rendererName.startsWith("Android PixelFlinger"));
			if (isPixelFlinger)
			{
				String vendor = GLBridge.gl.glGetString(GL10.GL_VENDOR);
				String version = GLBridge.gl.glGetString(GL10.GL_VERSION);
				Log.tagI("GLView", "GL_VENDOR = %s; GL_RENDERER = %s; GL_VERSION = %s", vendor, rendererName, version);
				Log.tagW(
						"GLView",
						"PixelFlinger software renderer detected. Either this is a simulator, your hardware manufacturer couldn't be bothered to put in support for hardware accelerated graphics, or config selection couldn't find a compatible fast config. Whatever the reason, this is going to be slow and glitchy...");
			}
			if (renderer != null)
			{
				renderer.surfaceCreated(this);
			}
		}
	}

	/**
	 * Makes sure that an OpenGL context and surface exist and are current before any OpenGL functions are called in a
	 * draw loop.
	 * 
	 * While there is no context, this waits for focus, a native surface and the proper orientation, then creates the
	 * context and surface as needed.
	 * 
	 * @return Returns true once the context is current. Returns false if the context may not be recreated yet.
	 */
	public boolean validateContext()
	{
		// Holds the renderer lock for the whole check; the wait helpers call renderer.wait, which
		// releases it so the UI-thread callbacks can update the flags and notify.
		synchronized (renderer)
		{
			while (!tryMakeCurrent())
			{
				// Repeats while any helper had to block, because during one wait another condition
				// may have changed; for example, focus can return after the native surface is
				// already gone. The hold time is rechecked on each pass.
				do
				{
					if (waitToRestoreContext())
						return false;
				}
				while (waitForFocus() || waitForNativeSurface() || waitForProperOrientation());
				// Only the missing piece is rebuilt, so losing just the native surface recreates
				// the surface and keeps the context.
				if (eglContext == null)
				{
					initializeEGL();
				}
				if (eglSurface == null)
				{
					createSurface();
				}
			}
		}
		return true;
	}

	private boolean waitForFocus()
	{
		// Returns true if it blocked at all, which makes validateContext test every condition
		// again.
		boolean result = false;
		while (!hasFocus)
		{
			result = true;
			try
			{
				renderer.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		return result;
	}

	private boolean tryMakeCurrent()
	{
		boolean result = false;
		// hasProperOrientation is required too, so a surface in the wrong orientation is never
		// made current.
		if (eglContext != null && eglSurface != null && hasProperOrientation)
		{
			boolean didMakeCurrent = false;
			if (isPixelFlinger)
			{
				// don't call eglMakeCurrent
				didMakeCurrent = true;
			}
			else
			{
				if (egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
				{
					didMakeCurrent = true;
				}
			}
			if (!didMakeCurrent)
			{
				int currentError = egl.eglGetError();
				// On a lost context everything is torn down and false is returned, so
				// validateContext goes back into its waits and rebuild.
				if (currentError == EGL11.EGL_CONTEXT_LOST)
				{
					Log.tagW("GLView", "Context lost");
					destroySurface(true);
					terminate();
					return result;
				}
				else if (currentError != EGL10.EGL_SUCCESS)
				{
					throw new RuntimeException("Unexpected error in eglMakeCurrent: " + currentError);
				}
			}
			result = true;
		}
		return result;
	}

	private boolean waitForNativeSurface()
	{
		boolean result = false;
		while (!haveNativeSurface)
		{
			result = true;
			try
			{
				renderer.wait();
			}
			catch (InterruptedException ie)
			{
			}
		}
		return result;
	}

	private boolean waitForProperOrientation()
	{
		boolean result = false;
		while (!hasProperOrientation)
		{
			result = true;
			try
			{
				renderer.wait();
			}
			catch (InterruptedException ie)
			{
			}
		}
		return result;
	}

	private boolean waitToRestoreContext()
	{
		boolean result = false;
		// Example: terminate at 10000 ms sets the hold time to 15000; a call at 12000 returns
		// true, while a call at 15000 clears the throttle flag and returns false.
		if (eglContext == null || (throttleSurfaceRecreation && eglSurface == null))
		{
			// wait until the suspend time expires before trying to re-initialize
			if (SystemClock.elapsedRealtime() < readyToRecreateContextTime)
			{
				result = true;
			}
			else
			{
				// the suspend time is over, so stop throttling
				throttleSurfaceRecreation = false;
			}
		}
		return result;
	}

	/**
	 * Call the user's GLView.Renderer in order to cause a single renderFrame. The GLView.Renderer will call swapBuffers when
	 * it is done drawing and then return control to the GLView.
	 */
	public void render()
	{
		synchronized (renderer)
		{
			// The flag is true only while renderer.render runs, and swapBuffers checks it.
			rendering = true;
			renderer.render(this);
			rendering = false;
		}
	}

	/**
	 * swapBuffers can only be called between render() and render() returns; otherwise an IllegalStateException is thrown.
	 * Returns false if there is no display or the context has been lost.
	 */
	public boolean swapBuffers()
	{
		boolean result = true;
		if (!rendering)
		{
			throw new IllegalStateException("Must only call swapBuffers inside render");
		}

		// Without a display nothing is swapped and false is returned; with a display but no
		// surface the result stays true.
		if (eglDisplay == null)
		{
			result = false;
		}
		else if (eglSurface != null)
		{
			egl.eglSwapBuffers(eglDisplay, eglSurface);
			if (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST)
			{
				result = false;
			}
		}
		return result;
	}

	public void destroySurface(boolean recoverableSurface)
	{
		Log.tagD("GLView", "destroying eglsurface");
		// The OR means a destroy with false never clears a throttle that is already set;
		// surfaceDestroyed passes false, so a lost native window adds no hold.
		throttleSurfaceRecreation |= recoverableSurface;
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE)
		{
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.tagD("GLView", "has focus: %b", hasFocus);
		// Only real changes count; losing focus starts the 5-second hold before the context may be
		// rebuilt.
		if (this.hasFocus != hasFocus)
		{
			this.hasFocus = hasFocus;
			if (hasFocus == false)
			{
				readyToRecreateContextTime = SystemClock.elapsedRealtime() + 5000;
			}
			if (renderer != null)
			{
				renderer.focusChanged(hasFocus);
				synchronized (renderer)
				{
					// Wakes a render thread blocked in waitForFocus.
					renderer.notifyAll();
				}
			}
		}
	}

	public void terminate()
	{
		Log.tagD("GLView", "destroying eglcontext");
		// The hold time is pushed forward even when nothing is left to destroy; contextLost is
		// reported only if a context existed.
		readyToRecreateContextTime = SystemClock.elapsedRealtime() + 5000;
		if (eglContext != null)
		{
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
			if (renderer != null)
			{
				renderer.contextLost(this);
			}
		}
		if (eglDisplay != null)
		{
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}

	public void cleanUpAfterLostContext()
	{
		Log.tagD("GLView", "cleaning up after lost context");
		destroySurface(true);
		terminate();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.tagD("GLView", "native surface changed (%d, %d)", width, height);
		synchronized (renderer)
		{
			if (lastWidth == -1)
			{
				// The first size is accepted only if it matches Director.isLandscape: in landscape
				// 1920x1080 passes, while 1080x1920 leaves lastWidth at -1 and the render thread
				// waiting.
				if ((Director.isLandscape() && width >= height) || (!Director.isLandscape() && width <= height))
				{
					// once we have the first good orientation, we can move forward.
					lastWidth = width;
					lastHeight = height;
					hasProperOrientation = true;
				}
			}
			else
			{
				// Later sizes are compared with the last accepted one: after 1920x1080, a
				// 1080x1920 surface gives false, the renderer is not told, and the stored size
				// stays the same.
				hasProperOrientation = (lastWidth > lastHeight) == (width > height);

				if (hasProperOrientation && lastWidth == width && lastHeight == height)
				{
					// The surface has not changed. We can render with this.
					renderer.surfaceChanged(this, width, height);
				}
				else if (hasProperOrientation)
				{
					// the size has changed; notify the renderer and remember the new size
					renderer.surfaceChanged(this, width, height);
					lastWidth = width;
					lastHeight = height;
				}
			}

			// Wakes a render thread blocked in waitForNativeSurface or waitForProperOrientation.
			renderer.notifyAll();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.tagD("GLView", "native surface created");
		synchronized (renderer)
		{
			haveNativeSurface = true;
			renderer.gainedNativeSurface(this);
			renderer.notifyAll();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.tagD("GLView", "native surface destroyed");
		// The renderer is told before the lock is taken; the EGL surface is then released while
		// the native window still exists.
		renderer.willLoseNativeSurface(this);
		synchronized (renderer)
		{
			haveNativeSurface = false;
			destroySurface(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return eventHandler.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Each key release is reported to the handler as a key press before the key-up itself.
		eventHandler.onKeyPress(keyCode, event);
		return eventHandler.onKeyUp(keyCode, event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return eventHandler.onTouchEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Only joystick moves go to the handler; other generic motion events get the default
		// dispatch.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE)
		{
			return eventHandler.onJoystickEvent(event);
		}
		return super.dispatchGenericMotionEvent(event);
	}
}
