/*
 * Holds English text for two actor profile fragments. The second keeps its leading space and both
 * string slots, so the same two values fit either language.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnProfilActeur2570Kt {
    private static final Map<String, String> EN_ACTEUR_2570 = Ranges.mapOf(
            new Pair("m\u00e9moire", "memory"),
            new Pair(" (TMDB %1$s, catalogue %2$s)", " (TMDB %1$s, catalog %2$s)")
    );

    public static final Map<String, String> getEN_ACTEUR_2570() {
        return EN_ACTEUR_2570;
    }
}
