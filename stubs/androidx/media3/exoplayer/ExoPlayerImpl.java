// Stand-in for media3's player implementation, which no registry here serves. It decodes and renders
// nothing: it takes a media item and, on prepare, opens its address as a data source would (http(s)
// through HttpURLConnection, a file or plain path from disk) and reads its first bytes on a thread of its
// own. A refused or unreachable address ends in a source error, as media3 reports it: a PlaybackException
// "Source error" whose cause is the data source's exception (InvalidResponseCodeException with the HTTP
// status and headers, ERROR_CODE_IO_BAD_HTTP_STATUS; a failed connection, ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
// or _TIMEOUT; a missing file, ERROR_CODE_IO_FILE_NOT_FOUND), and the player goes back to idle. Otherwise
// it goes ready. The duration is what the answer gives in its X-Content-Duration header (seconds, as the
// provider stand-in stubs/provider/ServeurFournisseur.java sends it for films, episodes and replays),
// else unknown (a live stream, a file). The position is a clock that runs while it plays, stops on pause,
// moves on a seek, and reaching the duration ends the item. It tells its listeners on the main looper.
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
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
    private long durationMs = C.TIME_UNSET;
    private PlaybackException playerError;
    /** Counts the openings: the answer of one that a later opening or a stop replaced is dropped. */
    private int opening;
    private final Runnable ending = this::end;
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

    public MediaItem getCurrentMediaItem() { return mediaItem; }

    /** The source error that stopped the player, until the next prepare. */
    public PlaybackException getPlayerError() { return playerError; }

    public boolean isCurrentMediaItemSeekable() { return mediaItem != null; }

    @Override public Format getVideoFormat() { return videoFormat; }

    @Override public Format getAudioFormat() { return audioFormat; }

    @Override public int getPlaybackState() { return state; }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public long getCurrentPosition() {
        long position = isPlaying() ? positionMs + SystemClock.elapsedRealtime() - since : positionMs;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override public long getBufferedPosition() { return getCurrentPosition(); }

    /** Nothing is loaded ahead: the stand-in renders nothing. */
    public long getTotalBufferedDuration() { return getBufferedPosition() - getCurrentPosition(); }

    @Override public long getDuration() { return durationMs; }

    @Override public Tracks getCurrentTracks() { return Tracks.EMPTY; }

    @Override public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        since = SystemClock.elapsedRealtime();
        if (state == STATE_READY || state == STATE_ENDED) buffer();
    }

    @Override public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        positionMs = 0;
        durationMs = C.TIME_UNSET;
        for (Listener l : listeners) l.onMediaItemTransition(mediaItem, 0);
        // A prepared player opens the new item at once.
        if (state != STATE_IDLE) open();
    }

    @Override public void prepare() {
        if (mediaItem != null && state == STATE_IDLE) open();
    }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        positionMs = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        boolean wasPlaying = isPlaying();
        this.playWhenReady = playWhenReady;
        for (Listener l : listeners) l.onPlayWhenReadyChanged(playWhenReady, 1);
        if (wasPlaying != isPlaying()) for (Listener l : listeners) l.onIsPlayingChanged(isPlaying());
        planEnd();
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void stop() {
        handler.removeCallbacksAndMessages(null);
        opening++;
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
        handler.removeCallbacks(ending);
        handler.postDelayed(this::ready, 100);
    }

    private void ready() {
        since = SystemClock.elapsedRealtime();
        setState(STATE_READY);
        for (Listener l : listeners) l.onRenderedFirstFrame();
        planEnd();
    }

    /** While it plays an item of known duration, the item ends when the clock reaches it. */
    private void planEnd() {
        handler.removeCallbacks(ending);
        if (isPlaying() && durationMs != C.TIME_UNSET) handler.postDelayed(ending, Math.max(0, durationMs - getCurrentPosition()));
    }

    /** Opens the item's address on a thread; its answer comes back on the main looper. */
    private void open() {
        playerError = null;
        handler.removeCallbacksAndMessages(null);
        setState(STATE_BUFFERING);
        int current = ++opening;
        android.net.Uri uri = mediaItem.uri;
        new Thread(() -> {
            Object answer;
            try {
                answer = read(uri);
            } catch (PlaybackException e) {
                answer = e;
            }
            Object result = answer;
            handler.post(() -> {
                if (current != opening) return;
                if (result instanceof PlaybackException) {
                    fail((PlaybackException) result);
                } else {
                    durationMs = (Long) result;
                    ready();
                }
            });
        }, "ExoPlayerImpl:Playback").start();
    }

    /** As media3: the error first, then the player back to idle. */
    private void fail(PlaybackException error) {
        playerError = error;
        for (Listener l : listeners) l.onPlayerErrorChanged(error);
        for (Listener l : listeners) l.onPlayerError(error);
        positionMs = getCurrentPosition();
        setState(STATE_IDLE);
    }

    /**
     * Opens the address and reads its first bytes, as a data source would; gives the duration that the
     * answer tells (X-Content-Duration, in seconds), or C.TIME_UNSET.
     */
    static long read(android.net.Uri uri) throws PlaybackException {
        DataSpec spec = new DataSpec.Builder().setUri(uri).build();
        byte[] start = new byte[188 * 7];
        try {
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                try (InputStream in = new FileInputStream(uri.getPath())) {
                    in.read(start);
                }
                return C.TIME_UNSET;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new PlaybackException("Source error", new HttpDataSource.InvalidResponseCodeException(code,
                        connection.getResponseMessage(), connection.getHeaderFields(), spec),
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                }
                try (InputStream in = connection.getInputStream()) {
                    in.read(start);
                }
                String duration = connection.getHeaderField("X-Content-Duration");
                return duration == null ? C.TIME_UNSET : (long) (Double.parseDouble(duration.trim()) * 1000);
            } finally {
                connection.disconnect();
            }
        } catch (FileNotFoundException e) {
            throw new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        } catch (IOException e) {
            HttpDataSource.HttpDataSourceException source = HttpDataSource.HttpDataSourceException.createForIOException(e, spec,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN);
            throw new PlaybackException("Source error", source, source.reason);
        }
    }

    private void setState(int newState) {
        if (state == newState) return;
        boolean wasPlaying = isPlaying();
        state = newState;
        for (Listener l : listeners) l.onPlaybackStateChanged(newState);
        if (wasPlaying != isPlaying()) for (Listener l : listeners) l.onIsPlayingChanged(isPlaying());
    }
}
