package unnamed;

import android.view.Surface;

/** Announces a video's frame rate to the surface that shows it (Android 11 and up). */
public final class SurfaceFrameRate {
    private SurfaceFrameRate() {}

    public static void setFrameRate(Surface surface, float frameRate) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
    }
}
