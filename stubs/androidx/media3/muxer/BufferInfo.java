// Stand-in for media3's muxer BufferInfo, which no registry here serves: the size, flags (1 = key
// sample) and time of one sample handed to a muxer.
package androidx.media3.muxer;

public final class BufferInfo {
    public final int size;
    public final int flags;
    public final long presentationTimeUs;

    public BufferInfo(int size, int flags, long presentationTimeUs) {
        this.size = size;
        this.flags = flags;
        this.presentationTimeUs = presentationTimeUs;
    }
}
