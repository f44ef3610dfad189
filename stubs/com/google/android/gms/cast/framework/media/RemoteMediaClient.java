/*
 * Stand-in for the Google Cast RemoteMediaClient (play-services-cast-framework is not served here):
 * the player of the stand-in TV, which keeps the media it is sent and reports the status a Cast
 * receiver would, without fetching or showing any picture. A load, on a connected session, takes
 * the request's media and start position: the player buffers, then plays (or pauses without
 * autoplay), and the load's answer is a success; without a connection the answer is a failure.
 * Pause, play, seek and stop change the state (0 unknown, 1 idle, 2 playing, 3 paused,
 * 4 buffering), the idle reason (2 cancelled by a stop) and the position (which runs on while
 * playing); each change is told to the status listeners (registerCallback adds,
 * unregisterCallback removes) on the main thread. Each command that reaches the TV is printed on the standard output, as the TV's own
 * trace.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    private static final int IDLE_REASON_NONE = 0;
    private static final int IDLE_REASON_CANCELLED = 2;

    private final CastSession session;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private MediaInfo media;
    private int state = MediaStatus.PLAYER_STATE_UNKNOWN;
    private int idleReason = IDLE_REASON_NONE;
    /** The position reached at the time since, in ms. */
    private long positionMs;
    private long since;

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public int getPlayerState() {
        return state;
    }

    public long getApproximateStreamPosition() {
        if (state != MediaStatus.PLAYER_STATE_PLAYING) return positionMs;
        return positionMs + SystemClock.elapsedRealtime() - since;
    }

    public void pause() {
        if (media == null || (state != MediaStatus.PLAYER_STATE_PLAYING && state != MediaStatus.PLAYER_STATE_BUFFERING)) return;
        become(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
        trace("pause at " + positionMs + " ms");
    }

    public void play() {
        if (media == null || state != MediaStatus.PLAYER_STATE_PAUSED) return;
        become(MediaStatus.PLAYER_STATE_PLAYING, positionMs);
        trace("play from " + positionMs + " ms");
    }

    /** The idle reason and the duration. */
    public int getIdleReason() {
        return idleReason;
    }

    public long getStreamDuration() {
        return media == null ? 0L : media.streamDuration;
    }

    /** The media being played. */
    public MediaInfo getMediaInfo() {
        return media;
    }

    /** Whether it plays. */
    public boolean isPlaying() {
        return state == MediaStatus.PLAYER_STATE_PLAYING;
    }

    /** Stop. */
    public void stop() {
        if (media == null || state == MediaStatus.PLAYER_STATE_IDLE) return;
        idleReason = IDLE_REASON_CANCELLED;
        become(MediaStatus.PLAYER_STATE_IDLE, getApproximateStreamPosition());
        trace("stop at " + positionMs + " ms");
    }

    /** Seeks. */
    public void seek(MediaSeekOptions options) {
        if (media == null || state == MediaStatus.PLAYER_STATE_IDLE) return;
        become(state, Math.max(0L, options.position));
        trace("seek to " + positionMs + " ms");
    }

    /** Adds and removes a status listener. */
    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        BasePendingResult<MediaChannelResult> answer = new BasePendingResult<MediaChannelResult>() {
        };
        if (!session.isConnected()) {
            answer.setResult(result(Status.RESULT_INTERNAL_ERROR));
            return answer;
        }
        media = request.mediaInfo;
        idleReason = IDLE_REASON_NONE;
        become(MediaStatus.PLAYER_STATE_BUFFERING, Math.max(0L, request.currentTime));
        trace("load " + (media.contentUrl != null ? media.contentUrl : media.contentId) + " « "
            + (media.metadata == null ? "" : media.metadata.d.getString("com.google.android.gms.cast.metadata.TITLE"))
            + " » from " + positionMs + " ms");
        MediaInfo loaded = media;
        main.post(() -> {
            // A stop or another load before the player is up interrupts this one.
            if (media != loaded || state != MediaStatus.PLAYER_STATE_BUFFERING) {
                answer.setResult(result(Status.RESULT_INTERNAL_ERROR));
                return;
            }
            become(Boolean.FALSE.equals(request.autoplay) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING, positionMs);
            answer.setResult(result(Status.RESULT_SUCCESS));
        });
        return answer;
    }

    private void become(int newState, long position) {
        state = newState;
        positionMs = position;
        since = SystemClock.elapsedRealtime();
        main.post(() -> {
            for (Callback callback : callbacks) callback.onStatusUpdated();
        });
    }

    private void trace(String what) {
        System.out.println(session.getCastDevice().getFriendlyName() + " · " + what);
    }

    private static MediaChannelResult result(Status status) {
        return new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        };
    }

    /** Told when the TV's player changes. */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    /** The answer to a command; getStatus gives its status. */
    public interface MediaChannelResult extends Result {
    }
}
