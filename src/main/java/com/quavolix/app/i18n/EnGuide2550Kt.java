/*
 * Supplies English text for the action that forces one guide to download again, with its button,
 * starting, refused and merging messages. One static map, built when the class is initialised,
 * pairs each French text with its English text and is read through the static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuide2550Kt {
    private static final Map<String, String> EN_GUIDE_2550 = Ranges.mapOf(
        new Pair("FORCER UN GUIDE", "FORCE ONE GUIDE"),
        new Pair("Charger · %1$s", "Load \u00b7 %1$s"),
        new Pair("Télécharge ce guide maintenant, même s’il est à jour. Les autres guides ne sont pas touchés.", "Downloads this guide now, even if it is up to date. The other guides are not touched."),
        new Pair("Forcer", "Force"),
        new Pair("Démarrage…", "Starting\u2026"),
        new Pair("Impossible pour l’instant : un autre chargement est en cours, ou quavoLix n’est pas prêt.", "Not possible right now: another load is in progress, or quavoLix is not ready."),
        new Pair("État du guide indisponible.", "Guide status unavailable."),
        new Pair("Guide téléchargé : fusion avec les chaînes en cours…", "Guide downloaded: merging with the channels\u2026"),
        new Pair("Le chargement n’a pas démarré.", "The load did not start.")
    );
    /**
     * Returns the map created once when the class is initialised.
     */
    public static Map<String, String> getEN_GUIDE_2550() {
        return EN_GUIDE_2550;
    }
}
