/*
 * Three French entries about the storage tidy-up, each with its English text, are stored in one
 * static map. The map is filled when the class is first initialised and is then only read through
 * its getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0178Kt {
    private static final Map<String, String> EN_REFERENCE_0178;

    static {
        // The two short rows end with an ellipsis character, which is part of the text itself, so
        // a lookup must include it exactly to match.
        EN_REFERENCE_0178 = Ranges.mapOf(
                new Pair("Le ménage se fait dès le premier démarrage d’une nouvelle version : le guide déjà reçu est taillé tout de suite à 5 jours, et le détail de la place s’écrit seul dans Messages.",
                        "The tidy-up runs from the first start of a new version: the guide already received is cut to 5 days right away, and the storage details are written to Messages automatically."),
                new Pair("Guide : 5 jours devant…", "Guide: 5 days ahead…"),
                new Pair("Mesure de la place…", "Measuring storage…")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0178() {
        return EN_REFERENCE_0178;
    }
}
