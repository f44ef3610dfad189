/*
 * Two French notes, on the once-a-day tidy-up and on when film details are filled, each come with
 * their English text. They are kept in a static map that is created once and exposed unchanged
 * through the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0182Kt {
    private static final Map<String, String> EN_REFERENCE_0182;

    static {
        // Each row is a single sentence with a semicolon inside it, and the full text, punctuation
        // included, forms one entry rather than several.
        EN_REFERENCE_0182 = Ranges.mapOf(
                new Pair("Le ménage se fait au plus une fois par jour, même après une nouvelle version ; le détail complet de la place seulement avec « Faire le ménage maintenant ».",
                        "The tidy-up runs at most once a day, even after a new version; the full storage details only with “Tidy up now”."),
                new Pair("Fiches des films et séries : jamais pendant la TV ; pendant un film ou une série, seulement quand la lecture va bien depuis une minute.",
                        "Film and series details: never while watching TV; during a film or series, only when playback has been running well for a minute.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0182() {
        return EN_REFERENCE_0182;
    }
}
