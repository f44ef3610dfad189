/*
 * Holds the English text of a single note about resuming films and series.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0118Kt {
    /**
     * A one-entry immutable map; the English value keeps the French label « Lecture impossible »
     * exactly as written, guillemets included.
     */
    private static final Map<String, String> EN_REFERENCE_0118 = Collections.singletonMap("Films et s\u00e9ries : une reprise du film ne se heurte plus \u00e0 un autre lecteur, et \u00ab Lecture impossible \u00bb lib\u00e8re la connexion.", "Films and series: a resume of the film no longer clashes with another player, and \u00ab Lecture impossible \u00bb frees the connection.");

    public static final Map<String, String> getEN_REFERENCE_0118() {
        return EN_REFERENCE_0118;
    }
}
