/*
 * Polling tick for the preparation row. run hands a task to the tracker's worker. The read step
 * asks whether a guide is being written, reads the ready/total pair and the rangement flag, turns
 * them into a text with RegleLignePreparation and posts the display step to the host view. The
 * display step shows or hides the row, reports changes of the writing state through getChangement
 * and re-posts this same Runnable after three seconds. The holders and the BoolBox are shared by
 * every tick of one loop.
 */
package com.quavolix.app.ui.common;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.messages.Erreurs;

import kotlin.Pair;
import unnamed.BoolBox;
import unnamed.ContextHolder;
import unnamed.Failure;
import unnamed.PreparationTourTask;
import unnamed.Result;
import unnamed.TestGuideTask;

public final class TourPreparationGuide implements Runnable {
    /**
     * Holders for the TextView and the row (vue), and the writing state last reported (avait), all
     * kept across ticks and changed only in the display step.
     */
    final ContextHolder texte;
    final BoolBox avait;
    final ContextHolder vue;
    final SuiviPreparation preparation;

    public TourPreparationGuide(SuiviPreparation preparation, ContextHolder vueTenue, BoolBox avait, ContextHolder texteTenu) {
        this.preparation = preparation;
        this.vue = vueTenue;
        this.avait = avait;
        this.texte = texteTenu;
    }

    public static void lirePreparation(TourPreparationGuide tour, SuiviPreparation suiviPreparation, ContextHolder vueTenue, BoolBox avait, ContextHolder texteTenu) {
        lirePreparationSurFil(tour, suiviPreparation, vueTenue, avait, texteTenu);
    }

    public static void afficher(SuiviPreparation suiviPreparation, String text, ContextHolder vueTenue, boolean ecrit, BoolBox avait, TourPreparationGuide tour, ContextHolder texteTenu) {
        afficherSurHote(suiviPreparation, text, vueTenue, ecrit, avait, tour, texteTenu);
    }

    // Lu sur le fil de travail ; chaque lecture en échec est notée et remplacée par une valeur par défaut
    private static final void lirePreparationSurFil(TourPreparationGuide tour, SuiviPreparation suiviPreparation, ContextHolder vueTenue, BoolBox avait, ContextHolder texteTenu) {
        Integer zero = 0;
        Object ecritObj;
        try {
            ecritObj = (Boolean) suiviPreparation.getEnCours().invoke();
            // Calling getClass throws inside the try when the reader returns null, so null is
            // logged and read as false, like any other failure.
            ecritObj.getClass();
        } catch (Throwable e) {
            ecritObj = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(ecritObj);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("guide", "savoir si un guide s'écrit", erreur);
        }
        final boolean ecrit = ((Boolean) (ecritObj instanceof Failure ? Boolean.FALSE : ecritObj)).booleanValue();
        Pair paire;
        // When nothing is being written, the ready count is not queried at all and the pair is (0,
        // 0).
        if (!ecrit) {
            paire = new Pair(zero, zero);
        } else {
            Object pretesObj;
            try {
                pretesObj = (Pair) suiviPreparation.getPretes().invoke();
            } catch (Throwable e) {
                pretesObj = new Failure(e);
            }
            Throwable erreurPretes = Result.exceptionOrNull(pretesObj);
            if (erreurPretes != null) {
                Erreurs.INSTANCE.noter("guide", "compter les chaînes prêtes", erreurPretes);
            }
            Pair defaut = new Pair(zero, zero);
            // A failed count also falls back to (0, 0); premier is the ready count and deuxieme is
            // the total.
            paire = (Pair) (pretesObj instanceof Failure ? defaut : pretesObj);
        }
        final int pretes = ((Number) paire.getFirst()).intValue();
        int total = ((Number) paire.getSecond()).intValue();
        RegleLignePreparation regle = RegleLignePreparation.INSTANCE;
        Object rangementObj;
        try {
            rangementObj = (Boolean) suiviPreparation.getRangement().invoke();
            rangementObj.getClass();
        } catch (Throwable e) {
            rangementObj = new Failure(e);
        }
        Throwable erreurRangement = Result.exceptionOrNull(rangementObj);
        if (erreurRangement != null) {
            Erreurs.INSTANCE.noter("guide", "savoir si l'ancien guide se range", erreurRangement);
        }
        // A failed rangement read counts as false; the resulting text may be null, and the display
        // step uses null to hide the row.
        String texte = regle.texte(ecrit, pretes, total, ((Boolean) (rangementObj instanceof Failure ? Boolean.FALSE : rangementObj)).booleanValue());
        suiviPreparation.getHote().post(new PreparationTourTask(suiviPreparation, texte, vueTenue, ecrit, avait, tour, texteTenu));
    }

    private static final void afficherSurHote(SuiviPreparation suiviPreparation, String text, ContextHolder vueTenue, boolean ecrit, BoolBox avait, TourPreparationGuide tour, ContextHolder texteTenu) {
        // Once the tracker is closed, the tick returns before re-posting, which ends the loop and
        // leaves the row as it was.
        if (((Boolean) suiviPreparation.getFermee().invoke()).booleanValue()) {
            return;
        }
        // A null text never creates the row; it only hides a row that already exists.
        if (text == null) {
            View linearLayout = (LinearLayout) vueTenue.value;
            if (linearLayout != null) {
                linearLayout.setVisibility(8);
            }
        } else {
            Pair paire = LignePreparationGuideKt.vue(vueTenue, suiviPreparation, texteTenu);
            View vue = (LinearLayout) paire.getFirst();
            TextView texte = (TextView) paire.getSecond();
            texte.setText(text);
            vue.setVisibility(0);
        }
        // Prévient seulement quand l'état d'écriture change
        if (ecrit != avait.value) {
            // The box is updated before the callback runs; for example, a stored true followed by
            // readings true, true, false gives a single call, with false.
            avait.value = ecrit;
            suiviPreparation.getChangement().invoke(Boolean.valueOf(ecrit));
        }
        // The tick is re-posted every 3000 ms whatever was shown, so only the closed check above
        // or a hand-off failure in run stops the loop.
        suiviPreparation.getHandler().postDelayed(tour, 3000L);
    }

    @Override
    public void run() {
        if (!((Boolean) this.preparation.getFermee().invoke()).booleanValue()) {
            SuiviPreparation suiviPreparation = this.preparation;
            final ContextHolder vueTenue = this.vue;
            final BoolBox avait = this.avait;
            final ContextHolder texteTenu = this.texte;
            try {
                // If the hand-off throws, the error is dropped and no display step runs, so
                // polling stops.
                suiviPreparation.getFil().invoke(new TestGuideTask(TourPreparationGuide.this, suiviPreparation, vueTenue, avait, texteTenu, (byte) 4));
            } catch (Throwable e) {
            }
        }
    }
}
