/*
 * Keeps a mascot view swaying inside a frame that does not clip it, moving it on every display
 * frame while the frame is attached to a window. The pose for each frame comes from
 * PoseMascotte.balayage, given the milliseconds elapsed since construction, so after a re-attach
 * the motion carries on along the same clock.
 */
package com.quavolix.app.ui.recherche;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.quavolix.app.ui.scene.MascotteTele;
import com.quavolix.app.ui.scene.PoseMascotte;

public final class Balayeuse extends FrameLayout {

    /**
     * Time origin of the sway; it is fixed at construction and never reset by attach or detach.
     */
    private final long origine = SystemClock.uptimeMillis();
    private MascotteTele mascotte;

    public final MascotteTele getMascotte() {
        return mascotte;
    }

    /**
     * Swaps the single child: the previous mascot is removed before the new one is added at full
     * width, and null just clears it.
     */
    public final void setMascotte(MascotteTele value) {
        MascotteTele ancienne = mascotte;
        if (ancienne != null) removeView(ancienne);
        mascotte = value;
        if (value != null) addView(value, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Balayeuse(final Context contexte) {
        super(contexte);
        // Unclipped, so the shifted and rotated mascot may draw past the frame edges.
        setClipChildren(false);
        setFocusable(false);
    }

    private boolean animee;

    // Rejoue le balayage de la mascotte à chaque image tant que la vue est attachée.
    private final Runnable image = new Runnable() {
        @Override
        public void run() {
            if (!animee) return;
            PoseMascotte.Balayage b = PoseMascotte.INSTANCE.balayage(SystemClock.uptimeMillis() - origine);
            View m = getMascotte();
            if (m != null) {
                // Decalage is a fraction of the mascot width: 0.1 on a 300 px view moves it 30 px.
                m.setTranslationX(b.getDecalage() * m.getWidth());
                m.setRotation(b.getInclinaison());
            }
            // Re-posting itself is what makes the loop run; it stops once animee is false.
            postOnAnimation(this);
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        animee = true;
        postOnAnimation(image);
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing the flag and dropping the pending callback both stop the loop, so a frame that
        // is already queued does nothing.
        animee = false;
        removeCallbacks(image);
        super.onDetachedFromWindow();
    }
}
