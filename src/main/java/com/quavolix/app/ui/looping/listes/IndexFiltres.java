/*
 * Reduces catalog items to Entree records that keep the external id, the letter of a title
 * supplied by the caller, and the year band. depuis works on a list already in memory; fabriquer
 * pulls pages through a callback until one comes back short. Both call titreDe once per item and
 * keep the catalog order in the result.
 */
package com.quavolix.app.ui.looping.listes;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.film.FilmVersionRules;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import unnamed.IterableUtils;

/**
 * Index des filtres : pour chaque item, son id, la lettre de son titre et la
 * tranche de son année.
 */
public final class IndexFiltres {
    public static final IndexFiltres INSTANCE = new IndexFiltres();

    private IndexFiltres() {}

    /** Un film (ou une série) tel que la logique de filtres le voit. */
    public static final class Entree {
        private final String id;
        private final char lettre;
        private final RegleFiltresLooping.Tranche tranche;

        public Entree(String id, char lettre, RegleFiltresLooping.Tranche tranche) {
            this.id = id;
            this.lettre = lettre;
            this.tranche = tranche;
        }

        public String getId() {
            return id;
        }

        public char getLettre() {
            return lettre;
        }

        public RegleFiltresLooping.Tranche getTranche() {
            return tranche;
        }
    }

    private Entree entree(CatalogItem i, String titre) {
        // The year comes from FilmVersionRules.year, given both the item's name and its stored
        // year, before it is banded.
        return new Entree(i.getExternalId(), RegleFiltresLooping.INSTANCE.lettre(titre),
                RegleFiltresLooping.INSTANCE.tranche(FilmVersionRules.INSTANCE.year(i.getName(), i.getYear())));
    }

    /** Pose un index depuis une liste d'items déjà en mémoire. */
    public final List<Entree> depuis(List<CatalogItem> items, Function1 titreDe) {
        List<Entree> refs = new ArrayList<>(IterableUtils.collectionSizeOrDefault(items, 10));
        for (CatalogItem it : items) {
            // The callback's result is cast to String, so a callback returning any other type
            // fails here with ClassCastException.
            refs.add(entree(it, (String) titreDe.invoke(it)));
        }
        return refs;
    }

    /**
     * Lit le catalogue par paquets (`page` reçoit l'offset) jusqu'à un paquet
     * incomplet, et pose l'index.
     */
    public static final int PAQUET = 1000;

    public final List<Entree> fabriquer(Function1 page, Function1 titreDe) {
        List<Entree> refs = new ArrayList<>();
        int offset = 0;
        while (true) {
            // page receives the number of items read so far as its offset.
            List<CatalogItem> paquet = (List<CatalogItem>) page.invoke(offset);
            for (CatalogItem it : paquet) {
                refs.add(entree(it, (String) titreDe.invoke(it)));
            }
            // A page shorter than PAQUET ends the loop. For 2500 items the offsets are 0, 1000 and
            // 2000, and the 500-item page returns. With exactly 2000 items, a third call at offset
            // 2000 has to return an empty list to stop.
            if (paquet.size() < PAQUET) return refs; // dernière page atteinte
            // Advancing by the page's real size, which may exceed PAQUET, neither skips nor
            // rereads items.
            offset += paquet.size();
        }
    }
}
