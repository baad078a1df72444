/*
 * A SurfaceView that drives an EGL context by hand through EglHelper and hands the context's GL10
 * to a Renderer. Surface callbacks set up and tear down EGL: surfaceCreated initializes it and
 * creates the window surface. surfaceChanged retries creation if needed before passing the size
 * on, and surfaceDestroyed finishes and terminates EGL. Frames are drawn only when swapBuffers is
 * called, which makes the context current, calls onDrawFrame and swaps.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL10;

public class MGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
 
	private Renderer renderer;
	private GL10 gl = null;
	
	private EglHelper eglHelper = new EglHelper();
	
	public MGLSurfaceView(Context context) {
		super(context);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	}
	
	protected void finalize () throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Must run before the surface callbacks, which call the renderer with no null check. It also
	 * starts the helper.
	 */
	public final void setRenderer(Renderer renderer)
	{
		eglHelper.start();
		this.renderer = renderer;
	}

	public final void setAdaptiveConfigChooser() {
		eglHelper.setConfigChooser(new AdaptiveConfigChooser());
	}
	
	public final void swapBuffers()
	{
		// Returns quietly when there is no context or surface to draw into.
		if (eglHelper.eglContext == null || eglHelper.eglContext == EGL10.EGL_NO_CONTEXT)
			return;
		if (eglHelper.eglSurface == null || eglHelper.eglSurface == EGL10.EGL_NO_SURFACE)
			return;
			
		if (!eglHelper.makeCurrent())
			EglHelper.logEglError("MGLSurfaceView", "eglMakeCurrent", eglHelper.egl.eglGetError());
		
		renderer.onDrawFrame();
		
		// A successful swap maps to EGL_SUCCESS, so that case does nothing. Other values come from
		// eglGetError.
		int error = eglHelper.egl.eglSwapBuffers(eglHelper.eglDisplay, eglHelper.eglSurface) ? EGL10.EGL_SUCCESS : eglHelper.egl.eglGetError();
		
		switch (error) {
		case EGL10.EGL_SUCCESS:
			break;
		// A lost context makes the view release the helper's EGL state through finish and
		// terminate.
		case EGL11.EGL_CONTEXT_LOST:
			Log.i("zalritro", "egl context lost tid=" + getId());
			
			eglHelper.finish();
			eglHelper.terminate();
			break;
		default:
			EglHelper.logEglError("MGLSurfaceView", "eglSwapBuffers", error);
			break;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If surfaceCreated failed or was never seen, creation is tried again here. The renderer
		// is told of the size only when a valid surface exists.
		if (!eglHelper.hasSurface())
			surfaceCreated(holder);
		
		if (!eglHelper.hasSurface()) {
    		Log.e("MGLSurfaceView", "surfaceChanged - surface is not valid");
    		return;
    	}
		
		renderer.onSurfaceChanged(gl, w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		eglHelper.initialize();
		gl = (GL10) eglHelper.eglContext.getGL();
		 
		if (eglHelper.createSurface(holder)) {
    		renderer.onSurfaceCreated(gl);
    	}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Renderer cleanup runs with the context current so it can free GL objects; terminate runs
		// either way.
		if(eglHelper.hasSurface()) {
    		eglHelper.makeCurrent();
    		renderer.onSurfaceDestroyed();


    		eglHelper.finish();
    	}

		eglHelper.terminate();
		
    	gl = null;	
	}

	public interface Renderer
	{
		void onDrawFrame();
		void onSurfaceCreated(GL10 gl);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onSurfaceDestroyed();
	}
}
