/*
 * Holds one French-to-English pair in an immutable single-entry map from Collections.singletonMap,
 * which rejects put or remove with UnsupportedOperationException.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnTitresEpisodes0093Kt {
    private static final Map<String, String> EN_TITRES_EPISODES_0093 = Collections.singletonMap("Séries : les titres des épisodes s'affichent (avec une clé TMDB).", "Series: episode titles are shown (with a TMDB key).");

    public static final Map<String, String> getEN_TITRES_EPISODES_0093() {
        return EN_TITRES_EPISODES_0093;
    }
}
