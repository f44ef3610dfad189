/*
 * Holds one French release note and its English text, created once when the class loads and
 * returned unchanged by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0163Kt {
    /**
     * Collections.singletonMap makes the French note the only key, and the map rejects put or
     * remove with UnsupportedOperationException.
     */
    private static final Map<String, String> EN_REFERENCE_0163 = Collections.singletonMap("MARVIN : RETOUR ram\u00e8ne \u00e0 l\u2019Accueil depuis les R\u00e9glages ; sur la TV, RETOUR cache l\u2019habillage sans quitter la cha\u00eene et un message dit quand la cha\u00eene reprend apr\u00e8s une coupure ; listes en liste d\u00e9roulante ; Accueil plus color\u00e9.",
            "MARVIN: BACK returns to Home from Settings; on TV, BACK hides the overlay without leaving the channel and a message tells you when the channel resumes after a cut; lists in a drop-down list; more colourful Home.");

    public static final Map<String, String> getEN_REFERENCE_0163() { return EN_REFERENCE_0163; }
}
