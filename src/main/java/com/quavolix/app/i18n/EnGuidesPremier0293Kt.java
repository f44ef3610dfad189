/*
 * Supplies English text for the first-run step where the user adds country guides on top of the
 * provider's guide. The texts are held in one static map, built when the class is initialised and
 * read through the static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuidesPremier0293Kt {
    private static final Map<String, String> EN_GUIDES_PREMIER_0293 = Ranges.mapOf(
        new Pair("Guides en plus de celui de votre fournisseur", "Guides in addition to your provider\u2019s"),
        new Pair("Le guide de votre fournisseur est toujours gardé. Vous pouvez ajouter jusqu’à 2 guides de pays, ou passer.", "Your provider\u2019s guide is always kept. You can add up to 2 country guides, or skip."),
        new Pair("Choisissez jusqu’à 2 pays, ou Passer.", "Choose up to 2 countries, or Skip."),
        new Pair("Suivant", "Next")
    );
    public static Map<String, String> getEN_GUIDES_PREMIER_0293() {
        return EN_GUIDES_PREMIER_0293;
    }
}
