// Stand-in for media3's ParsableByteArray, which no registry here serves: a byte array read from a
// moving position.
package androidx.media3.common.util;

public final class ParsableByteArray {
    public byte[] data;
    public int position;

    public ParsableByteArray(byte[] data) {
        this.data = data;
    }

    public void readInto(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public void skip(int length) {
        position += length;
    }
}
