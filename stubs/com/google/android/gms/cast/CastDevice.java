/*
 * Stand-in for the Google Cast CastDevice (play-services-cast is not served here): a TV found on
 * the network. No cast device is ever found here, so it knows no address and no name (o).
 */
package com.google.android.gms.cast;

import java.net.InetAddress;

public class CastDevice {
    /** The TV's name. */
    public final String o = null;

    public InetAddress getInetAddress() {
        return null;
    }

    public String getFriendlyName() {
        return o;
    }
}
