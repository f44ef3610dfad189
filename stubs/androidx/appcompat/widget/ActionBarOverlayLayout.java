/*
 * Stand-in for androidx.appcompat's ActionBarOverlayLayout (appcompat is not served here): a plain
 * frame holding the top action bar view and its current slide animator, with the fields the
 * project's animator listeners read and reset.
 */
package androidx.appcompat.widget;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

public class ActionBarOverlayLayout extends FrameLayout {
    /** The top action bar that slides in and out. */
    public View mActionBarTop;
    /** The animator sliding mActionBarTop, or null when none runs. */
    public ViewPropertyAnimator mCurrentActionBarTopAnimator;
    /** Listener attached to every slide of the top bar. */
    public Animator.AnimatorListener mTopAnimatorListener;
    /** Set while a slide runs; the listener clears it when the slide ends or is cancelled. */
    public boolean v;

    public ActionBarOverlayLayout(Context context) {
        super(context);
    }

    /** Stops the slide animation in progress, if any. */
    public void haltActionBarHideOffsetAnimations() {
        ViewPropertyAnimator animator = mCurrentActionBarTopAnimator;
        if (animator != null) {
            animator.cancel();
        }
    }
}
