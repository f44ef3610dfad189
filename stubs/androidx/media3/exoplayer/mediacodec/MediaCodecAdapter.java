// Stand-in for media3's MediaCodecAdapter, which no registry here serves: the calls a renderer makes on
// a decoder, the factory that makes one, and the configuration it is made from.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import androidx.media3.common.Format;
import androidx.media3.decoder.CryptoInfo;
import java.io.IOException;

public interface MediaCodecAdapter {
    final class Configuration {
        public final MediaCodecInfo codecInfo;
        public final MediaFormat mediaFormat;
        public final Format format;

        public Configuration(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format) {
            this.codecInfo = codecInfo;
            this.mediaFormat = mediaFormat;
            this.format = format;
        }
    }

    interface Factory {
        MediaCodecAdapter createAdapter(Configuration configuration) throws IOException;
    }

    int dequeueInputBufferIndex();

    int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo);

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    void queueSecureInputBuffer(int index, int offset, CryptoInfo info, long presentationTimeUs, int flags);

    void releaseOutputBuffer(int index, boolean render);

    void flush();

    void release();
}
