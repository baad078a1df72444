/*
 * Owns one EGL display, config, context and window surface and takes them through their lifecycle.
 * start fills any missing chooser or factory with the defaults. initialize gets and initializes
 * the default display, chooses a config and creates the context. createSurface makes a new window
 * surface current with that context, finish drops the surface, and terminate releases the context
 * and display. The order matters: initialize needs a chooser from start or setConfigChooser, and
 * createSurface throws until initialize has set egl, display and config.
 */
package hr.zalritro.arthur.common;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class EglHelper {
  EGL10 egl;
  EGLDisplay eglDisplay;
  EGLSurface eglSurface;
  EGLConfig eglConfig;
  EGLContext eglContext;
  private EglConfigChooser configChooser;
  private EglContextFactory contextFactory;
  private EglWindowSurfaceFactory surfaceFactory;

  /**
   * Always throws, with a message of the form "name failed: code".
   */
  public static void throwEglFailure(String function, int error) {
    String message = formatError(function, error);
    throw new RuntimeException(message);
  }

  public static void logEglError(String tag, String function, int error) {
    String message = formatError(function, error);
    Log.w(tag, message);
  }

  private static String formatError(String function, int error) {
    return function + " failed: " + error;
  }

  /**
   * Unbinds everything first so the surface is no longer current when destroyed; does nothing when
   * there is no valid surface.
   */
  private void destroySurface() {
    if (hasSurface()) {
      egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

      surfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
      eglSurface = null;
    }
  }

  final void start() {
    if (configChooser == null) {
      configChooser = new DefaultConfigChooser();
    }
    if (contextFactory == null) {
      contextFactory = new DefaultContextFactory();
    }
    if (surfaceFactory == null) {
      surfaceFactory = new DefaultWindowSurfaceFactory();
    }
  }

  public final void setConfigChooser(EglConfigChooser chooser) {
    configChooser = chooser;
  }

  public final boolean createSurface(SurfaceHolder window) {
    boolean result = false;
    if (egl == null)
      throw new RuntimeException("egl not initialized");
    if (eglDisplay == null)
      throw new RuntimeException("eglDisplay not initialized");
    if (eglConfig == null) {
      throw new RuntimeException("mEglConfig not initialized");
    }
    // The previous surface is released first, so each call leaves at most one surface.
    destroySurface();
    eglSurface = surfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, window);

    if (!hasSurface()) {
      // eglGetError is read once, only for this log; the caller just gets false.
      if (egl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW) {
        Log.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
      }
      return result;
    }

    if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
      logEglError("EGLHelper", "eglMakeCurrent", egl.eglGetError());

      return result;
    }

    result = true;

    return result;
  }

  public final void initialize() {
    egl = ((EGL10)EGLContext.getEGL());

    eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
      throw new RuntimeException("eglGetDisplay failed");
    }

    int[] version = new int[2];
    if (!egl.eglInitialize(eglDisplay, version)) {
      throw new RuntimeException("eglInitialize failed");
    }

    eglConfig = configChooser.chooseConfig(egl, eglDisplay);

    eglContext = contextFactory.createContext(egl, eglDisplay, eglConfig);

    if ((eglContext == null) || (eglContext == EGL10.EGL_NO_CONTEXT)) {
      // Cleared before throwing, so terminate skips destroyContext for a context that was never
      // created.
      eglContext = null;
      throwEglFailure("createContext", egl.eglGetError());
    }

    eglSurface = null;
  }

  public final void finish() {
    destroySurface();
  }

  /**
   * The context is destroyed while the display is still initialized; each field is then set to
   * null, so a second call does nothing.
   */
  public final void terminate() {
    if (eglContext != null) {
      contextFactory.destroyContext(egl, eglDisplay, eglContext);
      eglContext = null;
    }
    if (eglDisplay != null) {
      egl.eglTerminate(eglDisplay);
      eglDisplay = null;
    }
  }

  public final boolean makeCurrent() {
    return egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
  }

  public final boolean hasSurface() {
    return (eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE);
  }
}
