/*
 * Immutable record of one playback snapshot: a start time and duration, plus a source, index,
 * period key and position, each paired with a current counterpart. Equality and hashing use all
 * ten fields, so two snapshots match only when every value is equal.
 */
package unnamed;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

import java.util.Objects;

public final class SnapshotState {
    public final long startTime;
    public final Timeline source;
    public final int index;
    public final MediaPeriodId periodKey;
    public final long position;
    public final Timeline currentSource;
    public final int currentIndex;
    public final MediaPeriodId currentPeriodKey;
    public final long currentPosition;
    public final long duration;

    public SnapshotState(long startTime, Timeline source, int index, MediaPeriodId periodKey, long position, Timeline currentSource, int currentIndex, MediaPeriodId currentPeriodKey, long currentPosition, long duration) {
        this.startTime = startTime;
        this.source = source;
        this.index = index;
        this.periodKey = periodKey;
        this.position = position;
        this.currentSource = currentSource;
        this.currentIndex = currentIndex;
        this.currentPeriodKey = currentPeriodKey;
        this.currentPosition = currentPosition;
        this.duration = duration;
    }

    /**
     * Compares the cheap primitive fields first so that most mismatches return before any object
     * comparison is made.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class rather than instanceof; since the class is final, both
        // give the same answer.
        if (obj == null || SnapshotState.class != obj.getClass()) {
            return false;
        }
        SnapshotState snapshotState = (SnapshotState) obj;
        // source is compared with equals on this side, so it must be non-null here, while
        // periodKey and the current fields go through Objects.equals and may be null on both
        // sides.
        return this.startTime == snapshotState.startTime && this.index == snapshotState.index && this.position == snapshotState.position && this.currentIndex == snapshotState.currentIndex && this.currentPosition == snapshotState.currentPosition && this.duration == snapshotState.duration && this.source.equals(snapshotState.source) && Objects.equals(this.periodKey, snapshotState.periodKey) && Objects.equals(this.currentSource, snapshotState.currentSource) && Objects.equals(this.currentPeriodKey, snapshotState.currentPeriodKey);
    }

    /**
     * Hashes the same ten fields that equals compares, boxing the primitives, so equal snapshots
     * always give equal hash codes.
     */
    public final int hashCode() {
        return Objects.hash(Long.valueOf(this.startTime), this.source, Integer.valueOf(this.index), this.periodKey, Long.valueOf(this.position), this.currentSource, Integer.valueOf(this.currentIndex), this.currentPeriodKey, Long.valueOf(this.currentPosition), Long.valueOf(this.duration));
    }
}
