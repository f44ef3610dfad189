/*
 * Supplies one French-to-English message pair as a fixed one-entry map, which EnDictionary.all()
 * copies into the English dictionary.
 */
package com.quavolix.app.i18n;

import java.util.Collections;

public final class EnEnvoiComplet0087Kt {
    @org.jetbrains.annotations.NotNull()
    private static final java.util.Map<java.lang.String, java.lang.String> EN_ENVOI_COMPLET_0087;

    static {
        // singletonMap fixes the map at this single pair; any put or remove on it throws
        // UnsupportedOperationException, so readers can only look it up.
        EN_ENVOI_COMPLET_0087 = Collections.singletonMap("Messages : tout est de nouveau envoy\u00e9 \u00e0 Nordvale, erreurs comme informations ; la page Messages ne change pas.",
                "Messages: everything is sent to Nordvale again, errors and information alike; the Messages page does not change.");
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final java.util.Map<java.lang.String, java.lang.String> getEN_ENVOI_COMPLET_0087() {
        return EN_ENVOI_COMPLET_0087;
    }
}
