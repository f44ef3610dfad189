/*
 * Shows the Zapéo choice dialog for the Looping. Each opening asks the injected counter for the
 * unread count, builds label/action rows from AppMenu callbacks and shows their labels in an
 * AlertDialog. The label array keeps the list's order, so the clicked index maps straight back to
 * its row in surChoix. surChoix closes the dialog and runs that row's action.
 */
package com.quavolix.app.ui.looping.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.menu.AppMenu;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.ChoixListener;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;

/**
 * Le menu « Zapéo » du Looping : Historique, Messages, Recherche,
 * Réglages et Aide, branchés sur les entrées de {@link AppMenu}.
 */
public final class ChoixZapeo {

    private final Activity activity;
    private final AppMenu menu;

    /** Donne le nombre de messages non lus. */
    private final Function0 nonLus;

    public ChoixZapeo(Activity activity, AppMenu menu,
                      Function0 nonLus) {
        this.activity = activity;
        this.menu = menu;
        this.nonLus = nonLus;
    }

    public static void choisir(List list, DialogInterface dialog, int which) {
        surChoix(list, dialog, which);
    }

    /** Ouvre le menu, sauf si l'activité se termine. */
    public void ouvrir() {
        // Nothing is shown over a finishing activity, and the unread count is not read either.
        if (activity.isFinishing()) return;
        // The counter is read at every opening, so the Messages label follows the current count.
        // Its result must be a Number, or the cast fails.
        int non = ((Number) nonLus.invoke()).intValue();
        Tr tr = Tr.INSTANCE;
        List<Pair> choix = ArrayUtils.listOf(new Pair[]{
                new Pair(tr.t("Historique"), menu.getOnHistory$app()),
                new Pair(non > 0 ? tr.f("Messages (%1$d)", Integer.valueOf(non))
                        : tr.t("Messages"), menu.getOnMessages$app()),
                new Pair(tr.t("Recherche"), menu.getOnSearch$app()),
                new Pair(tr.t("Réglages"), menu.getOnSettings$app()),
                new Pair(tr.t("Aide"), menu.getOnHelp$app())});
        AlertDialog.Builder builder = DialogButtons.INSTANCE.builder(activity).setTitle(tr.t("Zapéo"));
        builder.setItems(itemsArray(choix), new ChoixListener(choix, (byte) 0)).show();
    }

    private static String[] itemsArray(List<Pair> choix) {
        ArrayList arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(choix, 10));
        for (Pair aideRow : choix) {
            // Only the label (first) goes to the dialog, while the action (second) stays in the
            // row for surChoix.
            arrayList.add((String) aideRow.getFirst());
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    /** Clic choisi → l'action de la ligne, s'il y en a une. */
    private static void surChoix(List<Pair> choix, DialogInterface dialog, int which) {
        // The dialog closes before any action runs, whatever was chosen.
        dialog.dismiss();
        // getOrNull covers an index outside the list, and a row without an action is ignored, so
        // such clicks only close the dialog.
        Pair entree = CollectionUtils.getOrNull(which, choix);
        if (entree != null) {
            Function0 action = (Function0) entree.getSecond();
            if (action != null) {
                action.invoke();
            }
        }
    }
}
