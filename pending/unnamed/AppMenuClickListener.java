/*
 * Dispatches a menu click to one of three handlers, chosen by a kind byte set at construction. The
 * menu, the active entry and a Function0 are captured up front and passed through unchanged with
 * the clicked view. Nothing is returned, so each handler does all the work of the click.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.calyne.rail.RailCalyneKt;
import com.quavolix.app.ui.menu.AppMenu;
import com.quavolix.app.ui.menu.AppMenuRailKt;
import kotlin.jvm.functions.Function0;

public final class AppMenuClickListener implements View.OnClickListener {
    /**
     * 0 selects AppMenu.onToolClick and 1 the rail variant. Every other value reaches
     * RailCalyneKt.onActionClick.
     */
    public final byte kind;
    public final AppMenu menu;
    public final AppMenu.Active active;
    /**
     * Stored only to be forwarded; this listener never invokes it itself.
     */
    public final Function0 action;

    public AppMenuClickListener(AppMenu menu, AppMenu.Active active, Function0 action, byte kind) {
        this.kind = kind;
        this.menu = menu;
        this.active = active;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AppMenu.onToolClick(this.menu, this.active, this.action, view);
                return;
            case 1:
                AppMenuRailKt.onToolClick(this.menu, this.active, this.action, view);
                return;
            default:
                RailCalyneKt.onActionClick(this.menu, this.active, this.action, view);
                return;
        }
    }
}
