// Stand-in for media3's Renderer, which no registry here serves: only its track type.
package androidx.media3.exoplayer;

public interface Renderer {
    int getTrackType();
}
