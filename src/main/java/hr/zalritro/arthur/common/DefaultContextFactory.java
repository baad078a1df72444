/*
 * Creates OpenGL ES 2 contexts that share objects with no other context. Destroying one first
 * unbinds the current context and surfaces. A null context is only logged, while a failed
 * eglDestroyContext becomes a RuntimeException through EglHelper.throwEglFailure.
 */
package hr.zalritro.arthur.common;

import android.opengl.EGL14;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class DefaultContextFactory implements EglContextFactory {
	private int clientVersionAttrib = EGL14.EGL_CONTEXT_CLIENT_VERSION;

	@Override
	public final EGLContext createContext(EGL10 egl, EGLDisplay display,
			EGLConfig config) {
		int[] attrib_list = new int[] { this.clientVersionAttrib, 2,
				EGL10.EGL_NONE };
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
				attrib_list);
	}

	@Override
	public final void destroyContext(EGL10 egl, EGLDisplay display,
			EGLContext context) {
		if (context == null) {
			Log.e("DefaultContextFactory", "context is null");
		} else {
			// Unbinding first means the context is no longer current on this thread when it is
			// destroyed.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			if (!egl.eglDestroyContext(display, context)) {
				Log.e("DefaultContextFactory", "display:" + display
						+ " context: " + context);
				EglHelper.throwEglFailure("eglDestroyContex",
						egl.eglGetError());
			}
		}
	}
}
