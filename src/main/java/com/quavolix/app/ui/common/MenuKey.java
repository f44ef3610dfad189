/*
 * Up opens the menu only when AppTheme has no rail and the press is not an auto-repeat.
 */
package com.quavolix.app.ui.common;

import android.view.KeyEvent;

public final class MenuKey {
    public static final MenuKey INSTANCE = new MenuKey();

    private MenuKey() {
    }

    public static boolean upOpensMenu(KeyEvent event) {
        event.getClass();
        return !AppTheme.INSTANCE.getRail() && event.getRepeatCount() == 0;
    }
}
