/*
 * Holds one French release note about preparing the store licence purchase, with its English text.
 * It sits in an immutable single-entry map returned by a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0127Kt {
    private static final Map<String, String> EN_REFERENCE_0127 = Collections.singletonMap("Version Google Play : préparation de l'achat de la licence (rien ne change à l'écran).", "Google Play version: preparing the licence purchase (nothing changes on screen).");

    public static final Map<String, String> getEN_REFERENCE_0127() {
        return EN_REFERENCE_0127;
    }
}
