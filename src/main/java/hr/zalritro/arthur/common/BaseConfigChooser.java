package hr.zalritro.arthur.common;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class BaseConfigChooser implements EglConfigChooser {
	protected int[] configSpec;

	public BaseConfigChooser(int[] configSpec) {
		this.configSpec = BaseConfigChooser.appendRenderableAttrs(configSpec);
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] num_config = new int[1];
		// The first pass passes no array and only counts the matches; the second fills an array of
		// that size.
		if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
			throw new IllegalArgumentException(
					"eglChooseConfig failed");
		}

		int numConfigs = num_config[0];

		if (numConfigs <= 0) {
			throw new IllegalArgumentException(
					"No configs match configSpec");
		}

		EGLConfig[] configs = new EGLConfig[numConfigs];
		if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs,
				num_config)) {
			throw new IllegalArgumentException("eglChooseConfig#2 failed");
		}
		EGLConfig config = this.chooseConfigFrom(egl, display, configs);
		if (config == null) {
			throw new IllegalArgumentException("No config chosen");
		}
		return config;
	}

	abstract EGLConfig chooseConfigFrom(EGL10 egl, EGLDisplay display,
										EGLConfig[] configs);

	// Replaces the trailing EGL_NONE with an OpenGL ES 2 renderable type requirement
	protected static int[] appendRenderableAttrs(int[] configSpec) {
		// configSpec must be non-empty and end with EGL_NONE. For example, 13 entries become 15:
		// the terminator slot takes the renderable key, followed by the ES2 bit and a new
		// EGL_NONE.
		int len = configSpec.length;
		int[] newConfigSpec = new int[len + 2];
		System.arraycopy(configSpec, 0, newConfigSpec, 0, len - 1);
		newConfigSpec[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
		newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;
		newConfigSpec[len + 1] = EGL10.EGL_NONE;
		return newConfigSpec;
	}
}
