/*
 * Builds the SQL that lists one provider's categories for a catalogue kind, choosing the table
 * from that kind.
 */
package com.quavolix.app.telephone.reglages;

import com.quavolix.app.catalog.CatalogKind;

import unnamed.ThemeColors;

/**
 * La requête des catégories à classer : d'abord celles qui ont un rang du fournisseur
 * (source_order >= 0), dans cet ordre, puis les autres, et à rang égal par nom,
 * sans tenir compte de la casse.
 */
public final class CategoriesAClasser {
    public static final CategoriesAClasser INSTANCE = new CategoriesAClasser();

    private CategoriesAClasser() {}

    public static final String requete(CatalogKind catalogKind) {

        String table = table(catalogKind);
        // The single ? is bound to the provider key by the caller. Example: rows with source_order
        // 3, 0, then -1 for « zeta » and « Alpha » come out as 0, 3, Alpha, zeta.
        return ThemeColors.concat("SELECT external_id,name FROM ", table, " WHERE provider_key=? ORDER BY CASE WHEN source_order>=0 THEN 0 ELSE 1 END,source_order,name COLLATE NOCASE");
    }

    /** La table de catégories propre au type de catalogue. */
    public static final String table(CatalogKind catalogKind) {
        // Every kind other than SERIES, LIVE included, reads movie_categories.
        return (catalogKind == CatalogKind.SERIES) ? "series_categories" : "movie_categories";
    }
}
