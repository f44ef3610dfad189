/*
 * Reacts to a list starting touch scrolling by running the owner popup's pending update task at
 * once.
 */
package unnamed;

import androidx.appcompat.widget.ListPopupWindow;

import android.widget.AbsListView;
import android.widget.PopupWindow;

public final class PopupScrollListener implements AbsListView.OnScrollListener {
    public final ListPopupWindow owner;

    public PopupScrollListener(ListPopupWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int i) {
        ListPopupWindow owner = this.owner;
        ListPopupWindow.ResizePopupRunnable updateTask = owner.updateTask;
        PopupWindow popupWindow = owner.popup;
        // 1 is SCROLL_STATE_TOUCH_SCROLL, and input method mode 2 is INPUT_METHOD_NOT_NEEDED, for
        // which nothing is done.
        if (i == 1) {
            if (popupWindow.getInputMethodMode() == 2) {
                return;
            }
            if (popupWindow.getContentView() != null) {
                // Removing the posted task first stops it from running again later, after this
                // direct run.
                owner.handler.removeCallbacks(updateTask);
                updateTask.run();
            }
        }
    }
}
