/*
 * Stand-in for the Google Cast CastDevice (play-services-cast is not served here): a TV found on
 * the network, with its id, its name and its address.
 */
package com.google.android.gms.cast;

import java.net.InetAddress;

public class CastDevice {
    public final String deviceId;
    /** The TV's name. */
    private final String friendlyName;
    private final InetAddress address;

    public CastDevice(String deviceId, String friendlyName, InetAddress address) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.address = address;
    }

    public InetAddress getInetAddress() {
        return address;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
