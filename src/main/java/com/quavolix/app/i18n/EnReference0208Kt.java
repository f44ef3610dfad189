/*
 * Pairs two French release-note lines about the Home page and the TV page with their English
 * wording, builds them once through Ranges.mapOf and exposes them through one getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0208Kt {
    private static final Map<String, String> EN_REFERENCE_0208 = Ranges.mapOf(new Pair("MARVIN : à l’Accueil, la dernière chaîne regardée (et la série ou le film en cours) se met à jour dès le retour.", "MARVIN: on the Home page, the last channel watched (and the series or movie in progress) now updates as soon as you come back."), new Pair("MARVIN, page TV : un bouton « Définition » en bas, à côté de « Guide du jour », pour choisir 4K, Full HD, HD, SD ou HDR sans chercher dans les listes.", "MARVIN, TV page: a “Definition” button at the bottom, next to “Today’s guide”, to choose 4K, Full HD, HD, SD or HDR without searching through the lists."));

    /**
     * Returns the map built at class load, the same instance on every call; nothing is rebuilt or
     * copied here.
     */
    public static final Map<String, String> getEN_REFERENCE_0208() {
        return EN_REFERENCE_0208;
    }
}
