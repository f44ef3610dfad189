/*
 * Forwards format and sample calls to a replaceable output, and first merges each format with the
 * adjustment format when one was given. Once a sample's timestamp reaches switchTimeUs, output is
 * redirected to the internal SampleQueue, so later samples land there. The output field must be
 * set before any call, because every method dereferences it.
 */
package unnamed;

public final class SwitchingTrackOutput implements TrackOutput {
    public final Format2 adjustmentFormat;
    public TrackOutput output;
    public Format2 outputFormat;
    public final SampleQueue sampleQueue;
    public long switchTimeUs;
    public final int trackIndex;

    public SwitchingTrackOutput(int i, int i2, Format2 format2) {
        this.trackIndex = i2;
        this.adjustmentFormat = format2;
        this.sampleQueue = new SampleQueue();
    }

    @Override
    public final void format(Format2 format2) {
        // With no adjustment format the format passes through unchanged. The resulting format is
        // also kept in outputFormat.
        if (this.adjustmentFormat != null) {
            format2 = format2.withAdjustment(this.adjustmentFormat);
        }
        this.outputFormat = format2;
        TrackOutput trackOutput = this.output;
        String str = TrackUtil.TAG;
        trackOutput.format(format2);
    }

    @Override
    public final int sampleData(ByteSource byteSource, int i, boolean z, int i2) {
        TrackOutput trackOutput = this.output;
        String str = TrackUtil.TAG;
        // The fourth argument is not passed on; the three-argument form is called on output.
        return trackOutput.sampleData(byteSource, i, z);
    }

    @Override
    public final int sampleData(ByteSource byteSource, int i, boolean z) {
        return sampleData(byteSource, i, z, 0);
    }

    @Override
    public final void sampleData(ParsableBytes parsableBytes, int i) {
        TrackOutputDefaults.sampleData(this, parsableBytes, i);
    }

    @Override
    public final void sampleData(ParsableBytes parsableBytes, int i, int i2) {
        TrackOutput trackOutput = this.output;
        String str = TrackUtil.TAG;
        // The third argument is not passed on either; only the data and the length reach output.
        trackOutput.sampleData(parsableBytes, i);
    }

    @Override
    public final void sampleMetadata(long j, int i, int i2, int i3, CryptoData cryptoData) {
        // -9223372036854775807 is Long.MIN_VALUE + 1 and acts as a "no switch" value. For example,
        // with switchTimeUs at 5,000,000, a sample at 5,000,000 µs or later redirects output to
        // sampleQueue, and nothing in this class switches it back.
        if (this.switchTimeUs != -9223372036854775807L && j >= this.switchTimeUs) {
            this.output = this.sampleQueue;
        }
        TrackOutput trackOutput = this.output;
        String str = TrackUtil.TAG;
        trackOutput.sampleMetadata(j, i, i2, i3, cryptoData);
    }

    @Override
    public final void durationUs(long j) {
    }
}
