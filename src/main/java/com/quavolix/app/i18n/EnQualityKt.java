/*
 * Holds English text for the preferred movie quality setting, its three caps from none down to HD,
 * and the play, resume and preparing labels.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnQualityKt {
    /**
     * The description's key puts « Lire » in French guillemets with inner spaces, while the
     * English value uses curly quotes; the key must keep those exact characters to match.
     */
    private static final Map<String, String> EN_QUALITY = Ranges.mapOf(
            new Pair("Qualit\u00e9 pr\u00e9f\u00e9r\u00e9e des films", "Preferred movie quality"),
            new Pair("Quand un film existe en plusieurs qualit\u00e9s, le bouton principal prend la meilleure qui ne d\u00e9passe pas ce choix. Les autres qualit\u00e9s ont leur propre bouton \u00ab Lire \u00bb.", "When a movie exists in several qualities, the main button uses the best one that does not exceed this choice. The other qualities have their own \u201cPlay\u201d button."),
            new Pair("Meilleure", "Best"),
            new Pair("Full HD maxi", "Full HD at most"),
            new Pair("HD maxi", "HD at most"),
            new Pair("Reprendre", "Resume"),
            new Pair("Lire", "Play"),
            new Pair("Je pr\u00e9pare votre film\u2026", "Getting your movie ready\u2026"),
            new Pair("Je pr\u00e9pare votre \u00e9pisode\u2026", "Getting your episode ready\u2026")
    );

    public static final Map<String, String> getEN_QUALITY() {
        return EN_QUALITY;
    }
}
