/*
 * On every animation frame, invalidates the parent of the view wrapped in the holder's payload, so
 * that parent redraws while the animation runs. The stored view field is not read by the update
 * method.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class ParentInvalidateListener implements ValueAnimator.AnimatorUpdateListener {
    public final TaggedHolder holder;
    public final View view;

    public ParentInvalidateListener(TaggedHolder taggedHolder, View view) {
        this.holder = taggedHolder;
        this.view = view;
    }

    /**
     * Casts holder.payload to ViewWrapper and the target's parent to View, so the payload must
     * always be a ViewWrapper.
     */
    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        ((View) ((ViewWrapper) this.holder.payload).target.getParent()).invalidate();
    }
}
