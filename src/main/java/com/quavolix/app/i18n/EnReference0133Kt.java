/*
 * Holds one French release note on country names written after a bracketed tag, paired with
 * English in an immutable single-entry map. The English value uses curly quotes where the key uses
 * guillemets, and only the key form matters for lookup.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0133Kt {
    private static final Map<String, String> EN_REFERENCE_0133 = Collections.singletonMap("Organisation › Pays à garder : le nom d\u2019un pays écrit après une balise entre crochets, comme « [eu] belgium » ou « [eu] france », est maintenant reconnu.", "Organisation › Countries to keep: a country name written after a square-bracket tag, like “[eu] belgium” or “[eu] france”, is now recognised.");

    public static final Map<String, String> getEN_REFERENCE_0133() {
        return EN_REFERENCE_0133;
    }
}
