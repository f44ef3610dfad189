/*
 * Applies saved masking choices to rows. aMasquer picks the row identifiers to hide from the
 * masked categories and masked family codes, using RangementFamilles to classify rows that have no
 * category. nouvelles filters a collection of names down to those not yet known.
 */
package com.quavolix.app.paysfamilles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.EmptySets;
import unnamed.TextOps;

/** `RegleNouvellesCategories` — la règle des choix enregistrés
 *  appliquée aux nouvelles rubriques. */
public final class RegleNouvellesCategories {

    /** `RegleNouvellesCategories.aMasquer(...)` — les identifiants des
     *  rubriques à masquer : celles dont la catégorie, ou à défaut la
     *  famille, est masquée ; les listes spéciales et les exclues sont
     *  écartées. La correspondance rend la catégorie d'une rubrique, ou
     *  rien si elle n'en a pas. */
    public final Set<String> aMasquer(List<Pair> rubriques,
                                      Set<String> categoriesMasquees,
                                      Set<String> familles,
                                      Set<String> exclues,
                                      boolean organisationDisponible,
                                      Function1<? super String, String> correspondance) {
        // Nothing masked means nothing to hide, so the rows are not scanned at all.
        if (categoriesMasquees.isEmpty() && familles.isEmpty()) {
            return EmptySets.EMPTY;
        }
        HashSet<String> aMasquer = new HashSet<>();
        for (Pair rubrique : rubriques) {
            String rowId = (String) rubrique.getFirst();
            String nom = (String) rubrique.getSecond();
            if (TextOps.startsWith(rowId, "__", false) || exclues.contains(rowId)) {
                continue;
            }
            String categoryId = correspondance.invoke(nom);
            // A row with a category is judged only by that category, even when its family is
            // masked; the family is consulted only when the callback returns null. Example: a row
            // mapped to a category absent from categoriesMasquees stays visible whatever its
            // family.
            boolean retenue = categoryId != null
                    ? categoriesMasquees.contains(categoryId)
                    : familles.contains(
                            RangementFamilles.INSTANCE.familleDe(nom, organisationDisponible).getCode());
            if (retenue) {
                aMasquer.add(rowId);
            }
        }
        return aMasquer;
    }

    /** `RegleNouvellesCategories.nouvelles(...)` — les noms absents des
     *  noms déjà connus, sans doublon. */
    public final List<String> nouvelles(Collection<String> vus,
                                        Set<String> dejaConnus) {
        ArrayList<String> filtre = new ArrayList<>();
        for (String nom : vus) {
            // Filtering comes before deduplication, so a known name is removed however many times
            // it appears.
            if (!dejaConnus.contains(nom)) {
                filtre.add(nom);
            }
        }
        return CollectionUtils.toList(CollectionUtils.toMutableSet(filtre));
    }

    private RegleNouvellesCategories() {
    }

    public static final RegleNouvellesCategories INSTANCE = new RegleNouvellesCategories();
}
