/*
 * Maps the French loading and no-answer status texts for series to English; neither has a
 * placeholder. One static getter returns the map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0136SeriesKt {
    private static final Map<String, String> EN_REFERENCE_0136_SERIES = Ranges.mapOf(new Pair("Mise à jour\u2026", "Updating\u2026"), new Pair("Pas de réponse du fournisseur", "No answer from the provider"));

    public static final Map<String, String> getEN_REFERENCE_0136_SERIES() {
        return EN_REFERENCE_0136_SERIES;
    }
}
