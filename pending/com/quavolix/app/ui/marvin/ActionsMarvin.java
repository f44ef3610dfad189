/*
 * Holds the sixteen callbacks the home screen triggers. It is built once and then read through
 * getters. Each callback is stored as given and returned unchanged. The class runs no action
 * itself, so all behaviour comes from what its creator passes in.
 */
package com.quavolix.app.ui.marvin;

import androidx.annotation.NonNull;

import unnamed.ActionCallback;
import unnamed.BiFunctionAction;
import unnamed.ClickAction;

/**
 * Les actions que déclenche l'accueil.
 */
public final class ActionsMarvin {
    /**
     * Three callback types are used: ActionCallback for the plain destinations, ClickAction for
     * chaine, reprendreFilm, film and serie, and BiFunctionAction for reprendreSerie alone.
     */
    private final ActionCallback tv;
    private final ClickAction chaine;
    private final BiFunctionAction reprendreSerie;
    private final ClickAction reprendreFilm;
    private final ActionCallback films;
    private final ActionCallback series;
    private final ActionCallback replay;
    private final ActionCallback guide;
    private final ActionCallback recherche;
    private final ActionCallback favoris;
    private final ActionCallback historique;
    private final ActionCallback messages;
    private final ActionCallback telecommande;
    private final ActionCallback reglages;
    private final ClickAction film;
    private final ClickAction serie;

    /**
     * Parameters are positional and many share a type. Swapping two of the same type, such as
     * films and series, still compiles but wires up the wrong action, so keep the argument order
     * matched to the field order.
     */
    public ActionsMarvin(ActionCallback tv, ClickAction chaine, BiFunctionAction reprendreSerie, ClickAction reprendreFilm,
                          ActionCallback films, ActionCallback series, ActionCallback replay, ActionCallback guide, ActionCallback recherche,
                          ActionCallback favoris, ActionCallback historique, ActionCallback messages, ActionCallback telecommande,
                          ActionCallback reglages, ClickAction film, ClickAction serie) {
        this.tv = tv;
        this.chaine = chaine;
        this.reprendreSerie = reprendreSerie;
        this.reprendreFilm = reprendreFilm;
        this.films = films;
        this.series = series;
        this.replay = replay;
        this.guide = guide;
        this.recherche = recherche;
        this.favoris = favoris;
        this.historique = historique;
        this.messages = messages;
        this.telecommande = telecommande;
        this.reglages = reglages;
        this.film = film;
        this.serie = serie;
    }

    /**
     * Each getter returns the reference that was passed to the constructor; nothing is copied or
     * wrapped.
     */
    @NonNull public final ActionCallback getTv() { return tv; }
    @NonNull public final ClickAction getChaine() { return chaine; }
    @NonNull public final BiFunctionAction getReprendreSerie() { return reprendreSerie; }
    @NonNull public final ClickAction getReprendreFilm() { return reprendreFilm; }
    @NonNull public final ActionCallback getFilms() { return films; }
    @NonNull public final ActionCallback getSeries() { return series; }
    @NonNull public final ActionCallback getReplay() { return replay; }
    @NonNull public final ActionCallback getGuide() { return guide; }
    @NonNull public final ActionCallback getRecherche() { return recherche; }
    @NonNull public final ActionCallback getFavoris() { return favoris; }
    @NonNull public final ActionCallback getHistorique() { return historique; }
    @NonNull public final ActionCallback getMessages() { return messages; }
    @NonNull public final ActionCallback getTelecommande() { return telecommande; }
    @NonNull public final ActionCallback getReglages() { return reglages; }
    @NonNull public final ClickAction getFilm() { return film; }
    @NonNull public final ClickAction getSerie() { return serie; }
}
