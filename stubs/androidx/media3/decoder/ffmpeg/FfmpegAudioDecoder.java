// Stand-in for media3's ffmpeg audio decoder, which no registry here serves: no native library is
// loaded here, so building one always fails with FfmpegDecoderException, as the extension does when
// its library is missing.
package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

public final class FfmpegAudioDecoder {
    public FfmpegAudioDecoder(Format format, int numInputBuffers, int numOutputBuffers, int initialInputBufferSize,
            boolean outputFloat) throws FfmpegDecoderException {
        if (!FfmpegLibrary.isAvailable()) throw new FfmpegDecoderException("Failed to load decoder native libraries.");
    }

    public DecoderInputBuffer dequeueInputBuffer() {
        return null;
    }

    public void queueInputBuffer(DecoderInputBuffer inputBuffer) {}

    public SimpleDecoderOutputBuffer dequeueOutputBuffer() {
        return null;
    }

    public int getChannelCount() {
        return 0;
    }

    public void release() {}
}
