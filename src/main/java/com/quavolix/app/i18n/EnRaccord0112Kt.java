/*
 * Holds English text for two notes on live TV: playback carrying on from the cache while a closed
 * provider connection is reopened, and interruption details added to the report.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnRaccord0112Kt {
    /**
     * A plain two-row table with no placeholders; each key must match its French text character
     * for character, including the straight apostrophes.
     */
    private static final Map<String, String> EN_RACCORD_0112 = Ranges.mapOf(
            new Pair("Direct : quand le fournisseur ferme sa connexion, la lecture continue sur le cache pendant que l'application se reconnecte, au lieu de s'arr\u00eater une ou deux secondes.", "Live TV: when the provider closes its connection, playback continues from the cache while the app reconnects, instead of stopping for a second or two."),
            new Pair("Coupures du direct : les reprises automatiques notent aussi le d\u00e9tail de la coupure dans le rapport.", "Live TV interruptions: automatic resumes now also note the details of the interruption in the report.")
    );

    public static final Map<String, String> getEN_RACCORD_0112() {
        return EN_RACCORD_0112;
    }
}
