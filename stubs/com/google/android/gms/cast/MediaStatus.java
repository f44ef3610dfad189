/*
 * Stand-in for the Google Cast MediaStatus (play-services-cast is not served here): the player
 * states the project compares with a remote player's state (1 idle, as the project's queue reads
 * it).
 */
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
}
