/*
 * Stores and reads which guide layout the user chose, grid or magazine, as the enum name under one
 * key of the app's private settings file.
 */
package com.quavolix.app.guidemagazine;

import android.content.Context;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.EqualsUtil;

public final class AffichageGuide {
    public static final AffichageGuide INSTANCE = new AffichageGuide();

    private static final String CLE = "guide_affichage";

    private static final String FICHIER = "quavolix_settings";

    private AffichageGuide() {
    }

    public final Affichage lire(Context context) {
        context.getClass();
        // Reads through the application context, so every caller reaches the same preferences
        // file.
        return deCode(context.getApplicationContext().getSharedPreferences(FICHIER, 0).getString(CLE, null));
    }

    public final void ecrire(Context context, Affichage affichage) {
        context.getClass();
        affichage.getClass();
        // apply() saves without blocking the caller; lire reads the name back through deCode.
        context.getApplicationContext().getSharedPreferences(FICHIER, 0).edit().putString(CLE, affichage.name()).apply();
    }

    // Any unknown or missing value falls back to the grid layout.
    public final Affichage deCode(String str) {
        // The match is exact and case-sensitive, so "magazine" in lower case also yields GRILLE.
        return EqualsUtil.areEqual(str, Affichage.MAGAZINE.name()) ? Affichage.MAGAZINE : Affichage.GRILLE;
    }

    public enum Affichage {
        GRILLE,
        MAGAZINE;

        private static final EnumEntries ENTREES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTREES;
        }
    }
}
