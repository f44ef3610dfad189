/*
 * Holds the three child views of a list row and sends clicks on the whole row to a ClickForwarder
 * with kind 5.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class ItemViewHolder extends BaseViewHolder {
    public final ItemListAdapter adapter;
    public final TextView labelView;
    public final TextView valueView;
    public final ImageView iconView;

    public ItemViewHolder(ItemListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        // Below API 26 the row is made focusable here; from API 26 on it keeps whatever the layout
        // sets.
        if (Build.VERSION.SDK_INT < 26) {
            view.setFocusable(true);
        }

        // The views come from R.id.leftIcon, leftButton and leftBadge. A missing id gives null,
        // and a view of another type throws ClassCastException.
        this.labelView = (TextView)view.findViewById(R.id.leftIcon);
        this.valueView = (TextView)view.findViewById(R.id.leftButton);
        this.iconView = (ImageView)view.findViewById(R.id.leftBadge);
        view.setOnClickListener(new ClickForwarder(this, (byte)5));
    }
}
