/*
 * Holds the English text of a single note about film, series and replay connections.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;
import unnamed.Ranges;

public final class EnReference0120Kt {
    /**
     * Built with Collections.singletonMap, so the map has exactly one entry and rejects changes;
     * adding a second row means building it with Ranges.mapOf, as the neighbouring tables do.
     */
    private static final Map<String, String> EN_REFERENCE_0120 = Collections.singletonMap("Films et s\u00e9ries : une connexion qui re\u00e7oit encore des donn\u00e9es n'est plus coup\u00e9e, et le test de connexion attend la fin de l'ouverture. Replay : plus de second m\u00e9canisme de reprise cach\u00e9.", "Films and series: a connection that is still receiving data is no longer cut, and the connection test waits for the opening to finish. Replay: no more hidden second resume mechanism.");

    public static final Map<String, String> getEN_REFERENCE_0120() {
        return EN_REFERENCE_0120;
    }
}
