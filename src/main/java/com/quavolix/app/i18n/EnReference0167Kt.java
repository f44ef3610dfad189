/*
 * Pairs the French note about the language bar on the Series page, and its button label, with
 * English text in one map built when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0167Kt {
    private static final Map<String, String> EN_REFERENCE_0167 = Ranges.mapOf(new Pair("MARVIN : la barre des langues est aussi sur la page S\u00e9ries, pour ne voir que les s\u00e9ries dans une langue.",
            "MARVIN: the language bar is also on the Series page, to see only the series in one language."),
            new Pair("Voir les s\u00e9ries dans cette langue", "See the series in this language"));

    /**
     * Returns the same map on every call.
     */
    public static final Map<String, String> getEN_REFERENCE_0167() { return EN_REFERENCE_0167; }
}
