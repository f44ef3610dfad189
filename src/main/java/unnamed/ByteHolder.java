/*
 * Holds one byte that is set once by the constructor and never changed.
 */
package unnamed;

public final class ByteHolder {
    public final byte data;

    public ByteHolder(byte data) {
        this.data = data;
    }
}
