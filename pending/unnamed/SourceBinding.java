/*
 * Pairs a period key with the media period it identifies; both references are fixed at
 * construction.
 */
package unnamed;

public final class SourceBinding {
    public final PeriodKey key;
    public final MediaPeriodApi period;

    public SourceBinding(PeriodKey periodKey, MediaPeriodApi mediaPeriodApi) {
        this.key = periodKey;
        this.period = mediaPeriodApi;
    }
}
