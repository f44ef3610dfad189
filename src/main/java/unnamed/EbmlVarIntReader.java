/*
 * Reads EBML-style variable-length integers, where the first set bit of the first byte gives the
 * total byte count. readVarInt reads the first byte, derives the length, reads the remaining bytes
 * into the shared 8-byte buffer, and calls decodeVarInt to assemble the value. hasLength and
 * varIntLength keep the parsed length between calls, so a call that stops after the first byte can
 * be resumed later.
 */
package unnamed;

import androidx.media3.extractor.ExtractorInput;

public final class EbmlVarIntReader {
    /**
     * Index n tests the bit that marks a length of n+1 bytes: 0x80 means one byte and 0x01 means
     * eight.
     */
    public static final long[] LENGTH_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
    public boolean hasLength;
    public int varIntLength;
    public final byte[] buffer = new byte[8];

    // Builds a big-endian value from the first length bytes, optionally clearing the length marker bit.
    public static long decodeVarInt(byte[] bytes, int length, boolean removeLengthMask) {
        // Example: bytes 0x40 0x05 with length 2 and mask removal give 0x40 & ~0x40 = 0, then (0
        // << 8) | 5 = 5.
        long value = bytes[0] & 255;
        if (removeLengthMask) {
            value &= ~LENGTH_MASKS[length - 1];
        }
        for (int index = 1; index < length; index++) {
            value = (value << 8) | (bytes[index] & 255);
        }
        return value;
    }

    public final long readVarInt(ExtractorInput input, boolean allowEndOfInput, boolean removeLengthMask, int maxVarintLength) {
        if (!this.hasLength) {
            // Returns -1 when no byte is available and end of input is allowed.
            if (!input.readFully(this.buffer, 0, 1, allowEndOfInput)) {
                return -1L;
            }
            int firstByte = this.buffer[0] & 255;
            int length = -1;
            int index = 0;
            // The position of the highest set bit in the first byte gives the total length.
            while (true) {
                if (index >= 8) {
                    break;
                } else if ((firstByte & LENGTH_MASKS[index]) != 0) {
                    length = index + 1;
                    break;
                } else {
                    index++;
                }
            }
            this.varIntLength = length;
            // A first byte of zero matches no mask, so the length stays -1 and reading fails.
            if (this.varIntLength == -1) {
                ErreurImpossible.throwIllegalState("No valid varint length mask found");
                return 0L;
            }
            this.hasLength = true;
        }
        int currentLength = this.varIntLength;
        // A length above the caller's limit returns -2 and resets the state without consuming the
        // remaining bytes.
        if (currentLength > maxVarintLength) {
            this.hasLength = false;
            return -2L;
        }
        if (currentLength != 1) {
            input.readFully(this.buffer, 1, currentLength - 1);
        }
        this.hasLength = false;
        return decodeVarInt(this.buffer, this.varIntLength, removeLengthMask);
    }
}
