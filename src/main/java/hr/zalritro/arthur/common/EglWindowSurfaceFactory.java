/*
 * Creates and destroys the window surface for EglHelper, which passes its SurfaceHolder as
 * nativeWindow and treats a null or EGL_NO_SURFACE result as failure.
 */
package hr.zalritro.arthur.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public abstract interface EglWindowSurfaceFactory {
  abstract EGLSurface createWindowSurface(EGL10 egl,
                                          EGLDisplay display,
                                          EGLConfig config,
                                          Object nativeWindow);

  abstract void destroySurface(EGL10 egl,
                               EGLDisplay display,
                               EGLSurface surface);
}
