/*
 * Pairs French text for the new Home and TV page with English text, built into one map when the
 * class loads and returned unchanged by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0165Kt {
    /**
     * Each Pair is French first, English second. The English word order puts the %1$d integer
     * first without changing its index, so 12 gives "12 min left" and 5 gives "5 more channels".
     */
    private static final Map<String, String> EN_REFERENCE_0165 = Ranges.mapOf(new Pair("MARVIN : nouvel Accueil : quatre gros pictos (TV, S\u00e9ries, Films, Replay) avec un projecteur sur celui choisi ; dessous, une petite case pour reprendre directement la derni\u00e8re cha\u00eene, la s\u00e9rie ou le film en cours ; en bas, des boutons ronds.",
            "MARVIN: new Home: four big icons (TV, Series, Movies, Replay) with a spotlight on the chosen one; below, a small tile to resume the last channel, the series or the movie in progress directly; at the bottom, round buttons."),
            new Pair("MARVIN : page TV : une colonne d\u2019une dizaine de cha\u00eenes \u00e0 droite ; \u25c0 \u25b6 changent de liste, et OK sur la liste du haut ouvre toutes les listes.",
            "MARVIN: TV page: a column of about ten channels on the right; \u25c0 \u25b6 change list, and OK on the list at the top opens all lists."),
            new Pair("Pour commencer", "To get started"),
            new Pair("Chercher", "Search"),
            new Pair("Reste %1$d min", "%1$d min left"),
            new Pair("encore %1$d cha\u00eenes", "%1$d more channels"));

    public static final Map<String, String> getEN_REFERENCE_0165() { return EN_REFERENCE_0165; }
}
