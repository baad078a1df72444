/*
 * Software-rendered FrameTarget. Native code paints into an RGB_565 Bitmap the size of the
 * surface, and the bitmap is then drawn onto the SurfaceView canvas. Surface callbacks drive the
 * lifecycle: surfaceCreated takes the AppRunner and creates and registers a native window;
 * surfaceChanged reallocates the bitmap, attaches or switches the view and flags a resize;
 * surfaceDestroyed detaches the view and destroys the window. AppRunner then calls isReady and
 * renderFrame on each tick, while key and touch events go straight to the native window.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class BitmapSurfaceView extends SurfaceView implements SurfaceHolder.Callback, FrameTarget {
    private AppRunner appRunner;
    /**
     * Recreated at surface size on each surfaceChanged; native painting writes its pixels.
     */
    private Bitmap frameBitmap;
    private SurfaceHolder holder;
    /**
     * Set by surfaceChanged so the next isReady sends the new size to native code once.
     */
    private boolean needsResize;
    private TouchEventHandler touchHandler = null;
    /**
     * 0 means no native window; set in surfaceCreated and cleared in surfaceDestroyed.
     */
    private long windowHandle = 0;

    public BitmapSurfaceView(Context context) {
        super(context);
        this.frameBitmap = null;
        this.touchHandler = new TouchEventHandler();
        this.needsResize = false;
        Logger.logDebug("Create DpAppView");
        this.holder = getHolder();
        this.holder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Creates the bitmap from the current size if it is missing. Not ready while the runner has no
     * views or either dimension is 0, so AppRunner polls again in 16 ms. A pending resize reaches
     * native code here, on the frame thread.
     */
    @Override
    public final boolean isReady() {
        int width = getWidth();
        int height = getHeight();
        if (this.frameBitmap == null) {
            this.frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        if (this.appRunner.hasNoViews() || width == 0 || height == 0) {
            return false;
        }
        if (this.needsResize) {
            Natives.sizeChanged(this.windowHandle, width, height, App.getScreenDpi(this));
        }
        this.needsResize = false;
        return true;
    }

    /**
     * Draws only when the surface is valid and native code prepared a frame: the native paint
     * fills the bitmap, which is drawn at the origin. Always returns false.
     */
    @Override
    public final boolean renderFrame() {
        if (getHolder().getSurface().isValid() && this.appRunner.prepareFrame(this.windowHandle)) {
            this.appRunner.paintFrame(this.windowHandle, this.frameBitmap);
            Canvas canvas = null;
            try {
                canvas = this.holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawBitmap(this.frameBitmap, 0.0f, 0.0f, null);
                }
            } finally {
                // A locked canvas is posted even if drawing throws, so the surface is not left
                // locked.
                if (canvas != null) {
                    this.holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        return false;
    }

    /**
     * Delete is sent as 8, and back, menu and search keep their Android codes. Other printable
     * keys are sent as their Unicode character; non-printable ones return false and are left to
     * Android.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            keyCode = 8;
        } else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SEARCH) {
            if (keyEvent.isPrintingKey()) {
                keyCode = keyEvent.getUnicodeChar();
            } else {
                return false;
            }
        }
        return Natives.key(this.windowHandle, keyCode, keyEvent.getMetaState(), true);
    }

    /**
     * Same mapping as onKeyDown, reported as a release.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            keyCode = 8;
        } else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SEARCH) {
            if (keyEvent.isPrintingKey()) {
                keyCode = keyEvent.getUnicodeChar();
            } else {
                return false;
            }
        }
        return Natives.key(this.windowHandle, keyCode, keyEvent.getMetaState(), false);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        return this.touchHandler.sendTouchEvent(this.windowHandle, motionEvent);
    }

    /**
     * The first view attaches, and a view arriving while another is attached switches instead. The
     * resize flag is set after attaching, so the first isReady forwards the size.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.logDebug("surfaceChanged");
        this.frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        if (this.appRunner.hasNoViews()) {
            this.appRunner.attachView(this);
        } else {
            this.appRunner.switchView(this);
        }
        this.needsResize = true;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.logDebug("surfaceCreated");
        surfaceHolder.setKeepScreenOn(true);
        this.appRunner = AppRunner.getInstance();
        // A window is created only when no handle is held; surfaceDestroyed clears the handle, so
        // a new surface gets a new window.
        if (this.windowHandle == 0) {
            this.windowHandle = Natives.createWindow(0, surfaceHolder.getSurfaceFrame().width(), surfaceHolder.getSurfaceFrame().height(), App.getScreenDpi(this), 31);
            NativeContextRegistry.register(this.windowHandle, getContext(), 31);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.logDebug("surfaceDestroyed");
        surfaceHolder.setKeepScreenOn(false);
        // Detaching first removes this view's pending frame, so no frame reaches a window that is
        // about to be destroyed.
        this.appRunner.detachView(this);
        Natives.destroyWindow(this.windowHandle);
        NativeContextRegistry.unregister(this.windowHandle);
        this.windowHandle = 0;
    }
}
