/*
 * Maps a remote-control signal, together with whether the window is open, to what the screen
 * should do. The two helpers combine flags to decide whether an operation is under way and whether
 * the window should close by itself.
 */
package com.quavolix.app.cast;

import unnamed.ErreurImpossible;
import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * Quoi faire sur un signal de la télécommande.
 */
public final class RegleSortieTelecommande {

    public static final RegleSortieTelecommande INSTANCE = new RegleSortieTelecommande();

    private RegleSortieTelecommande() {
    }

    public enum Action {
        RETOUR,
        CONTINUER,
        ARRETER,
        REPRENDRE_TELEPHONE,
        FIN_DU_FILM,
        TELE_ARRETEE,
        FIN_DE_SESSION,
        NOUVEL_ENVOI;

        private static final EnumEntries ENTREES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTREES;
        }
    }

    public enum Effet {
        FENETRE,
        RESTER,
        FERMER,
        ROUVRIR,
        ENVOYER;

        private static final EnumEntries ENTREES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTREES;
        }
    }

    /**
     * Only RETOUR, FIN_DU_FILM and NOUVEL_ENVOI depend on the window being open; for example
     * NOUVEL_ENVOI with a closed window gives ENVOYER.
     */
    public static Effet effet(Action action, boolean fenetreOuverte) {
        switch (action) {
            case RETOUR:
                // With the window open, back returns to it; otherwise the view closes.
                return fenetreOuverte ? Effet.FENETRE : Effet.FERMER;
            case TELE_ARRETEE:
            case ARRETER:
            case REPRENDRE_TELEPHONE:
            case FIN_DE_SESSION:
                // A stopped TV, an explicit stop, resuming on the phone and session end always
                // close.
                return Effet.FERMER;
            case FIN_DU_FILM:
                return fenetreOuverte ? Effet.RESTER : Effet.FERMER;
            case NOUVEL_ENVOI:
                return fenetreOuverte ? Effet.ROUVRIR : Effet.ENVOYER;
            case CONTINUER:
                return Effet.RESTER;
            default:
                // Not reached for the eight declared actions; it throws rather than returning a
                // value.
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    public static boolean enCours(boolean attend, boolean arrete, boolean repris, boolean altere, boolean protege) {
        // True as soon as any one of the five flags is set.
        return attend || arrete || repris || altere || protege;
    }

    public static boolean fermerSeule(boolean ouverte, boolean arrete) {
        // Closes alone only when the window is open and the TV has not been stopped; for example,
        // ouverte true and arrete true gives false.
        return ouverte && !arrete;
    }
}
