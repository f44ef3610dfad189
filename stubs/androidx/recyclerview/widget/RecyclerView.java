/*
 * Stand-in for androidx.recyclerview's RecyclerView (recyclerview is not served here): a plain view
 * group with the hooks the project's item animator calls. It keeps no item holders, and its layout
 * and recycling hooks do nothing.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class RecyclerView extends FrameLayout {
    /** The recycler and the child helper of the list; none here. */
    public Object e;
    public Object q;

    public RecyclerView(Context context) {
        super(context);
    }

    /** The holder of a child view; none here. */
    public static <T> T F(View child) {
        return null;
    }

    /** Hands a holder whose animation ended back for reuse. */
    public void D(Object holder) {
    }

    /** Brackets a layout change: Z opens it, a0 closes it. */
    public void Z() {
    }

    public void a0(boolean performLayoutChildren) {
    }

    @Override
    public void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }
}
