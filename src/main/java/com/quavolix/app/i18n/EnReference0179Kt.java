/*
 * Wraps one French sentence and its English version in a single-entry map, built once at class
 * initialisation and returned as is by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0179Kt {
    private static final Map<String, String> EN_REFERENCE_0179;

    static {
        // Collections.singletonMap gives an immutable map whose only key is the French sentence,
        // so any other text looks up null.
        Map<String, String> singletonMap = Collections.singletonMap(
                "Changement de version plus rapide : si une chaîne gèle deux fois en moins d’une minute sans arriver à se remettre, l’appli passe tout de suite sur une autre version de la chaîne (HD, SD…).",
                "Faster version switch: if a channel freezes twice within a minute without recovering, the app switches right away to another version of the channel (HD, SD…).");
        singletonMap.getClass();
        EN_REFERENCE_0179 = singletonMap;
    }

    public static final Map<String, String> getEN_REFERENCE_0179() {
        return EN_REFERENCE_0179;
    }
}
