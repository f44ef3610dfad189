/*
 * Translates the channel-number and season/episode labels and the loading-screen notes from French
 * to English through one static lookup map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0156Kt {
    /**
     * The first two pairs are identical in both languages. The zero padding in %1$02d turns season
     * 1, episode 3 into "S01 E03".
     */
    private static final Map<String, String> EN_REFERENCE_0156 = Ranges.mapOf(new Pair("CH %1$d", "CH %1$d"), new Pair("S%1$02d E%2$02d", "S%1$02d E%2$02d"), new Pair("Les guides sont fusionnés.", "The guides are merged."), new Pair("Écran de chargement plus vivant : TV, Films, Séries et Guide l’un sous l’autre, chacun avec sa petite animation (la télé qui zappe, le popcorn, les épisodes, le programme qui se remplit). La fin d’une mise à jour du guide dit simplement que les guides sont fusionnés.", "A livelier loading screen: TV, Films, Series and Guide one below the other, each with its own small animation (the TV zapping, popcorn, episodes, the schedule filling up). The end of a guide update simply says the guides are merged."));

    /**
     * Same instance on every call.
     */
    public static final Map<String, String> getEN_REFERENCE_0156() {
        return EN_REFERENCE_0156;
    }
}
