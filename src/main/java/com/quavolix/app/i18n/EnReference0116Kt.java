/*
 * Holds English text for an interrupted speed test journal entry and a note on live TV playback.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0116Kt {
    /**
     * The first two rows are a title and its description. The description states that opening a
     * channel waits for the test's connection to close and then 2 more seconds. That figure is
     * plain text in both columns, not filled in from any value.
     */
    private static final Map<String, String> EN_REFERENCE_0116 = Ranges.mapOf(
            new Pair("Test de d\u00e9bit interrompu", "Speed test interrupted"),
            new Pair("Le test a \u00e9t\u00e9 interrompu : sa connexion au fournisseur est ferm\u00e9e et l'heure de cette fermeture est not\u00e9e ; l'ouverture d'une cha\u00eene attend cette fermeture puis 2 secondes.", "The test was interrupted: its connection to the provider is closed and the time of that closing is noted; opening a channel waits for that closing, then 2 seconds."),
            new Pair("Direct : la lecture redevient celle d'avant le raccord invisible (d\u00e9sactiv\u00e9), et le journal des coupures est plus pr\u00e9cis.", "Live TV: playback is back to how it was before the invisible join (switched off), and the interruption log is more precise.")
    );

    public static final Map<String, String> getEN_REFERENCE_0116() {
        return EN_REFERENCE_0116;
    }
}
