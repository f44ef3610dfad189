/*
 * Holds English text for a replay buffer note and a message saying that the provider has stopped
 * responding while another attempt runs.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0123Kt {
    /**
     * The second key has no final full stop, so the French text looked up must also end without
     * one.
     */
    private static final Map<String, String> EN_REFERENCE_0123 = Ranges.mapOf(
            new Pair("Replay : tant qu'il reste de la r\u00e9serve, le tampon se reconnecte au fournisseur.", "Replay: as long as there is reserve left, the buffer reconnects to the provider."),
            new Pair("Le fournisseur ne r\u00e9pond plus, nouvel essai en cours", "The provider is no longer responding, trying again")
    );

    public static final Map<String, String> getEN_REFERENCE_0123() {
        return EN_REFERENCE_0123;
    }
}
