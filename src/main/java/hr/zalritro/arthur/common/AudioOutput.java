/*
 * Wraps one AudioTrack for streamed PCM playback that holds audio focus. A track is either built
 * in stream mode with four times the platform minimum buffer or passed in ready-made. start
 * requests transient, may-duck focus and plays. writeSamples pushes bytes while the track plays
 * and counts them. drainAndStop pads with silence, waits until the playback head reaches the
 * written frames, then stops and gives up focus. playOnce runs that whole cycle for a single
 * buffer. start, writeSamples and playOnce back off while a call or car link driving mode is
 * active, and three CarLinkManager flags each disable start, writing or draining.
 */
package hr.zalritro.arthur.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import hr.zalritro.arthur.common.carlink.CarLinkManager;

import java.util.Arrays;

final class AudioOutput implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    /**
     * Size handed to the track; drainAndStop pads short streams up to it.
     */
    private int bufferSize;
    /**
     * Bytes written since the last drain; drainAndStop resets it to 0.
     */
    private int bytesWritten = 0;
    private final int streamType;
    private final AudioTrack track;

    public AudioOutput(AudioManager audioManager, int streamType, int bitsPerSample, int sampleRateHz, int channels) {
        this.streamType = streamType;
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // Same sizing as the static getBufferSize, so the padding target matches the track's
        // buffer.
        this.bufferSize = getBufferSize(bitsPerSample, sampleRateHz, channels);
        this.track = new AudioTrack(this.streamType, sampleRateHz, channelConfig, encoding, this.bufferSize, AudioTrack.MODE_STREAM);
        this.audioManager = audioManager;
    }

    /**
     * Wraps an existing track; bufferSize stays 0, so drainAndStop never pads it with silence.
     */
    public AudioOutput(AudioManager audioManager, AudioTrack track) {
        this.audioManager = audioManager;
        this.streamType = track.getStreamType();
        this.track = track;
    }

    /**
     * Four times the platform minimum; for example, a minimum of 3528 gives 14112. Negative error
     * codes stay negative after multiplying and fall back to 4096.
     */
    public static int getBufferSize(int bitsPerSample, int sampleRateHz, int channels) {
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRateHz, channelConfig, encoding) * 4;
        return bufferSize < 0 ? 4096 : bufferSize;
    }

    /**
     * Starts the sound broadcast before asking for focus and returns the raw request result.
     */
    private int requestFocus() {
        ForYouBroadcasts.startSoundBroadcast();
        return this.audioManager.requestAudioFocus(this, this.track.getStreamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    private void abandonFocus() {
        ForYouBroadcasts.stopSoundBroadcast();
        this.audioManager.abandonAudioFocus(this);
    }

    /**
     * Car link driving mode counts the same as a phone call.
     */
    private boolean isCallActive() {
        return CarLinkManager.getInstance().isCarLinkDrivingMode() || this.audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Does nothing while a call is active or flag A is set.
     */
    public final void start() {
        if (!isCallActive()) {
            if (!CarLinkManager.getInstance().isCarLinkFlagA()) {
                // The track plays only if focus is granted.
                if (requestFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    this.track.play();
                } else {
                    // A refused request still stops the sound broadcast that requestFocus started.
                    abandonFocus();
                }
            }
        }
    }

    /**
     * Samples are dropped silently unless flag B is clear and the track is playing; a call that
     * starts mid-stream drains and stops the track instead of writing.
     */
    public final void writeSamples(byte[] samples) {
        if (!CarLinkManager.getInstance().isCarLinkFlagB() && this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            if (isCallActive()) {
                drainAndStop();
                return;
            }
            try {
                // Counted before the write, so bytes from a write that throws are still included.
                this.bytesWritten += samples.length;
                this.track.write(samples, 0, samples.length);
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Waits for queued audio to finish, then stops; does nothing unless flag C is clear and the
     * track is playing.
     */
    public final void drainAndStop() {
        if (!CarLinkManager.getInstance().isCarLinkFlagC()) {
            if (this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    // A stream shorter than the buffer is padded with zero bytes, and the count is
                    // then set to the buffer size; for example, 4000 bytes written into 14112 adds
                    // 10112 zeros.
                    if (this.bufferSize > this.bytesWritten) {
                        byte[] silence = new byte[(this.bufferSize - this.bytesWritten)];
                        Arrays.fill(silence, (byte) 0);
                        this.track.write(silence, 0, silence.length);
                        this.bytesWritten = this.bufferSize;
                    }
                    int targetPosition = this.bytesWritten;
                    int bytesPerSample = 2;
                    switch (this.track.getAudioFormat()) {
                        case AudioFormat.ENCODING_PCM_16BIT:
                            bytesPerSample = 2;
                            break;
                        case AudioFormat.ENCODING_PCM_8BIT:
                            bytesPerSample = 1;
                            break;
                        default:
                            bytesPerSample = -1;
                            break;
                    }
                    // Converts bytes to frames: 14112 bytes of 16-bit stereo gives 14112 / (2 * 2)
                    // = 3528 frames.
                    targetPosition /= bytesPerSample * this.track.getChannelCount();
                    int lastPosition = -1;
                    long stalledMs = 0;
                    while (true) {
                        int playbackHeadPosition = this.track.getPlaybackHeadPosition();
                        if (playbackHeadPosition < targetPosition && this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            // Sleeps for the estimated time left, but at least 20 ms; for example,
                            // 1764 frames left at 44100 Hz gives 40 ms.
                            long sleepMs = Math.max(20L, (targetPosition - playbackHeadPosition) * 1000 / this.track.getSampleRate());
                            // Sleep time adds up only while the head has not moved since the last
                            // check. Past 2000 ms the wait gives up, and any movement resets the
                            // total.
                            if (playbackHeadPosition == lastPosition) {
                                stalledMs += sleepMs;
                                if (stalledMs > 2000) {
                                    Logger.logError("Waited too long for audio to play");
                                    break;
                                }
                            } else {
                                stalledMs = 0;
                            }
                            SystemClock.sleep(sleepMs);
                            lastPosition = playbackHeadPosition;
                        } else {
                            break;
                        }
                    }
                    // The count is reset and the track stopped even when the wait gave up.
                    this.bytesWritten = 0;
                    this.track.stop();
                } catch (IllegalStateException e2) {
                }
                // Focus is given up only on the path where the track was playing.
                abandonFocus();
            }
        }
        CarLinkManager.getInstance();
    }

    /**
     * Plays one buffer in one call: play, write, stop. The focus result is ignored, and nothing
     * happens during a call or before the track is initialized.
     */
    final void playOnce(byte[] samples) {
        if (!isCallActive() && this.track.getState() == AudioTrack.STATE_INITIALIZED) {
            requestFocus();
            try {
                this.track.play();
                this.track.write(samples, 0, samples.length);
                this.track.stop();
            } catch (IllegalStateException e) {
            }
            abandonFocus();
        }
    }

    public final void release() {
        this.track.release();
    }

    /**
     * Focus changes are only logged; playback is not paused or ducked here.
     */
    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Logger.logDebug(this, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Logger.logDebug(this, "AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Logger.logDebug(this, "AUDIOFOCUS_LOSS - stopping the play");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Logger.logDebug(this, "AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Logger.logDebug(this, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Logger.logDebug(this, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            default:
                break;
        }
    }
}
