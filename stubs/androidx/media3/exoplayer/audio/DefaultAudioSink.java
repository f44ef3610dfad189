// Stand-in for media3's DefaultAudioSink, which no registry here serves: its builder, which keeps the
// processors given to it, a sink that takes PCM only and plays nothing, and its default processor chain
// (the given processors, then silence skipping).
package androidx.media3.exoplayer.audio;

import android.content.Context;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessorChain;

public final class DefaultAudioSink implements AudioSink {
    public final AudioProcessorChain audioProcessorChain;
    private boolean tunneling;

    private DefaultAudioSink(AudioProcessor[] audioProcessors) {
        audioProcessorChain = new DefaultAudioProcessorChain(audioProcessors);
    }

    @Override
    public boolean supportsFormat(Format format) {
        return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public int getFormatSupport(Format format) {
        // Only the "audio/raw" type passes, and it always counts as directly supported; media3's
        // sink also checks the PCM encoding and can accept some compressed audio through offload
        // or passthrough.
        return "audio/raw".equals(format.sampleMimeType) ? SINK_FORMAT_SUPPORTED_DIRECTLY : SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public void enableTunnelingV21() {
        tunneling = true;
    }

    @Override
    public void disableTunneling() {
        tunneling = false;
    }

    public static final class Builder {
        private AudioProcessor[] audioProcessors = new AudioProcessor[0];

        public Builder(Context context) {}

        public Builder setEnableFloatOutput(boolean enableFloatOutput) {
            return this;
        }

        public Builder setEnableAudioTrackPlaybackParams(boolean enableAudioTrackPlaybackParams) {
            return this;
        }

        public Builder setAudioProcessors(AudioProcessor[] audioProcessors) {
            this.audioProcessors = audioProcessors;
            return this;
        }

        public DefaultAudioSink build() {
            return new DefaultAudioSink(audioProcessors);
        }
    }

    public static class DefaultAudioProcessorChain implements AudioProcessorChain {
        public final AudioProcessor[] processors;
        public final SilenceSkippingAudioProcessor silence = new SilenceSkippingAudioProcessor();
        private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;

        /**
         * media3's chain appends both a silence skipper and a Sonic processor; this stub appends
         * only the silence skipper, so speed changes alter no audio.
         */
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
