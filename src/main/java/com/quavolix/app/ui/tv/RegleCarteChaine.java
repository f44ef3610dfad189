/*
 * Picks between the channel card and the veil from two display flags.
 */
package com.quavolix.app.ui.tv;

import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * Choix entre la carte de la chaîne et le voile.
 */
public final class RegleCarteChaine {

    public static final RegleCarteChaine INSTANCE = new RegleCarteChaine();

    private RegleCarteChaine() {}

    public static Choix choix(boolean grilleOuverte, boolean champsCaches) {
        // The veil is chosen only when the grid is closed and the fields are hidden; any other
        // combination shows the card.
        return (grilleOuverte || !champsCaches) ? Choix.CARTE : Choix.VOILE;
    }

    public enum Choix {
        VOILE,
        CARTE;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
