// Stand-in for media3's AnalyticsListener, which no registry here serves: the player events that
// are called. eventTime holds the event's times (unnamed.SnapshotState, still outside the build).
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
    default void onVolumeChanged(Object eventTime, float volume) {
    }
}
