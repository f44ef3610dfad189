/*
 * Loads a whole data source into memory. load opens the source and reads 16384-byte chunks into a
 * growing buffer until end of input or cancellation, then keeps an exact-size copy in result.
 * cancel may run on another thread: the volatile flag stops the loop after the current read and
 * leaves result unset. The data buffer must be non-null before load, and the source is closed even
 * on error.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayDataLoader extends LoadableBase {

    public byte[] data;
    public byte[] result;
    public volatile boolean cancelled;

    @Override
    public final void cancel() {
        this.cancelled = true;
    }

    @Override
    public final void load() throws IOException {
        try {
            this.dataSource.open(this.dataSpec);
            int bytesRead = 0;
            int offset = 0;
            while (bytesRead != -1 && !this.cancelled) {
                byte[] buffer = this.data;
                // Grow the buffer so a full chunk fits after the current offset
                if (buffer.length < offset + 16384) {
                    buffer = Arrays.copyOf(buffer, buffer.length + 16384);
                    this.data = buffer;
                }
                bytesRead = this.dataSource.read(buffer, offset, 16384);
                if (bytesRead != -1) {
                    offset += bytesRead;
                }
            }
            if (!this.cancelled) {
                // For example, starting from an empty buffer with 40,000 bytes arriving in full
                // chunks, data grows to 65,536 bytes, because it grows once more before the final
                // read returns -1. result keeps only the first 40,000 bytes.
                this.result = Arrays.copyOf(this.data, offset);
            }
        } finally {
            EqualsUtil.closeQuietly(this.dataSource);
        }
    }

    public ByteArrayDataLoader(DataSpec dataSpec, DataSource dataSource, int i, Format2 format2, int i2, Object obj, long j, long j2, String str) {
        super(dataSpec, dataSource, i, format2, i2, obj, j, j2, str);
    }
}
