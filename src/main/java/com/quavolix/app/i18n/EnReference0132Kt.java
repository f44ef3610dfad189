/*
 * Holds one French release note on recognising a bracketed country prefix at the start of category
 * names, with its English text. It sits in an immutable single-entry map that a static getter
 * returns unchanged.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0132Kt {
    private static final Map<String, String> EN_REFERENCE_0132 = Collections.singletonMap("Organisation › Pays à garder : les catégories dont le nom commence par un pays entre crochets, comme [FR] ou [EN], sont maintenant reconnues.", "Organisation › Countries to keep: categories whose name starts with a country in square brackets, like [FR] or [EN], are now recognised.");

    public static final Map<String, String> getEN_REFERENCE_0132() {
        return EN_REFERENCE_0132;
    }
}
