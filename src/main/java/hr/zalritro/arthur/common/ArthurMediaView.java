package hr.zalritro.arthur.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The media view the engine drives for one display: a video or an image in one frame.
 */
public class ArthurMediaView
{
	FrameLayout mFrame;
	private VideoPlayerView mVideo;
	private AsyncImageView mImage;
	private Loadable mMedia;

	public ArthurMediaView(long id)
	{
		Context ctx = NativeContextRegistry.getContext(id);

		mFrame = new FrameLayout(ctx);
		mFrame.setVisibility(View.GONE);
		mVideo = new VideoPlayerView(ctx, id);
		mImage = new AsyncImageView(ctx, id);
		mMedia = mImage;
		mFrame.addView(mVideo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mFrame.addView(mImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		NativeContextRegistry.addView(id, mFrame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void load(String url, boolean video)
	{
		mMedia.hide();
		mMedia = video ? mVideo : mImage;
		mMedia.load(url);
	}

	public void show()
	{
		mFrame.setVisibility(View.VISIBLE);
		mMedia.show();
	}

	public void hide()
	{
		mMedia.hide();
		mFrame.setVisibility(View.GONE);
	}

	public void play()
	{
		mMedia.resume();
	}

	/**
	 * Media paused once the app has gone to the background plays again when it returns; the
	 * callback sees one backgrounding at most, so a pause while in the foreground stays.
	 */
	public void pause()
	{
		mMedia.pause();
		NativeContextRegistry.addListener(new WeakMediaCallback(this));
	}

	public int status()
	{
		return mMedia.getState();
	}

	public void destroy()
	{
		mMedia.clear();
		((ViewGroup) mFrame.getParent()).removeView(mFrame);
	}
}
