/*
 * Loads one data spec through an extractor and can resume after an interruption. bytesLoaded
 * records how far earlier load calls got, so a repeated load opens only the remaining subrange.
 * The extractor session is configured only on the first attempt. cancelLoad sets a flag that the
 * read loop checks before each read.
 */
package unnamed;

import androidx.media3.common.ParserException;

import java.io.EOFException;

public final class ProgressiveDownloadTask extends LoadableChunk {
    public final ExtractorSession callback;
    /**
     * Volatile so a write from any thread is seen by the read loop.
     */
    public volatile boolean cancelled;
    public long bytesLoaded;
    public OutputProvider trackOutputProvider;

    public ProgressiveDownloadTask(MediaDataSource dataSource, MediaDataSpec dataSpec, Format2 trackFormat, int trackSelectionReason, Object trackSelectionData, ExtractorSession callback) {
        super(dataSource, dataSpec, 2, trackFormat, trackSelectionReason, trackSelectionData, -9223372036854775807L, -9223372036854775807L, null);
        this.callback = callback;
    }

    @Override
    public final void cancelLoad() {
        this.cancelled = true;
    }

    @Override
    public final void load() throws ParserException, EOFException {
        if (this.bytesLoaded == 0) {
            // Only an untouched load configures the session; a resumed load keeps the state it
            // already has.
            this.callback.configure(this.trackOutputProvider, -9223372036854775807L, -9223372036854775807L);
        }
        try {
            MediaDataSpec loadDataSpec = dataSpec.subrange(this.bytesLoaded);
            DataSourceExtractorInput input = new DataSourceExtractorInput(this.dataSource, loadDataSpec.position, this.dataSource.open(loadDataSpec));
            try {
                while (!this.cancelled) {
                    int result = this.callback.extractor.read(input, ExtractorSession.FACTORY);
                    // 0 keeps reading, 1 must never be returned here
                    StateChecks.checkState(result != 1);
                    boolean continueReading = result == 0;
                    if (!continueReading) {
                        break;
                    }
                }
            } finally {
                // Runs even when a read throws, so a retry resumes where input stopped: from spec
                // position 1,000 and input position 5,000 it stores 4,000.
                this.bytesLoaded = input.position - dataSpec.position;
                this.callback.getSeekableMap();
            }
        } finally {
            // Closes the data source whether reading finished, was cancelled or failed.
            EqualsUtil.closeQuietly(this.dataSource);
        }
    }
}
