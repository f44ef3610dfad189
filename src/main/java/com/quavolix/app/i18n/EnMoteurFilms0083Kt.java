/*
 * Holds one French to English note describing the new film and series playback engine, exposed by
 * a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnMoteurFilms0083Kt {

    /**
     * Collections.singletonMap makes the map read-only. The whole sentence is the lookup key,
     * including the curly apostrophe in n’est.
     */
    private static final Map<String, String> EN_MOTEUR_FILMS_0083 = Collections.singletonMap("Films et séries : un nouveau moteur de lecture, comme pour la TV et le replay. Après une coupure, le film reprend au même endroit ; un refus du fournisseur n’est jamais relancé.", "Films and series: a new playback engine, like the ones for TV and replay. After a cut, the film resumes at the same place; a refusal from the provider is never retried.");

    public static final Map<String, String> getEN_MOTEUR_FILMS_0083() {
        return EN_MOTEUR_FILMS_0083;
    }
}
