/*
 * Holds a single French to English note about the Messages page and where errors are now sent,
 * read through a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnMessagesErreurs0084Kt {

    /**
     * Built with Collections.singletonMap, so it is immutable and holds exactly this one key.
     */
    private static final Map<String, String> EN_MESSAGES_ERREURS_0084 = Collections.singletonMap("Messages : la page ne montre plus les erreurs ; seules les erreurs sont envoyées à Norvane pour être corrigées.", "Messages: the page no longer shows errors; only errors are sent to Norvane so they can be fixed.");

    public static final Map<String, String> getEN_MESSAGES_ERREURS_0084() {
        return EN_MESSAGES_ERREURS_0084;
    }
}
