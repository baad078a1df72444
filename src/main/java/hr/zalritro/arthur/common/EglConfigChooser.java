/*
 * EglHelper.initialize calls it once to pick the config its context and surfaces use.
 */
package hr.zalritro.arthur.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract interface EglConfigChooser {
	abstract EGLConfig chooseConfig(EGL10 egl,
			EGLDisplay display);
}
