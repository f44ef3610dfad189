/*
 * Holds a small table of English texts keyed by French text. It covers a longer subscription
 * description, an advanced-settings description and a note that TV, Films and Series arranging now
 * sits under the subscription section.
 */
package com.quavolix.app.i18n;

import kotlin.Pair;

/**
 * English translations, keyed by the French source text.
 */
public final class EnReference0140Kt {
    /**
     * These keys differ from similar 0139 keys only by a clause, so an exact match picks the
     * table. The advanced-settings key here lacks "catalogue," and only matches French text
     * without it.
     */
    private static final java.util.Map<java.lang.String, java.lang.String> EN_REFERENCE_0140 = unnamed.Ranges.mapOf(new kotlin.Pair("Mon abonnement : ajouter un fournisseur, \u00ab Tester ma connexion \u00bb, choisir le fournisseur actif, mettre \u00e0 jour vos cha\u00eenes et films, puis ranger et organiser TV, Films et S\u00e9ries.", "My subscription: add a provider, \u201cTest my connection\u201d, choose the active provider, update your channels and films, then arrange and organise TV, Films and Series."), new kotlin.Pair("R\u00e9glages avanc\u00e9s : ce qu'quavoLix r\u00e8gle seul (lecture, guide, fournisseur, Ce soir, cl\u00e9s TMDB et OpenSubtitles, mon appareil). Il est rarement utile d'y toucher ; \u00ab Revenir aux r\u00e9glages d'origine \u00bb remet tout comme au d\u00e9part.", "Advanced settings: what quavoLix sets by itself (playback, guide, provider, Tonight, TMDB and OpenSubtitles keys, my device). You rarely need to change them; \u201cRestore the original settings\u201d puts everything back as it was."), new kotlin.Pair("R\u00e9glages : le rangement et l\u2019organisation de TV, Films et S\u00e9ries sont maintenant dans \u00ab Mon abonnement \u00bb.", "Settings: arranging and organising TV, Films and Series is now in \u201cMy subscription\u201d."));
    
    public static final java.util.Map<java.lang.String, java.lang.String> getEN_REFERENCE_0140() {
        return EN_REFERENCE_0140;
    }
}
