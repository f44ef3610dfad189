/*
 * Pairs the French channel-list download message and the faster-update note with their English
 * text, held in one static map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0158Kt {
    /**
     * The download message keeps its %1$s slot at the end in both languages, so whatever value is
     * passed follows the colon.
     */
    private static final Map<String, String> EN_REFERENCE_0158 = Ranges.mapOf(new Pair("Téléchargement de la liste des chaînes : %1$s", "Downloading the channel list: %1$s"), new Pair("Mise à jour plus rapide : les listes de chaînes, de films et de séries sont demandées compressées quand le fournisseur le permet, et la liste des chaînes est copiée avant d’être enregistrée. Messages note la durée de chaque étape.", "Faster update: channel, film and series lists are requested compressed when the provider allows it, and the channel list is copied before being saved. Messages records how long each step takes."));

    public static final Map<String, String> getEN_REFERENCE_0158() {
        return EN_REFERENCE_0158;
    }
}
