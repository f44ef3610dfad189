// Stand-in for media3's LoadControl, which no registry here serves: when the player starts playing and
// how much it buffers.
package androidx.media3.exoplayer;

public interface LoadControl {
    boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering);

    boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed);
}
