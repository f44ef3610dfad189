/*
 * Gives English for two catalogue-loading progress lines. Since %% prints a literal percent sign,
 * "Loading the catalog…  %1$d %%" formatted with 42 reads "Loading the catalog…  42 %".
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnSearch2151Kt {
    private static final Map<String, String> EN_SEARCH_2151 = Ranges.mapOf(new Pair("Chargement du catalogue…  %1$d %%", "Loading the catalog…  %1$d %%"), new Pair("  ·  rapprochement avec le catalogue… %1$d %%", "  ·  matching with the catalog… %1$d %%"));

    public static final Map<String, String> getEN_SEARCH_2151() {
        return EN_SEARCH_2151;
    }
}
