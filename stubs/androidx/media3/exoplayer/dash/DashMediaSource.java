// Stand-in for media3's DASH module, which no registry here serves: only its factory class is named.
package androidx.media3.exoplayer.dash;

public final class DashMediaSource {
    public static final class Factory {}
}
