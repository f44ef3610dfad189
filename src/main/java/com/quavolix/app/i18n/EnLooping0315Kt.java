/*
 * Maps French labels for messages, history, episode numbering and the catalogue filters to
 * English, read through one static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnLooping0315Kt {

    /**
     * The %1$d and %2$d slots keep their positions in both languages, so one argument list fills
     * the French and English text the same way. The one-title count is its own key rather than the
     * plural with 1.
     */
    private static final Map<String, String> EN_LOOPING_0315 = Ranges.mapOf(new Pair("Zapéo", "Zapéo"), new Pair("Messages (%1$d)", "Messages (%1$d)"), new Pair("Tout l'historique", "All history"), new Pair("Saison %1$d · Épisode %2$d", "Season %1$d · Episode %2$d"), new Pair("Filtrer", "Filter"), new Pair("Première lettre", "First letter"), new Pair("2020 et plus", "2020 and later"), new Pair("Avant 1990", "Before 1990"), new Pair("Toutes les lettres", "All letters"), new Pair("Recherche des lettres…", "Looking up letters…"), new Pair("Aucun titre avec ces filtres", "No titles match these filters"), new Pair("Effacer les filtres", "Clear filters"), new Pair("1 titre trouvé", "1 title found"), new Pair("%1$s titres trouvés", "%1$s titles found"));

    public static final Map<String, String> getEN_LOOPING_0315() {
        return EN_LOOPING_0315;
    }
}
