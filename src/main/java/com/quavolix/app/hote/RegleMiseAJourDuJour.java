/*
 * Classifies who started a guide update from the caller's label and two flags, and derives the log
 * lines and the download mode from that class. origine is the single decision point: quotidienne,
 * aRevoirAuRetour, ligneDebut and ligneFin all go through it, so changing the order of its tests
 * changes all of them. telechargementForce is the exception, because it tests only the startup set
 * and mobileReseau. Caller labels are matched as exact strings against two fixed sets.
 */
package com.quavolix.app.hote;

import java.util.Set;

import unnamed.ErreurImpossible;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.SetOps;

public final class RegleMiseAJourDuJour {
    public static final RegleMiseAJourDuJour INSTANCE = new RegleMiseAJourDuJour();

    /**
     * Origines du lancement d'une mise à jour guide.
     *  QUOTIDIENNE        → appelant de démarrage : téléchargement normal.
     *  A_LA_MAIN          → mise à jour demandée à la main : téléchargement forcé.
     *  PREMIER_CHARGEMENT → tout autre appelant : premier chargement de l'abonnement.
     */
    public enum Origine {
        QUOTIDIENNE,
        A_LA_MAIN,
        PREMIER_CHARGEMENT;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Startup callers. These are the only labels that can yield QUOTIDIENNE, and the only ones for
     * which telechargementForce can return false.
     */
    private static final Set<String> DEMARRAGE = SetOps.setOf(new String[]{
            "Demarrage quavoLix",
            "Mise à jour au démarrage"});

    /** Appelants lancés à la main. */
    private static final Set<String> A_LA_MAIN = SetOps.setOf(new String[]{
            "Mise à jour du catalogue",
            "Mise à jour du guide TV",
            "Reconstruction complète de la base"});

    private RegleMiseAJourDuJour() {}

    /** Vrai pour une mise à jour quotidienne. */
    public static boolean aRevoirAuRetour(String appelant, boolean mobileReseau, boolean abonnementCatalogue) {
        // Throws NullPointerException on a null caller, before any set lookup.
        appelant.getClass();
        return quotidienne(appelant, mobileReseau, abonnementCatalogue);
    }

    public static Set<String> getA_LA_MAIN() {
        return A_LA_MAIN;
    }

    public static Set<String> getDEMARRAGE() {
        return DEMARRAGE;
    }

    /** Ligne annonçant le début de la mise à jour, selon son origine. */
    public static String ligneDebut(String appelant, boolean mobileReseau, boolean abonnementCatalogue) {
        appelant.getClass();
        switch (origine(appelant, mobileReseau, abonnementCatalogue)) {
            case QUOTIDIENNE:        return "Origine : démarrage (une par jour et par abonnement)";
            case PREMIER_CHARGEMENT: return "Premier chargement de l'abonnement : début (« " + appelant + " »)";
            case A_LA_MAIN:          return "Mise à jour demandée à la main : début (« " + appelant + " »)";
        }
        // Not reached in practice: origine never returns null, and the switch covers all three
        // constants.
        ErreurImpossible.throwNoBranch();
        return null;
    }

    public static String ligneFin(String appelant, boolean mobileReseau, boolean abonnementCatalogue) {
        appelant.getClass();
        switch (origine(appelant, mobileReseau, abonnementCatalogue)) {
            case PREMIER_CHARGEMENT: return "Premier chargement de l'abonnement : terminé";
            case QUOTIDIENNE:        return "Mise à jour de démarrage : terminée";
            // Only A_LA_MAIN takes this branch.
            default:                 return "Mise à jour demandée à la main : terminée (« " + appelant + " »)";
        }
    }

    public static Origine origine(String appelant, boolean mobileReseau, boolean abonnementCatalogue) {
        appelant.getClass();
        // Tested first, so either flag outranks the caller sets: "Demarrage quavoLix" with
        // mobileReseau true gives A_LA_MAIN, not QUOTIDIENNE.
        if (mobileReseau || abonnementCatalogue || A_LA_MAIN.contains(appelant)) return Origine.A_LA_MAIN;
        if (DEMARRAGE.contains(appelant)) return Origine.QUOTIDIENNE;
        // Any label found in neither set lands here.
        return Origine.PREMIER_CHARGEMENT;
    }

    public static boolean quotidienne(String appelant, boolean mobileReseau, boolean abonnementCatalogue) {
        appelant.getClass();
        return origine(appelant, mobileReseau, abonnementCatalogue) == Origine.QUOTIDIENNE;
    }

    /**
     * Téléchargement forcé : toujours si mobileReseau, sinon pour tout appelant qui n'est pas un appelant de démarrage.
     */
    public static boolean telechargementForce(String appelant, boolean mobileReseau) {
        appelant.getClass();
        // Example: "Mise à jour au démarrage" with mobileReseau false gives false, even when
        // abonnementCatalogue is true and origine would return A_LA_MAIN.
        return mobileReseau || !DEMARRAGE.contains(appelant);
    }
}
