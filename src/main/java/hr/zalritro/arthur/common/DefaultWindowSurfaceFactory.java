/*
 * Creates window surfaces with no extra attributes and destroys them without checking the result.
 * An IllegalArgumentException from EGL is logged and turned into a null return, and
 * EglHelper.createSurface treats that as a failed surface through hasSurface.
 */
package hr.zalritro.arthur.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class DefaultWindowSurfaceFactory implements EglWindowSurfaceFactory {
	@Override
	public final EGLSurface createWindowSurface(EGL10 egl,
			EGLDisplay display, EGLConfig config,
			Object nativeWindow) {
		EGLSurface result = null;
		try {
			result = egl.eglCreateWindowSurface(display, config, nativeWindow,
					null);
		} catch (IllegalArgumentException exn) {
			Logger.logError(this, "eglCreateWindowSurface", exn);
		}
		return result;
	}

	@Override
	public final void destroySurface(EGL10 egl, EGLDisplay display,
			EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
