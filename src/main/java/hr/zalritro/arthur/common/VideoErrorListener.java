/*
 * Logs media player errors with their codes and sets the player's state to 4. It returns true so
 * the error counts as handled and completion is not reported as well.
 */
package hr.zalritro.arthur.common;

import android.media.MediaPlayer;

final class VideoErrorListener implements MediaPlayer.OnErrorListener
{
	final VideoPlayerView videoView;

	VideoErrorListener(VideoPlayerView videoView)
	{
		this.videoView = videoView;
	}

	public final boolean onError(MediaPlayer mp, int what, int extra)
	{
		Logger.logError(videoView, "onError: " + what + " " + extra);
		videoView.state = 4;
		return true;
	}
}
