/*
 * Chooses the message for an empty catalogue from a count that may be unknown.
 */
package com.quavolix.app.catalog;

public final class FilmsSeriesVidesApresChangement {
    public static final FilmsSeriesVidesApresChangement INSTANCE = new FilmsSeriesVidesApresChangement();

    private FilmsSeriesVidesApresChangement() {
    }

    //  Le texte à afficher quand le catalogue revient vide : le second quand le nombre
    //  est connu et nul ou négatif, le premier sinon.
    public static String texteVide(Integer supprimees, String branche, String texteDuReglage) {
        // Null means unknown and gives branche; 0 or -1 gives texteDuReglage, and 3 gives branche.
        if (supprimees != null && (supprimees).intValue() <= 0) {
            return texteDuReglage;
        }
        return branche;
    }
}
