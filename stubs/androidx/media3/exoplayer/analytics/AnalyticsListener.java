// Stand-in for media3's AnalyticsListener, which no registry here serves: the player events that
// are called, each with the event's times (unnamed.SnapshotState).
package androidx.media3.exoplayer.analytics;

import unnamed.SnapshotState;

public interface AnalyticsListener {
    default void onVolumeChanged(SnapshotState eventTime, float volume) {
    }
}
