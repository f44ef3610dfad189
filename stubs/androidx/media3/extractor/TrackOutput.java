// Stand-in for media3's TrackOutput, which no registry here serves: what an extractor hands one
// track's format, sample bytes and sample times to.
package androidx.media3.extractor;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import java.io.IOException;
import unnamed.ByteSource;

public interface TrackOutput {
    /** Encryption data of one sample; the relay handles clear samples only. */
    final class CryptoData {}

    void format(Format format);

    int sampleData(ByteSource input, int length, boolean allowEndOfInput, int flags) throws IOException;

    default int sampleData(ByteSource input, int length, boolean allowEndOfInput) throws IOException {
        return sampleData(input, length, allowEndOfInput, 0);
    }

    void sampleData(ParsableByteArray data, int length, int flags);

    default void sampleData(ParsableByteArray data, int length) {
        sampleData(data, length, 0);
    }

    void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData);

    default void durationUs(long durationUs) {}
}
