/*
 * Labels for the day-guide screen of the TV page and a note describing that screen are each paired
 * with English. All of them go into one static map built at class initialisation and returned by
 * the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0185Kt {
    private static final Map<String, String> EN_REFERENCE_0185;

    static {
        // None of these rows carries a format placeholder. The emoji and the arrows in the last
        // row belong to the text, so they must stay in the French string for it to match its
        // entry.
        EN_REFERENCE_0185 = Ranges.mapOf(
                new Pair("Guide du jour", "Today’s guide"),
                new Pair("Cette émission n’est pas dans le replay de la chaîne", "This programme is not in the channel’s replay"),
                new Pair("Pas de programme pour ce jour dans le guide", "No programmes for this day in the guide"),
                new Pair("Revenir au direct", "Back to live"),
                new Pair("Me le rappeler", "Remind me"),
                new Pair("Émissions", "Programmes"),
                new Pair("Autre jour", "Another day"),
                new Pair("Page TV MARVIN : nouveau bouton 📅 « Guide du jour » : toute la journée de la chaîne ; une émission passée se revoit depuis son début, une émission à venir se met en rappel ; ◀ ▶ changent de jour. Boutons ronds plus soignés.",
                        "MARVIN TV page: new 📅 “Today’s guide” button: the whole day of the channel; a past programme can be watched again from the start, an upcoming one can get a reminder; ◀ ▶ change the day. Nicer round buttons.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0185() {
        return EN_REFERENCE_0185;
    }
}
