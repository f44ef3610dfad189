// Stand-in for media3's LoadErrorHandlingPolicy, which no registry here serves: how long to wait before
// a failed load is retried, and whether to fall back to another track or location.
package androidx.media3.exoplayer.upstream;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    /** A failed load: what it was, the error, and how many times it failed in a row. */
    final class LoadErrorInfo {
        public final LoadEventInfo loadEventInfo;
        public final MediaLoadData mediaLoadData;
        public final IOException exception;
        public final int errorCount;

        public LoadErrorInfo(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException exception, int errorCount) {
            this.loadEventInfo = loadEventInfo;
            this.mediaLoadData = mediaLoadData;
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }

    /** The fallbacks that can be taken: other locations and other tracks, and how many of each. */
    final class FallbackOptions {
        public final int numberOfLocations;
        public final int numberOfExcludedLocations;
        public final int numberOfTracks;
        public final int numberOfExcludedTracks;

        public FallbackOptions(int numberOfLocations, int numberOfExcludedLocations, int numberOfTracks, int numberOfExcludedTracks) {
            this.numberOfLocations = numberOfLocations;
            this.numberOfExcludedLocations = numberOfExcludedLocations;
            this.numberOfTracks = numberOfTracks;
            this.numberOfExcludedTracks = numberOfExcludedTracks;
        }
    }

    /** A fallback taken: its type and for how long the failed choice is excluded. */
    final class FallbackSelection {
        public final int type;
        public final long exclusionDurationMs;

        public FallbackSelection(int type, long exclusionDurationMs) {
            this.type = type;
            this.exclusionDurationMs = exclusionDurationMs;
        }
    }

    FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo);

    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    default void onLoadTaskConcluded(long loadTaskId) {}

    int getMinimumLoadableRetryCount(int dataType);
}
