package hr.zalritro.arthur.common.carlink;

import android.location.Location;

/**
 * Stand-in for the car head-unit link layer (Bosch, Harman, WebLink, MirrorLink, Pioneer), whose
 * devices are not present here. It reports no car link: no feature supported or connected, key
 * codes passed through unchanged, no external location and the phone's own display mode.
 */
public final class CarLinkManager {

    private static final CarLinkManager instance = new CarLinkManager();

    // The window kind of the phone's own screen, the one BitmapSurfaceView registers.
    private static final int PHONE_WINDOW_KIND = 31;

    public static CarLinkManager getInstance() {
        return instance;
    }

    public static boolean isCarLinkActive() {
        return false;
    }

    public boolean hasCarLink() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    // Feature indices: 0 bosch, 1 harman, 2 weblink, 3 mirrorlink, 4 pioneer.
    public boolean hasFeature(int feature) {
        return false;
    }

    public boolean isSupported(int feature) {
        return false;
    }

    public boolean isCarLinkDrivingMode() {
        return false;
    }

    public boolean isCarLinkFlagA() {
        return false;
    }

    public boolean isCarLinkFlagB() {
        return false;
    }

    public boolean isCarLinkFlagC() {
        return false;
    }

    public boolean isExternalSourceConnected() {
        return false;
    }

    public Location getExternalLocation() {
        return null;
    }

    public int mapKey(int keyCode) {
        return keyCode;
    }

    // 0 is the phone's own display: the view passes its screen DPI instead.
    public int getCarLinkMode() {
        return 0;
    }

    public int getLocationPriority() {
        return PHONE_WINDOW_KIND;
    }

    // With no head unit there is nothing to start, pause, stop, release or draw to.
    public void initialize() {
    }

    public void initCarLink() {
    }

    public void pauseCarLink() {
    }

    public void stopCarLink() {
    }

    public void releaseCarLink() {
    }

    public void attachSurface() {
    }

    public void finishFrame() {
    }

    public void onSplashFinished() {
    }

    public void prepareForPopup() {
    }
}
