/*
 * Holds a single French-to-English entry describing where the Films and Series pages reopen and
 * how BACK moves, exposed through one getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0157Kt {
    /**
     * Collections.singletonMap gives an immutable one-entry map, so callers cannot add or change
     * entries through the getter.
     */
    private static final Map<String, String> EN_REFERENCE_0157 = Collections.singletonMap("Films et Séries : la page se rouvre toujours dans la dernière catégorie que vous avez choisie (« Tous » compris). RETOUR remonte d’abord au premier titre, puis va sur « Genre » ; même chose dans la liste des chaînes TV.", "Films and Series: the page always reopens in the last category you chose (including “All”). BACK first goes up to the first title, then to “Genre”; the same in the TV channel list.");

    public static final Map<String, String> getEN_REFERENCE_0157() {
        return EN_REFERENCE_0157;
    }
}
