/*
 * Registers the dialog under its caller's key, which closes an earlier dialog from there, then
 * shows it.
 */
package com.quavolix.app.ui.common;

import android.app.Dialog;

public final class OuvertureUniqueKt {
    public static final void showUnique(Dialog dialog) {
        dialog.getClass();
        OuvertureUnique unique = OuvertureUnique.INSTANCE;
        unique.remplacer$app(unique.cle$app(), dialog);
        dialog.show();
    }
}
