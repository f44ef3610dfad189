/*
 * Maps French labels to English for the home rows, catalogue counters, the live guide strip and
 * the looping menu help. The table is filled once when the class loads, and the static getter
 * hands out that single map, so every caller sees the same entries.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnLoopingKt {

    /**
     * Keys are matched exactly, so French typography is part of them, such as the space before the
     * colon in Tri : %1$s and the curly apostrophe in l’écran. The two French keys ajoutés and
     * ajoutées both map to added this week. This causes no clash because lookup only runs from
     * French to English. Singular and plural counts are separate keys: 1 vu and %1$d vus.
     */
    private static final Map<String, String> EN_LOOPING_0300 = Ranges.mapOf(new Pair("La suite de votre série", "Continue your series"), new Pair("La suite de votre film", "Continue your film"), new Pair("Dans votre abonnement", "In your subscription"), new Pair("Votre dernière chaîne", "Your last channel"), new Pair("Pour vous", "For you"), new Pair("la dernière chaîne, ce qui est à reprendre, puis les nouveautés", "the last channel, what to resume, then what's new"), new Pair("Nouveaux films et séries", "New films and series"), new Pair("les plus récents d'abord", "most recent first"), new Pair("Nouveaux films", "New films"), new Pair("ajoutés cette semaine", "added this week"), new Pair("Nouvelles séries", "New series"), new Pair("ajoutées cette semaine", "added this week"), new Pair("Bienvenue ! Voici les nouveautés de votre abonnement.", "Welcome! Here is what's new in your subscription."), new Pair("boutons", "buttons"), new Pair("choisir", "choose"), new Pair("la liste", "the list"), new Pair("regarder", "watch"), new Pair("É%1$d", "E%1$d"), new Pair("1 vu", "1 watched"), new Pair("%1$d vus", "%1$d watched"), new Pair("Tri : %1$s", "Sort: %1$s"), new Pair("Langue : %1$s", "Language: %1$s"), new Pair("1 titre", "1 title"), new Pair("%1$s titres", "%1$s titles"), new Pair("TV en direct", "Live TV"), new Pair("Avant", "Before"), new Pair("Après", "After"), new Pair("Ensuite", "Next"), new Pair("Maintenant", "Now"), new Pair("Maintenant · reste %1$d min", "Now · %1$d min left"), new Pair("Programme non disponible", "Programme not available"), new Pair("Menu en boucle", "Looping menu"), new Pair("Le menu est un arc en bas de l’écran : ◀ ▶ passent d’une rubrique à l’autre, OK ouvre la rubrique du milieu. Depuis le bas d’une page, ▼ descend vers le menu ; RETOUR y ramène aussi. Les rubriques : Accueil, TV, Replay, Guide, Films, Séries, Favoris, Historique, Messages, Recherche et Réglages.", "The menu is an arc at the bottom of the screen: ◀ ▶ move from one section to the next, OK opens the middle section. From the bottom of a page, ▼ goes down to the menu; BACK also takes you there. The sections: Home, TV, Replay, Guide, Films, Series, Favourites, History, Messages, Search and Settings."));

    /**
     * Returns the field itself, so callers share this one map rather than each getting a copy.
     */
    public static final Map<String, String> getEN_LOOPING_0300() {
        return EN_LOOPING_0300;
    }
}
