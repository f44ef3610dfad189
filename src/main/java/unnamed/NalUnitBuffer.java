/*
 * Accumulates byte ranges into a growable array, but only while started is set. Other code owns
 * started and data and resets size.
 */
package unnamed;

import java.util.Arrays;

public final class NalUnitBuffer {
    public static final byte[] START_CODE;
    public boolean started;
    public int size;
    public int position;
    public byte[] data;

    static {
        START_CODE = new byte[]{0, 0, 1};
    }

    public final void append(final byte[] array, int length, final int n) {
        if(!this.started) {
            return;
        }
        // Copies array[length, n); an n below length gives a negative count, and arraycopy throws.
        // Growth doubles the needed size: with capacity 10 and size 8, 5 new bytes need 13, so
        // data becomes 26 long.
        int length2 = n - length;
        byte[] data = this.data;
        int length3 = data.length;
        int size = this.size;
        int n2 = length2 + size;
        if(length3 < n2) {
            data = Arrays.copyOf(data, n2 * 2);
            this.data = data;
        }
        System.arraycopy(array, length, data, size, length2);
        this.size += length2;
    }
}
