/*
 * Stand-in for the Google Cast CastSession (play-services-cast-framework is not served here): a
 * session with a TV (getCastDevice), its remote player (getRemoteMediaClient) and its channel (i).
 * The session manager connects it once the receiver has started and disconnects it when it ends;
 * isConnected tells whether it is connected, and setVolume sets the TV's volume while it is. The
 * stand-in TV runs the standard receiver, which reads no custom messages: e sends nothing and the
 * channel brings none.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    /** The channel to the TV. */
    public final Channel i = new Channel();
    /** The remote player. */
    private final RemoteMediaClient remoteMediaClient;
    /** The TV. */
    private final CastDevice castDevice;

    private volatile boolean connected;
    private double volume = 1.0;

    CastSession(CastDevice device) {
        this.castDevice = device;
        this.remoteMediaClient = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    /** Whether the session is connected. */
    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** Sends a message to the receiver's channel. */
    public void e(String message) {
    }

    /** Sets the TV's volume (0 to 1). */
    public void setVolume(double volume) {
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
