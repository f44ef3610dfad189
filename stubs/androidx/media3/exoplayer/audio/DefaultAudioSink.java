// Stand-in for media3's DefaultAudioSink, which no registry here serves: only its default processor
// chain (the given processors, then silence skipping).
package androidx.media3.exoplayer.audio;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessorChain;

public final class DefaultAudioSink {
    private DefaultAudioSink() {}

    public static class DefaultAudioProcessorChain implements AudioProcessorChain {
        public final AudioProcessor[] processors;
        public final SilenceSkippingAudioProcessor silence = new SilenceSkippingAudioProcessor();
        private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;

        public DefaultAudioProcessorChain(AudioProcessor... audioProcessors) {
            processors = new AudioProcessor[audioProcessors.length + 1];
            System.arraycopy(audioProcessors, 0, processors, 0, audioProcessors.length);
            processors[audioProcessors.length] = silence;
        }

        @Override
        public AudioProcessor[] getAudioProcessors() {
            return processors;
        }

        @Override
        public PlaybackParameters applyPlaybackParameters(PlaybackParameters playbackParameters) {
            this.playbackParameters = playbackParameters;
            return playbackParameters;
        }

        @Override
        public boolean applySkipSilenceEnabled(boolean skipSilenceEnabled) {
            silence.enabled = skipSilenceEnabled;
            return skipSilenceEnabled;
        }

        @Override
        public long getMediaDuration(long playoutDuration) {
            return (long) (playoutDuration * (double) playbackParameters.speed);
        }

        @Override
        public long getSkippedOutputFrameCount() {
            return silence.skippedFrames;
        }
    }
}
