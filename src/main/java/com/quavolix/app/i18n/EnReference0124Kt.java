/*
 * Holds one French-to-English pair for a replay buffer note and exposes it through a static
 * getter. The French sentence is the lookup key, so it must be matched exactly.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnReference0124Kt {
    private static final Map<String, String> EN_REFERENCE_0124 = Collections.singletonMap("Replay : tant qu'il reste de la réserve, le tampon retente le fournisseur toutes les minutes au lieu d'abandonner.", "Replay: as long as there is reserve left, the buffer retries the provider every minute instead of giving up.");

    public static final Map<String, String> getEN_REFERENCE_0124() {
        return EN_REFERENCE_0124;
    }
}
