/*
 * Holds one French to English note about tracking messages resuming after a network outage, behind
 * a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnMessagesEnvoi0076Kt {

    /**
     * Collections.singletonMap gives an immutable one-entry map, so a put on it throws
     * UnsupportedOperationException.
     */
    private static final Map<String, String> EN_MESSAGES_ENVOI_0076 = Collections.singletonMap("Messages de suivi : après une coupure du réseau, l’envoi reprend tout seul au lieu d’attendre le prochain démarrage.", "Tracking messages: after a network outage, sending resumes by itself instead of waiting for the next start.");

    public static final Map<String, String> getEN_MESSAGES_ENVOI_0076() {
        return EN_MESSAGES_ENVOI_0076;
    }
}
