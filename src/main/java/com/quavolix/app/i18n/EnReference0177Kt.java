/*
 * Holds two English renderings of French notes on the tidy-up, built once in the static
 * initializer and handed out unchanged by the getter, which returns the same map instance on every
 * call.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0177Kt {
    private static final Map<String, String> EN_REFERENCE_0177;

    static {
        // Each Pair pairs a French text with its English text, and Ranges.mapOf turns the rows
        // into the map.
        EN_REFERENCE_0177 = Ranges.mapOf(
                new Pair("Grand ménage : le guide va jusqu’à 5 jours devant et chaque guide n’est gardé qu’une fois, même partagé par plusieurs chaînes ; chaque film et série garde ses 12 premiers acteurs.",
                        "Big tidy-up: the guide goes up to 5 days ahead and each guide is kept only once, even when shared by several channels; each film and series keeps its first 12 actors."),
                new Pair("Acteurs : les 12 premiers de chaque film et série…",
                        "Actors: the first 12 of each film and series…")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0177() {
        return EN_REFERENCE_0177;
    }
}
