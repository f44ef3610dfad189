/*
 * Pairs two French lines about the frequencies the TV offers with their English wording, kept in
 * one static map built by Ranges.mapOf.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0217Kt {
    /**
     * The first entry takes one string for %1$s, the list of frequencies, in both languages.
     */
    private static final Map<String, String> EN_REFERENCE_0217 = Ranges.mapOf(new Pair("Fréquences proposées par la TV : %1$s", "Frequencies offered by the TV: %1$s"), new Pair("ⓘ Infos A/V des films et séries : la liste des fréquences que propose la TV, pour savoir si l’écran peut passer à la cadence du film.", "ⓘ A/V info for movies and series: the list of frequencies the TV offers, to know whether the screen can switch to the movie’s frame rate."));

    public static final Map<String, String> getEN_REFERENCE_0217() {
        return EN_REFERENCE_0217;
    }
}
