/*
 * Supplies one French-to-English message pair as a fixed one-entry map, which EnDictionary.all()
 * copies into the English dictionary.
 */
package com.quavolix.app.i18n;

import java.util.Collections;

public final class EnEnvoiReseau0085Kt {
    @org.jetbrains.annotations.NotNull()
    private static final java.util.Map<java.lang.String, java.lang.String> EN_ENVOI_RESEAU_0085;

    static {
        // The key must equal the French source text character for character, accents included,
        // because the merged HashMap compares keys with String.equals. A single differing space or
        // accent finds no entry.
        EN_ENVOI_RESEAU_0085 = Collections.singletonMap("Messages : quand le r\u00e9seau est coup\u00e9, les erreurs en attente repartent d\u00e8s son retour.",
                "Messages: when the network is down, waiting errors are sent again as soon as it comes back.");
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final java.util.Map<java.lang.String, java.lang.String> getEN_ENVOI_RESEAU_0085() {
        return EN_ENVOI_RESEAU_0085;
    }
}
