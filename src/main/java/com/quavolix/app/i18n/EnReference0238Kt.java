/*
 * Holds the English for the single French notice that the app interrupted the opening of a
 * channel, in an immutable one-entry map. Putting into that map throws
 * UnsupportedOperationException.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0238Kt {

    private static final Map<String, String> EN_REFERENCE_0238 = Collections.singletonMap("L’ouverture de la chaîne a été interrompue par l’appli. Appuyez sur OK sur la chaîne pour la relancer.", "Opening the channel was interrupted by the app. Press OK on the channel to start it again.");

    public static final Map<String, String> getEN_REFERENCE_0238() {
        return EN_REFERENCE_0238;
    }
}
