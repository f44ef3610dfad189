/*
 * Two French-to-English pairs about missing details being searched again at most weekly and about
 * a guide choice being kept. They are held in a static map that the getter returns.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0224Kt {
    /**
     * Built once when the class initialises; each pair puts the French text first.
     */
    private static final Map<String, String> EN_REFERENCE_0224 = Ranges.mapOf(new Pair("Fiches : ce qui manquait (film inconnu de TMDB, photo d’acteur) est recherché à nouveau à l’ouverture, au plus une fois par semaine.", "Details: what was missing (movie unknown to TMDB, actor photo) is searched again when opened, at most once a week."), new Pair("Guide pas bon : un choix fait pendant la mise à jour du guide est gardé.", "Wrong guide: a choice made during the guide update is kept."));

    public static final Map<String, String> getEN_REFERENCE_0224() {
        return EN_REFERENCE_0224;
    }
}
