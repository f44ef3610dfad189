/*
 * Loads one media chunk through an extractor and supports cancelling and resuming. The first load
 * call shifts every output queue to the chunk's start time and configures the extractor with the
 * clipped range relative to that time. Each call then opens the source at the saved load position
 * and lets the extractor read until it stops or a cancel is seen. It then records how far it got.
 * For one MIME type with multichannel or multi-byte samples, it also emits empty samples spread
 * across the chunk.
 */
package unnamed;

import androidx.media3.common.util.Assertions;

import androidx.media3.common.ParserException;

import java.io.EOFException;

public final class MediaChunkLoader extends ChunkBase {
    public final long startTimeUs;
    public final ExtractorSession extractorHolder;

    public long loadPosition;
    public volatile boolean cancelled;
    public boolean loadCompleted;

    public final int offset;

    public MediaChunkLoader(final UpstreamSource dataSource,
                            final SourceSpec dataSpec, final Format2 trackFormat,
                            final int trackSelectionReason,
                            final Object trackSelectionData,
                            final long startTimeUs, final long endTimeUs,
                            final long clippedStartTimeUs,
                            final long clippedEndTimeUs,
                            final long sampleOffsetUs, final int offset,
                            final long startPositionUs,
                            final ExtractorSession extractorHolder) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason,
                trackSelectionData, startTimeUs, endTimeUs,
                clippedStartTimeUs, clippedEndTimeUs, sampleOffsetUs);
        this.offset = offset;
        // The field takes the constructor's startPositionUs argument, not its startTimeUs
        // argument. It is the offset applied to the queues and to the clipped range.
        this.startTimeUs = startPositionUs;
        this.extractorHolder = extractorHolder;
    }

    @Override
    public final long getNextLoadPosition() {
        // Adds the stored offset to the inherited chunkIndex; chunkIndex 7 with offset 1 gives 8.
        return chunkIndex + this.offset;
    }

    @Override
    public final boolean isLoadCompleted() {
        return this.loadCompleted;
    }

    @Override
    public final void load() throws ParserException, EOFException {
        final OutputProvider baseMediaChunkOutputProvider =
                this.output;
        baseMediaChunkOutputProvider.getClass();

        // Setup runs only before any bytes have been read. A resumed load, with a nonzero
        // loadPosition, keeps the earlier queue offsets and extractor configuration.
        if (this.loadPosition == 0) {
            final long startTimeUs = this.startTimeUs;
            for (final SampleBuffer hlsSampleStream :
                    (SampleBuffer[]) baseMediaChunkOutputProvider.queues) {
                if (hlsSampleStream.sampleOffsetUs != startTimeUs) {
                    hlsSampleStream.sampleOffsetUs = startTimeUs;
                    hlsSampleStream.offsetChanged = true;
                }
            }

            final long offsetUs = this.startTimeUs;
            // The value Long.MIN_VALUE + 1 is passed through unshifted. Any other clipped time
            // becomes relative: a clipped start of 5,000,000 with an offset of 2,000,000 gives
            // 3,000,000.
            final long startTimeOffsetUs = (this.clippedStartTimeUs == -9223372036854775807L)
                    ? -9223372036854775807L
                    : (this.clippedStartTimeUs - offsetUs);

            final long endTimeOffsetUs =
                    (this.clippedEndTimeUs == -9223372036854775807L)
                            ? -9223372036854775807L
                            : (this.clippedEndTimeUs - offsetUs);

            final ExtractorSession bundledHlsMediaChunkExtractor =
                    this.extractorHolder;
            bundledHlsMediaChunkExtractor.configure(baseMediaChunkOutputProvider,
                    startTimeOffsetUs, endTimeOffsetUs);
        }

        try {
            // Opening at loadPosition lets a load that stopped partway continue from the last byte
            // the extractor consumed.
            final SourceSpec seekedLoadDataSpec = this.dataSpec
                    .subrange(this.loadPosition);

            final CountingSource dataSource = this.loadSource;
            final SourceInput ext =
                    new SourceInput(dataSource, seekedLoadDataSpec.position,
                            dataSource.open(seekedLoadDataSpec));
            try {
                // Reads until the extractor stops asking to continue or the load is cancelled.
                while (!this.cancelled) {
                    final int read = this.extractorHolder.extractor
                            .read(ext, ExtractorSession.FACTORY);
                    // A read result of 1 is rejected with IllegalStateException; any other nonzero
                    // result ends the loop.
                    Assertions.checkState(read != 1);
                    if (read != 0) {
                        break;
                    }
                }

                final String sampleMimeType = this.trackFormat.sampleMimeType;
                final int channelCount = this.trackFormat.channelCount;
                final int bytesPerSample = this.trackFormat.bytesPerSample;
                if (MimeTypeCheck.matches(sampleMimeType) && (channelCount > 1 ||
                        bytesPerSample > 1) && channelCount != -1 &&
                        bytesPerSample != -1) {
                    final TrackOutput track =
                            baseMediaChunkOutputProvider.track(4);
                    final int sampleSize = channelCount * bytesPerSample;
                    // Example: a chunk from 0 to 1,000,000 µs with 2 channels of 2 bytes gives a
                    // sampleSize of 4 and an increment of 250,000. Empty samples are then written
                    // at 250,000, 500,000 and 750,000; time 0 is skipped because the loop starts
                    // at 1.
                    final long timeUsIncrement = (this.chunkEndTimeUs - this.chunkStartTimeUs) / sampleSize;
                    for (int i = 1; i < sampleSize; ++i) {
                        track.sampleData(new ParsableBytes(), 0);
                        final long timeUs = i * timeUsIncrement;
                        track.sampleMetadata(timeUs, 0, 0, 0, null);
                    }
                }
            } finally {
                // Runs even when reading throws, so loadPosition reflects the bytes consumed
                // relative to the chunk's own data spec position.
                final long position = ext.readPosition;
                final SourceSpec dataSpec = this.dataSpec;
                this.loadPosition = position - dataSpec.position;
            }
        } finally {
            final CountingSource dataSource2 = this.loadSource;
            EqualsUtil.closeQuietly(dataSource2);
        }
        // The load counts as complete only if no cancel was seen. Because cancelled is volatile, a
        // cancelLoad call from another thread is seen by the read loop.
        this.loadCompleted = !this.cancelled;
    }

    @Override
    public final void cancelLoad() {
        this.cancelled = true;
    }
}
