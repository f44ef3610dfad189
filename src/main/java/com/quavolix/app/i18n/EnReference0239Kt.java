/*
 * Contributes no translations: the field holds the shared EmptyMapSentinel.INSTANCE reference, and
 * the getter returns it.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.EmptyMapSentinel;

public final class EnReference0239Kt {

    private static final Map<String, String> EN_REFERENCE_0239 = EmptyMapSentinel.INSTANCE;

    public static final Map<String, String> getEN_REFERENCE_0239() {
        return EN_REFERENCE_0239;
    }
}
