/*
 * Builds the SQL listing programme images for n streams in a time window, reusing
 * RequetesGuide.marques for the IN markers.
 */
package com.quavolix.app.epgcore.internal;

import unnamed.ThemeColors;

/**
 * SQL du magazine : images des programmes d'une fenêtre, pour n chaînes,
 * classées par chaîne puis par rang de lien.
 */
public final class RequetesMagazine {
    public static final RequetesMagazine INSTANCE = new RequetesMagazine();

    private RequetesMagazine() {
    }

    public final String imagesLot(int n) {
        // Parameters: provider, window start, window end, then n ids. Rows with a null or empty
        // image are skipped, and within a stream the best-ranked link comes first, while rows
        // sharing a rank have no set order.
        return ThemeColors.concat("SELECT m.stream_id,g.start_ms,g.title,g.image FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal WHERE m.provider_key=? AND g.stop_ms>? AND g.start_ms<? AND g.image IS NOT NULL AND g.image<>'' AND m.stream_id IN (", RequetesGuide.INSTANCE.marques(n), ") ORDER BY m.stream_id,m.rang");
    }
}
