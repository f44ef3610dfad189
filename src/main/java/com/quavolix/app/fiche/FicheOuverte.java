/*
 * Describes what an open film or series page offers its callers: it can play an episode or an
 * exact version by identity, with or without resuming, choose the displayed season, report its
 * film or series state and hand over its fullscreen player. Each request answers with a boolean
 * that says whether it was received. The nested DefaultImpls holds static fallbacks that ignore
 * the page they are given: every request answers false and every query returns null.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.vod.player.VodFullscreenPlayer;

/**
 * Ce que sait faire une fiche ouverte (film ou série) : donner son état,
 * jouer un épisode ou une version, choisir une saison, livrer son lecteur.
 */
public interface FicheOuverte {

    /** Joue l'épisode donné par son identité ; true si la demande a été reçue. */
    default boolean jouerEpisode(String episodeId, boolean avecReprise) { return DefaultImpls.jouerEpisode(this, episodeId, avecReprise); }

    /** Joue la version exacte donnée par son identité ; true si la demande a été reçue. */
    default boolean jouerVersion(String grainId, boolean avecReprise) { return DefaultImpls.jouerVersion(this, grainId, avecReprise); }

    /** L'état de la fiche de film, ou null. */
    default EtatFicheFilm etatFilm() { return DefaultImpls.etatFilm(this); }

    /** L'état de la fiche de série, ou null. */
    default EtatFicheSerie etatSerie() { return DefaultImpls.etatSerie(this); }

    /** Choisit la saison affichée ; true si le choix a été reçu. */
    default boolean choisirSaison(int saison) { return DefaultImpls.choisirSaison(this, saison); }

    /** Le lecteur plein écran de la fiche, ou null. */
    default VodFullscreenPlayer lecteurDeLaFiche() { return DefaultImpls.lecteurDeLaFiche(this); }

    /** Comportements par défaut : rien n'est joué, aucun état, aucun lecteur. */
    final class DefaultImpls {
        /**
         * This fallback always answers false, so a caller that checks the result cannot assume the
         * displayed season changed.
         */
        @Deprecated
        public static boolean choisirSaison(FicheOuverte ouverte, int saison) {
            return false;
        }

        @Deprecated
        public static EtatFicheFilm etatFilm(FicheOuverte ouverte) {
            return null;
        }

        @Deprecated
        public static EtatFicheSerie etatSerie(FicheOuverte ouverte) {
            return null;
        }

        /**
         * Both play fallbacks return false without touching the page, so a caller that tests the
         * result knows that no playback was started.
         */
        @Deprecated
        public static boolean jouerEpisode(FicheOuverte ouverte, String episodeId, boolean avecReprise) {
            return false;
        }

        @Deprecated
        public static boolean jouerVersion(FicheOuverte ouverte, String grainId, boolean avecReprise) {
            return false;
        }

        @Deprecated
        public static VodFullscreenPlayer lecteurDeLaFiche(FicheOuverte ouverte) {
            return null;
        }
    }
}
