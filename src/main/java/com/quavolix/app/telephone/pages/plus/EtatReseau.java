/*
 * Answers three yes/no questions for the phone mode: whether the active network is metered,
 * whether it reaches the Internet, and whether today's health bulletin reports outages. Each
 * method catches every failure and falls back to a fixed answer instead of throwing.
 */
package com.quavolix.app.telephone.pages.plus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.sante.BulletinSante;
import com.quavolix.app.sante.SanteStore;
import com.quavolix.app.sante.VerdictSante;

/**
 * Etat du reseau et des coupures, vu depuis le mode telephone.
 */
public final class EtatReseau {

    public static final EtatReseau INSTANCE = new EtatReseau();

    private EtatReseau() {
    }

    /** Vrai si le reseau actif est facture a l'usage ; faux en cas d'erreur. */
    public static final boolean facture(Context context) {
        try {
            Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager gestionnaire = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
            // A missing connectivity manager counts as not metered.
            return gestionnaire != null ? gestionnaire.isActiveNetworkMetered() : false;
        } catch (Throwable erreur) {
            Erreurs.INSTANCE.noter("telephone", "savoir si le réseau est facturé", erreur);
            return false;
        }
    }

    /** Vrai si le reseau actif donne acces a Internet ; vrai aussi sans gestionnaire ou en cas d'erreur. */
    public static final boolean internet(Context context) {
        try {
            Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager gestionnaire = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
            if (gestionnaire == null) {
                // Without a manager, the answer leans towards connected, the same as on error.
                return true;
            }
            NetworkCapabilities capacites = gestionnaire.getNetworkCapabilities(gestionnaire.getActiveNetwork());
            // When there is no active network, the capabilities come back null and the answer is
            // false, unlike the missing-manager case.
            return capacites != null ? capacites.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) : false;
        } catch (Throwable erreur) {
            // Unlike the other two methods, this failure is not recorded through Erreurs.
            return true;
        }
    }

    /**
     * Vrai si le bulletin de sante du jour n'est pas {@code TOUT_VA_BIEN} ;
     * faux en cas d'erreur.
     */
    public static final boolean coupures(Context context, String helloId) {
        try {
            SanteStore store = new SanteStore(context);
            // Builds the bulletin from the days stored for helloId and the day key taken from the
            // current time. Any verdict other than TOUT_VA_BIEN counts as outages.
            return BulletinSante.INSTANCE.calculer(store.jours(helloId), store.cleJour(System.currentTimeMillis())).getVerdict()
                    != VerdictSante.Verdict.TOUT_VA_BIEN;
        } catch (Throwable erreur) {
            Erreurs.INSTANCE.noter("telephone", "lire le bulletin de santé", erreur);
            return false;
        }
    }
}
