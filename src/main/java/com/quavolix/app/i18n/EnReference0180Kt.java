/*
 * Two French notes, one on the channel line layout and one on filling film details, are each
 * paired with English text. They sit in a map set up once in the static block and read only
 * through the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0180Kt {
    private static final Map<String, String> EN_REFERENCE_0180;

    static {
        // The quotation marks differ between the two languages: « » in French and “ ” in English.
        // Each entry is found by its whole French string, so the French side must keep its own
        // quotes and spacing exactly.
        EN_REFERENCE_0180 = Ranges.mapOf(
                new Pair("TV dans MARVIN : chaque version d’une chaîne (FHD, HD, SD…) a sa ligne, comme dans les autres interfaces, et l’on ouvre celle qu’on choisit ; « Une ligne par chaîne » reste au choix, en bas de la liste des listes, et il est gardé.",
                        "TV in MARVIN: each version of a channel (FHD, HD, SD…) has its own line, as in the other interfaces, and you open the one you choose; “One line per channel” is still available at the bottom of the list of lists, and is remembered."),
                new Pair("Les fiches des films et séries ne se complètent plus pendant que tu regardes quelque chose : rien ne gêne plus l’image.",
                        "Film and series details are no longer filled in while you are watching something: nothing gets in the way of the picture any more.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0180() {
        return EN_REFERENCE_0180;
    }
}
