// Stand-in for media3's SimpleDecoderOutputBuffer, which no registry here serves: decoded bytes, their
// time and flags.
package androidx.media3.decoder;

import java.nio.ByteBuffer;

public class SimpleDecoderOutputBuffer {
    public ByteBuffer data;
    public long timeUs;
    public int flags;
    public boolean shouldBeSkipped;

    public final boolean getFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void release() {
        data = null;
        flags = 0;
    }
}
