// Stand-in for androidx.appcompat's ListPopupWindow, which no registry here serves: the popup, its
// handler, its resize task and its drop-down list, as the project's popup listeners read them.
package androidx.appcompat.widget;

import android.os.Handler;
import android.widget.PopupWindow;

public class ListPopupWindow {
    public PopupWindow popup;
    public Handler handler;
    public ResizePopupRunnable updateTask;
    public DropDownListView dropDownList;

    /** Resizes the popup to its list; nothing to resize in the stand-in. */
    public static class ResizePopupRunnable implements Runnable {
        @Override
        public void run() {
        }
    }
}
