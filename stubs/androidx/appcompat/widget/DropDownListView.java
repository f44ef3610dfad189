// Stand-in for androidx.appcompat's DropDownListView, which no registry here serves: the list of a
// popup, whose selection can be hidden.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ListView;

public class DropDownListView extends ListView {
    public DropDownListView(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
    }
}
