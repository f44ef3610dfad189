/*
 * Supplies the English text for a single startup note about the provider's guide being read and
 * merged in the background. Because there is only one entry, the map is built with
 * Collections.singletonMap rather than row by row.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnGuideArrierePlan0081Kt {
    /**
     * Collections.singletonMap returns an immutable map with exactly one entry. Any attempt to put
     * or remove entries throws UnsupportedOperationException.
     */
    private static final Map<String, String> EN_GUIDE_ARRIERE_PLAN_0081 = Collections.singletonMap("Guide : au démarrage, l’appli n’attend plus que le téléchargement du guide du fournisseur ; sa lecture et sa fusion se font ensuite en arrière-plan, sans bloquer.", "Guide: at startup the app now only waits for the provider's guide to download; reading and merging it happen afterwards in the background, without blocking.");
    /**
     * Always returns that same one-entry map.
     */
    public static Map<String, String> getEN_GUIDE_ARRIERE_PLAN_0081() {
        return EN_GUIDE_ARRIERE_PLAN_0081;
    }
}
