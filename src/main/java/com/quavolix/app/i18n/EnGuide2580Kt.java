/*
 * Supplies English text for three more lower-case reasons a channel shows no programme. They are
 * held in one static map built at class initialisation and read through the static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuide2580Kt {
    /**
     * Like the reason labels in the channel analysis batch, these texts start in lower case.
     */
    private static final Map<String, String> EN_GUIDE_2580 = Ranges.mapOf(
        new Pair("guide connu, sans programme en ce moment", "guide known, no program right now"),
        new Pair("proche d’une chaîne de guide", "close to a guide channel"),
        new Pair("aucun guide public (streaming, événement)", "no public guide (streaming, event)")
    );
    /**
     * Returns the one map built when the class is initialised.
     */
    public static Map<String, String> getEN_GUIDE_2580() {
        return EN_GUIDE_2580;
    }
}
