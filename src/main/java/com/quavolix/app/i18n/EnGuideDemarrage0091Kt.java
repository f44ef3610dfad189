/*
 * Supplies English text for two startup guide messages: download progress in megabytes and the
 * note that the guide cannot block TV opening. They are held in one static map read through the
 * static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuideDemarrage0091Kt {
    /**
     * "%1$s" in the megabyte row is a text slot, not %d. The amount arrives already formatted, for
     * example "12.5" gives "Guide: 12.5 MB received".
     */
    private static final Map<String, String> EN_GUIDE_DEMARRAGE_0091 = Ranges.mapOf(
        new Pair("Guide : %1$s Mo reçus", "Guide: %1$s MB received"),
        new Pair("Démarrage : le guide ne peut plus bloquer l'ouverture de la TV.", "Startup: the guide can no longer block the TV from opening.")
    );
    public static Map<String, String> getEN_GUIDE_DEMARRAGE_0091() {
        return EN_GUIDE_DEMARRAGE_0091;
    }
}
