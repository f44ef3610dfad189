/*
 * Puts one French note about faster screen response and its English text in a single-entry map,
 * created once at class initialisation.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0188Kt {
    private static final Map<String, String> EN_REFERENCE_0188;

    static {
        // The French sentence is the only key, and singletonMap makes the map immutable, so put or
        // remove throw UnsupportedOperationException and every other text looks up null.
        Map<String, String> singletonMap = Collections.singletonMap(
                "MARVIN plus rapide : la fiche d'un film s'affiche tout de suite ; la grille des films et séries, la liste des chaînes et les épisodes d'une série suivent la télécommande sans attendre. Même apparence, dessinée plus légèrement.",
                "Faster MARVIN: a movie page appears right away; the movies and series grid, the channel list and a series' episodes keep up with the remote without waiting. Same look, drawn more lightly.");
        singletonMap.getClass();
        EN_REFERENCE_0188 = singletonMap;
    }

    public static final Map<String, String> getEN_REFERENCE_0188() {
        return EN_REFERENCE_0188;
    }
}
