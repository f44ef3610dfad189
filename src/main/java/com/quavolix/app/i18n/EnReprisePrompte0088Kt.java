/*
 * Gives English text for three film-and-series notices: one about resuming after the provider cuts
 * playback, and two about the cache line shown with OK. They are built once at class load from
 * Pair pairs.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReprisePrompte0088Kt {
    /**
     * Each French key only resolves when it is passed exactly as written here, curly apostrophes
     * and parentheses included.
     */
    private static final Map<String, String> EN_REPRISE_PROMPTE_0088 = Ranges.mapOf(new Pair("Films et séries : quand le fournisseur coupe la lecture après une bonne lecture, elle reprend aussitôt à la même minute, sans message.", "Films and series: when the provider cuts playback after it was playing well, it resumes right away at the same minute, with no message."), new Pair("Films et séries : OK affiche l’état du cache en haut à droite, comme sur la TV.", "Films and series: OK shows the cache status at the top right, like on TV."), new Pair("Films et séries : la ligne du cache s’affiche bien avec OK (elle était coupée).", "Films and series: the cache line now shows with OK (it was cut off)."));

    public static final Map<String, String> getEN_REPRISE_PROMPTE_0088() {
        return EN_REPRISE_PROMPTE_0088;
    }
}
