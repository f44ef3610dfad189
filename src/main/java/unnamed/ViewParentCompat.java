/*
 * Static forwarders that call the matching nested-scrolling method on the given ViewParent and
 * return the parent's answer unchanged where there is one.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

public abstract class ViewParentCompat {
    public static boolean onNestedFling(ViewParent viewParent, View target, float velocityX, float velocityY, boolean consumed) {
        return viewParent.onNestedFling(target, velocityX, velocityY, consumed);
    }

    public static boolean onNestedPreFling(ViewParent viewParent, View target, float velocityX, float velocityY) {
        return viewParent.onNestedPreFling(target, velocityX, velocityY);
    }

    /**
     * The parent writes the distances it consumed into the consumed array, x at index 0 and y at
     * index 1.
     */
    public static void onNestedPreScroll(ViewParent viewParent, View target, int dx, int dy, int[] consumed) {
        viewParent.onNestedPreScroll(target, dx, dy, consumed);
    }

    public static void onNestedScroll(ViewParent viewParent, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        viewParent.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    public static void onNestedScrollAccepted(ViewParent viewParent, View child, View target, int axes) {
        viewParent.onNestedScrollAccepted(child, target, axes);
    }

    /**
     * The parent's true or false decides whether it takes part in this nested scroll.
     */
    public static boolean onStartNestedScroll(ViewParent viewParent, View child, View target, int axes) {
        return viewParent.onStartNestedScroll(child, target, axes);
    }

    public static void onStopNestedScroll(ViewParent viewParent, View target) {
        viewParent.onStopNestedScroll(target);
    }
}
