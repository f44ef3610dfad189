/*
 * Declares a video frame sink that is configured with a track format, an output surface, effects,
 * a listener and a playback speed. It accepts input frames and end-of-input signals, renders at
 * given positions, and reports whether it is ready or ended. Rendering can be switched on and off,
 * and input or output cleared, separately from release.
 */
package unnamed;

import android.view.Surface;

import androidx.media3.exoplayer.video.VideoSink;

import java.util.List;

public interface FrameSink {
    void clearOutput();

    void clearRenderedFirstFrame();

    void disableRendering();

    void flushInput();

    Surface getInputSurface();

    boolean handleBufferReady(boolean last);

    boolean handleInputFrame(long timestampUs, FrameHandler handler);

    boolean initialize(TrackFormat format);

    boolean isEnded();

    boolean isReady();

    void join(long timeoutMs);

    void setOutputSurface(Surface surface, SurfaceSize size);

    void setListener(SinkListener listener);

    void setEffects(List effects);

    void flush(boolean resetPosition);

    void onInputStreamChanged(int inputType, TrackFormat format, long startPositionUs, int firstFrameReleaseInstruction, List effects);

    void setRenderStartOfStream(boolean enabled);

    void setFrameMetadataListener(FrameMetadataListener listener);

    void setPlaybackSpeed(float speed);

    /**
     * Rendering failures surface as VideoSink.VideoSinkException, the only checked exception
     * declared here.
     */
    void render(long positionUs, long elapsedRealtimeUs) throws VideoSink.VideoSinkException;

    void setChangeFrameRateStrategy(int strategy);

    void enableRendering();

    void signalEndOfInput();

    void release();
}
