/*
 * Supplies three English strings for guide downloads, kept as French-to-English pairs.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/** Traductions anglaises du bloc A. */
public final class EnBlocA2200Kt {

    /**
     * Built once when the class loads; the getter below returns this same map.
     */
    private static final Map<String, String> EN_BLOC_A_2200 = Ranges.mapOf(
            new Pair("guide coupé trop tôt : l’ancien guide est gardé", "guide cut too early: the previous guide is kept"),
            new Pair("Téléchargement", "Downloading"),
            new Pair("repris", "resumed")
    );

    public static Map<String, String> getEN_BLOC_A_2200() {
        return EN_BLOC_A_2200;
    }
}
