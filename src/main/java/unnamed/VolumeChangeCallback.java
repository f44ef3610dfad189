/*
 * Sends a captured state and volume to each listener it is given. Every listener must be an
 * AnalyticsListener, or the cast throws.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class VolumeChangeCallback implements ListenerSet.Event {
    public final AnalyticsListener.EventTime target;
    public final float volume;

    public VolumeChangeCallback(AnalyticsListener.EventTime target, float volume) {
        this.target = target;
        this.volume = volume;
    }

    @Override
    public final void invoke(Object listener) {
        float volume = this.volume;
        ((AnalyticsListener) listener).onVolumeChanged(target, volume);
    }
}
