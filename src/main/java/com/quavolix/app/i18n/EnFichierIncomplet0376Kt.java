/*
 * Supplies one French-to-English message pair as a fixed one-entry map, which EnDictionary.all()
 * copies into the English dictionary.
 */
package com.quavolix.app.i18n;

import java.util.Collections;

public final class EnFichierIncomplet0376Kt {
    @org.jetbrains.annotations.NotNull()
    private static final java.util.Map<java.lang.String, java.lang.String> EN_FICHIER_INCOMPLET_0376;

    static {
        EN_FICHIER_INCOMPLET_0376 = Collections.singletonMap("Ce film est incomplet chez le fournisseur",
                "This movie is incomplete at the provider");
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final java.util.Map<java.lang.String, java.lang.String> getEN_FICHIER_INCOMPLET_0376() {
        // Returns the same map object on every call with no copy made, so every reader shares it.
        return EN_FICHIER_INCOMPLET_0376;
    }
}
