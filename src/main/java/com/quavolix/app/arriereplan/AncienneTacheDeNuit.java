/*
 * Cancels one named unique WorkManager job a single time per install. A flag in private shared
 * preferences makes later calls return at once.
 */
package com.quavolix.app.arriereplan;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import com.quavolix.app.messages.Erreurs;

public final class AncienneTacheDeNuit {
    private static final String NOM = "quavolix-travail-de-nuit";
    private static final String PREFS = "quavolix_arriere_plan";
    private static final String CLE_ANNULEE = "tache_de_nuit_annulee";
    public static final AncienneTacheDeNuit INSTANCE = new AncienneTacheDeNuit();

    private AncienneTacheDeNuit() {
    }

    /** Annule l'ancienne tâche de nuit une seule fois : un drapeau dans les préférences le retient. */
    public static final void annulerUneFois(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(CLE_ANNULEE, false)) return;

        Throwable erreur = null;
        try {
            WorkManager.getInstance(app).cancelUniqueWork(NOM);
            // The flag is written only after the cancel returns, so a failed attempt is tried
            // again on the next call.
            prefs.edit().putBoolean(CLE_ANNULEE, true).apply();
        } catch (Throwable e) {
            erreur = e;
        }
        // A failure is reported with the throwable and leaves the flag unset.
        if (erreur != null) Erreurs.INSTANCE.noter("arrière-plan", "annuler l'ancienne tâche de nuit", erreur);
    }
}
