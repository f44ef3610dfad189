/*
 * Holds one French sentence about the tablet day guide and its English text in an immutable
 * single-entry map from Collections.singletonMap, so any attempt to add to it throws
 * UnsupportedOperationException.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0198Kt {
    private static final Map<String, String> EN_REFERENCE_0198;

    static {
        EN_REFERENCE_0198 = Collections.singletonMap("Sur tablette, le guide du jour de la TV se ferme, change de jour et défile au doigt.", "On tablets, the TV day guide can be closed, switched to another day and scrolled with a finger.");
    }

    public static final Map<String, String> getEN_REFERENCE_0198() {
        return EN_REFERENCE_0198;
    }
}
