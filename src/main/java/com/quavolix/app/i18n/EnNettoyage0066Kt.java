/*
 * Holds one French to English note about further internal tidy-up with no visible change, read
 * through a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnNettoyage0066Kt {

    /**
     * A separate read-only one-entry map, built by Collections.singletonMap.
     */
    private static final Map<String, String> EN_NETTOYAGE_0066 = Collections.singletonMap("Suite du nettoyage interne : rien ne change à l’écran.", "More internal tidy-up: nothing changes on screen.");

    public static final Map<String, String> getEN_NETTOYAGE_0066() {
        return EN_NETTOYAGE_0066;
    }
}
