/*
 * Holds the English text of a single note about replay.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0117Kt {
    /**
     * Collections.singletonMap gives an immutable one-entry map, so calling put or remove on it
     * throws UnsupportedOperationException.
     */
    private static final Map<String, String> EN_REFERENCE_0117 = Collections.singletonMap("Replay : le rafra\u00eechissement de l'image fig\u00e9e est retir\u00e9, le replay redevient celui d'avant.", "Replay: the frozen-image refresh is removed, replay is back to how it was before.");

    public static final Map<String, String> getEN_REFERENCE_0117() {
        return EN_REFERENCE_0117;
    }
}
