/*
 * Supplies a single English sentence about the preview picture, keyed by its French text.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

/**
 * Traduction anglaise : l'aperçu ne reste plus décalé à gauche.
 */
public final class EnApercu0111Kt {

    /**
     * Collections.singletonMap gives an immutable map holding exactly this one French key and its
     * English value.
     */
    private static final Map<String, String> EN_APERCU_0111 = Collections.singletonMap(
            "« Guide pas bon ? » : l'image de l'aperçu ne reste plus décalée vers la gauche, ni dans la page ni au retour sur la page TV.",
            "“Wrong guide?”: the preview picture no longer stays shifted to the left, neither in the page nor when you return to the TV page."
    );

    public static Map<String, String> getEN_APERCU_0111() {
        return EN_APERCU_0111;
    }
}
