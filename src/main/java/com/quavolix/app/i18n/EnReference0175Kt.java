/*
 * Pairs French text for a channel that does not respond, and a TV page note, with English text in
 * a two-row map built when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0175Kt {
    /**
     * The first row is the message itself and the second is the release note about when it
     * appears. Both are plain text with no format arguments.
     */
    private static final Map<String, String> EN_REFERENCE_0175 = Ranges.mapOf(new Pair("Cette cha\u00eene ne r\u00e9pond pas chez votre fournisseur. Choisissez une autre cha\u00eene.",
            "This channel is not responding at your provider. Choose another channel."),
            new Pair("Page TV MARVIN : l\u2019\u00e9cran \u00ab abonnement ouvert sur un autre \u00e9cran \u00bb ne s\u2019affiche plus que si c\u2019est vrai ; une cha\u00eene qui ne r\u00e9pond pas laisse la liste ouverte sur la cha\u00eene suivante.",
            "MARVIN TV page: the \u201csubscription open on another screen\u201d screen now only appears when it is true; a channel that does not respond leaves the list open on the next channel."));

    public static final Map<String, String> getEN_REFERENCE_0175() { return EN_REFERENCE_0175; }
}
