// Stand-in for media3's AudioProcessorChain, which no registry here serves: the processors an audio
// sink runs, and the speed and silence settings it hands them.
package androidx.media3.common.audio;

import androidx.media3.common.PlaybackParameters;

public interface AudioProcessorChain {
    AudioProcessor[] getAudioProcessors();

    PlaybackParameters applyPlaybackParameters(PlaybackParameters playbackParameters);

    boolean applySkipSilenceEnabled(boolean skipSilenceEnabled);

    long getMediaDuration(long playoutDuration);

    long getSkippedOutputFrameCount();
}
