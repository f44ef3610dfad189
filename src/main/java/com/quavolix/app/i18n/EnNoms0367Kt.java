/*
 * Maps the French title and description of the diagnostic for learned provider name prefixes to
 * English, read through a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnNoms0367Kt {

    /**
     * The figure 15 is fixed text in both the key and the value, not a format slot, so no runtime
     * number is inserted into either sentence.
     */
    private static final Map<String, String> EN_NOMS_0367 = Ranges.mapOf(new Pair("Noms : préfixes du fournisseur appris", "Names: provider prefixes learned"), new Pair("Les codes que le fournisseur écrit au début de ses noms (au moins 15 noms d’une liste), appris à la mise à jour du catalogue, et combien de noms chacun touche. Diagnostic seulement.", "The codes the provider writes at the start of its names (at least 15 names in a list), learned when the catalogue is updated, and how many names each one affects. Diagnostics only."));

    public static final Map<String, String> getEN_NOMS_0367() {
        return EN_NOMS_0367;
    }
}
