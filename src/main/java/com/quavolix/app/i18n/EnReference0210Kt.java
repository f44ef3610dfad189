/*
 * Holds four French-to-English pairs about the live TV reserve settings and the provider refusal
 * message, built once by Ranges.mapOf into a static map read through the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0210Kt {
    /**
     * The first pair starts in lowercase and has no final period on either side, so it reads as a
     * fragment rather than a sentence; the English keeps the same 45- and 60-second figures as the
     * French.
     */
    private static final Map<String, String> EN_REFERENCE_0210 = Ranges.mapOf(new Pair("réglage d’origine : plus de réserve contre les coupures", "original setting: more reserve against interruptions"), new Pair("TV en direct : quand rien n’est choisi dans Réglages, la réserve part d’« Agressif » (45 secondes) ; « Très stable » va jusqu’à 60 secondes.", "Live TV: when nothing is chosen in Settings, the reserve starts from “Aggressive” (45 seconds); “Very stable” goes up to 60 seconds."), new Pair("Après un changement de chaîne ou une reconnexion, l’appli ne dit plus qu’un autre écran utilise l’abonnement : le fournisseur n’a simplement pas encore libéré la connexion d’avant.", "After a channel change or a reconnection, the app no longer says that another screen is using the subscription: the provider simply has not yet released the previous connection."), new Pair("Quand le fournisseur refuse une lecture, le même message partout : TV, replay, films et séries.", "When the provider refuses a playback, the same message everywhere: TV, replay, movies and series."));

    public static final Map<String, String> getEN_REFERENCE_0210() {
        return EN_REFERENCE_0210;
    }
}
