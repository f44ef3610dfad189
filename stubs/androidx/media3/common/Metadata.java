// Stand-in for media3's Metadata, which no registry here serves: timed metadata entries read from a stream. No member is read.
package androidx.media3.common;

public final class Metadata {
    public final long presentationTimeUs = C.TIME_UNSET;

    /** The number of entries; this stand-in keeps none. */
    public int length() {
        return 0;
    }
}
