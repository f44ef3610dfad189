/*
 * Stand-in for androidx.appcompat's ExpandedMenuView (appcompat is not served here): a plain list
 * view that shows a menu; the project only names the type.
 */
package androidx.appcompat.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandedMenuView extends ListView {
    public ExpandedMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
