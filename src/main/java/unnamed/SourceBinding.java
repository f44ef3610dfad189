/*
 * Pairs a period key with the media period it identifies; both references are fixed at
 * construction.
 */
package unnamed;

import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

public final class SourceBinding {
    public final MediaPeriodId key;
    public final MediaPeriod period;

    public SourceBinding(MediaPeriodId periodKey, MediaPeriod mediaPeriodApi) {
        this.key = periodKey;
        this.period = mediaPeriodApi;
    }
}
