/*
 * Starts playback as soon as the video is prepared, logging it and setting the player's state to
 * 3.
 */
package hr.zalritro.arthur.common;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
	final VideoPlayerView videoView;

	VideoPreparedListener(VideoPlayerView videoView)
	{
		this.videoView = videoView;
	}

	public final void onPrepared(MediaPlayer mediaPlayer)
	{
		Logger.logDebug(videoView, "ready to play");
		videoView.start();
		videoView.state = 3;
	}
}
