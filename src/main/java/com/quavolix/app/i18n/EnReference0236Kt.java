/*
 * Gives the English for the French picture-calibration message as a one-entry
 * Collections.singletonMap. In both strings the ellipsis is the single … character.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0236Kt {

    private static final Map<String, String> EN_REFERENCE_0236 = Collections.singletonMap("Je calibre l'image avec votre TV…", "Calibrating the picture with your TV…");

    public static final Map<String, String> getEN_REFERENCE_0236() {
        return EN_REFERENCE_0236;
    }
}
