/*
 * Slides an ActionBarOverlayLayout's top action bar when run: kind 0 brings it back to translation
 * 0, and any other kind moves it up by its full height.
 */
package unnamed;

import androidx.appcompat.widget.ActionBarOverlayLayout;

public final class ActionBarAnimator implements Runnable {
    public final byte kind;
    public final ActionBarOverlayLayout layout;

    public ActionBarAnimator(ActionBarOverlayLayout actionBarOverlayLayout, byte b) {
        this.kind = b;
        layout = actionBarOverlayLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each branch halts the current hide-offset animations before starting its own animator,
        // which is kept in mCurrentActionBarTopAnimator with mTopAnimatorListener attached. A bar
        // 120 pixels high ends at translationY -120 for nonzero kinds and at 0 for kind 0.
        switch (kind) {
            case 0:
                ActionBarOverlayLayout actionBarOverlayLayout = layout;
                actionBarOverlayLayout.haltActionBarHideOffsetAnimations();
                actionBarOverlayLayout.mCurrentActionBarTopAnimator = actionBarOverlayLayout.mActionBarTop.animate().translationY(0.0f).setListener(actionBarOverlayLayout.mTopAnimatorListener);
                return;
            default:
                ActionBarOverlayLayout actionBarOverlayLayout2 = layout;
                actionBarOverlayLayout2.haltActionBarHideOffsetAnimations();
                actionBarOverlayLayout2.mCurrentActionBarTopAnimator = actionBarOverlayLayout2.mActionBarTop.animate().translationY(-layout.mActionBarTop.getHeight()).setListener(actionBarOverlayLayout2.mTopAnimatorListener);
                return;
        }
    }
}
