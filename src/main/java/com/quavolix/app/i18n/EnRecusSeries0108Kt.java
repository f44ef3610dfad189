/*
 * Holds English text for two user notes: clearing received messages, after which they stay gone,
 * and series whose seasons arrive as a list of lists now showing their seasons and episodes.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnRecusSeries0108Kt {
    /**
     * Both keys wrap labels in French guillemets with spaces, « Effacer » and « Saisons
     * indisponibles », which the English values turn into curly quotes.
     */
    private static final Map<String, String> EN_RECUS_SERIES_0108 = Ranges.mapOf(
            new Pair("Messages \u203a Re\u00e7us : le bouton \u00ab Effacer \u00bb est de retour et efface tous les messages re\u00e7us ; ils ne reviennent pas, seuls les nouveaux s'affichent.", "Messages \u203a Received: the \u201cClear\u201d button is back and clears all received messages; they do not come back, only new ones are shown."),
            new Pair("S\u00e9ries : des s\u00e9ries qui affichaient \u00ab Saisons indisponibles \u00bb alors que le fournisseur les envoie en liste de listes montrent maintenant leurs saisons et leurs \u00e9pisodes.", "Series: series that showed \u201cSeasons unavailable\u201d although the provider sends them as a list of lists now show their seasons and episodes.")
    );

    public static final Map<String, String> getEN_RECUS_SERIES_0108() {
        return EN_RECUS_SERIES_0108;
    }
}
