/*
 * Animation listener for ArthurWebView: when the animation ends, the web view is hidden with GONE
 * and its native id set to 0; start and repeat do nothing.
 */
package hr.zalritro.arthur.common;

import android.view.View;
import android.view.animation.Animation;

final class WebAnimationListener implements Animation.AnimationListener {
    final ArthurWebView webView;

    WebAnimationListener(ArthurWebView arthurWebView) {
        this.webView = arthurWebView;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.webView.mWebView.setVisibility(View.GONE);
        this.webView.mWebView.setNativeId(0L);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
