package hr.zalritro.arthur.common;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The web view the engine drives for one display. Links are checked by the engine while the view
 * is shown; once hidden they go out through Callback.openUrl.
 */
public class ArthurWebView implements Loadable
{
	private long mId;
	private int mUsableHeight = 0;
	private final WebLayoutListener mLayoutListener = new WebLayoutListener(this);
	NativeWebView mWebView;

	public ArthurWebView(long id)
	{
		mId = id;
		mWebView = new NativeWebView(NativeContextRegistry.getContext(id), id);
		mWebView.setVisibility(View.GONE);
		mWebView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
		NativeContextRegistry.addView(id, mWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Keeps the page above the soft keyboard: while the visible frame is short by more than a
	 * quarter of the screen, the view takes the visible height.
	 */
	void possiblyResizeChildOfContent()
	{
		Rect frame = new Rect();
		mWebView.getWindowVisibleDisplayFrame(frame);

		if (frame.height() != mUsableHeight) {
			int fullHeight = mWebView.getRootView().getHeight();

			mUsableHeight = frame.height();
			mWebView.getLayoutParams().height = fullHeight - mUsableHeight > fullHeight / 4 ? mUsableHeight
					: ViewGroup.LayoutParams.MATCH_PARENT;
			mWebView.requestLayout();
		}
	}

	public void load(String url)
	{
		mWebView.setBaseUrl(url);
		mWebView.loadUrl(url);
	}

	public void show()
	{
		mWebView.setNativeId(mId);
		mWebView.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		Animation animation = AnimationUtils.loadAnimation(mWebView.getContext(), ResourceIds.blinkAnimation);

		animation.setAnimationListener(new WebAnimationListener(this));
		mWebView.startAnimation(animation);
	}

	public void clear()
	{
		mWebView.stopLoading();
		mWebView.clearView();
		mWebView.state = 0;
	}

	public void destroy()
	{
		mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
		((ViewGroup) mWebView.getParent()).removeView(mWebView);
		mWebView.destroy();
	}

	public void resume()
	{
		mWebView.onResume();
	}

	public void pause()
	{
		mWebView.onPause();
	}

	public int getState()
	{
		return mWebView.state;
	}
}
