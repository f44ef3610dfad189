// Stand-in for media3's DecoderInputBuffer, which no registry here serves: the bytes of one sample to
// decode, its time and flags.
package androidx.media3.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    public ByteBuffer data;
    public long timeUs;
    public int flags;

    /** Makes room for length more bytes in data. */
    public void ensureSpaceForWrite(int length) {
        if (data == null) {
            data = ByteBuffer.allocateDirect(length);
        } else if (data.remaining() < length) {
            ByteBuffer bigger = ByteBuffer.allocateDirect(data.position() + length);
            data.flip();
            bigger.put(data);
            data = bigger;
        }
    }

    public final void flip() {
        if (data != null) data.flip();
    }
}
