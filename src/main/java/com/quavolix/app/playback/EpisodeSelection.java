/*
 * Finds the season and the position within it of an episode id, searching a list of seasons where
 * each season is a list of episode ids.
 */
package com.quavolix.app.playback;

import java.util.List;

import kotlin.Pair;
import unnamed.ArrayUtils;

public final class EpisodeSelection {
    public static final EpisodeSelection INSTANCE = new EpisodeSelection();

    private EpisodeSelection() {}

    // Renvoie (saison, épisode) du premier épisode portant cet id.
    public final Pair find(List<? extends List<String>> saisons, String episodeId) {
        saisons.getClass();
        // A null id gives null without scanning.
        if (episodeId == null) {
            return null;
        }
        int index = 0;
        for (List<String> season : saisons) {
            int seasonIndex = index++;
            // This guards against the season counter overflowing past Integer.MAX_VALUE.
            if (seasonIndex < 0) {
                ArrayUtils.throwIndexOverflow();
                throw null;
            }
            // indexOf compares with equals, and the first season holding the id wins. Example:
            // [[a, b], [c]] with "c" gives (1, 0).
            int position = season.indexOf(episodeId);
            if (position >= 0) {
                return new Pair(seasonIndex, position);
            }
        }
        return null;
    }
}
