/*
 * Callback contract for a menu model: receives a selected item, returning a boolean, and is
 * notified when the menu closes.
 */
package unnamed;

import android.view.MenuItem;

public interface OnMenuItemActionListener {
    boolean onMenuItemSelected(MenuModel menu, MenuItem item);

    void onMenuClosed(MenuModel menu);
}
