/*
 * A programme heading pattern and a note on the TV page buttons, each with its English text, are
 * held in a map built once at class initialisation.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0184Kt {
    private static final Map<String, String> EN_REFERENCE_0184;

    static {
        EN_REFERENCE_0184 = Ranges.mapOf(
                new Pair("Au programme sur %1$s", "Coming up on %1$s"),
                new Pair("Page TV MARVIN : boutons ronds d’enregistreur (début, reculer, préférée), textes plus compacts, et à droite l’émission d’avant, celle en cours et les deux suivantes.",
                        "MARVIN TV page: round recorder buttons (start, back, favourite), more compact text, and on the right the previous programme, the current one and the next two.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0184() {
        return EN_REFERENCE_0184;
    }
}
