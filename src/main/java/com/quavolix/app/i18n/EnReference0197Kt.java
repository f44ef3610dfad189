/*
 * Maps four French texts about country guides, first-launch guide preparation and tablet layout to
 * English. The static initializer fills the map once, and the getter always returns that field.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0197Kt {
    private static final Map<String, String> EN_REFERENCE_0197;

    static {
        // "Guides des pays…" ends in a single ellipsis character, not three dots. String lookups
        // match only by exact equality, so a caller must use that same character.
        EN_REFERENCE_0197 = Ranges.mapOf(
            new Pair("Guides des pays…", "Country guides…"),
            new Pair("À la première ouverture, tout le guide (votre fournisseur puis les guides des pays) est préparé avant l'ouverture de la TV.",
                        "At the first opening, the whole guide (your provider, then the country guides) is prepared before the TV opens."),
            new Pair("Le guide de votre fournisseur est de nouveau pris en compte.",
                        "Your provider's guide is used again."),
            new Pair("Sur tablette, les pages tiennent dans l'écran et répondent au doigt.",
                        "On tablets, pages fit the screen and respond to touch.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0197() {
        return EN_REFERENCE_0197;
    }
}
