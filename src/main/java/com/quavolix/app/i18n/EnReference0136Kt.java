/*
 * Maps five French release notes about series, replay and guide changes to their English text. A
 * static getter returns them as one map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0136Kt {
    /**
     * None of these keys has a placeholder, so each English value is shown as returned. The guide
     * note gives its 7-day horizon as plain text, apart from the "%1$d jours" entry in the guide
     * map, so changing one leaves the other unchanged.
     */
    private static final Map<String, String> EN_REFERENCE_0136 = Ranges.mapOf(new Pair("Séries : le vrai titre et le résumé de chaque épisode quand le fournisseur les donne.", "Series: the real title and summary of each episode when the provider gives them."), new Pair("Séries : la liste des saisons s\u2019affiche tout de suite, même quand le fournisseur tarde à répondre (bouton « Réessayer »).", "Series: the list of seasons shows straight away, even when the provider is slow to answer (“Try again” button)."), new Pair("Replay : le nombre de jours proposés par chaque chaîne, et un message clair quand un jour est vide.", "Replay: the number of days offered by each channel, and a clear message when a day is empty."), new Pair("Guide : jusqu\u2019à 7 jours à l\u2019avance ; quand le guide d\u2019une chaîne s\u2019arrête plus tôt, la grille le dit.", "Guide: up to 7 days ahead; when a channel\u2019s guide stops earlier, the grid says so."), new Pair("Réglages › Guide : « Guide à vérifier » montre les chaînes dont le guide est peut-être faux.", "Settings › Guide: “Guide to check” shows the channels whose guide may be wrong."));

    public static final Map<String, String> getEN_REFERENCE_0136() {
        return EN_REFERENCE_0136;
    }
}
