/*
 * Adapts a MenuListPresenter's menu for a list view and hides the menu's expanded entry.
 * updateSelection finds that entry's position among the visible items, and getCount and getItem
 * shrink and shift the list around it. notifyDataSetChanged recomputes that position before
 * notifying, so counts and positions follow the menu.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public final class QueueAdapter extends BaseAdapter {
    public final MenuListPresenter mAdapter;

    // Position of the expanded item, hidden from the list; -1 when none.
    public int mExpandedIndex = -1;

    public QueueAdapter(MenuListPresenter presenter) {
        super();
        this.mAdapter = presenter;
        this.updateSelection();
    }

    public final void updateSelection() {
        MenuModel menu = this.mAdapter.menu;
        MenuEntry currentItem = menu.expandedItem;
        if (currentItem != null) {
            // The visible items are refreshed before they are read; the other methods that read
            // visibleItems do the same.
            menu.refreshItems();
            ArrayList visibleItems = menu.visibleItems;
            int count = visibleItems.size();
            for (int i = 0; i < count; i++) {
                // The entry is matched by reference identity, not equals.
                if ((MenuEntry) visibleItems.get(i) == currentItem) {
                    mExpandedIndex = i;
                    return;
                }
            }
        }
        // This is reached when there is no expanded entry or when it is not among the visible
        // items.
        mExpandedIndex = -1;
    }

    @Override
    public final MenuEntry getItem(int position) {
        int viewType = this.mExpandedIndex;
        // Positions at or past the hidden entry skip over it. With the expanded entry at 2,
        // positions 0 and 1 are unchanged and position 2 returns visible item 3.
        if (viewType >= 0 && position >= viewType) {
            position++;
        }
        MenuModel menu = this.mAdapter.menu;
        menu.refreshItems();
        return (MenuEntry) menu.visibleItems.get(position);
    }

    @Override
    public final int getCount() {
        MenuModel menu = this.mAdapter.menu;
        menu.refreshItems();
        int count = menu.visibleItems.size();
        int viewType = this.mExpandedIndex;
        if (viewType < 0) {
            return count;
        } else {
            // The hidden entry is left out, so 5 visible items with one expanded give a count of
            // 4.
            return count - 1;
        }
    }

    @Override
    public final long getItemId(int position) {
        // The id is simply the adapter position, so ids shift whenever the hidden entry moves.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is. Either way the view is cast to MenuEntryView for
        // binding.
        if (convertView == null) {
            MenuListPresenter presenter = this.mAdapter;
            convertView = presenter.inflater.inflate(2131492880, parent, false);
        }
        MenuEntry item = this.getItem(position);
        ((MenuEntryView) convertView).bind(item);
        return convertView;
    }

    @Override
    public final void notifyDataSetChanged() {
        // The hidden position must be recomputed before observers re-query getCount and getItem.
        this.updateSelection();
        super.notifyDataSetChanged();
    }
}
