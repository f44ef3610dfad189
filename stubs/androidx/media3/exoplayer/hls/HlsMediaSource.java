// Stand-in for media3's HLS module, which no registry here serves: only its factory class is named.
package androidx.media3.exoplayer.hls;

public final class HlsMediaSource {
    public static final class Factory {}
}
