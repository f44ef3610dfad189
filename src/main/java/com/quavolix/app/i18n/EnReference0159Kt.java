/*
 * Keeps one French note, about hidden TV channels no longer making the list count as too short,
 * with its English text.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0159Kt {
    /**
     * A singleton map: immutable, with exactly one key.
     */
    private static final Map<String, String> EN_REFERENCE_0159 = Collections.singletonMap("Mise à jour : quand des chaînes TV sont masquées (pays à garder, catégories), la liste des chaînes n’est plus refusée comme « trop courte ».", "Update: when TV channels are hidden (countries to keep, categories), the channel list is no longer refused as “too short”.");

    public static final Map<String, String> getEN_REFERENCE_0159() {
        return EN_REFERENCE_0159;
    }
}
