/*
 * Holds one pending trial mode on top of the per-film choice kept by ReglageSynchroImageSon.
 * affiche prefers the trial, then the stored choice, then AUTOMATIQUE. essayer sets a trial and
 * choisir stores a mode and drops the trial. garderEssai stores the trial but keeps it active, and
 * oublierEssai drops it without storing anything.
 */
package com.quavolix.app.synchroimageson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Le mode de synchro d’un film : l’essai en cours, sinon le choix gardé pour ce film.
 */
public final class ChoixParFilm {
    @NotNull
    private final ReglageSynchroImageSon reglage;
    @Nullable
    private ModeSynchro essai;

    public ChoixParFilm(@NotNull ReglageSynchroImageSon reglage) {
        super();
        reglage.getClass();
        this.reglage = reglage;
    }

    @NotNull
    public final ModeSynchro affiche(@NotNull String filmId) {
        if (this.essai == null) {
            ModeSynchro choix = this.reglage.choixFilm(filmId);
            return choix == null ? ModeSynchro.AUTOMATIQUE : choix;
        } else {
            return this.essai;
        }
    }

    @NotNull
    public final ModeSynchro autreMode(boolean details) {
        // true gives INTELLIGENT and false gives TUNNEL; AUTOMATIQUE is never returned here.
        return details ? ModeSynchro.INTELLIGENT : ModeSynchro.TUNNEL;
    }

    public final void choisir(@NotNull String filmId, @NotNull ModeSynchro mode) {
        mode.getClass();
        // Clearing the trial first makes affiche show the stored mode right away.
        this.essai = null;
        this.reglage.garderPourFilm(filmId, mode);
    }

    /**
     * Met l’autre mode à l’essai et le retourne.
     */
    @NotNull
    public final ModeSynchro essayer(boolean details) {
        this.essai = this.autreMode(details);
        return this.essai;
    }

    /**
     * Garde l’essai en cours, s’il y en a un, comme choix du film.
     */
    public final void garderEssai(@NotNull String filmId) {
        if (this.essai == null) {
            return;
        }

        // The trial stays set, so affiche keeps returning it until oublierEssai or choisir clears
        // it.
        this.reglage.garderPourFilm(filmId, this.essai);
    }

    @Nullable
    public final ModeSynchro getEssai() {
        return this.essai;
    }

    public final void oublierEssai() {
        this.essai = null;
    }

    public final void remettreAutomatique(@NotNull String filmId) {
        this.choisir(filmId, ModeSynchro.AUTOMATIQUE);
    }

    @NotNull
    public final ChoixModeSynchro.Voulu voulu(@NotNull String filmId) {
        // Passes the global mode, the film's stored choice (possibly null) and the current trial
        // (possibly null) to ChoixModeSynchro.
        return ChoixModeSynchro.INSTANCE.voulu(this.reglage.mode(), this.reglage.choixFilm(filmId), this.essai);
    }
}
