/*
 * Maps the French title and subtitle of the licence section in Settings, plus a release note, to
 * English. A static getter returns the map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0138Kt {
    /**
     * The title key and its English value are the same word. The entry is still needed so that a
     * lookup by that key finds a value.
     */
    private static final Map<String, String> EN_REFERENCE_0138 = Ranges.mapOf(new Pair("Licence", "Licence"), new Pair("État de votre licence, activation et confidentialité", "Your licence status, activation and privacy"), new Pair("Réglages : la licence a sa propre rubrique, la première du menu.", "Settings: the licence has its own section, the first in the menu."));

    public static final Map<String, String> getEN_REFERENCE_0138() {
        return EN_REFERENCE_0138;
    }
}
