/*
 * Stand-in for the Google Cast CastStateListener (play-services-cast-framework is not served here):
 * told when the cast state changes (1 no device, 2 devices, 3 connecting, 4 connected).
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
