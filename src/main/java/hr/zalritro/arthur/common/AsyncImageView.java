/*
 * An ImageView that loads an image from a URL through ImageLoadTask and passes the back key to
 * NativeContextRegistry under its requestId. It starts invisible and show makes it visible. Both
 * hide and clear cancel any running task; hide also makes the view invisible, while clear removes
 * the drawable. state becomes 1 whenever a load starts and is read through getState.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

final class AsyncImageView extends ImageView implements Loadable {
	private ImageLoadTask loadTask;
	public int state = 0;
	public long requestId;

	public AsyncImageView(Context context, long requestId) {
		super(context);
		setVisibility(View.INVISIBLE);
		this.requestId = requestId;
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void load(String url) {
		// A task starts only when there is none, the last one finished, or it was cancelled. A
		// load call made while a task is pending or running is ignored, and its URL is dropped.
		if ((loadTask == null) || (loadTask.getStatus() == AsyncTask.Status.FINISHED) || (loadTask.isCancelled())) {
			state = 1;
			loadTask = new ImageLoadTask(this);
			loadTask.execute(new String[]{url});
		}
	}

	@Override
	public void hide() {
		if (loadTask != null) loadTask.cancel(true);
		setVisibility(View.INVISIBLE);
	}

	@Override
	public final void clear() {
		if (loadTask != null) loadTask.cancel(true);
		setImageDrawable(null);
	}

	@Override
	public void destroy() {
	}

	@Override
	public final int getState() {
		return state;
	}

	@Override
	public final void resume() {
	}

	@Override
	public final void pause() {
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key goes to NativeContextRegistry. Key down is always reported as handled, while
		// key up returns the registry's result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			NativeContextRegistry.sendKeyDown(requestId, keyCode, event);
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_BACK) ? NativeContextRegistry.sendKeyUp(requestId, keyCode, event) : super.onKeyUp(keyCode, event);
	}
}
