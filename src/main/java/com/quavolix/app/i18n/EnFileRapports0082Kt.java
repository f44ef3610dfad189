/*
 * Supplies one French-to-English message pair as a fixed one-entry map, which EnDictionary.all()
 * copies into the English dictionary.
 */
package com.quavolix.app.i18n;

import java.util.Collections;

public final class EnFileRapports0082Kt {
    @org.jetbrains.annotations.NotNull()
    private static final java.util.Map<java.lang.String, java.lang.String> EN_FILE_RAPPORTS_0082;

    static {
        EN_FILE_RAPPORTS_0082 = Collections.singletonMap("Messages : la file d\u2019envoi garde jusqu\u2019\u00e0 1 000 messages en attendant le serveur, et ce que le serveur r\u00e9pond quand il demande d\u2019attendre est not\u00e9 dans Messages.",
                "Messages: the sending queue keeps up to 1,000 messages while waiting for the server, and what the server answers when it asks to wait is recorded in Messages.");
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final java.util.Map<java.lang.String, java.lang.String> getEN_FILE_RAPPORTS_0082() {
        // Returns the same immutable map on every call, so readers share one object and none can
        // change it.
        return EN_FILE_RAPPORTS_0082;
    }
}
