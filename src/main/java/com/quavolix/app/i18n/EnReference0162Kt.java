/*
 * Holds a fixed table of French help and label text paired with English text, built once when the
 * class loads and handed out by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0162Kt {
    /**
     * Each Pair lists the French text first and its English text second.
     */
    private static final Map<String, String> EN_REFERENCE_0162 = Ranges.mapOf(new Pair("Replay depuis le direct (\u23ee D\u00e9but, \u00ab Revoir depuis le d\u00e9but \u00bb) : l\u2019appli laisse au fournisseur un peu plus de temps pour lib\u00e9rer le direct avant de lancer le replay.",
            "Replay from live (\u23ee Start, \u201cWatch from the beginning\u201d): the app gives the provider a little more time to release the live stream before starting the replay."),
            new Pair("Choisir une liste", "Choose a list"));

    public static final Map<String, String> getEN_REFERENCE_0162() { return EN_REFERENCE_0162; }
}
