/*
 * Wraps a MenuItem.OnActionExpandListener. On each expand or collapse callback it first passes the
 * item through itemMapper.mapItem, then hands the mapped item to the wrapped listener and returns
 * that listener's answer unchanged.
 */
package unnamed;

import android.view.MenuItem;

public final class MenuItemExpandForwarder implements MenuItem.OnActionExpandListener {
    /**
     * Applied to the item on both callbacks. Both fields are dereferenced without checks, so
     * neither may be null.
     */
    public final MenuItemMapper itemMapper;
    public final MenuItem.OnActionExpandListener listener;

    public MenuItemExpandForwarder(MenuItemMapper itemMapper, MenuItem.OnActionExpandListener listener) {
        this.itemMapper = itemMapper;
        this.listener = listener;
    }

    @Override // android.view.MenuItem.OnActionExpandListener
    public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
        return this.listener.onMenuItemActionCollapse(this.itemMapper.mapItem(menuItem));
    }

    @Override // android.view.MenuItem.OnActionExpandListener
    public final boolean onMenuItemActionExpand(MenuItem menuItem) {
        return this.listener.onMenuItemActionExpand(this.itemMapper.mapItem(menuItem));
    }
}
