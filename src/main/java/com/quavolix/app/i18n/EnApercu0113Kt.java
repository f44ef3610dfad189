/*
 * Supplies a single English sentence about the 16:9 preview picture, keyed by its French text.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

/**
 * Traduction anglaise : l'aperçu en 16/9, sans bandes noires.
 */
public final class EnApercu0113Kt {

    /**
     * An immutable one-entry map from Collections.singletonMap; any attempt to add to it throws.
     */
    private static final Map<String, String> EN_APERCU_0113 = Collections.singletonMap(
            "Page TV : l'image de l'aperçu est en 16/9, sans bandes noires sur les côtés, et la zone de droite est plus large.",
            "TV page: the preview picture is 16:9, with no black bars on the sides, and the area on its right is wider."
    );

    public static Map<String, String> getEN_APERCU_0113() {
        return EN_APERCU_0113;
    }
}
