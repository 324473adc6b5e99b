// Stand-in for Android's javax.microedition.khronos.egl.EGLContext: getEGL() answers the host EGL (HostEGL), not the native EGLImpl.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

import com.welronix.host.gl.HostEGL;

/**
 * Host stand-in for Android's javax.microedition.khronos.egl.EGLContext, whose EGL
 * (com.google.android.gles_jni.EGLImpl) needs the device's native EGL. Here getEGL() answers
 * {@link HostEGL}, an EGL 1.4 that draws nothing.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new HostEGL();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
