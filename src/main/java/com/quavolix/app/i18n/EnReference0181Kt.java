/*
 * Maps one French sentence about faster screen display to its English text in an immutable
 * single-entry map, built once when the class initialises.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0181Kt {
    private static final Map<String, String> EN_REFERENCE_0181;

    static {
        Map<String, String> singletonMap = Collections.singletonMap(
                "MARVIN plus rapide : l’accueil, la page TV, Films et Séries s’affichent sans relire tout le catalogue ni tout le guide.",
                "Faster MARVIN: the home screen, the TV page, Films and Series appear without re-reading the whole catalogue or the whole guide.");
        // Dereferencing throws NullPointerException only for a null map, which singletonMap never
        // returns.
        singletonMap.getClass();
        EN_REFERENCE_0181 = singletonMap;
    }

    public static final Map<String, String> getEN_REFERENCE_0181() {
        return EN_REFERENCE_0181;
    }
}
