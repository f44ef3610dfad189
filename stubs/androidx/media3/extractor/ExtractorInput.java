// Stand-in for media3's ExtractorInput, which no registry here serves: the bytes an extractor reads,
// with the position reached and the total length (-1 when unknown).
package androidx.media3.extractor;

import unnamed.ByteSource;

public interface ExtractorInput extends ByteSource {
    long getPosition();

    long getLength();

    /** Reads exactly length bytes; false when the input ends before the first byte and that is allowed. */
    default boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) {
        for (int done = 0; done < length; ) {
            int n = read(target, offset + done, length - done);
            if (n <= 0) {
                if (allowEndOfInput && done == 0) return false;
                throw new IllegalStateException("end of input");
            }
            done += n;
        }
        return true;
    }

    default void readFully(byte[] target, int offset, int length) {
        readFully(target, offset, length, false);
    }

    default void peekFully(byte[] target, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    default void resetPeekPosition() {
        throw new UnsupportedOperationException();
    }
}
