// Stand-in for media3's PositionHolder, which no registry here serves: the byte position an extractor
// asks its caller to continue reading from.
package androidx.media3.extractor;

public final class PositionHolder {
    public long position;
}
