/*
 * Stand-in for the Google Cast RemoteMediaClient (play-services-cast-framework is not served here):
 * the player on a TV. No cast device is ever found here: its state is unknown (0), its position and
 * duration 0, it plays nothing and has no media, its commands reach nothing, and a load never gets
 * an answer.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class RemoteMediaClient {
    public int getPlayerState() {
        return 0;
    }

    public long getApproximateStreamPosition() {
        return 0L;
    }

    public void pause() {
    }

    public void play() {
    }

    /** The player state (f), the idle reason (c), the position (b) and the duration (g). */
    public int f() {
        return getPlayerState();
    }

    public int c() {
        return 0;
    }

    public long b() {
        return getApproximateStreamPosition();
    }

    public long g() {
        return 0L;
    }

    /** The media being played. */
    public MediaInfo d() {
        return null;
    }

    /** Whether it plays. */
    public boolean l() {
        return false;
    }

    /** Pause (n), play (o), stop (r). */
    public void n() {
        pause();
    }

    public void o() {
        play();
    }

    public void r() {
    }

    /** Seeks. */
    public void q(MediaSeekOptions options) {
    }

    /** Adds (p) and removes (t) a status listener. */
    public void p(Callback callback) {
    }

    public void t(Callback callback) {
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        return new BasePendingResult<MediaChannelResult>() {
        };
    }

    /** Told when the TV's player changes. */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    /** The answer to a command; a gives its status. */
    public interface MediaChannelResult extends Result {
        Status a();
    }
}
