/*
 * Stand-in for the Google Cast CastSession (play-services-cast-framework is not served here): a
 * session with a TV (k), its remote player (j) and its channel (i). The session manager connects
 * it once the receiver has started and disconnects it when it ends; a tells whether it is
 * connected, and f sets the TV's volume while it is. The stand-in TV runs the standard receiver,
 * which reads no custom messages: e sends nothing and the channel brings none.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    /** The channel to the TV. */
    public final Channel i = new Channel();
    /** The remote player. */
    public final RemoteMediaClient j;
    /** The TV. */
    public final CastDevice k;

    private volatile boolean connected;
    private double volume = 1.0;

    CastSession(CastDevice device) {
        this.k = device;
        this.j = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return k;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return j;
    }

    /** Whether the session is connected. */
    public boolean a() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** Sends a message to the receiver's channel. */
    public void e(String message) {
    }

    /** Sets the TV's volume (0 to 1). */
    public void f(double volume) {
        if (connected) this.volume = Math.max(0.0, Math.min(1.0, volume));
    }

    /** The channel to the TV: its state, volume and receiver messages. */
    public class Channel {
        public boolean isConnected() {
            return connected;
        }

        public double getVolume() {
            return volume;
        }

        public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        }
    }
}
