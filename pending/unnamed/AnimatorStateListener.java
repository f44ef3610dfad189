/*
 * One animator listener class serves several control-bar transitions; kind selects both the
 * target's type and what happens at start, end and cancel. Kinds 0 to 5 act on a
 * ControlsLayoutManager: 0 and 1 hide and show the main controls, 2 and 3 bracket a UX state
 * change, and 4 and 5 swap the basic and overflow rows. Kind 6 resets two fields on an
 * ActionBarOverlayLayout. Kinds without a branch fall through to the adapter's empty callbacks.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

public final class AnimatorStateListener extends AnimatorListenerAdapter {
    public final byte kind;
    public final Object target;

    public AnimatorStateListener(final Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
        // Only kind 6 acts on cancel. The framework still calls onAnimationEnd after
        // onAnimationCancel, so the end actions of the other kinds run even when their animation
        // is cancelled.
        switch(this.kind) {
            case 6:
                ((ActionBarOverlayLayout)this.target).mCurrentActionBarTopAnimator = null;
                ((ActionBarOverlayLayout)this.target).v = false;
                return;
            default:
                super.onAnimationCancel(animation);
        }
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        switch(this.kind) {
            // At the end of a hide, each view is set INVISIBLE (4), which keeps its layout space.
            // The null checks let a layout lack any of these views.
            case 0:
                ControlsLayoutManager manager = (ControlsLayoutManager)this.target;
                View view = manager.titleView;
                if(view != null) {
                    view.setVisibility(4);
                }
                View view2 = manager.centerControls;
                if(view2 != null) {
                    view2.setVisibility(4);
                }
                View view3 = manager.bottomBar;
                if(view3 != null) {
                    view3.setVisibility(4);
                }
                View view4 = manager.extraControls;
                if(view4 != null) {
                    view4.setVisibility(4);
                }
                return;
            // Kinds 2 and 3 behave identically: state 4 while the animation runs, then back to 0
            // when it ends.
            case 2:
                ((ControlsLayoutManager)this.target).setUxState(0);
                return;
            case 3:
                ((ControlsLayoutManager)this.target).setUxState(0);
                return;
            // Kind 4 ends by hiding the basic row after its start revealed the overflow row; kind
            // 5 does the mirror image.
            case 4:
                View basicView = ((ControlsLayoutManager)this.target).basicControls;
                if(basicView != null) {
                    basicView.setVisibility(4);
                }
                return;
            case 5:
                View overflowView = ((ControlsLayoutManager)this.target).overflowControls;
                if(overflowView != null) {
                    overflowView.setVisibility(4);
                }
                return;
            case 6:
                ((ActionBarOverlayLayout)this.target).mCurrentActionBarTopAnimator = null;
                ((ActionBarOverlayLayout)this.target).v = false;
                return;
            default:
                super.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationStart(final Animator animation) {
        int visibility = 4;
        switch(this.kind) {
            case 0: {
                ControlsLayoutManager manager = (ControlsLayoutManager)this.target;
                View view = manager.progressView;
                // At the start of a hide, the seek bar shrinks to scale 0 over 250 ms. This is
                // skipped in compact mode and for any other kind of progress view.
                if((view instanceof SeekBarView) && !manager.compactMode) {
                    SeekBarView seekBar = (SeekBarView)view;
                    ValueAnimator scaleAnimator = seekBar.scaleAnimator;
                    // Cancelling a running scale animation first lets the new one start from the
                    // bar's current scale instead of jumping. For example, a bar at 0.6 animates
                    // from 0.6 to 0.
                    if(scaleAnimator.isStarted()) {
                        scaleAnimator.cancel();
                    }
                    scaleAnimator.setFloatValues(new float[]{seekBar.scale, 0f});
                    scaleAnimator.setDuration(250L);
                    scaleAnimator.start();
                }
                return;
            }
            case 1: {
                ControlsLayoutManager manager = (ControlsLayoutManager)this.target;
                View titleView = manager.titleView;
                if(titleView != null) {
                    titleView.setVisibility(0);
                }
                View centerView = manager.centerControls;
                if(centerView != null) {
                    centerView.setVisibility(0);
                }
                View bottomView = manager.bottomBar;
                if(bottomView != null) {
                    bottomView.setVisibility(0);
                }
                View extraView = manager.extraControls;
                if(extraView != null) {
                    // Extra controls become VISIBLE (0) only in compact mode; otherwise they stay
                    // INVISIBLE.
                    if(manager.compactMode) {
                        visibility = 0;
                    }
                    extraView.setVisibility(visibility);
                }
                View progressView = manager.progressView;
                if((progressView instanceof SeekBarView) && !manager.compactMode) {
                    SeekBarView seekBar = (SeekBarView)progressView;
                    ValueAnimator scaleAnimator = seekBar.scaleAnimator;
                    if(scaleAnimator.isStarted()) {
                        scaleAnimator.cancel();
                    }
                    // scalingSuppressed is cleared before the bar grows back to scale 1 over 250
                    // ms.
                    seekBar.scalingSuppressed = false;
                    scaleAnimator.setFloatValues(new float[]{seekBar.scale, 1f});
                    scaleAnimator.setDuration(250L);
                    scaleAnimator.start();
                }
                return;
            }
            case 2:
                ((ControlsLayoutManager)this.target).setUxState(4);
                return;
            case 3:
                ((ControlsLayoutManager)this.target).setUxState(4);
                return;
            case 4: {
                View overflowView = ((ControlsLayoutManager)this.target).overflowControls;
                if(overflowView != null) {
                    overflowView.setVisibility(0);
                    // The overflow row starts shifted right by its own width, with its content
                    // scrolled by the same amount, so the animation can slide it in. A view not
                    // yet laid out has width 0 and starts unshifted.
                    overflowView.setTranslationX(((float)overflowView.getWidth()));
                    overflowView.scrollTo(overflowView.getWidth(), 0);
                }
                return;
            }
            case 5: {
                View basicView = ((ControlsLayoutManager)this.target).basicControls;
                if(basicView != null) {
                    basicView.setVisibility(0);
                }
                return;
            }
            default:
                super.onAnimationStart(animation);
                return;
        }
    }
}
