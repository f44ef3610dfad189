/*
 * Turns touch drags on a view into rotation of a 3D scene. onTouch feeds events to a
 * GestureDetector that calls back into this class. onScroll accumulates drag distance into yaw and
 * pitch angles and writes rotation matrices into the SceneRenderer, while a single tap becomes a
 * click on the renderer's view. Orientation updates supply the current yaw, and drag directions
 * are rotated by it.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class DragRotateListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, OrientationListener {
    public final GestureDetector detector;
    public final PointF lastTouch = new PointF();
    public final SceneRenderer renderer;
    /**
     * Accumulated angles in degrees. x drives the yaw matrix about the vertical axis, and y drives
     * the pitch matrix and is kept within -45 to 45.
     */
    public final PointF rotation;
    /**
     * Pixels of drag per degree of rotation.
     */
    public final float sensitivity;
    /**
     * Volatile because onOrientationChange may write it from a different thread than the touch
     * callbacks. It starts at pi until the first orientation update arrives.
     */
    public volatile float yawRadians;

    public DragRotateListener(Context context, SceneRenderer renderer) {
        this.renderer = renderer;
        this.rotation = new PointF();
        this.sensitivity = 25.0f;
        this.detector = new GestureDetector(context, this);
        this.yawRadians = 3.1415927f;
    }

    @Override // unnamed.OrientationListener
    public final void onOrientationChange(float[] values, float angle) {
        this.yawRadians = -angle;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onDown(MotionEvent motionEvent) {
        // Records the start point so the first onScroll measures from it. Returning true is needed
        // for the detector to keep reporting scrolls for this gesture.
        this.lastTouch.set(motionEvent.getX(), motionEvent.getY());
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        PointF pointF = this.rotation;
        // Measures from its own last point rather than using distanceX and distanceY. With a
        // sensitivity of 25, a 50 pixel move to the right gives x = 2.
        float x = (moveEvent.getX() - this.lastTouch.x) / this.sensitivity;
        float y = (moveEvent.getY() - this.lastTouch.y) / this.sensitivity;
        this.lastTouch.set(moveEvent.getX(), moveEvent.getY());
        double yaw = this.yawRadians;
        float cos = (float) Math.cos(yaw);
        float sin = (float) Math.sin(yaw);
        // Rotates the drag vector by the current yaw. At yaw pi, cos is -1 and sin is about 0, so
        // x = 2 raises rotation.x by 2 and leaves pitch unchanged.
        pointF.x -= (cos * x) - (sin * y);
        pointF.y = Math.max(-45.0f, Math.min(45.0f, (cos * y) + (sin * x) + pointF.y));
        SceneRenderer renderer = this.renderer;
        PointF rotation = this.rotation;
        // Locks the renderer so it never sees pitchDegrees and its matrices half-written. The
        // pitch axis is turned within the horizontal plane by rollRadians.
        synchronized (renderer) {
            float pitch = renderer.pitchDegrees = rotation.y;
            Matrix.setRotateM(renderer.pitchMatrix, 0, -pitch, (float) Math.cos(renderer.rollRadians), (float) Math.sin(renderer.rollRadians), 0.0f);
            Matrix.setRotateM(renderer.yawMatrix, 0, -rotation.x, 0.0f, 1.0f, 0.0f);
        }
        return true;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        // Onto touch events consumed by the detector, this restores normal click behaviour on tap.
        return this.renderer.view.performClick();
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return this.detector.onTouchEvent(motionEvent);
    }
}
