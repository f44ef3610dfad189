/*
 * Cursor over the first limit bytes of an array: reads advance it a bit at a time, skips move it
 * without checks.
 */
package unnamed;

/** Reads a byte array bit by bit, most significant bit first. */
public final class BitReader {
    private final byte[] data;
    private final int byteLimit;
    private int bitOffset;

    public BitReader(byte[] data, int limit) {
        this.data = data;
        this.byteLimit = limit;
    }

    public boolean readBit() {
        return readBits(1) == 1;
    }

    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            if (bitOffset >= byteLimit * 8) throw new IllegalStateException("read past the end");
            // Takes byte bitOffset/8, then the bit at 7 minus bitOffset mod 8 counting from its
            // top; over 0xB0, readBits(3) yields 1, 0, 1 = 5.
            int bit = (data[bitOffset >> 3] >> (7 - (bitOffset & 7))) & 1;
            value = (value << 1) | bit;
            bitOffset++;
        }
        return value;
    }

    public void skipBit() {
        skipBits(1);
    }

    public void skipBits(int numBits) {
        // Not checked against the limit; a later read past it throws.
        bitOffset += numBits;
    }
}
