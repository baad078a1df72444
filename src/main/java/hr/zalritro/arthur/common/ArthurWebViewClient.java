/*
 * Tracks a NativeWebView's load state and decides which URLs it loads itself. A page start sets
 * state 2 and an error sets 1. A finish sets 0 only when the finished URL would not be overridden.
 */
package hr.zalritro.arthur.common;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ArthurWebViewClient extends WebViewClient
{
	final NativeWebView webView;

	ArthurWebViewClient(NativeWebView webView)
	{
		this.webView = webView;
	}

	public final void onPageFinished(WebView view, String url)
	{
		if (!shouldOverrideUrlLoading(view, url))
			webView.state = 0;
	}

	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		webView.state = 2;
	}

	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		webView.state = 1;
		Logger.logError(description);
	}

	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean result;

		// The base URL always loads in place. With a native id, the native check decides, and its
		// true means allow, so the result is inverted. Otherwise every URL is kept out of the
		// view, and those outside the base URL go to Callback.openUrl.
		if (webView.baseUrl != null && webView.baseUrl.equals(url))
			result = false;
		else if (webView.nativeId != 0L)
			result = !Natives.webViewCheckUrl(url, webView.nativeId);
		else {
			result = true;

			if (webView.baseUrl != null && !url.startsWith(webView.baseUrl))
				Callback.instance().openUrl(url, "");
		}

		return result;
	}
}
