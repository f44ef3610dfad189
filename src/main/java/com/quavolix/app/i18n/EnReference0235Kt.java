/*
 * Adds no pairs of its own: the map field points at the shared EmptyMapSentinel.INSTANCE instance,
 * and the getter returns it.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.EmptyMapSentinel;

public final class EnReference0235Kt {

    private static final Map<String, String> EN_REFERENCE_0235 = EmptyMapSentinel.INSTANCE;

    public static final Map<String, String> getEN_REFERENCE_0235() {
        return EN_REFERENCE_0235;
    }
}
