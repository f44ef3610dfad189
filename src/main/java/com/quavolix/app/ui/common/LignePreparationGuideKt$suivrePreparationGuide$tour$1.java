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

public final class LignePreparationGuideKt$suivrePreparationGuide$tour$1 implements Runnable {
    /**
     * Holders for the TextView and the row (vue), and the writing state last reported (avait), all
     * kept across ticks and changed only in the display step.
     */
    final ContextHolder texte;
    final BoolBox avait;
    final ContextHolder vue;
    final SuiviPreparation preparation;

    public LignePreparationGuideKt$suivrePreparationGuide$tour$1(SuiviPreparation preparation, ContextHolder contextHolder, BoolBox boolBox, ContextHolder contextHolder2) {
        this.preparation = preparation;
        this.vue = contextHolder;
        this.avait = boolBox;
        this.texte = contextHolder2;
    }

    public static void lirePreparation(LignePreparationGuideKt$suivrePreparationGuide$tour$1 tour$1, SuiviPreparation suiviPreparation, ContextHolder contextHolder, BoolBox boolBox, ContextHolder contextHolder2) {
        run$lambda$6$lambda$5(tour$1, suiviPreparation, contextHolder, boolBox, contextHolder2);
    }

    public static void afficher(SuiviPreparation suiviPreparation, String text, ContextHolder contextHolder, boolean ecrit, BoolBox boolBox, LignePreparationGuideKt$suivrePreparationGuide$tour$1 tour$1, ContextHolder contextHolder2) {
        run$lambda$6$lambda$5$lambda$4(suiviPreparation, text, contextHolder, ecrit, boolBox, tour$1, contextHolder2);
    }

    // Lu sur le fil de travail ; chaque lecture en échec est notée et remplacée par une valeur par défaut
    private static final void run$lambda$6$lambda$5(LignePreparationGuideKt$suivrePreparationGuide$tour$1 tour$1, SuiviPreparation suiviPreparation, ContextHolder contextHolder, BoolBox boolBox, ContextHolder contextHolder2) {
        Integer zero = 0;
        Object obj;
        try {
            obj = (Boolean) suiviPreparation.getEnCours().invoke();
            // Calling getClass throws inside the try when the reader returns null, so null is
            // logged and read as false, like any other failure.
            obj.getClass();
        } catch (Throwable e) {
            obj = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(obj);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("guide", "savoir si un guide s'écrit", erreur);
        }
        final boolean ecrit = ((Boolean) (obj instanceof Failure ? Boolean.FALSE : obj)).booleanValue();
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
        suiviPreparation.getHote().post(new PreparationTourTask(suiviPreparation, texte, contextHolder, ecrit, boolBox, tour$1, contextHolder2));
    }

    private static final void run$lambda$6$lambda$5$lambda$4(SuiviPreparation suiviPreparation, String text, ContextHolder contextHolder, boolean ecrit, BoolBox boolBox, LignePreparationGuideKt$suivrePreparationGuide$tour$1 tour$1, ContextHolder contextHolder2) {
        // Once the tracker is closed, the tick returns before re-posting, which ends the loop and
        // leaves the row as it was.
        if (((Boolean) suiviPreparation.getFermee().invoke()).booleanValue()) {
            return;
        }
        // A null text never creates the row; it only hides a row that already exists.
        if (text == null) {
            View linearLayout = (LinearLayout) contextHolder.value;
            if (linearLayout != null) {
                linearLayout.setVisibility(8);
            }
        } else {
            Pair paire = LignePreparationGuideKt.vue(contextHolder, suiviPreparation, contextHolder2);
            View vue = (LinearLayout) paire.getFirst();
            TextView texte = (TextView) paire.getSecond();
            texte.setText(text);
            vue.setVisibility(0);
        }
        // Prévient seulement quand l'état d'écriture change
        if (ecrit != boolBox.value) {
            // The box is updated before the callback runs; for example, a stored true followed by
            // readings true, true, false gives a single call, with false.
            boolBox.value = ecrit;
            suiviPreparation.getChangement().invoke(Boolean.valueOf(ecrit));
        }
        // The tick is re-posted every 3000 ms whatever was shown, so only the closed check above
        // or a hand-off failure in run stops the loop.
        suiviPreparation.getHandler().postDelayed(tour$1, 3000L);
    }

    @Override
    public void run() {
        if (!((Boolean) this.preparation.getFermee().invoke()).booleanValue()) {
            SuiviPreparation suiviPreparation = this.preparation;
            final ContextHolder contextHolder = this.vue;
            final BoolBox boolBox = this.avait;
            final ContextHolder contextHolder2 = this.texte;
            try {
                // If the hand-off throws, the error is dropped and no display step runs, so
                // polling stops.
                suiviPreparation.getFil().invoke(new TestGuideTask(LignePreparationGuideKt$suivrePreparationGuide$tour$1.this, suiviPreparation, contextHolder, boolBox, contextHolder2, (byte) 4));
            } catch (Throwable e) {
            }
        }
    }
}
