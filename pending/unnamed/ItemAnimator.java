/*
 * Base for item animators attached to a RecyclerHost. Subclasses supply the animation hooks, and
 * removeAnimatingView finishes an animated item. It makes the holder recyclable and drops its
 * shadow links. Unless flag 16 is set, it also takes the view out of the RecyclerView when the
 * view is absent or hidden, and recycles its holder.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class ItemAnimator {
    public RecyclerHost owner;
    public byte changeType;
    public byte animType;
    public short duration;
    public short delay;
    public ArrayList listeners;

    public abstract void animateRemove(ItemHolder holder);

    public abstract boolean animateChange(ItemHolder oldHolder, ItemHolder newHolder,
                                          AnimationInfo preInfo, AnimationInfo postInfo);

    public abstract boolean isRunning();

    public abstract void endAnimations();

    /**
     * A holder is passed to D only when it is not held, has flag 4 clear and still has an owning
     * RecyclerView.
     */
    public static void dispatchRecycle(ItemHolder holder) {
        int flags = holder.flags;
        if (!holder.isHeld() && (flags & 4) == 0) {
            RecyclerView recyclerView = holder.ownerRecyclerView;
            if (recyclerView != null) {
                recyclerView.D(holder);
            }
        }
    }

    public final void removeAnimatingView(ItemHolder holder) {
        RecyclerHost owner = this.owner;
        if (owner != null) {
            RecyclerView recyclerView = owner.recyclerView;
            boolean removing = true;
            holder.setRecyclable(true);
            View view = holder.itemView;

            // The shadowed link is cleared only when there is no shadowing link; the shadowing
            // link is then cleared in every case.
            if (holder.shadowedHolder != null && holder.shadowingHolder == null) {
                holder.shadowedHolder = null;
            }

            holder.shadowingHolder = null;

            int i = holder.flags;
            if ((i & 16) == 0) {
                ViewRecycler recycler = recyclerView.e;
                recyclerView.Z();
                ChildTracker helper = recyclerView.q;
                ChildBits childState = (ChildBits) helper.hiddenBits;
                RecyclerHost host = (RecyclerHost) helper.host;
                int index = host.recyclerView.indexOfChild(view);
                // A view the parent no longer contains is only released. A hidden child is
                // unmarked, released and removed at its index. A visible child stays in place and
                // counts as not removed.
                if (index == -1) {
                    helper.releaseView(view);
                } else if (childState.isMarked(index)) {
                    childState.unmark(index);
                    helper.releaseView(view);
                    host.removeChildAt(index);
                } else {
                    removing = false;
                }

                if (removing) {
                    ItemHolder vh = RecyclerView.F(view);
                    recycler.detachHolder(vh);
                    recycler.recycleHolder(vh);
                }
                // a0 receives true when nothing was removed. A child that stayed in place but
                // whose holder reports itself detached is then taken off with removeDetachedView.
                recyclerView.a0(!removing);
                if (!removing && holder.isDetached()) {
                    recyclerView.removeDetachedView(view, false);
                }
            }
        }
    }
}
