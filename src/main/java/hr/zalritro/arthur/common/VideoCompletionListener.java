/*
 * When playback reaches the end, this logs it and sets the player's state to 2, the same value a
 * pause records.
 */
package hr.zalritro.arthur.common;

import android.media.MediaPlayer;

final class VideoCompletionListener implements MediaPlayer.OnCompletionListener
{
	final VideoPlayerView videoView;

	VideoCompletionListener(VideoPlayerView videoView)
	{
		this.videoView = videoView;
	}

	public final void onCompletion(MediaPlayer mp)
	{
		Logger.logDebug(videoView, "video has ended");
		videoView.state = 2;
	}
}
