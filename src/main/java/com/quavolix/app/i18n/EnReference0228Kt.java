/*
 * Holds one French-to-English pair for the frame-rate label in an immutable
 * Collections.singletonMap. Both strings share its single %1$s placeholder.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0228Kt {

    private static final Map<String, String> EN_REFERENCE_0228 = Collections.singletonMap("Cadence : %1$s", "Frame rate: %1$s");

    public static final Map<String, String> getEN_REFERENCE_0228() {
        return EN_REFERENCE_0228;
    }
}
