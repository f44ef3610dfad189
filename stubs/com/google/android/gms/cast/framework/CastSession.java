/*
 * Stand-in for the Google Cast CastSession (play-services-cast-framework is not served here): a
 * session with a TV. No cast device is ever found here, so a session has no device and no remote
 * player.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    public CastDevice getCastDevice() {
        return null;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return null;
    }
}
