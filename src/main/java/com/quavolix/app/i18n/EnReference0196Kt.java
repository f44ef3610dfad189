/*
 * Maps two French sentences to English: one about the rebuilt TV guide and one about preparing the
 * guide at first launch. The map is built once in the static initializer, and every call to the
 * getter returns that same instance.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0196Kt {
    private static final Map<String, String> EN_REFERENCE_0196;

    static {
        // Neither row has placeholders, so no format arguments have to line up between the two
        // languages.
        EN_REFERENCE_0196 = Ranges.mapOf(
            new Pair("Guide TV refait : chaque guide est rangé d'un bloc et chaque chaîne va chercher ses programmes ; beaucoup plus rapide.",
                        "TV guide rebuilt: each guide is stored in one go and each channel fetches its own programmes; much faster."),
            new Pair("À la première ouverture après une mise à jour, le guide de votre fournisseur est préparé avant l'ouverture de la TV.",
                        "At the first opening after an update, your provider's guide is prepared before the TV opens.")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0196() {
        return EN_REFERENCE_0196;
    }
}
