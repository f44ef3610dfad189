/*
 * Maps three French sentences to English: opening the TV before the guide is ready, a faster
 * start, and choosing a channel's guide without an end window. The map is built once in the static
 * initializer and returned unchanged by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0200Kt {
    private static final Map<String, String> EN_REFERENCE_0200;

    static {
        // No row has placeholders, and the curved apostrophes in "s’ouvre" and "l’accueil" are
        // part of the texts that must match.
        EN_REFERENCE_0200 = Ranges.mapOf(
            new Pair("La TV s’ouvre sans attendre le guide : il se prépare ensuite, son avancement est en bas de l’accueil.",
                        "The TV opens without waiting for the guide: it is prepared afterwards, its progress is shown at the bottom of the home screen."),
            new Pair("Démarrage plus rapide : les films et séries se mettent à jour après l’ouverture.",
                        "Faster start: films and series are updated after opening."),
            new Pair("Choisir un guide pour une chaîne n’ouvre plus de fenêtre de fin.",
                        "Choosing a guide for a channel no longer opens an end window.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0200() {
        return EN_REFERENCE_0200;
    }
}
