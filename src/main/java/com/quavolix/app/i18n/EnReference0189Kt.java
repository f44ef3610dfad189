/*
 * Two French notes are stored with their English text in a map built once in the static block. One
 * is about the player closing after the last film or episode, the other about a false "other
 * screen" warning after a restart.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0189Kt {
    private static final Map<String, String> EN_REFERENCE_0189;

    static {
        // Quotes inside the second row are « » in French and “ ” in English. Only the first string
        // of each row is the French side, and its exact characters decide whether a lookup
        // matches.
        EN_REFERENCE_0189 = Ranges.mapOf(
                new Pair("Film fini, ou dernier épisode d'une série fini : le lecteur se ferme tout seul et la fiche revient, dans toutes les interfaces.",
                        "Movie finished, or last episode of a series finished: the player closes by itself and the page comes back, in every interface."),
                new Pair("Page TV MARVIN : juste après un redémarrage de l'appli (mise à jour), l'écran « abonnement ouvert sur un autre écran » n'apparaît plus à tort : le fournisseur comptait encore la connexion d'avant ; un petit message le dit.",
                        "MARVIN TV page: right after the app restarts (update), the “subscription open on another screen” screen no longer appears by mistake: the provider was still counting the connection from before; a short message says so.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0189() {
        return EN_REFERENCE_0189;
    }
}
