// Stand-in for media3's DeviceInfo, which no registry here serves: the playback device (local or remote) and its volume range. No member is read.
package androidx.media3.common;

public final class DeviceInfo {
    public static final DeviceInfo UNKNOWN = new DeviceInfo();

    public static final class Builder {}
}
