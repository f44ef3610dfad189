/*
 * Supplies English text for a few playback and appearance settings labels: layout, top tabs,
 * AC3/DTS sound and screen frame rate. One static map holds them and is read through the static
 * getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnLectureApparence2650Kt {
    /**
     * The layout row moves its placeholder to the front in English. "Disposition %1$s" becomes
     * "%1$s layout", so the argument "X" gives "X layout". Because the slot is indexed, it still
     * works after the move.
     */
    private static final Map<String, String> EN_LECTURE_APPARENCE_2650 = Ranges.mapOf(
        new Pair("Disposition %1$s", "%1$s layout"),
        new Pair("Onglets en haut et page d’Accueil.", "Tabs at the top and a Home page."),
        new Pair("Son AC3 / DTS", "AC3 / DTS sound"),
        new Pair("Fréquence d’image de l’écran", "Screen frame rate")
    );
    public static Map<String, String> getEN_LECTURE_APPARENCE_2650() {
        return EN_LECTURE_APPARENCE_2650;
    }
}
