/*
 * Holds one French release note about finding a country anywhere in a category name, paired with
 * English in an immutable single-entry map. The static getter returns that same map on each call.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0135Kt {
    private static final Map<String, String> EN_REFERENCE_0135 = Collections.singletonMap("Organisation › Pays à garder : le pays est maintenant trouvé n\u2019importe où dans le nom d\u2019une catégorie, comme « EU | BELGIUM SPORT » ou « TNT France ».", "Organisation › Countries to keep: the country is now found anywhere in a category name, like “EU | BELGIUM SPORT” or “TNT France”.");

    public static final Map<String, String> getEN_REFERENCE_0135() {
        return EN_REFERENCE_0135;
    }
}
