// Stand-in for media3's Player interface, which no registry here serves: the states, the calls, the
// listener with its callbacks (all no-op by default), and the commands, events and position types
// those callbacks carry.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;
import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** The commands the player accepts now. */
    final class Commands {
        /**
         * Holds no commands and offers no contains check, unlike media3's Commands, which wraps a
         * set of command flags that callers can query.
         */
        public static final Commands EMPTY = new Commands();
    }

    /** The set of events that happened in one looper iteration. */
    final class Events {
        private final int[] events;

        /**
         * Keeps the events exactly as passed, so Events(1, 1) has size 2, while media3's Events is
         * built from a FlagSet, which counts each event once.
         */
        public Events(int... events) {
            this.events = events;
        }

        public boolean contains(int event) {
            for (int e : events) if (e == event) return true;
            return false;
        }

        public int size() {
            return events.length;
        }
    }

    /** A position in what plays. */
    final class PositionInfo {
        public final MediaItem mediaItem;
        public final long positionMs;

        public PositionInfo(MediaItem mediaItem, long positionMs) {
            this.mediaItem = mediaItem;
            this.positionMs = positionMs;
        }
    }

    interface Listener {
        default void onEvents(Player player, Events events) {}

        default void onTimelineChanged(Timeline timeline, int reason) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

        default void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}

        default void onIsLoadingChanged(boolean isLoading) {}

        default void onLoadingChanged(boolean isLoading) {}

        default void onAvailableCommandsChanged(Commands availableCommands) {}

        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onRepeatModeChanged(int repeatMode) {}

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

        default void onPlayerError(PlaybackException error) {}

        default void onPlayerErrorChanged(PlaybackException error) {}

        default void onPositionDiscontinuity(int reason) {}

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        default void onSeekBackIncrementChanged(long seekBackIncrementMs) {}

        default void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}

        default void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}

        default void onAudioSessionIdChanged(int audioSessionId) {}

        default void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

        default void onVolumeChanged(float volume) {}

        default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}

        default void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

        default void onDeviceVolumeChanged(int volume, boolean muted) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onSurfaceSizeChanged(int width, int height) {}

        default void onRenderedFirstFrame() {}

        default void onCues(List<Object> cues) {}

        default void onCues(CueGroup cueGroup) {}

        default void onMetadata(Metadata metadata) {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getPlaybackState();

    boolean getPlayWhenReady();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    void setPlayWhenReady(boolean playWhenReady);

    boolean isPlaying();

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    Tracks getCurrentTracks();

    void seekTo(long positionMs);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    void setVolume(float volume);
}
