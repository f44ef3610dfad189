/*
 * Short French player labels and one longer note are paired with English in a static map built
 * once. Two of the rows are format patterns that take a count.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0183Kt {
    private static final Map<String, String> EN_REFERENCE_0183;

    static {
        EN_REFERENCE_0183 = Ranges.mapOf(
                new Pair("· 1 épisode", "· 1 episode"),
                new Pair("· %1$d épisodes", "· %1$d episodes"),
                new Pair("Reculer d’une minute", "Back one minute"),
                new Pair("Haut de la liste", "Top of the list"),
                new Pair("MARVIN : la fiche défile sans recouvrir le haut ; les saisons sont nommées « Saisons » ; les vignettes d’épisodes sont entières. Page TV : ◀ va aux boutons (« Revoir depuis le début », « Reculer d’une minute », « Chaîne préférée »), une flèche ↑ ramène en haut de la liste.",
                        "MARVIN: the details page scrolls without covering the top; seasons are labelled “Seasons”; episode thumbnails are shown whole. TV page: ◀ goes to the buttons (“Watch again from the beginning”, “Back one minute”, “Favorite channel”), an ↑ arrow takes you to the top of the list.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0183() {
        return EN_REFERENCE_0183;
    }
}
