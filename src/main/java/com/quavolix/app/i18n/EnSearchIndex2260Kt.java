/*
 * Supplies the English for status and explanation lines about the search index and the slower
 * fallback search. The map is built once at class load by Ranges.mapOf from Pair pairs of
 * French and English text.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnSearchIndex2260Kt {
    /**
     * Several keys start with two spaces, a middle dot and two more spaces, and a lookup has to
     * include that prefix. The English keeps the same prefix, so "  ·  préparation %1$d s" with 12
     * becomes "  ·  preparation 12 s".
     */
    private static final Map<String, String> EN_SEARCH_INDEX_2260 = Ranges.mapOf(new Pair("Index de recherche construit", "Search index built"), new Pair("Recherche de secours", "Fallback search"), new Pair("  ·  préparation %1$d s", "  ·  preparation %1$d s"), new Pair("  ·  recherche de secours (lente)", "  ·  fallback search (slow)"), new Pair("L'index de recherche n'a pas pu être utilisé : la recherche relit tout le catalogue (lente). La raison est ci-dessous.", "The search index could not be used: search re-reads the whole catalogue (slow). The reason is below."), new Pair("Préparation de la recherche (une seule fois)…  %1$d %%", "Preparing search (one time only)…  %1$d %%"), new Pair("La recherche utilise maintenant un index : elle ne relit plus tout le catalogue à chaque fois. Nombre d'éléments indexés et durée ci-dessous.", "Search now uses an index: it no longer re-reads the whole catalogue each time. Number of indexed items and duration below."));

    public static final Map<String, String> getEN_SEARCH_INDEX_2260() {
        return EN_SEARCH_INDEX_2260;
    }
}
