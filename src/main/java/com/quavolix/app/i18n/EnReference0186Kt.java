/*
 * Three French texts, about fixed channel versions and the sound settings button, are paired with
 * English in a map created once in the static block and read through the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0186Kt {
    private static final Map<String, String> EN_REFERENCE_0186;

    static {
        // The short label "Réglage du son" also appears quoted inside the longer note. These are
        // separate entries, so changing the label's wording leaves the quoted copy in the note
        // untouched, and the two have to be edited together.
        EN_REFERENCE_0186 = Ranges.mapOf(
                new Pair("Plus de changement automatique de version : la chaîne que tu ouvres (FHD, HD, SD…) reste celle qui joue. Dans MARVIN, chaque version a sa ligne : tu choisis.",
                        "No more automatic version switch: the channel you open (FHD, HD, SD…) is the one that plays. In MARVIN, each version has its own line: you choose."),
                new Pair("Réglage du son", "Sound settings"),
                new Pair("Page TV MARVIN : nouveau bouton rond 🎚 « Réglage du son » : il ouvre la fenêtre Son (égaliseur), la même que dans les autres interfaces.",
                        "MARVIN TV page: new round 🎚 “Sound settings” button: it opens the Sound window (equaliser), the same as in the other interfaces.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0186() {
        return EN_REFERENCE_0186;
    }
}
