/*
 * Defines no pairs of its own. Its map is the same static EmptyMapSentinel.INSTANCE reference that
 * the getter hands back.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.EmptyMapSentinel;

public final class EnReference0241Kt {

    private static final Map<String, String> EN_REFERENCE_0241 = EmptyMapSentinel.INSTANCE;

    public static final Map<String, String> getEN_REFERENCE_0241() {
        return EN_REFERENCE_0241;
    }
}
