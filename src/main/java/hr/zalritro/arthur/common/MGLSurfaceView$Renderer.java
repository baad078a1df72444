package hr.zalritro.arthur.common;

import javax.microedition.khronos.opengles.GL10;

/**
 * Called by MGLSurfaceView; onDrawFrame runs from swapBuffers after makeCurrent.
 */
public interface MGLSurfaceView$Renderer
{
	void onDrawFrame();
	void onSurfaceCreated(GL10 gl);
	void onSurfaceChanged(GL10 gl, int width, int height);
	void onSurfaceDestroyed();
}
