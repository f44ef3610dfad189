// Stand-in for media3's SeekPoint, which no registry here serves: a time and the byte position to
// read from to reach it.
package androidx.media3.extractor;

public final class SeekPoint {
    public final long timeUs;
    public final long position;

    public SeekPoint(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }
}
