// Stand-in for Android's EGLContextImpl: a HostEGL context handle whose getGL() is HostGL's GL10/GL11, not the native GLImpl.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

import com.welronix.host.gl.HostGL;

/**
 * Host stand-in for Android's EGLContextImpl (also EGL10.EGL_NO_CONTEXT, which is
 * EGLContextImpl(0)). Android's getGL() makes a GLImpl, which needs native GL; this one hands out
 * {@link HostGL}'s GL10/GL11 object for the context's client version.
 */
public class EGLContextImpl extends EGLContext {
	private GL glContext;
	long mEGLContext;
	private final int clientVersion;

	public EGLContextImpl(long ctx) {
		this(ctx, 1);
	}

	/**
	 * Android's EGLContextImpl has only the one-argument constructor and keeps no client version;
	 * this stub adds one, and the one-argument form takes 1.
	 */
	public EGLContextImpl(long ctx, int clientVersion) {
		mEGLContext = ctx;
		this.clientVersion = clientVersion;
	}

	/** The EGL_CONTEXT_CLIENT_VERSION the context was created with. */
	public int getClientVersion() {
		return clientVersion;
	}

	@Override
	public synchronized GL getGL() {
		if (glContext == null) {
			glContext = HostGL.create(clientVersion);
		}
		return glContext;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl)o).mEGLContext == mEGLContext;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mEGLContext);
	}
}
