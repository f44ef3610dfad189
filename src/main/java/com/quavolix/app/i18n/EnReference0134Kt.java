/*
 * Holds one French release note about more spellings of country names being recognised, paired
 * with English in an immutable single-entry map. Lookup must give the key with its exact
 * guillemets and typographic apostrophe.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0134Kt {
    private static final Map<String, String> EN_REFERENCE_0134 = Collections.singletonMap("Organisation › Pays à garder : plus d\u2019écritures de pays reconnues, comme « bosnia and herzegovina », « usa », « holland » ou « turkey ».", "Organisation › Countries to keep: more ways of writing a country are recognised, like “bosnia and herzegovina”, “usa”, “holland” or “turkey”.");

    public static final Map<String, String> getEN_REFERENCE_0134() {
        return EN_REFERENCE_0134;
    }
}
