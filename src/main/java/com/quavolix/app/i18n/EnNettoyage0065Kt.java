/*
 * Holds one French to English note saying an internal tidy-up changed nothing on screen, behind a
 * static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnNettoyage0065Kt {

    /**
     * A read-only single entry built by Collections.singletonMap.
     */
    private static final Map<String, String> EN_NETTOYAGE_0065 = Collections.singletonMap("Nettoyage interne du code : rien ne change à l’écran.", "Internal code tidy-up: nothing changes on screen.");

    public static final Map<String, String> getEN_NETTOYAGE_0065() {
        return EN_NETTOYAGE_0065;
    }
}
