/*
 * Holds a mutable description of one playback window: its media entry, timings in milliseconds and
 * microseconds, seekability, live configuration and the range of period indices it spans.
 * setWindow refills an instance in place, resetting uid and the placeholder flag and forcing the
 * first period index to zero, so one object can be reused for many windows. equals and hashCode
 * cover the same fifteen fields, which keeps them consistent for hashed collections.
 */
package unnamed;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PlaybackWindow {
    /**
     * Built once in the static block. setWindow substitutes it when given no media entry, so it
     * never leaves mediaItem null.
     */
    public static final MediaEntry EMPTY_TIMELINE;
    /**
     * Shared marker object. setWindow always writes it into uid, so every window filled through
     * setWindow has the same uid.
     */
    public static final Object SENTINEL = new Object();
    public long defaultPositionUs;
    public long durationUs;
    public int firstPeriodIndex;
    public boolean isDynamic;
    public boolean isPlaceholder;
    public boolean isSeekable;
    public LiveConfig liveConfig;
    public int lastPeriodIndex;
    public Object tag;
    public long presentationStartTimeMs;
    public long windowStartTimeMs;
    public long windowDurationUs;
    public Object uid = SENTINEL;
    public MediaEntry mediaItem = EMPTY_TIMELINE;
    public long positionInFirstPeriodUs;

    static {
        // Assembles EMPTY_TIMELINE from default builders and empty constants.
        ClippingBuilder clippingBuilder = new ClippingBuilder();
        LocalConfig localConfig = null;
        new ConfigBuilder();
        List emptyList = Collections.EMPTY_LIST;
        ListFactory defaultFactory = ListFactories.DEFAULT;
        FrozenList emptyFrozenList = FrozenList.EMPTY;
        LiveConfigBuilder liveConfigBuilder = new LiveConfigBuilder();
        RequestInfo requestInfo = RequestInfo.EMPTY;
        Uri uri = Uri.EMPTY;
        // If the URI were null, localConfig would stay null and the entry would carry no local
        // config.
        if (uri != null) {
            // Gives the entry an empty list, the empty frozen list and a final value equal to
            // Long.MIN_VALUE + 1.
            localConfig = new LocalConfig(uri, null, null, emptyList, emptyFrozenList, -9223372036854775807L);
        }
        EMPTY_TIMELINE = new MediaEntry("androidx.media3.common.Timeline", new ClippingConfig(clippingBuilder), localConfig, new LiveConfig(liveConfigBuilder), ItemMetadata.EMPTY, requestInfo);
        ListBuilders.of(1, 2, 3, 4, 5);
        ListBuilders.of(6, 7, 8, 9, 10);
        KeyFormat.keyOf(11);
        KeyFormat.keyOf(12);
        KeyFormat.keyOf(13);
        KeyFormat.keyOf(14);
    }

    public final boolean hasLiveConfiguration() {
        return this.liveConfig != null;
    }

    /**
     * Writes every field in one call, so nothing from the previous window survives.
     * firstPeriodIndex always becomes 0 and isPlaceholder always becomes false, whatever the
     * caller intends.
     */
    public final void setWindow(MediaEntry mediaEntry, Object tag, long presentationStartTimeMs, long windowStartTimeMs, long windowDurationUs, boolean isSeekable, boolean isDynamic, LiveConfig liveConfig, long defaultPositionUs, long durationUs, int lastPeriodIndex, long positionInFirstPeriodUs) {
        this.uid = SENTINEL;
        // A null entry is replaced by EMPTY_TIMELINE, which keeps hashCode from failing on
        // mediaItem.
        this.mediaItem = mediaEntry != null ? mediaEntry : EMPTY_TIMELINE;
        if (mediaEntry != null) {
            LocalConfig localConfig = mediaEntry.localConfig;
        }
        this.tag = tag;
        this.presentationStartTimeMs = presentationStartTimeMs;
        this.windowStartTimeMs = windowStartTimeMs;
        this.windowDurationUs = windowDurationUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
        this.liveConfig = liveConfig;
        this.defaultPositionUs = defaultPositionUs;
        this.durationUs = durationUs;
        // Fixed at 0, so a window set this way always spans periods 0 through lastPeriodIndex.
        this.firstPeriodIndex = 0;
        this.lastPeriodIndex = lastPeriodIndex;
        this.positionInFirstPeriodUs = positionInFirstPeriodUs;
        this.isPlaceholder = false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class, which also rejects null. Object-typed fields are compared
        // with Objects.equals, so null tag or liveConfig values compare equal to each other.
        if (obj != null && PlaybackWindow.class.equals(obj.getClass())) {
            PlaybackWindow playbackWindow = (PlaybackWindow) obj;
            if (Objects.equals(this.uid, playbackWindow.uid) && Objects.equals(this.mediaItem, playbackWindow.mediaItem) && Objects.equals(this.tag, playbackWindow.tag) && Objects.equals(this.liveConfig, playbackWindow.liveConfig) && this.presentationStartTimeMs == playbackWindow.presentationStartTimeMs && this.windowStartTimeMs == playbackWindow.windowStartTimeMs && this.windowDurationUs == playbackWindow.windowDurationUs && this.isSeekable == playbackWindow.isSeekable && this.isDynamic == playbackWindow.isDynamic && this.isPlaceholder == playbackWindow.isPlaceholder && this.defaultPositionUs == playbackWindow.defaultPositionUs && this.durationUs == playbackWindow.durationUs && this.firstPeriodIndex == playbackWindow.firstPeriodIndex && this.lastPeriodIndex == playbackWindow.lastPeriodIndex && this.positionInFirstPeriodUs == playbackWindow.positionInFirstPeriodUs) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds fields in the same order as equals, multiplying the running value by 31 before
        // adding each one. uid and mediaItem are dereferenced directly, so a null uid assigned
        // from outside would throw here.
        int result = (((this.uid.hashCode() + 217) * 31) + this.mediaItem.hashCode()) * 31;
        Object tag = this.tag;
        int withTag = (result + (tag == null ? 0 : tag.hashCode())) * 31;
        LiveConfig liveConfig = this.liveConfig;
        int liveConfigHash = liveConfig != null ? liveConfig.hashCode() : 0;
        long presentationStart = this.presentationStartTimeMs;
        long windowStart = this.windowStartTimeMs;
        long windowDuration = this.windowDurationUs;
        // Long fields are reduced to int as value ^ (value >>> 32), and booleans count as 1 or 0.
        // For example, a windowDurationUs of 0x100000002 contributes 1 ^ 2 = 3.
        int withFlags = (((((((((((((withTag + liveConfigHash) * 31) + ((int) (presentationStart ^ (presentationStart >>> 32)))) * 31) + ((int) (windowStart ^ (windowStart >>> 32)))) * 31) + ((int) (windowDuration ^ (windowDuration >>> 32)))) * 31) + (this.isSeekable ? 1 : 0)) * 31) + (this.isDynamic ? 1 : 0)) * 31) + (this.isPlaceholder ? 1 : 0)) * 31;
        long defaultPosition = this.defaultPositionUs;
        long duration = this.durationUs;
        int withIndices = (((((((withFlags + ((int) (defaultPosition ^ (defaultPosition >>> 32)))) * 31) + ((int) (duration ^ (duration >>> 32)))) * 31) + this.firstPeriodIndex) * 31) + this.lastPeriodIndex) * 31;
        long positionInFirstPeriod = this.positionInFirstPeriodUs;
        // The xor operands are written in swapped order here, which yields the same value as for
        // the other long fields.
        return withIndices + ((int) ((positionInFirstPeriod >>> 32) ^ positionInFirstPeriod));
    }
}
