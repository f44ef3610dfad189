/*
 * Supplies the English title and description of a playback retry diagnostic. The map is built once
 * by Ranges.mapOf from two Pair pairs, each holding French text first and English second.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReprise0375Kt {
    private static final Map<String, String> EN_REPRISE_0375 = Ranges.mapOf(new Pair("Lecture : relance ou reprise", "Playback: retry or resume"), new Pair("Un film ou un épisode refusé à l’ouverture ou coupé en cours de lecture, puis relancé : la cause, la position, les essais, leurs délais et le résultat. Diagnostic seulement.", "A film or episode refused when opening or cut during playback, then retried: the cause, the position, the attempts, their waits and the result. Diagnostics only."));

    /**
     * Returns the single map built at class load, so every caller sees the same instance.
     */
    public static final Map<String, String> getEN_REPRISE_0375() {
        return EN_REPRISE_0375;
    }
}
