/*
 * Immutable holder for a favourite channel, its name and current programme title, with the
 * programme's start and end.
 */
package com.quavolix.app.ui.marvin.favoris;

import com.quavolix.app.catalog.CatalogItem;

/** Une chaîne favorite et son programme en cours. */
public final class ChaineFav {
    private final CatalogItem item;
    private final String nom;
    private final String programme;
    /**
     * Boxed so either time can be null; nothing here requires both to be present together.
     */
    private final Long debut, fin;
    public ChaineFav(CatalogItem item, String nom, String programme, Long debut, Long fin) {
        this.item = item; this.nom = nom; this.programme = programme; this.debut = debut; this.fin = fin;
    }

    public final Long getDebut() { return debut; }

    public final Long getFin() { return fin; }

    public final CatalogItem getItem() { return item; }

    public final String getNom() { return nom; }

    public final String getProgramme() { return programme; }
}
