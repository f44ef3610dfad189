/*
 * Shows a menu model as a list. Row clicks go back to the menu, and close and submenu events are
 * forwarded to an optional PresenterCallback. A submenu opens as a dialog with its own child
 * presenter. That child's adapter is created lazily and shared with the dialog, and a
 * MenuDialogController serves as the child's callback and as the dialog's click, key and dismiss
 * listener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.appcompat.view.menu.ExpandedMenuView;

public final class ListMenuPresenter implements MenuPresenterApi, AdapterView.OnItemClickListener
{
    public Context context;
    public LayoutInflater inflater;
    public PresenterCallback callback;
    public MenuModel menu;
    public QueueAdapter adapter;
    public ExpandedMenuView menuView;
    
    /**
     * The inflater comes from the given context. initForMenu later swaps the menu and refreshes
     * the adapter.
     */
    public ListMenuPresenter(final Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public final void onCloseMenu(final MenuModel closedMenu, final boolean allMenusClosing) {
        final PresenterCallback callback = this.callback;
        if (callback != null) {
            callback.onMenuClosed(closedMenu, allMenusClosing);
        }
    }
    
    /**
     * Expanding and collapsing items are not handled here, so both calls always return false.
     */
    @Override
    public final boolean onItemExpanded(final MenuEntry item) {
        return false;
    }
    
    @Override
    public final boolean onItemCollapsed(final MenuEntry item) {
        return false;
    }
    
    /**
     * Before the adapter exists there is nothing to refresh, so the change is ignored.
     */
    @Override
    public final void onMenuChanged() {
        final QueueAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public final void initForMenu(final Context context, final MenuModel menu) {
        if (this.context != null) {
            this.context = context;
            if (this.inflater == null) {
                this.inflater = LayoutInflater.from(context);
            }
        }
        this.menu = menu;
        final QueueAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Returns false without showing anything when the submenu has no visible items. Otherwise it
     * builds and shows a dialog and returns true.
     */
    @Override
    public final boolean onSubMenuSelected(final SubMenuModel subMenu) {
        if (!subMenu.hasVisibleItems()) {
            return false;
        }
        final MenuDialogController helper = new MenuDialogController();
        helper.menu = subMenu;
        final AlertDialogBuilder builder = new AlertDialogBuilder(subMenu.context);
        final ListMenuPresenter presenter = new ListMenuPresenter(builder.getContext());
        helper.presenter = presenter;
        presenter.callback = helper;
        // Registering the child presenter with the submenu must happen before the adapter is read,
        // so the dialog lists that submenu.
        subMenu.addPresenter(presenter, subMenu.context);
        final QueueAdapter existing = helper.presenter.adapter;
        QueueAdapter menuAdapter = existing;
        // Reuses an adapter the child presenter may already have and creates one only when it has
        // none.
        if (existing == null) {
            menuAdapter = new QueueAdapter(helper.presenter);
            helper.presenter.adapter = menuAdapter;
        }
        final DialogParams params = builder.params;
        params.adapter = menuAdapter;
        params.clickListener = helper;
        final View headerView = subMenu.headerView;
        // A custom header view takes priority, and in that case the icon and title are not set.
        if (headerView != null) {
            params.titleView = headerView;
        }
        else {
            params.icon = subMenu.headerIcon;
            builder.setTitle(subMenu.headerTitle);
        }
        params.keyListener = helper;
        (helper.dialog = builder.create()).setOnDismissListener(helper);
        // Attached-dialog window type that does not take input-method focus
        final WindowManager.LayoutParams attributes = helper.dialog.getWindow().getAttributes();
        attributes.type = 1003;
        attributes.flags |= 0x20000;
        helper.dialog.show();
        // The outer callback is notified only after the dialog is shown.
        final PresenterCallback callback = this.callback;
        if (callback != null) {
            callback.onSubMenuOpened(subMenu);
        }
        return true;
    }
    
    @Override
    public final boolean shouldShowOverflow() {
        return false;
    }
    
    /**
     * The click position is turned into a menu item through the adapter and handed to the menu
     * with this presenter and flags 0.
     */
    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int n, final long n2) {
        this.menu.performItemAction(this.adapter.getItem(n), this, 0);
    }
    
    @Override
    public final void setCallback(final PresenterCallback callback) {
        throw null;
    }
}
