/*
 * Lifecycle listener that holds ArthurMediaView through a weak reference, so the registration does
 * not keep the view alive. On foreground it resumes playback when the frame is visible and status
 * is at least 2. Once the view is collected, or on any background event, it removes itself from
 * NativeContextRegistry.
 */
package hr.zalritro.arthur.common;

import android.view.View;

import java.lang.ref.WeakReference;

final class WeakMediaCallback implements LifecycleListener {
    final WeakReference<ArthurMediaView> viewRef;

    public WeakMediaCallback(ArthurMediaView arthurMediaView) {
        this.viewRef = new WeakReference(arthurMediaView);
    }

    @Override
    public final void onForeground() {
        ArthurMediaView arthurMediaView = this.viewRef.get();
        if (arthurMediaView == null) {
            NativeContextRegistry.removeListener(this);
        } else if (arthurMediaView.mFrame.getVisibility() == View.VISIBLE && arthurMediaView.status() >= 2) {
            arthurMediaView.play();
        }
    }

    @Override
    public final void onBackground() {
        NativeContextRegistry.removeListener(this);
    }
}
