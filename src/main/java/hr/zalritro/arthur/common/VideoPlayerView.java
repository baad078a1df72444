/*
 * Video view driven through the Loadable interface, with an integer state the listeners update.
 * The values are 0 cleared, 1 loading, 3 playing after prepare or resume, 2 paused or ended, and 4
 * error. It starts invisible and on top of other surfaces. It forwards the back key to native code
 * under its session id.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

final class VideoPlayerView extends VideoView implements Loadable
{
	public int state = 0;
	private long sessionId;

	public VideoPlayerView(Context context, long sid)
	{
		super(context);

		setVisibility(View.INVISIBLE);
		setZOrderOnTop(true);

		this.sessionId = sid;
		setOnCompletionListener(new VideoCompletionListener(this));
		setOnErrorListener(new VideoErrorListener(this));
		setOnPreparedListener(new VideoPreparedListener(this));
	}

	public final void show()
	{
		setVisibility(View.VISIBLE);
	}

	public final void load(String url)
	{
		if (isPlaying())
			stopPlayback();

		state = 1;
		setVideoPath(url);
	}

	public final void hide()
	{
		if (isPlaying())
			stopPlayback();

		setVisibility(View.INVISIBLE);
	}

	public final void resume()
	{
		state = 3;

		if (!isPlaying())
			start();
	}

	public final void clear()
	{
		state = 0;

		if (isPlaying())
			stopPlayback();
	}

	public final void destroy()
	{
		// Pauses and rewinds to the start where seeking back is allowed; the player is not stopped
		// or released here.
		pause();

		if (canSeekBackward())
			seekTo(0);
	}

	public final int getState()
	{
		return state;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;

		// A back key down is consumed whatever native code returns, while a back key up returns
		// native's result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			NativeContextRegistry.sendKeyDown(this.sessionId, keyCode, event);
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return keyCode == KeyEvent.KEYCODE_BACK ? NativeContextRegistry.sendKeyUp(this.sessionId, keyCode,
				event) : super.onKeyUp(keyCode, event);
	}

	public final void pause()
	{
		// The state changes to 2 only when a pause actually happens; otherwise it is left as it
		// was.
		if (isPlaying() && canPause()) {
			super.pause();
			state = 2;
		}
	}
}
