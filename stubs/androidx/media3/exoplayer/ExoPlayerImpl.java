// Stand-in for media3's player implementation, which no registry here serves. It renders nothing: it
// takes a media item, moves through idle, buffering, ready and ended on the main looper, keeps a clock
// for the position, and tells its listeners.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayerImpl implements ExoPlayer {
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaItem mediaItem;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long since;
    private VideoFrameMetadataListener frameListener;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private final Thread applicationThread = Looper.getMainLooper().getThread();
    public Format videoFormat;
    public Format audioFormat;
    public DecoderCounters videoDecoderCounters;
    public DecoderCounters audioDecoderCounters;
    public int videoChangeFrameRateStrategy;
    public float volume = 1f;

    public ExoPlayerImpl(Context context) {}

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }

    @Override public void removeAnalyticsListener(AnalyticsListener listener) { analyticsListeners.remove(listener); }

    @Override public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) { frameListener = listener; }

    @Override public void clearVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
        if (frameListener == listener) frameListener = null;
    }

    /** Throws when called from another thread than the one the player belongs to. */
    public void verifyApplicationThread() {
        if (Thread.currentThread() != applicationThread) {
            throw new IllegalStateException("Player is accessed on the wrong thread");
        }
    }

    /** The stand-in selects no tracks: it has no track selector. */
    public MappingTrackSelector getTrackSelector() { return null; }

    /** The counters are plain fields here: nothing to bring up to date. */
    public void refreshCounters() {}

    public void setVolume(float volume) { this.volume = volume; }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) { this.playbackParameters = playbackParameters; }

    public PlaybackParameters getPlaybackParameters() { return playbackParameters; }

    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
        for (Listener l : listeners) l.onTrackSelectionParametersChanged(parameters);
    }

    public void setVideoChangeFrameRateStrategy(int strategy) { videoChangeFrameRateStrategy = strategy; }

    public VideoSize getVideoSize() { return VideoSize.UNKNOWN; }

    public int getPlaybackSuppressionReason() { return 0; }

    public int getMediaItemCount() { return mediaItem == null ? 0 : 1; }

    /** The stand-in decodes nothing, so it never fails. */
    public PlaybackException getPlayerError() { return null; }

    public boolean isCurrentMediaItemSeekable() { return mediaItem != null; }

    @Override public Format getVideoFormat() { return videoFormat; }

    @Override public Format getAudioFormat() { return audioFormat; }

    @Override public int getPlaybackState() { return state; }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public long getCurrentPosition() {
        return isPlaying() ? positionMs + SystemClock.elapsedRealtime() - since : positionMs;
    }

    @Override public long getBufferedPosition() { return getCurrentPosition(); }

    /** Nothing is loaded ahead: the stand-in renders nothing. */
    public long getTotalBufferedDuration() { return getBufferedPosition() - getCurrentPosition(); }

    @Override public long getDuration() { return C.TIME_UNSET; }

    @Override public Tracks getCurrentTracks() { return Tracks.EMPTY; }

    @Override public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        since = SystemClock.elapsedRealtime();
        if (state == STATE_READY || state == STATE_ENDED) buffer();
    }

    @Override public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        positionMs = 0;
        for (Listener l : listeners) l.onMediaItemTransition(mediaItem, 0);
    }

    @Override public void prepare() {
        if (mediaItem != null && state == STATE_IDLE) buffer();
    }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        positionMs = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        boolean wasPlaying = isPlaying();
        this.playWhenReady = playWhenReady;
        for (Listener l : listeners) l.onPlayWhenReadyChanged(playWhenReady, 1);
        if (wasPlaying != isPlaying()) for (Listener l : listeners) l.onIsPlayingChanged(isPlaying());
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void stop() {
        handler.removeCallbacksAndMessages(null);
        positionMs = getCurrentPosition();
        setState(STATE_IDLE);
    }

    @Override public void release() {
        stop();
        listeners.clear();
        analyticsListeners.clear();
    }

    /** Ends the item that plays: the state goes to ended. */
    public void end() {
        positionMs = getCurrentPosition();
        setState(STATE_ENDED);
    }

    private void buffer() {
        setState(STATE_BUFFERING);
        handler.postDelayed(() -> {
            since = SystemClock.elapsedRealtime();
            setState(STATE_READY);
            for (Listener l : listeners) l.onRenderedFirstFrame();
        }, 100);
    }

    private void setState(int newState) {
        if (state == newState) return;
        boolean wasPlaying = isPlaying();
        state = newState;
        for (Listener l : listeners) l.onPlaybackStateChanged(newState);
        if (wasPlaying != isPlaying()) for (Listener l : listeners) l.onIsPlayingChanged(isPlaying());
    }
}
