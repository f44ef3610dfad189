/*
 * Stand-in for the Google Cast RemoteMediaClient (play-services-cast-framework is not served here):
 * the player on a TV. No cast device is ever found here: its state is unknown (0), its position 0,
 * and pause and play reach nothing.
 */
package com.google.android.gms.cast.framework.media;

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
}
