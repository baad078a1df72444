/*
 * Returns the first EGL candidate whose color sizes equal the requested ones and whose depth and
 * stencil meet the minimums. The constructor gives BaseConfigChooser an 8-8-8-8, depth 16 spec
 * with the given stencil. Subclasses may change the size fields and configSpec before chooseConfig
 * hands EGL's candidates to chooseConfigFrom.
 */
package hr.zalritro.arthur.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class ComponentSizeChooser extends BaseConfigChooser {
	private int[] valueBuffer = new int[1];

	protected int redSize = 8;
	protected int greenSize = 8;
	protected int blueSize = 8;
	protected int alphaSize = 8;
	protected int depthSize = 16;
	protected int stencilSize;

	public ComponentSizeChooser(int stencilSize) {
		super(new int[] { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, stencilSize, EGL10.EGL_NONE });
		this.stencilSize = stencilSize;
	}

	private int getConfigAttrib(EGL10 egl, EGLDisplay display,
								EGLConfig config, int attribute) {
		// A failed query yields 0, which passes a minimum of 0 and matches only a requested size
		// of 0.
		return egl.eglGetConfigAttrib(display, config, attribute, this.valueBuffer) ? this.valueBuffer[0] : 0;
	}

	@Override
	public final EGLConfig chooseConfigFrom(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		for (EGLConfig config : configs) {
			int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
			int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
			if ((d >= this.depthSize) && (s >= this.stencilSize)) {
				int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
				int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
				int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
				int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
				// Example with stencil 8: a config with depth 24, stencil 8 and 8-8-8-8 color is
				// returned, while 8-8-8-0 is skipped because alpha must equal 8.
				if ((r == this.redSize) && (g == this.greenSize) && (b == this.blueSize) && (a == this.alphaSize))
					return config;
			}
		}
		// A null result makes BaseConfigChooser.chooseConfig throw "No config chosen".
		return null;
	}
}
