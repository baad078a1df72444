/*
 * GL renderer callbacks for NativeSurfaceView that tie the GL surface lifecycle to a native
 * window. On creation it reads the location priority from CarLinkManager, reuses a registered
 * window of that kind or creates one, creates native resources, registers the window and attaches
 * the view. Size changes are forwarded, unless car mode has changed, in which case the destroy and
 * create steps are repeated. Destruction clears resources, zeroes the handle and mode, and
 * detaches the view. onDrawFrame only paints; NativeSurfaceView.renderFrame swaps buffers.
 */
package hr.zalritro.arthur.common;

import javax.microedition.khronos.opengles.GL10;
import hr.zalritro.arthur.common.carlink.CarLinkManager;

final class NativeSurfaceRenderer implements MGLSurfaceView.Renderer {
    final NativeSurfaceView surfaceView;

    NativeSurfaceRenderer(NativeSurfaceView nativeSurfaceView) {
        this.surfaceView = nativeSurfaceView;
    }

    @Override
    public final void onDrawFrame() {
        // Nothing is painted between surface destruction and the next creation, while the handle
        // is 0.
        if (this.surfaceView.windowHandle != 0) {
            this.surfaceView.appRunner.paintFrame(this.surfaceView.windowHandle, null);
            CarLinkManager.getInstance().finishFrame();
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 gl10) {
        Logger.logDebug(this, "onSurfaceCreated");
        Logger.logDebug(this, "   Renderer: " + gl10.glGetString(GL10.GL_RENDERER));
        int locationPriority = CarLinkManager.getInstance().getLocationPriority();
        this.surfaceView.carMode = locationPriority;
        // Looks for a window already registered for this kind; 0 means none, so one is created.
        this.surfaceView.windowHandle = NativeContextRegistry.findIdByKind(locationPriority);
        if (this.surfaceView.windowHandle == 0) {
            this.surfaceView.windowHandle = Natives.createWindow(1, this.surfaceView.getWidth(), this.surfaceView.getHeight(), this.surfaceView.getDisplayId(), locationPriority);
            Logger.logDebug(this, "   Created native window: " + this.surfaceView.windowHandle);
        }
        Natives.createResources(this.surfaceView.windowHandle, this.surfaceView.getDisplayId());
        NativeContextRegistry.register(this.surfaceView.windowHandle, this.surfaceView.getContext(), locationPriority);
        this.surfaceView.appRunner.attachView(this.surfaceView);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl10, int width, int height) {
        Logger.logDebug(this, "onSurfaceChanged : " + this.surfaceView.windowHandle + ", " + width + ", " + height);
        // carMode was recorded at creation, so a different priority now means the window is of the
        // wrong kind. It is torn down and rebuilt, and the method returns before sizeChanged.
        if (CarLinkManager.getInstance().getLocationPriority() != this.surfaceView.carMode) {
            Logger.logWarn(this, "onSurfaceChanged: car mode changed");
            onSurfaceDestroyed();
            onSurfaceCreated(gl10);
            return;
        }
        Natives.sizeChanged(this.surfaceView.windowHandle, width, height, this.surfaceView.getDisplayId());
    }

    @Override
    public final void onSurfaceDestroyed() {
        Logger.logDebug(this, "onSurfaceDestroyed: " + this.surfaceView.windowHandle);
        // Only the resources are cleared; the window is neither destroyed nor unregistered here.
        Natives.clearResources(this.surfaceView.windowHandle);
        this.surfaceView.windowHandle = 0;
        this.surfaceView.carMode = 0;
        this.surfaceView.appRunner.detachView(this.surfaceView);
    }
}
