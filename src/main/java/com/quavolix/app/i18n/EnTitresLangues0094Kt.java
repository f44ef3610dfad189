/*
 * Provides a single French-to-English pair about episode titles in the history and the app
 * language. It is held in an immutable Collections.singletonMap, so callers cannot add or change
 * entries through the getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnTitresLangues0094Kt {
    private static final Map<String, String> EN_TITRES_LANGUES_0094 = Collections.singletonMap("Historique : le titre des épisodes s'affiche. Les fiches et les épisodes suivent la langue de l'appli.", "History: episode titles are shown. Title pages and episodes follow the app language.");

    public static final Map<String, String> getEN_TITRES_LANGUES_0094() {
        return EN_TITRES_LANGUES_0094;
    }
}
