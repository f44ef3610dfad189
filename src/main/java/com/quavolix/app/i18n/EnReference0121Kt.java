/*
 * Holds English text for a live TV note and a message telling the user that the channel cannot
 * open now and to return to the app and retry.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0121Kt {
    private static final Map<String, String> EN_REFERENCE_0121 = Ranges.mapOf(
            new Pair("Direct, replay, films et s\u00e9ries : derni\u00e8res corrections des coupures et des reprises. Le direct repart plus vite apr\u00e8s une coupure du fournisseur.", "Live TV, replay, films and series: final fixes for interruptions and resumes. Live TV restarts faster after a provider interruption."),
            new Pair("La cha\u00eene ne peut pas s\u2019ouvrir maintenant. Revenez dans l\u2019application puis r\u00e9essayez.", "The channel cannot open right now. Go back to the app and try again.")
    );

    public static final Map<String, String> getEN_REFERENCE_0121() {
        return EN_REFERENCE_0121;
    }
}
