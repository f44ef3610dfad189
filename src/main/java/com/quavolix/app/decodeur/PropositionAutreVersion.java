/*
 * Shows a dialog offering alternative choices, each a Choix pairing a label with an action. The
 * dialog lists the labels, and its negative button only dismisses. The handlers share a flag
 * object, fait: picking an item sets it before running the chosen action, and dismissal runs
 * dejaTrace only when it is unset. The two montrer overloads differ only in how the subtitle and
 * button label are chosen. Both call dejaTrace at once when the activity is finishing, the list is
 * empty, or building and showing the dialog throws.
 */
package com.quavolix.app.decodeur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.common.UiKit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.DialogButtonListener;
import unnamed.DismissListener;
import unnamed.ItemClickListener;
import kotlin.jvm.functions.Function0;
import unnamed.Failure;
import unnamed.ResultUtils;
import unnamed.IterableUtils;
import unnamed.BoolBox;
import unnamed.ThemeColors;

public final class PropositionAutreVersion {
    public static final PropositionAutreVersion INSTANCE = new PropositionAutreVersion();

    private PropositionAutreVersion() {
    }

    /**
     * Negative-button handler: it only dismisses, and the dismissal then reaches the
     * OnDismissListener that was set.
     */
    public static void fermerDialogue(DialogInterface dlg, int which) {
        montrer$lambda$4$lambda$2(dlg, which);
    }

    public static void fermerDialogueAlternatif(DialogInterface dlg, int which) {
        montrer$lambda$10$lambda$8(dlg, which);
    }

    /**
     * Dismissal handler: if an item was picked (fait.value is true) nothing happens; otherwise
     * dejaTrace runs, so closing without a choice still calls it once.
     */
    public static void annulerSiAucunChoix(BoolBox fait, Function0 dejaTrace, DialogInterface dlg) {
        montrer$lambda$4$lambda$3(fait, dejaTrace, dlg);
    }

    public static void choisirItem(BoolBox fait, List choix, DialogInterface dlg, int which) {
        montrer$lambda$4$lambda$1(fait, choix, dlg, which);
    }

    public static void annulerSiAucunChoixAlternatif(BoolBox fait, Function0 dejaTrace, DialogInterface dlg) {
        montrer$lambda$10$lambda$9(fait, dejaTrace, dlg);
    }

    /**
     * Builds the header column: the TextesDecodeur title at 22sp in bold (style 1), then the
     * subtitle at 17sp with a small top gap. Padding comes from uiKit.vw and vh with small
     * fractions.
     */
    private static final LinearLayout entete(Activity activity, String sousTitre) {
        UiKit uiKit = new UiKit(activity);
        LinearLayout colonne = ThemeColors.linearLayout(activity, 1);
        colonne.setPadding(uiKit.vw(0.02f), uiKit.vh(0.03f), uiKit.vw(0.02f), uiKit.vh(0.01f));
        TextView textView = new TextView(activity);
        textView.setText(TextesDecodeur.INSTANCE.titre());
        textView.setTextSize(22.0f);
        textView.setTypeface(textView.getTypeface(), 1);
        colonne.addView(textView);
        TextView textView2 = new TextView(activity);
        textView2.setText(sousTitre);
        textView2.setTextSize(17.0f);
        textView2.setPadding(0, uiKit.vh(0.015f), 0, 0);
        colonne.addView(textView2);
        return colonne;
    }

    public static void choisirItemAlternatif(BoolBox fait, List choix, DialogInterface dlg, int which) {
        montrer$lambda$10$lambda$7(fait, choix, dlg, which);
    }

    /**
     * fait.value is set before dismiss so the dismissal handler sees the pick and skips dejaTrace; the
     * chosen action is run after the dismissal is requested.
     */
    private static final void montrer$lambda$10$lambda$7(BoolBox fait, List choix, DialogInterface dlg, int which) {
        fait.value = true;
        dlg.dismiss();
        ((Choix) choix.get(which)).getLancer().invoke();
    }

    private static final void montrer$lambda$10$lambda$8(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    private static final void montrer$lambda$10$lambda$9(BoolBox fait, Function0 dejaTrace, DialogInterface dlg) {
        if (fait.value) {
            return;
        }
        dejaTrace.invoke();
    }

    private static final void montrer$lambda$4$lambda$1(BoolBox fait, List choix, DialogInterface dlg, int which) {
        fait.value = true;
        dlg.dismiss();
        ((Choix) choix.get(which)).getLancer().invoke();
    }

    private static final void montrer$lambda$4$lambda$2(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    private static final void montrer$lambda$4$lambda$3(BoolBox fait, Function0 dejaTrace, DialogInterface dlg) {
        if (fait.value) {
            return;
        }
        dejaTrace.invoke();
    }

    public static final void montrer(Activity activity, String sousTitre, String labelContinuer, List<Choix> choix, Function0 dejaTrace) {
        // With nothing to show, or no activity to show it in, the caller is released through
        // dejaTrace straight away.
        if (activity.isFinishing() || choix.isEmpty()) {
            dejaTrace.invoke();
            return;
        }
        // fait is created per dialog, so each dialog tracks its own pick.
        BoolBox fait = new BoolBox();
        Object resultat = null;
        try {
            DialogButtons dialogButtons = DialogButtons.INSTANCE;
            AlertDialog.Builder builder = dialogButtons.builder(activity);
            LinearLayout linearLayoutEntete = entete(activity, sousTitre);
            AlertDialog.Builder builderCustomTitle = builder.setCustomTitle(linearLayoutEntete);
            List<Choix> list = choix;
            ArrayList arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(list, 10));
            Iterator<Choix> it = list.iterator();
            while (it.hasNext()) {
                arrayList.add(it.next().getLibelle());
            }
            // Labels keep the order of choix, so the clicked index maps straight back to its
            // Choix.
            Object[] array = arrayList.toArray(new String[0]);
            // The listener objects here take byte 1, while the other overload passes 0.
            resultat = builderCustomTitle.setItems((CharSequence[]) array, new ItemClickListener(fait, choix, (byte) 1)).setNegativeButton(labelContinuer, new DialogButtonListener((byte) 1)).setOnDismissListener(new DismissListener(fait, dejaTrace, (byte) 1)).show();
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        // If building or showing threw, no dismissal will follow, so dejaTrace is called here as
        // well as the failure being logged.
        if (ResultUtils.exceptionOrNull(resultat) != null) {
            dejaTrace.invoke();
        }
        final Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "proposer une autre version", erreur);
        }
    }

    /**
     * Works like the overload above, except trop_lent chooses the texts: fluidite and continuer
     * when true, imageIllisible and quitter when false.
     */
    public static final void montrer(Activity activity, boolean trop_lent, List<Choix> choix, Function0 dejaTrace) {
        if (activity.isFinishing() || choix.isEmpty()) {
            dejaTrace.invoke();
            return;
        }
        BoolBox fait = new BoolBox();
        Object resultat = null;
        try {
            DialogButtons dialogButtons = DialogButtons.INSTANCE;
            AlertDialog.Builder builder = dialogButtons.builder(activity);
            LinearLayout linearLayoutEntete = entete(activity, trop_lent ? TextesDecodeur.INSTANCE.fluidite() : TextesDecodeur.INSTANCE.imageIllisible());
            AlertDialog.Builder builderCustomTitle = builder.setCustomTitle(linearLayoutEntete);
            List<Choix> list = choix;
            ArrayList arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(list, 10));
            Iterator<Choix> it = list.iterator();
            while (it.hasNext()) {
                arrayList.add(it.next().getLibelle());
            }
            Object[] array = arrayList.toArray(new String[0]);
            resultat = builderCustomTitle.setItems((CharSequence[]) array, new ItemClickListener(fait, choix, (byte) 0)).setNegativeButton(trop_lent ? TextesDecodeur.INSTANCE.continuer() : TextesDecodeur.INSTANCE.quitter(), new DialogButtonListener((byte) 0)).setOnDismissListener(new DismissListener(fait, dejaTrace, (byte) 0)).show();
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        if (ResultUtils.exceptionOrNull(resultat) != null) {
            dejaTrace.invoke();
        }
        final Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "proposer une autre version", erreur);
        }
    }

    /**
     * Pairs the label shown in the list with the Function0 invoked when that label is picked.
     */
    public static final class Choix {

        private final String libelle;

        private final Function0 lancer;

        public Choix(String libelle, Function0 lancer) {
            this.libelle = libelle;
            this.lancer = lancer;
        }

        public final Function0 getLancer() {
            return this.lancer;
        }

        public final String getLibelle() {
            return this.libelle;
        }
    }
}
