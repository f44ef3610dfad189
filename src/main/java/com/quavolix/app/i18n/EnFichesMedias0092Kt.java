/*
 * Supplies one French-to-English message pair as a fixed one-entry map, which EnDictionary.all()
 * copies into the English dictionary.
 */
package com.quavolix.app.i18n;

import java.util.Collections;

public final class EnFichesMedias0092Kt {
    @org.jetbrains.annotations.NotNull()
    private static final java.util.Map<java.lang.String, java.lang.String> EN_FICHES_MEDIAS_0092;

    static {
        EN_FICHES_MEDIAS_0092 = Collections.singletonMap("Films et s\u00e9ries : les fiches d\u00e9j\u00e0 vues s'ouvrent tout de suite, sans nouvelle demande au fournisseur.",
                "Films and series: pages you have already seen open right away, with no new request to the provider.");
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final java.util.Map<java.lang.String, java.lang.String> getEN_FICHES_MEDIAS_0092() {
        return EN_FICHES_MEDIAS_0092;
    }
}
