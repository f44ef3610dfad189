/*
 * Holds one French release note about replay freezes being recorded in the log that is sent away.
 * It is paired with English in an immutable single-entry map that a static getter returns.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0137Kt {
    private static final Map<String, String> EN_REFERENCE_0137 = Collections.singletonMap("Replay : chaque gel est maintenant décrit dans le journal envoyé à Acme, pour en trouver la cause (rien ne change à l\u2019écran).", "Replay: each freeze is now described in the log sent to Acme, to find its cause (nothing changes on screen).");

    public static final Map<String, String> getEN_REFERENCE_0137() {
        return EN_REFERENCE_0137;
    }
}
