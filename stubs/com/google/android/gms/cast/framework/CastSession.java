/*
 * Stand-in for the Google Cast CastSession (play-services-cast-framework is not served here): a
 * session with a TV. No cast device is ever found here, so a session has no device (k), no remote
 * player (j), no channel to the TV (i), is never connected (a), and messages and volume reach
 * nothing.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    /** The channel to the TV. */
    public final Channel i = null;
    /** The remote player. */
    public final RemoteMediaClient j = null;
    /** The TV. */
    public final CastDevice k = null;

    public CastDevice getCastDevice() {
        return k;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return j;
    }

    /** Whether the session is connected. */
    public boolean a() {
        return false;
    }

    /** Sends a message to the receiver's channel. */
    public void e(String message) {
    }

    /** Sets the TV's volume (0 to 1). */
    public void f(double volume) {
    }

    /** The channel to the TV: its state, volume and receiver messages. */
    public static class Channel {
        public boolean isConnected() {
            return false;
        }

        public double getVolume() {
            return 0.0;
        }

        public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        }
    }
}
