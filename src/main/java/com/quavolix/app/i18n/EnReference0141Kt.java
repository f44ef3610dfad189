/*
 * Holds a single English text keyed by its French source sentence.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

/**
 * English translations, keyed by the French source text.
 */
public final class EnReference0141Kt {
    /**
     * Collections.singletonMap gives an unmodifiable one-entry map; any attempt to add or remove
     * entries throws UnsupportedOperationException.
     */
    private static final Map<java.lang.String, java.lang.String> EN_REFERENCE_0141 = Collections.singletonMap("L\u2019appli prend moins de place sur l\u2019appareil.", "The app takes up less space on the device.");
    
    public static final Map<java.lang.String, java.lang.String> getEN_REFERENCE_0141() {
        return EN_REFERENCE_0141;
    }
}
