// Stand-in for media3's AudioProcessor, which no registry here serves: the processor interface, the PCM
// format it is configured with, the stream metadata given on flush, and its configuration error.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    /** A PCM format: sample rate, channel count and encoding (android.media.AudioFormat). */
    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;
        public final int bytesPerFrame;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
            this.bytesPerFrame = bytesPerSample(encoding) * channelCount;
        }

        private static int bytesPerSample(int encoding) {
            switch (encoding) {
                case android.media.AudioFormat.ENCODING_PCM_8BIT: return 1;
                case android.media.AudioFormat.ENCODING_PCM_16BIT: return 2;
                case android.media.AudioFormat.ENCODING_PCM_24BIT_PACKED: return 3;
                case android.media.AudioFormat.ENCODING_PCM_32BIT:
                case android.media.AudioFormat.ENCODING_PCM_FLOAT: return 4;
                default: return -1;
            }
        }
    }

    /** What is known of the stream at a flush: the position it restarts from. */
    final class StreamMetadata {
        public static final StreamMetadata DEFAULT = new StreamMetadata(0);

        public final long positionOffsetUs;

        public StreamMetadata(long positionOffsetUs) {
            this.positionOffsetUs = positionOffsetUs;
        }
    }

    final class UnhandledAudioFormatException extends Exception {
        public final AudioFormat inputAudioFormat;

        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat.sampleRate + " Hz, " + inputAudioFormat.channelCount
                    + " channels, encoding " + inputAudioFormat.encoding);
            this.inputAudioFormat = inputAudioFormat;
        }
    }

    long getDurationAfterProcessorApplied(long durationUs);

    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

    boolean isActive();

    void queueInput(ByteBuffer inputBuffer);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    void flush(StreamMetadata streamMetadata);

    void reset();
}
