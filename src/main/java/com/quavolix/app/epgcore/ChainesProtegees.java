/*
 * Drops live channels whose category is parentally locked for one provider. Callers fetch the
 * locked category ids once with bloquees, then pass that set to filtrer, which keeps an item only
 * when garder accepts its category id.
 */
package com.quavolix.app.epgcore;

import android.content.Context;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.parental.ParentalLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import unnamed.CollectionUtils;

/**
 * Les chaînes à écarter du guide : celles dont la catégorie est verrouillée
 * par le contrôle parental ({@link ParentalLock#lockedLists}) pour ce
 * fournisseur, en direct.
 */
public final class ChainesProtegees {
    public static final ChainesProtegees INSTANCE = new ChainesProtegees();

    private ChainesProtegees() {
    }

    public final Set<String> bloquees(Context contexte, String identifiantFournisseur) {
        return ParentalLock.INSTANCE.lockedLists(contexte, identifiantFournisseur, "LIVE");
    }

    public final List<CatalogItem> filtrer(List<CatalogItem> live, Set<String> bloquees) {
        // An empty set returns the very list received, not a copy. Otherwise a new list keeps the
        // surviving items in their original order.
        if (bloquees.isEmpty()) {
            return live;
        }
        List<CatalogItem> gardees = new ArrayList<>();
        for (CatalogItem item : live) {
            if (INSTANCE.garder(item.getCategoryExternalId(), bloquees)) {
                gardees.add(item);
            }
        }
        return gardees;
    }

    public final boolean garder(String idCategorie, Set<String> bloquees) {
        // Example: with locked {"12"}, an item in category "12" is dropped and one in "7" is kept.
        return bloquees.isEmpty() || !CollectionUtils.contains(bloquees, idCategorie);
    }
}
