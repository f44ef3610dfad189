// Stand-in for media3's ParsableByteArray, which no registry here serves: a byte array read from a
// moving position.
package androidx.media3.common.util;

public final class ParsableByteArray {
    public byte[] data;
    public int position;
    public int limit;

    public ParsableByteArray(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    public int bytesLeft() {
        return limit - position;
    }

    /**
     * Sets any value with no range check, and skipBytes and skip add to it the same way, while
     * media3's setPosition throws IllegalArgumentException for a position below zero or past the
     * limit.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void skipBytes(int length) {
        position += length;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public int readUnsignedInt24() {
        return readUnsignedShort() << 8 | readUnsignedByte();
    }

    public int readInt() {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    public long readLong() {
        return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL);
    }

    public void readInto(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public void skip(int length) {
        position += length;
    }

    /** A big-endian 32-bit count. */
    public int readCount() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }
}
