/*
 * Supplies English text for the analysis of channels without a guide: its button, progress,
 * failure, reason labels and summary lines. One static map, built at class initialisation, pairs
 * each French text with its English text, and callers reach it only through the static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuide2560Kt {
    /**
     * In the summary row, the three integer slots keep their order in English. For example (40,
     * 300, 12) gives "40 channels without a guide out of 300 (12 French-speaking)." "… et %1$d
     * autres." with 5 gives "… and 5 more." The three short reason labels are lower case, so they
     * can sit after a channel name.
     */
    private static final Map<String, String> EN_GUIDE_2560 = Ranges.mapOf(
        new Pair("Chaînes sans guide", "Channels without a guide"),
        new Pair("Compte les chaînes qui n’ont aucun programme en ce moment et dit pourquoi, chaîne par chaîne.", "Counts the channels that have no program right now and says why, channel by channel."),
        new Pair("Analyser", "Analyze"),
        new Pair("Analyse des chaînes…", "Analyzing channels\u2026"),
        new Pair("Analyse impossible pour l’instant.", "Analysis not possible right now."),
        new Pair("chaîne disparue", "channel no longer exists"),
        new Pair("pas d’identifiant de guide", "no guide identifier"),
        new Pair("identifiant inconnu des guides", "identifier unknown to the guides"),
        new Pair("%1$d chaînes sans guide sur %2$d (%3$d francophones).", "%1$d channels without a guide out of %2$d (%3$d French-speaking)."),
        new Pair("Toutes les chaînes francophones ont un guide.", "All French-speaking channels have a guide."),
        new Pair("Chaînes francophones sans guide :", "French-speaking channels without a guide:"),
        new Pair("… et %1$d autres.", "\u2026 and %1$d more."),
        new Pair("Autres pays : %1$d chaînes (guides personnels).", "Other countries: %1$d channels (personal guides).")
    );
    /**
     * Returns the same static final map on every call.
     */
    public static Map<String, String> getEN_GUIDE_2560() {
        return EN_GUIDE_2560;
    }
}
