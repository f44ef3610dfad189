/*
 * Asks whether to restart the app to switch interface layout, storing the choice only when the
 * restart is confirmed. restartApp relaunches the package's launch intent and ends the process,
 * and runningLayout reads the active layout back from AppTheme flags.
 */
package com.quavolix.app.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.common.OuvertureUniqueKt;

// Choix de l'interface (Looping / Calyne / Marvin / Fripon) : propose de
// redémarrer ; le choix n'est enregistré qu'à la confirmation.
public final class ChangerInterfaceKt {
    public static final void askRestartForLayout(SettingsPage page, final SettingsStore.InterfaceLayout layout) {
        // RAIL is shown as CALYNE, and any layout other than RAIL, MARVIN or FRIPON, TOP_BAR
        // included, is shown as LOOPING.
        final String nom = layout == SettingsStore.InterfaceLayout.RAIL ? "CALYNE" : layout == SettingsStore.InterfaceLayout.MARVIN ? "MARVIN" : layout == SettingsStore.InterfaceLayout.FRIPON ? "FRIPON" : "LOOPING";
        // "Plus tard" has no listener, so nothing is stored; confirming stores the layout and then
        // restarts.
        AlertDialog dialog = DialogButtons.INSTANCE.builder(page.getActivity$app()).setTitle(Tr.INSTANCE.f("Interface %1$s", nom)).setMessage(Tr.INSTANCE.f("quavoLix doit redémarrer pour passer à l’interface %1$s. Redémarrer maintenant ?", nom)).setNegativeButton(Tr.INSTANCE.t("Plus tard"), null).setPositiveButton(Tr.INSTANCE.t("Redémarrer"), (di, which) -> commitLayout(page, layout, di, which)).create();
        dialog.setOnShowListener(di -> styleAndFocus(page, dialog, di));
        OuvertureUniqueKt.showUnique(dialog);
    }

    private static final void commitLayout(SettingsPage page, SettingsStore.InterfaceLayout layout, DialogInterface dialog, int which) {
        // The layout is stored before the restart so the relaunched app reads it.
        page.getStore$app().commitInterfaceLayout(layout);
        restartApp(page);
    }

    private static final void styleAndFocus(SettingsPage page, AlertDialog dialog, DialogInterface intf) {
        // Styling and focusing happen in the show listener, once the dialog's buttons can be
        // looked up; getButton(-1) may be null, hence the check.
        DialogButtons.INSTANCE.style(page.getActivity$app(), dialog);
        View button = dialog.getButton(-1);
        if (button != null) {
            button.requestFocus();
        }
    }

    public static final void restartApp(SettingsPage page) {
        Intent intent;
        Intent launchIntentForPackage = page.getActivity$app().getPackageManager().getLaunchIntentForPackage(page.getActivity$app().getPackageName());
        // Without a launch intent this returns without exiting, so a stored layout only applies at
        // the next start.
        if (launchIntentForPackage == null || (intent = launchIntentForPackage.addFlags(268468224)) == null) {
            return;
        }
        page.getActivity$app().startActivity(intent);
        // The process ends right after the new activity is started.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Flags are checked in the order Fripon, Marvin, Rail, and the first true one wins; with none
     * set the result is TOP_BAR.
     */
    public static final SettingsStore.InterfaceLayout runningLayout(SettingsPage page) {
        if (AppTheme.INSTANCE.getFripon()) {
            return SettingsStore.InterfaceLayout.FRIPON;
        }
        if (AppTheme.INSTANCE.getMarvin()) {
            return SettingsStore.InterfaceLayout.MARVIN;
        }
        if (AppTheme.INSTANCE.getRail()) {
            return SettingsStore.InterfaceLayout.RAIL;
        }
        return SettingsStore.InterfaceLayout.TOP_BAR;
    }
}
