/*
 * byteCount grows by each write's length, and write(int) adds one whatever the byte's value.
 */
package unnamed;

import java.io.OutputStream;

// Discards everything written and only counts the bytes.
public final class CountingOutputStream extends OutputStream {
    public long byteCount;

    @Override
    public final void write(final byte[] b, final int off, final int len) {
        // The off + len < 0 test catches int overflow: off 1 with len Integer.MAX_VALUE wraps to a
        // negative sum, which would pass the other checks.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length ||
                off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        this.byteCount += len;
    }

    @Override
    public final void write(final byte[] b) {
        this.byteCount += b.length;
    }

    @Override
    public final void write(final int b) {
        ++this.byteCount;
    }
}
