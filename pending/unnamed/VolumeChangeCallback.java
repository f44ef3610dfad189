/*
 * Sends a captured state and volume to each listener it is given. Every listener must be a
 * PlaybackAnalyticsListener, or the cast throws.
 */
package unnamed;

public final class VolumeChangeCallback implements ListenerAction {
    public final SnapshotState target;
    public final float volume;

    public VolumeChangeCallback(SnapshotState target, float volume) {
        this.target = target;
        this.volume = volume;
    }

    @Override
    public final void invoke(Object listener) {
        float volume = this.volume;
        ((PlaybackAnalyticsListener) listener).onVolumeChanged(target, volume);
    }
}
