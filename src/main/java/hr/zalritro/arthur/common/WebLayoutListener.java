/*
 * Global layout listener that asks ArthurWebView to recheck its child-of-content size on every
 * layout pass of the tree.
 */
package hr.zalritro.arthur.common;

import android.view.ViewTreeObserver;

final class WebLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ArthurWebView webView;

    WebLayoutListener(ArthurWebView arthurWebView) {
        this.webView = arthurWebView;
    }

    @Override
    public final void onGlobalLayout() {
        this.webView.possiblyResizeChildOfContent();
    }
}
