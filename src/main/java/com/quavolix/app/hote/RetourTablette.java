/*
 * Implements double-press-to-quit on touch tablets. The first back press is timestamped, and a
 * second press within RegleRetourTablette.DELAI_MS shows the exit confirmation.
 */
package com.quavolix.app.hote;

import android.os.SystemClock;

import com.quavolix.app.MainActivity;
import com.quavolix.app.ui.common.Viewport;

/** Traitement du bouton retour sur tablette en tactile. */
public final class RetourTablette {
    public static final RetourTablette INSTANCE = new RetourTablette();

    /**
     * Holds 0 when no first press is pending.
     */
    private static long dernierAppui;

    private RetourTablette() {}

    /** Vrai sur tablette en mode tactile, une fois l'hôte des pages prêt. */
    public final boolean actif(MainActivity activite) {
        activite.getClass();
        return Viewport.INSTANCE.getTablette() && activite.getPageHostReady$app() && activite.getPageHost$app().isInTouchMode();
    }

    /** Deuxième appui dans le délai : confirmation pour quitter ; sinon l'appui est noté. */
    public final void apres(MainActivity activite) {
        activite.getClass();
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so the gap
        // cannot jump with the time of day.
        long maintenant = SystemClock.elapsedRealtime();
        if (RegleRetourTablette.INSTANCE.fenetreQuitter(dernierAppui, maintenant)) {
            // Reset so that a third press starts a new window instead of showing the confirmation
            // again.
            dernierAppui = 0L;
            activite.getExitConfirmation$app().show();
            return;
        }
        dernierAppui = maintenant;
    }
}
