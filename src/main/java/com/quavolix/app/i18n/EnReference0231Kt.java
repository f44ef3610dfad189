/*
 * Supplies the English for the French prompt to choose the definition, as a one-entry immutable
 * map returned by its static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0231Kt {

    private static final Map<String, String> EN_REFERENCE_0231 = Collections.singletonMap("Choisir la définition", "Choose the definition");

    public static final Map<String, String> getEN_REFERENCE_0231() {
        return EN_REFERENCE_0231;
    }
}
