/*
 * Holds one French note about the Home spotlight and its English text in an immutable single-entry
 * map, which the getter returns.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0169Kt {
    private static final Map<String, String> EN_REFERENCE_0169 = Collections.singletonMap("MARVIN, Accueil : le spot est un vrai halo, sans lignes ; le bouton rond choisi est \u00e9clair\u00e9 avec plus de douceur.",
            "MARVIN, Home: the spotlight is a real glow, without lines; the chosen round button is lit more softly.");

    public static final Map<String, String> getEN_REFERENCE_0169() { return EN_REFERENCE_0169; }
}
