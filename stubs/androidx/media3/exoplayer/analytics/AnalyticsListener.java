// Stand-in for media3's AnalyticsListener, which no registry here serves: the callbacks (all no-op by
// default) with the time of each event, and the event set handed to onEvents.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import java.io.IOException;
import java.util.List;

public interface AnalyticsListener {
    /** When an event happened, and where playback stood then. */
    final class EventTime {
        public final long realtimeMs;
        public final Timeline timeline;
        public final int windowIndex;
        public final long eventPlaybackPositionMs;
        public final long currentPlaybackPositionMs;
        public final long totalBufferedDurationMs;

        /**
         * Unlike media3's EventTime, this stub keeps no media period ids and no separate current
         * timeline or current window index, so its constructor takes six values where media3's
         * takes ten.
         */
        public EventTime(long realtimeMs, Timeline timeline, int windowIndex, long eventPlaybackPositionMs,
                long currentPlaybackPositionMs, long totalBufferedDurationMs) {
            this.realtimeMs = realtimeMs;
            this.timeline = timeline;
            this.windowIndex = windowIndex;
            this.eventPlaybackPositionMs = eventPlaybackPositionMs;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
            this.totalBufferedDurationMs = totalBufferedDurationMs;
        }
    }

    /** The events of one looper iteration, each with its time. */
    final class Events {
        private final Player.Events events;

        /**
         * Unlike media3, which builds Events from a flag set plus one EventTime per event and
         * returns each time through get(event), this stub only wraps a Player.Events and keeps no
         * times at all.
         */
        public Events(Player.Events events) {
            this.events = events;
        }

        public boolean contains(int event) {
            return events.contains(event);
        }

        public int size() {
            return events.size();
        }
    }

    default void onEvents(Player player, Events events) {}

    default void onPlaybackStateChanged(EventTime eventTime, int state) {}

    default void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {}

    default void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {}

    default void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {}

    default void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {}

    default void onTimelineChanged(EventTime eventTime, int reason) {}

    default void onMediaItemTransition(EventTime eventTime, MediaItem mediaItem, int reason) {}

    default void onPositionDiscontinuity(EventTime eventTime, int reason) {}

    default void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition,
            Player.PositionInfo newPosition, int reason) {}

    default void onSeekStarted(EventTime eventTime) {}

    default void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {}

    default void onSeekBackIncrementChanged(EventTime eventTime, long seekBackIncrementMs) {}

    default void onSeekForwardIncrementChanged(EventTime eventTime, long seekForwardIncrementMs) {}

    default void onMaxSeekToPreviousPositionChanged(EventTime eventTime, long maxSeekToPreviousPositionMs) {}

    default void onRepeatModeChanged(EventTime eventTime, int repeatMode) {}

    default void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {}

    default void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {}

    default void onLoadingChanged(EventTime eventTime, boolean isLoading) {}

    default void onAvailableCommandsChanged(EventTime eventTime, Player.Commands availableCommands) {}

    default void onPlayerError(EventTime eventTime, PlaybackException error) {}

    default void onPlayerErrorChanged(EventTime eventTime, PlaybackException error) {}

    default void onTracksChanged(EventTime eventTime, Tracks tracks) {}

    default void onTrackSelectionParametersChanged(EventTime eventTime, TrackSelectionParameters parameters) {}

    default void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {}

    default void onPlaylistMetadataChanged(EventTime eventTime, MediaMetadata playlistMetadata) {}

    default void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    default void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {}

    default void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    default void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    default void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
            IOException error, boolean wasCanceled) {}

    default void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {}

    default void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {}

    default void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {}

    default void onMetadata(EventTime eventTime, Metadata metadata) {}

    default void onCues(EventTime eventTime, List<Object> cues) {}

    default void onCues(EventTime eventTime, CueGroup cueGroup) {}

    default void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {}

    default void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {}

    default void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {}

    default void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

    default void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {}

    default void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

    default void onAudioDecoderReleased(EventTime eventTime, String decoderName) {}

    default void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {}

    default void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {}

    default void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {}

    default void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {}

    default void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {}

    default void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {}

    default void onAudioTrackInitialized(EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {}

    default void onAudioTrackReleased(EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {}

    default void onVolumeChanged(EventTime eventTime, float volume) {}

    default void onDeviceInfoChanged(EventTime eventTime, DeviceInfo deviceInfo) {}

    default void onDeviceVolumeChanged(EventTime eventTime, int volume, boolean muted) {}

    default void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {}

    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {}

    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {}

    default void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

    default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}

    default void onVideoDecoderReleased(EventTime eventTime, String decoderName) {}

    default void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {}

    default void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {}

    default void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {}

    default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {}

    default void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {}

    default void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {}

    default void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {}

    default void onDrmSessionAcquired(EventTime eventTime) {}

    default void onDrmSessionAcquired(EventTime eventTime, int state) {}

    default void onDrmKeysLoaded(EventTime eventTime) {}

    default void onDrmKeysLoaded(EventTime eventTime, DrmSession session) {}

    default void onDrmSessionManagerError(EventTime eventTime, Exception error) {}

    default void onDrmKeysRestored(EventTime eventTime) {}

    default void onDrmKeysRemoved(EventTime eventTime) {}

    default void onDrmSessionReleased(EventTime eventTime) {}

    default void onPlayerReleased(EventTime eventTime) {}

    default void onRendererReadyChanged(EventTime eventTime, int rendererIndex, int rendererTrackType, boolean isRendererReady) {}

    default void onDroppedSeeksWhileScrubbing(EventTime eventTime, int droppedSeeks) {}
}
