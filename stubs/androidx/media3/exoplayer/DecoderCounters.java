// Stand-in for media3's DecoderCounters, which no registry here serves: a renderer's decode counts.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int decoderInitCount;
    public int decoderReleaseCount;
    public int queuedInputBufferCount;
    public int skippedOutputBufferCount;
    public int droppedBufferCount;
    public int droppedInputBufferCount;
    public int renderedOutputBufferCount;
    public int maxConsecutiveDroppedBufferCount;
    public long totalVideoFrameProcessingOffsetUs;
    public int videoFrameProcessingOffsetCount;
}
