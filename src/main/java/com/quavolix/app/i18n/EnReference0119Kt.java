/*
 * Holds English text for a progress message shown while a damaged spot in a recording is passed
 * over, and a note on replay and playback retries.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0119Kt {
    private static final Map<String, String> EN_REFERENCE_0119 = Ranges.mapOf(
            new Pair("Passage d'un endroit ab\u00eem\u00e9 de l'enregistrement\u2026", "Skipping a damaged spot in the recording\u2026"),
            new Pair("Replay : un endroit ab\u00eem\u00e9 de l'enregistrement est d\u00e9pass\u00e9 (minute suivante) au lieu de recommencer sans fin. Films et s\u00e9ries : une erreur passag\u00e8re du serveur est relanc\u00e9e une seule fois, et le test de connexion ne relance plus jamais un refus du fournisseur.", "Replay: a damaged spot in the recording is skipped (next minute) instead of restarting forever. Films and series: a temporary server error is retried only once, and the connection test never retries a provider refusal again.")
    );

    public static final Map<String, String> getEN_REFERENCE_0119() {
        return EN_REFERENCE_0119;
    }
}
