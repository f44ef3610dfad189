/*
 * Two trial rules for list mode: when to ask for the trial to start, and whether a channel count
 * allows sending to a list.
 */
package com.quavolix.app.licence;

public final class RegleEssaiListe {
    public static final RegleEssaiListe INSTANCE = new RegleEssaiListe();

    private RegleEssaiListe() {}

    // Identifiant du mode liste.
    public static final String MODE = "list";

    // Vrai si aucun état n'est connu ou si l'essai n'a pas encore commencé.
    public static final boolean demanderDemarrage(EtatLicence etatLecture) {
        return etatLecture == null || etatLecture.getEssaiPasCommence();
    }

    public static final boolean envoyerAUneListe(int canauxReels) {
        // Only a positive count of real channels qualifies; zero or a negative count gives false.
        return canauxReels > 0;
    }
}
