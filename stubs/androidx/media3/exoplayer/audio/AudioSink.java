// Stand-in for media3's AudioSink, which no registry here serves: format support and tunneling, the
// track configuration and the error types.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;

public interface AudioSink {
    /** Format support levels: the sink cannot play it, needs it converted, or plays it directly. */
    int SINK_FORMAT_UNSUPPORTED = 0;
    int SINK_FORMAT_SUPPORTED_WITH_TRANSCODING = 1;
    int SINK_FORMAT_SUPPORTED_DIRECTLY = 2;

    boolean supportsFormat(Format format);

    int getFormatSupport(Format format);

    void enableTunnelingV21();

    void disableTunneling();

    final class AudioTrackConfig {
        public final int encoding;
        public final int sampleRate;
        public final int channelConfig;
        public final boolean tunneling;
        public final boolean offload;
        public final int bufferSize;

        public AudioTrackConfig(int encoding, int sampleRate, int channelConfig, boolean tunneling, boolean offload, int bufferSize) {
            this.encoding = encoding;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.tunneling = tunneling;
            this.offload = offload;
            this.bufferSize = bufferSize;
        }
    }

    final class UnexpectedDiscontinuityException extends Exception {
        public final long actualPresentationTimeUs;
        public final long expectedPresentationTimeUs;

        public UnexpectedDiscontinuityException(long actualPresentationTimeUs, long expectedPresentationTimeUs) {
            super("Unexpected audio track timestamp discontinuity: expected " + expectedPresentationTimeUs
                    + ", got " + actualPresentationTimeUs);
            this.actualPresentationTimeUs = actualPresentationTimeUs;
            this.expectedPresentationTimeUs = expectedPresentationTimeUs;
        }
    }
}
