/*
 * Picks an EGL config whose color depths depend on which modes CarLinkManager reports. Each
 * chooseConfig call rebuilds configSpec from the chosen sizes and the inherited depth 16 and
 * stencil 8, appends the ES2 renderable requirement, and runs the inherited search, which accepts
 * only exact RGBA matches.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class AdaptiveConfigChooser extends ComponentSizeChooser {
  public AdaptiveConfigChooser() {
    super(8);
  }

  @Override
  public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    // Support for 2 or 0, or for 4 without 3, selects 5-6-5 color with no alpha; every other case
    // selects 8-8-8-8.
    if ((CarLinkManager.getInstance().isSupported(2)) || (CarLinkManager.getInstance().isSupported(0))) {
      this.redSize = 5;
      this.greenSize = 6;
      this.blueSize = 5;
      this.alphaSize = 0;
    } else if ((!CarLinkManager.getInstance().isSupported(3)) && (CarLinkManager.getInstance().isSupported(4))) {
      this.redSize = 5;
      this.greenSize = 6;
      this.blueSize = 5;
      this.alphaSize = 0;
    } else {
      this.redSize = 8;
      this.greenSize = 8;
      this.blueSize = 8;
      this.alphaSize = 8;
    }
    int[] configSpec = { EGL10.EGL_RED_SIZE, this.redSize, EGL10.EGL_GREEN_SIZE, this.greenSize, EGL10.EGL_BLUE_SIZE, this.blueSize,
        EGL10.EGL_ALPHA_SIZE, this.alphaSize, EGL10.EGL_DEPTH_SIZE, this.depthSize, EGL10.EGL_STENCIL_SIZE, this.stencilSize, EGL10.EGL_NONE };
    this.configSpec = ComponentSizeChooser.appendRenderableAttrs(configSpec);
    return super.chooseConfig(egl, display);
  }
}
