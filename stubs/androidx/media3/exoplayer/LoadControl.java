// Stand-in for media3's LoadControl, which no registry here serves: when the player starts playing and
// how much it buffers, told per player, with the older per-call forms kept as deprecated defaults.
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

public interface LoadControl {
    /** Where playback stands when the control is asked. */
    final class Parameters {
        public final PlayerId playerId;
        public final Timeline timeline;
        public final MediaSource.MediaPeriodId mediaPeriodId;
        public final long playbackPositionUs;
        public final long bufferedDurationUs;
        public final float playbackSpeed;
        public final boolean playWhenReady;
        public final boolean rebuffering;
        public final long targetLiveOffsetUs;

        public Parameters(PlayerId playerId, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId,
                long playbackPositionUs, long bufferedDurationUs, float playbackSpeed, boolean playWhenReady,
                boolean rebuffering, long targetLiveOffsetUs) {
            this.playerId = playerId;
            this.timeline = timeline;
            this.mediaPeriodId = mediaPeriodId;
            this.playbackPositionUs = playbackPositionUs;
            this.bufferedDurationUs = bufferedDurationUs;
            this.playbackSpeed = playbackSpeed;
            this.playWhenReady = playWhenReady;
            this.rebuffering = rebuffering;
            this.targetLiveOffsetUs = targetLiveOffsetUs;
        }
    }

    default void onPrepared(PlayerId playerId) {
        onPrepared();
    }

    default void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        onTracksSelected(parameters.timeline, parameters.mediaPeriodId, new Renderer[0], trackGroups, trackSelections);
    }

    default void onStopped(PlayerId playerId) {
        onStopped();
    }

    default void onReleased(PlayerId playerId) {
        onReleased();
    }

    Allocator getAllocator(PlayerId playerId);

    default long getBackBufferDurationUs(PlayerId playerId) {
        return getBackBufferDurationUs();
    }

    default boolean retainBackBufferFromKeyframe(PlayerId playerId) {
        return retainBackBufferFromKeyframe();
    }

    default boolean shouldContinueLoading(Parameters parameters) {
        return shouldContinueLoading(parameters.playbackPositionUs, parameters.bufferedDurationUs, parameters.playbackSpeed);
    }

    default boolean shouldContinuePreloading(PlayerId playerId, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId,
            long bufferedDurationUs) {
        return false;
    }

    default boolean shouldStartPlayback(Parameters parameters) {
        return shouldStartPlayback(parameters.bufferedDurationUs, parameters.playbackSpeed, parameters.rebuffering,
                parameters.targetLiveOffsetUs);
    }

    @Deprecated
    default void onPrepared() {
        throw new IllegalStateException("onPrepared not implemented");
    }

    @Deprecated
    default void onTracksSelected(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, Renderer[] renderers,
            TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        onTracksSelected(renderers, trackGroups, trackSelections);
    }

    @Deprecated
    default void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        throw new IllegalStateException("onTracksSelected not implemented");
    }

    @Deprecated
    default void onStopped() {
        throw new IllegalStateException("onStopped not implemented");
    }

    @Deprecated
    default void onReleased() {
        throw new IllegalStateException("onReleased not implemented");
    }

    @Deprecated
    default long getBackBufferDurationUs() {
        throw new IllegalStateException("getBackBufferDurationUs not implemented");
    }

    @Deprecated
    default boolean retainBackBufferFromKeyframe() {
        throw new IllegalStateException("retainBackBufferFromKeyframe not implemented");
    }

    @Deprecated
    default boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        throw new IllegalStateException("shouldContinueLoading not implemented");
    }

    @Deprecated
    default boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering,
            long targetLiveOffsetUs) {
        throw new IllegalStateException("shouldStartPlayback not implemented");
    }
}
