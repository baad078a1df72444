/*
 * A WebView tied to one engine view id: it runs JavaScript, draws scrollbars inside the content,
 * routes navigation through ArthurWebViewClient and hands the Back key to the engine instead of
 * letting the page handle it.
 */
package hr.zalritro.arthur.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

final class NativeWebView extends WebView
{
	/**
	 * ArthurWebView.getState reads this value and its clear resets it to 0.
	 */
	public int state = 0;
	String baseUrl;
	long nativeId;
	private long viewId;

	@SuppressLint("SetJavaScriptEnabled")
	public NativeWebView(Context context, long viewId)
	{
		super(context);

		this.viewId = viewId;
		getSettings().setJavaScriptEnabled(true);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setWebViewClient(new ArthurWebViewClient(this));
	}

	public final void setNativeId(long id)
	{
		this.nativeId = id;
	}

	public final void setBaseUrl(String url)
	{
		this.baseUrl = url;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;

		// Back goes to the engine under viewId on both down and up, so the WebView's own back
		// handling is never reached for that key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			NativeContextRegistry.sendKeyDown(this.viewId, keyCode, event);
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return keyCode == KeyEvent.KEYCODE_BACK ? NativeContextRegistry.sendKeyUp(this.viewId, keyCode,
				event) : super.onKeyUp(keyCode, event);
	}
}
