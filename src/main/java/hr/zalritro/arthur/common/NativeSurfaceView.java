/*
 * GL-backed FrameTarget whose native window handle is managed by NativeSurfaceRenderer. AppRunner
 * polls isReady, then renderFrame prepares a native frame and swaps buffers when one was prepared;
 * painting happens in the renderer's onDrawFrame. Key codes are remapped by CarLinkManager and
 * filtered, and touches are forwarded. All input is ignored while the handle is 0.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import hr.zalritro.arthur.common.carlink.CarLinkManager;

public final class NativeSurfaceView extends MGLSurfaceView implements FrameTarget {
    protected final AppRunner appRunner;
    protected TouchEventHandler touchHandler;
    /**
     * Written by NativeSurfaceRenderer; 0 while no window exists.
     */
    protected long windowHandle;
    /**
     * Location priority in force when the window was made; the renderer compares against it to
     * detect a change.
     */
    int carMode;

    public NativeSurfaceView(Context context) {
        super(context);
        this.windowHandle = 0L;
        this.touchHandler = new TouchEventHandler();
        this.appRunner = AppRunner.getInstance();
        setAdaptiveConfigChooser();
        setRenderer(new NativeSurfaceRenderer(this));
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Car link mode when it is non-zero, otherwise the screen dpi; passed to native code where
     * BitmapSurfaceView passes the dpi.
     */
    public final int getDisplayId() {
        int carLinkMode = CarLinkManager.getInstance().getCarLinkMode();
        if (carLinkMode == 0) {
            return App.getScreenDpi(this);
        }
        return carLinkMode;
    }

    @Override
    public final boolean isReady() {
        return windowHandle != 0 && getWidth() != 0 && getHeight() != 0;
    }

    @Override
    public final boolean renderFrame() {
        if (this.windowHandle == 0) {
            Logger.logWarn(this, "screen was destroyed");
        } else if (this.appRunner.prepareFrame(this.windowHandle)) {
            swapBuffers();
        }
        return false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (this.windowHandle == 0) {
            return false;
        }
        int mapKey = CarLinkManager.getInstance().mapKey(keyCode);
        // -1 consumes the key without reaching native code, so Android does not act on it either.
        if (mapKey == -1) {
            return true;
        }
        boolean forward;
        // Media and volume keys return false on key down so the system handles them; onKeyUp does
        // not filter them, so their releases still reach Natives.key.
        switch (mapKey) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
            case KeyEvent.KEYCODE_MEDIA_EJECT:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
            case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                forward = false;
                break;
            default:
                forward = true;
                break;
        }
        if (!forward) {
            return false;
        }
        // Unlike BitmapSurfaceView, non-printable keys are still forwarded, with their mapped
        // code.
        switch (mapKey) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_DEL:
                mapKey = 8;
                break;
            default:
                if (keyEvent.isPrintingKey()) {
                    mapKey = keyEvent.getUnicodeChar();
                    break;
                }
                break;
        }
        return Natives.key(this.windowHandle, mapKey, keyEvent.getMetaState(), true);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (this.windowHandle == 0) {
            return false;
        }
        int mapKey = CarLinkManager.getInstance().mapKey(keyCode);
        if (mapKey == -1) {
            return true;
        }
        switch (mapKey) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_DEL:
                mapKey = 8;
                break;
            default:
                if (keyEvent.isPrintingKey()) {
                    mapKey = keyEvent.getUnicodeChar();
                    break;
                }
                break;
        }
        return Natives.key(this.windowHandle, mapKey, keyEvent.getMetaState(), false);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.windowHandle == 0) {
            // With no window, touches are not consumed.
            return false;
        }
        return this.touchHandler.sendTouchEvent(this.windowHandle, motionEvent);
    }
}
