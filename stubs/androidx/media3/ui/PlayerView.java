// Stand-in for media3's PlayerView, which no registry here serves: a frame that holds the video surface
// and an overlay, and the player it shows. It has no playback controls and keeps no last frame.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final FrameLayout overlayFrameLayout;
    private Player player;
    private int resizeMode;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        overlayFrameLayout = new FrameLayout(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlayFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /** How the video fits the frame: 0 fits it, 4 zooms it to fill. */
    public int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    /** No controls to show here. */
    public void setUseController(boolean useController) {}

    /** The colour shown while no frame is on screen. */
    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /** No frame is kept: nothing is rendered. */
    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {}

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }
}
