/*
 * EglHelper.initialize creates the context after choosing a config, and EglHelper.terminate
 * destroys it before terminating the display.
 */
package hr.zalritro.arthur.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract interface EglContextFactory {
	abstract EGLContext createContext(EGL10 egl,
			EGLDisplay display, EGLConfig config);

	abstract void destroyContext(EGL10 egl,
			EGLDisplay display, EGLContext context);
}
