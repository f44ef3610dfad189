// Stand-in for media3's DefaultLoadControl, which no registry here serves: buffers up to a maximum
// duration, starts after a set buffer (another one after a stall), one shared allocator, no back
// buffer; built through its builder.
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {
    public static final int DEFAULT_MIN_BUFFER_MS = 50_000;
    public static final int DEFAULT_MAX_BUFFER_MS = 50_000;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2_500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;

    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;
    public final int targetBufferBytes;
    public final boolean prioritizeTimeOverSizeThresholds;
    /** How much already played media is kept; none here. */
    public final long backBufferDurationUs = 0;
    private final DefaultAllocator allocator = new DefaultAllocator(64 * 1024);

    private DefaultLoadControl(Builder builder) {
        minBufferMs = builder.minBufferMs;
        maxBufferMs = builder.maxBufferMs;
        bufferForPlaybackMs = builder.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs;
        targetBufferBytes = builder.targetBufferBytes;
        prioritizeTimeOverSizeThresholds = builder.prioritizeTimeOverSizeThresholds;
    }

    @Override
    public void onPrepared(PlayerId playerId) {}

    /**
     * Empty here, while media3 works out targetBufferBytes from the selected tracks when none was
     * set.
     */
    @Override
    public void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {}

    @Override
    public void onStopped(PlayerId playerId) {}

    @Override
    public void onReleased(PlayerId playerId) {}

    @Override
    public Allocator getAllocator(PlayerId playerId) {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs(PlayerId playerId) {
        return backBufferDurationUs;
    }

    @Override
    public boolean retainBackBufferFromKeyframe(PlayerId playerId) {
        return false;
    }

    @Override
    public boolean shouldContinueLoading(Parameters parameters) {
        // Goes on only while less than maxBufferMs is buffered; media3 also weighs minBufferMs and
        // the allocated bytes against targetBufferBytes, which this stub never reads.
        return parameters.bufferedDurationUs < maxBufferMs * 1000L;
    }

    @Override
    public boolean shouldStartPlayback(Parameters parameters) {
        long neededUs = (parameters.rebuffering ? bufferForPlaybackAfterRebufferMs : bufferForPlaybackMs) * 1000L;
        // Unlike media3, a live stream does not lower the need to half its target live offset, and
        // a reached byte target never starts playback.
        return parameters.bufferedDurationUs / Math.max(parameters.playbackSpeed, 0.01f) >= neededUs;
    }

    public static final class Builder {
        private int minBufferMs = DEFAULT_MIN_BUFFER_MS;
        private int maxBufferMs = DEFAULT_MAX_BUFFER_MS;
        private int bufferForPlaybackMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        private int bufferForPlaybackAfterRebufferMs = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        private int targetBufferBytes = -1;
        private boolean prioritizeTimeOverSizeThresholds;
        private boolean buildCalled;

        /**
         * Takes any values, where media3 throws on negative or out-of-order durations.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            checkNotBuilt();
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            checkNotBuilt();
            this.targetBufferBytes = targetBufferBytes;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritizeTimeOverSizeThresholds) {
            checkNotBuilt();
            this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
            return this;
        }

        public DefaultLoadControl build() {
            checkNotBuilt();
            buildCalled = true;
            return new DefaultLoadControl(this);
        }

        private void checkNotBuilt() {
            if (buildCalled) throw new IllegalStateException("build() already called");
        }
    }
}
