/*
 * Adapts an OpenableSource to InputStream, opening it with spec only on the first read and closing
 * it at most once.
 */
package unnamed;

import java.io.InputStream;

public final class LazyDataInputStream extends InputStream {
    public final byte[] singleByte;
    public boolean opened;
    public boolean closed;
    public final OpenableSource source;
    public final SourceSpec spec;

    public LazyDataInputStream(OpenableSource source, SourceSpec spec) {
        this.opened = false;
        this.closed = false;
        this.source = source;
        this.spec = spec;
        this.singleByte = new byte[1];
    }

    public final void ensureOpened() {
        if (!this.opened) {
            this.source.open(this.spec);
            this.opened = true;
        }
    }

    @Override
    public final void close() {
        // The closed flag means repeated close calls reach the source only once; the source is
        // closed even if no read ever opened it.
        if (!this.closed) {
            this.source.close();
            this.closed = true;
        }
    }

    @Override
    public final int read(byte[] b, int off, int len) {
        int bytesRead;
        // Passes !closed to zu.s before reading, and the source is opened before the first source
        // read.
        zu.s(!this.closed);
        this.ensureOpened();
        bytesRead = this.source.read(b, off, len);
        return bytesRead == -1 ? -1 : bytesRead;
    }

    @Override
    public final int read(byte[] b) {
        return this.read(b, 0, b.length);
    }

    @Override
    public final int read() {
        if (this.read(this.singleByte, 0, this.singleByte.length) == -1) {
            return -1;
        }
        // Masking with 255 maps a stored byte of -1 to 255, so only end of stream returns -1.
        return this.singleByte[0] & 255;
    }
}
