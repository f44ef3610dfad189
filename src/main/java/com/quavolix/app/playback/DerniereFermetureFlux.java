/*
 * Persists when a stream was last closed and which subscription was active at that moment, so a
 * later caller can ask how long ago that was. noter stores SystemClock.elapsedRealtime and the
 * active subscription, writing an empty string when there is none. depuisMs reads both back and
 * lets Companion.depuis turn them into elapsed milliseconds. The result is null when nothing was
 * recorded, when the clock reads earlier than the record, or when the subscription no longer
 * matches.
 */
package com.quavolix.app.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.quavolix.app.provider.ProviderSessionModule;
import com.quavolix.app.provider.RegleAbonnementFournisseur;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DerniereFermetureFlux {
    private static final String CLE = "fermee_a";
    private static final String CLE_ABONNEMENT = "fermee_abonnement";
    public static final Companion Companion = new Companion(null);
    private final SharedPreferences prefs;

    public DerniereFermetureFlux(Context context) {
        context.getClass();
        prefs = context.getApplicationContext().getSharedPreferences(
            "quavolix_derniere_fermeture_flux",
            Context.MODE_PRIVATE
        );
    }

    /**
     * elapsedRealtime restarts at boot, so a record saved before a reboot can be later than the
     * current clock. In that case depuis returns null instead of a negative duration.
     */
    public Long depuisMs() {
        return Companion.depuis(
            prefs.getLong(CLE, 0L),
            SystemClock.elapsedRealtime(),
                prefs.getString(CLE_ABONNEMENT, null),
            ProviderSessionModule.INSTANCE.abonnementActif()
        );
    }

    public void noter() {
        String abonnement = ProviderSessionModule.INSTANCE.abonnementActif();
        prefs.edit()
            .putLong(CLE, SystemClock.elapsedRealtime())
            .putString(CLE_ABONNEMENT, abonnement != null ? abonnement : "")
                .commit();
    }

    public static boolean aNoter(boolean actif) { return Companion.aNoter(actif); }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        public Long depuis(long fermee, long maintenant) {
            // fermee 0 is the default for a missing record. Example: fermee 10,000 and maintenant
            // 13,500 give 3,500.
            if (fermee <= 0L || maintenant < fermee) {
                return null;
            }

            return maintenant - fermee;
        }

        // null quand l'abonnement a changé depuis la fermeture.
        public Long depuis(
            long fermee,
            long maintenant,
            String abonnementFerme,
            String abonnementActuel
        ) {
            // A null abonnementFerme means no subscription was ever saved, and the check is
            // skipped. The empty string that noter writes for "none" is turned back into null
            // before it is compared.
            if (
                abonnementFerme != null &&
                !RegleAbonnementFournisseur.INSTANCE.memeAbonnement(
                    abonnementFerme.isEmpty() ? null : abonnementFerme,
                    abonnementActuel
                )
            ) {
                return null;
            }

            return depuis(fermee, maintenant);
        }

        /**
         * This returns its argument unchanged.
         */
        public boolean aNoter(boolean actif) {
            return actif;
        }
    }
}
