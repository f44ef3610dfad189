/*
 * Builds a one-line episode label such as "S1 E4 · Title" from a free-text history entry.
 * depuisLibelle searches the trimmed label with CODE. When it finds a season and episode code, it
 * passes the text after the em dash to MediaTitles.episodeTitle and formats the result through
 * ligne. Without a code, it falls back to the text before the em dash, shortened with a limit of
 * 18.
 */
package com.quavolix.app.history;

import com.quavolix.app.ui.common.MediaTitles;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import unnamed.StringUtils;
import unnamed.ThemeColors;

// Une ligne "S<n> E<m> · Titre" tiree d'un libelle d'episode.
public final class LigneEpisode {
    public static final LigneEpisode INSTANCE;
    private static final Regex CODE;

    private LigneEpisode() { /* singleton */ }

    // Reprend une entree "S01 E04 — Le Voyage" ou "S01E04" ; sans code, garde le libelle avant le tiret, raccourci.
    public static final String depuisLibelle(String libelle, String serie) {
        if (libelle == null) {
            return null;
        }
        // A whitespace-only label is treated the same as null, so both give a null result.
        String nettoye = StringUtils.trim(libelle).toString();
        String texte = StringUtils.isBlank(nettoye) ? null : nettoye;
        if (texte == null) {
            return null;
        }
        // find may match anywhere in the text, and separators between the two parts are optional:
        // "S01E04" and "S01 · E04" both give groups "01" and "04", which become "S1 E4" after
        // parsing.
        MatchResult code = CODE.find(texte, 0);
        if (code == null) {
            // Example: "Le Voyage — Partie 2" has no code, so the text before the dash, "Le
            // Voyage", is trimmed and shortened.
            return StringUtils.take(18, StringUtils.trim(StringUtils.substringBefore(texte, '\u2014')).toString());
        }
        // Only the text after the em dash becomes the title, so "S01E04" alone yields an empty
        // descriptif, a null episode and no suffix.
        String descriptif = StringUtils.trim(StringUtils.substringAfter(texte, '\u2014', "")).toString();
        String libelleEpisode = descriptif.length() > 0 ? descriptif : null;
        String episode = libelleEpisode != null ? MediaTitles.INSTANCE.episodeTitle(libelleEpisode, serie, null) : null;
        // Each group holds only digits, so parseInt fails only when a number does not fit in an
        // int.
        return ligne(Integer.parseInt(code.getGroupValues().get(1)), Integer.parseInt(code.getGroupValues().get(2)), episode);
    }

    public static final String ligne(int saison, int episode, String titre) {
        String nettoye = titre != null ? StringUtils.trim(titre).toString() : null;
        // A null or blank title drops the separator, so ligne(2, 5, "  ") gives "S2 E5", while
        // ligne(2, 5, "Pilote") gives "S2 E5 · Pilote".
        String descriptif = (nettoye == null || nettoye.length() <= 0) ? null : nettoye;
        String suite = descriptif != null ? " \u00B7 " + descriptif : "";
        return ThemeColors.concat("S", saison, " E", episode, suite);
    }

    static {
        LigneEpisode ligneEpisode = new LigneEpisode();
        INSTANCE = ligneEpisode;
        // The pattern allows spaces and any run of middle dot, dot, underscore, space or dash
        // between the season and the episode.
        CODE = new Regex("S(\\d+)\\s*[\u00b7._ -]*\\s*E(\\d+)");
    }
}
