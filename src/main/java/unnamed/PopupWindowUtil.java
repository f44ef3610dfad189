/*
 * Thin static wrapper that shows a popup as a drop-down from an anchor view, with x/y offsets and
 * a gravity.
 */
package unnamed;

import android.view.View;
import android.widget.PopupWindow;

public abstract class PopupWindowUtil {
    public static void showDropDown(PopupWindow popupWindow, View anchor, int xOff, int yOff, int gravity) {
        popupWindow.showAsDropDown(anchor, xOff, yOff, gravity);
    }
}
