/*
 * Pairs five long French sentences with English versions. They describe the app sorting films and
 * series into its own categories in the background while TV keeps the provider's categories. The
 * map is created once in the static initializer, and the getter returns it to every caller.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0205Kt {
    private static final Map<String, String> EN_REFERENCE_0205;

    static {
        EN_REFERENCE_0205 = Ranges.mapOf(
            new Pair("Catégories claires pour les films et les séries, calculées en arrière-plan ; la TV garde les rubriques du fournisseur. Vos choix de la page Organisation passent toujours avant.",
                        "Clear categories for movies and series, calculated in the background; TV keeps the provider's categories. Your choices from the Organisation page always come first."),
            new Pair("quavoLix range vos films et vos séries dans ses catégories. Vous pouvez continuer à naviguer : les nouvelles catégories apparaîtront dès que j'aurai fini, et je vous préviendrai.",
                        "quavoLix is organising your movies and series into its categories. You can keep browsing: the new categories will appear as soon as I have finished, and I will let you know."),
            new Pair("Ouvrez Films ou Séries pour voir les nouvelles catégories (si vous y êtes déjà, changez de page puis revenez). Réglages › Organisation permet de revenir à l'organisation du fournisseur.",
                        "Open Movies or Series to see the new categories (if you are already there, change page and come back). Settings › Organisation lets you go back to the provider's organisation."),
            new Pair("TV : seulement les rubriques de votre fournisseur. Le rangement intelligent ne concerne plus que les films et les séries.",
                        "TV: only your provider's categories. Smart organising now only applies to movies and series."),
            new Pair("quavoLix a classé les films et les séries dans ses catégories. Le catalogue du fournisseur n'a pas été modifié. Détail ci-dessous : nombre de contenus, durée.",
                        "quavoLix has put the movies and series into its categories. The provider's catalogue was not modified. Details below: number of items, duration."));
    }

    public static final Map<String, String> getEN_REFERENCE_0205() {
        return EN_REFERENCE_0205;
    }
}
