/*
 * Stand-in for the Google Cast Cast API (play-services-cast is not served here): the listener of
 * the messages a receiver sends on its channel.
 */
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice device, String namespace, String message);
    }
}
