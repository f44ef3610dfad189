// Stand-in for media3's ExtractorInput, which no registry here serves: the bytes an extractor reads,
// with the position reached and the total length (-1 when unknown).
package androidx.media3.extractor;

import unnamed.ByteSource;

public interface ExtractorInput extends ByteSource {
    long getPosition();

    long getLength();

    default void peekFully(byte[] target, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    default void resetPeekPosition() {
        throw new UnsupportedOperationException();
    }
}
