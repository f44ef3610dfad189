/*
 * Holds the French message for a replay day with nothing offered, with its English text, in an
 * immutable single-entry map. The static getter returns that same map each time.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0136ReplayKt {
    private static final Map<String, String> EN_REFERENCE_0136_REPLAY = Collections.singletonMap("Votre fournisseur ne propose pas de replay pour ce jour", "Your provider offers no replay for this day");

    public static final Map<String, String> getEN_REFERENCE_0136_REPLAY() {
        return EN_REFERENCE_0136_REPLAY;
    }
}
