// Stand-in for media3's SeekMap, which no registry here serves: whether a file can be sought, its
// duration, and the points around a time to restart reading from.
package androidx.media3.extractor;

public interface SeekMap {
    /** The seek points found for a time; first is at or before it. */
    final class SeekPoints {
        public final SeekPoint first;

        public SeekPoints(SeekPoint first) {
            this.first = first;
        }
    }

    boolean isSeekable();

    long getDurationUs();

    SeekPoints getSeekPoints(long timeUs);
}
