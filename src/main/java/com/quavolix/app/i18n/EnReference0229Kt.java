/*
 * Maps French fragments of background-work and live-interruption reports to English through one
 * static map and getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0229Kt {

    /**
     * Arguments keep their order in both languages: 3 and 1 for the first line give
     * "interruptions: 3 with background work, 1 without · …".
     */
    private static final Map<String, String> EN_REFERENCE_0229 = Ranges.mapOf(new Pair("interruptions : %1$d avec travail de fond, %2$d sans · %3$s", "interruptions: %1$d with background work, %2$d without · %3$s"), new Pair("aucun travail de fond", "no background work"), new Pair("%1$s depuis %2$s", "%1$s for %2$s"), new Pair("%1$s (%2$s, réserve %3$s, %4$s)", "%1$s (%2$s, buffer %3$s, %4$s)"), new Pair("interrompu", "interrupted"));

    public static final Map<String, String> getEN_REFERENCE_0229() {
        return EN_REFERENCE_0229;
    }
}
