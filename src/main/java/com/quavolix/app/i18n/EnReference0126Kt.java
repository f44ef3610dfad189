/*
 * Maps the French texts for the one-minute rewind button and its messages to English. A static
 * getter returns the whole map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0126Kt {
    /**
     * %1$d takes an integer, so formatting the English value with 3 gives "Back 3 min…". The key
     * uses a typographic minus sign, and an ASCII hyphen would not find it.
     */
    private static final Map<String, String> EN_REFERENCE_0126 = Ranges.mapOf(new Pair("\u2212 1 min", "\u2212 1 min"), new Pair("Retour de %1$d min\u2026", "Back %1$d min\u2026"), new Pair("Recul trop court : le replay commence à %1$d minutes. Vous restez en direct.", "Too short: replay starts from %1$d minutes back. You stay live."), new Pair("Écran TV : nouveau bouton « \u2212 1 min ». Chaque appui recule d'une minute, puis le replay démarre à ce moment-là.", "TV screen: new « \u2212 1 min » button. Each press goes back one more minute, then the replay starts from that moment."));

    public static final Map<String, String> getEN_REFERENCE_0126() {
        return EN_REFERENCE_0126;
    }
}
