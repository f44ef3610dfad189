/*
 * Listens to one ViewPropertyAnimator running an item animation. When the animation ends, it
 * detaches itself, tells its owner the holder is finished, drops the holder from one of the
 * owner's pending sets, and asks the owner to finish if nothing is left. The kind byte is fixed by
 * which constructor is used. Kind 0 also restores the view's alpha and clears the holder from
 * removeAnimations. Kind 1 clears the holder from addAnimations and restores alpha only on cancel.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public final class AnimationEndListener extends AnimatorListenerAdapter {
   public final ViewPropertyAnimator animator;
   public final byte kind;
   public final ItemHolder holder;
   public final ItemAnimatorImpl owner;
   public final View view;

   /**
    * Passing view before animator selects kind 1; the other constructor, with animator before
    * view, selects kind 0.
    */
   public AnimationEndListener(ItemAnimatorImpl owner, ItemHolder holder, View view, ViewPropertyAnimator animator) {
      super();
      this.kind = 1;
      this.owner = owner;
      this.holder = holder;
      this.view = view;
      this.animator = animator;
   }

   public AnimationEndListener(ItemAnimatorImpl owner, ItemHolder holder, ViewPropertyAnimator animator, View view) {
      super();
      this.kind = 0;
      this.owner = owner;
      this.holder = holder;
      this.animator = animator;
      this.view = view;
   }

   @Override
   public void onAnimationCancel(Animator animation) {
      switch (this.kind) {
         case 1:
            this.view.setAlpha(1.0F);
            break;
         default:
            super.onAnimationCancel(animation);
      }

   }

   @Override
   public final void onAnimationEnd(Animator animation) {
      byte kind = this.kind;
      ItemHolder holder = this.holder;
      ItemAnimatorImpl owner = this.owner;
      ViewPropertyAnimator animator = this.animator;
      switch (kind) {
         case 0:
            // Clearing the listener first stops this listener from firing again if the same view's
            // animator is reused for another run.
            animator.setListener(null);
            this.view.setAlpha(1.0F);
            owner.dispatchAnimationFinished(holder);
            owner.removeAnimations.remove(holder);
            owner.finishIfDone();
            break;
         default:
            animator.setListener(null);
            owner.dispatchAnimationFinished(holder);
            owner.addAnimations.remove(holder);
            owner.finishIfDone();
      }

   }

   @Override
   public final void onAnimationStart(Animator animation) {
      switch (this.kind) {
         case 0:
            // This is only a null check on owner; a start needs no other action for either kind.
            this.owner.getClass();
            break;
         default:
            this.owner.getClass();
      }

   }
}
