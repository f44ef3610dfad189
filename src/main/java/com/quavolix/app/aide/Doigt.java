/*
 * Lists the finger gestures the tablet help can animate; DessinAide switches on the value to
 * choose which drawing to play.
 */
package com.quavolix.app.aide;

import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * Les gestes du doigt, propres à la tablette.
 */
public enum Doigt {

    /**
     * Toucher pour ouvrir.
     */
    TOUCHER,

    /**
     * Glisser pour faire défiler.
     */
    GLISSER,

    /**
     * Maintenir un doigt enfoncé.
     */
    APPUI_LONG,

    /**
     * Le bouton Retour de la tablette.
     */
    RETOUR,

    /**
     * Toucher l'écran pendant un film.
     */
    VIDEO,

    /**
     * Les boutons de son de la tablette.
     */
    VOLUME;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
