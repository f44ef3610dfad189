// Stand-in for media3's DecoderOutputBuffer, which no registry here serves: an output buffer's flags,
// time, count and ready mark, which clear resets.
package androidx.media3.decoder;

public abstract class DecoderOutputBuffer {
    public int flags;
    public long timeUs;
    public int size;
    public boolean ready;

    public abstract void clear();
}
