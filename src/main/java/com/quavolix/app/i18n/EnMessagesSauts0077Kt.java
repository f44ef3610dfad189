/*
 * Holds one French to English note saying replay jumps and returns to live are now recorded,
 * through a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnMessagesSauts0077Kt {

    /**
     * This is an immutable one-entry map, so a get with any other key returns null.
     */
    private static final Map<String, String> EN_MESSAGES_SAUTS_0077 = Collections.singletonMap("Messages de suivi : les sauts et les retours au direct du replay sont maintenant notés.", "Tracking messages: the replay's jumps and returns to live are now recorded.");

    public static final Map<String, String> getEN_MESSAGES_SAUTS_0077() {
        return EN_MESSAGES_SAUTS_0077;
    }
}
