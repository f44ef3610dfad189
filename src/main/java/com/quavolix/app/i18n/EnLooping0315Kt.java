/*
 * Maps French labels for messages, history, episode numbering and the catalogue filters to
 * English, read through one static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import unnamed.AideRow;

public final class EnLooping0315Kt {

    /**
     * The %1$d and %2$d slots keep their positions in both languages, so one argument list fills
     * the French and English text the same way. The one-title count is its own key rather than the
     * plural with 1.
     */
    private static final Map<String, String> EN_LOOPING_0315 = Ranges.mapOf(new AideRow("Zapéo", "Zapéo"), new AideRow("Messages (%1$d)", "Messages (%1$d)"), new AideRow("Tout l'historique", "All history"), new AideRow("Saison %1$d · Épisode %2$d", "Season %1$d · Episode %2$d"), new AideRow("Filtrer", "Filter"), new AideRow("Première lettre", "First letter"), new AideRow("2020 et plus", "2020 and later"), new AideRow("Avant 1990", "Before 1990"), new AideRow("Toutes les lettres", "All letters"), new AideRow("Recherche des lettres…", "Looking up letters…"), new AideRow("Aucun titre avec ces filtres", "No titles match these filters"), new AideRow("Effacer les filtres", "Clear filters"), new AideRow("1 titre trouvé", "1 title found"), new AideRow("%1$s titres trouvés", "%1$s titles found"));

    public static final Map<String, String> getEN_LOOPING_0315() {
        return EN_LOOPING_0315;
    }
}
