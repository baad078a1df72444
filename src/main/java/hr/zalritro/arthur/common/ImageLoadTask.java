/*
 * Downloads a bitmap from a URL on a background thread and shows it in an AsyncImageView. It
 * records the outcome in the view's state field: 2 on success, 4 when nothing was decoded, and 0
 * if cancelled.
 */
package hr.zalritro.arthur.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import java.io.InputStream;
import java.net.URL;

final class ImageLoadTask extends AsyncTask<String, Void, Bitmap>
{
	final AsyncImageView view;

	ImageLoadTask(AsyncImageView view)
	{
		this.view = view;
	}

	/**
	 * Only the first parameter is used. Any failure, including a malformed URL or a network error,
	 * is logged and yields null.
	 */
	private Bitmap loadBitmap(String... params)
	{
		String url = params[0];
		Bitmap result = null;

		try {
			URL img_value = new URL(url);

			try (InputStream stream = img_value.openStream()) {
				result = BitmapFactory.decodeStream(stream);
			}
		}
		catch (Exception err) {
			Logger.logError(this, "Error loading image", err);
		}

		return result;
	}

	protected final Bitmap doInBackground(String... params)
	{
		return loadBitmap(params);
	}

	protected final void onCancelled()
	{
		view.state = 0;
	}

	protected final void onPostExecute(Bitmap result)
	{
		if (result != null) {
			view.setImageBitmap(result);
			view.setVisibility(View.VISIBLE);
			view.state = 2;
		}
		else {
			view.setImageDrawable(null);
			view.state = 4;
		}
	}
}
