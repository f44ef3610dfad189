// Stand-in for media3's FlacStreamMetadata, which no registry here serves: only its seek table, the
// sample numbers of the seek points and their byte offsets.
package androidx.media3.extractor;

public final class FlacStreamMetadata {
    private FlacStreamMetadata() {}

    public static final class SeekTable {
        public final long[] pointSampleNumbers;
        public final long[] pointOffsets;

        public SeekTable(long[] pointSampleNumbers, long[] pointOffsets) {
            this.pointSampleNumbers = pointSampleNumbers;
            this.pointOffsets = pointOffsets;
        }
    }
}
