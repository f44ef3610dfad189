/*
 * Pairs French text about sort choices and the language bar on Movies and Series with English
 * text, kept in one map built when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0166Kt {
    /**
     * Each Pair is French first, English second. None of these rows take format arguments, and
     * the upper-case TRI label stays upper-case as SORT.
     */
    private static final Map<String, String> EN_REFERENCE_0166 = Ranges.mapOf(new Pair("MARVIN : le logo est celui des autres interfaces ; Films et S\u00e9ries : choix du tri (date d\u2019ajout ou ann\u00e9e) entre la liste et \u00ab Chercher un titre \u00bb ; Films : barre des langues au-dessus des affiches pour ne voir que les films dans une langue.",
            "MARVIN: the logo is the one of the other interfaces; Movies and Series: sort choice (date added or year) between the list and \u201cSearch a title\u201d; Movies: language bar above the posters to see only the movies in one language."),
            new Pair("Choisir le tri", "Choose the sort order"),
            new Pair("Choisir une langue", "Choose a language"),
            new Pair("Date d\u2019ajout", "Date added"),
            new Pair("TRI", "SORT"),
            new Pair("Voir les films dans cette langue", "See the movies in this language"));

    public static final Map<String, String> getEN_REFERENCE_0166() { return EN_REFERENCE_0166; }
}
