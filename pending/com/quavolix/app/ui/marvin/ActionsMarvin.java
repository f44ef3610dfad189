/*
 * Holds the sixteen callbacks the home screen triggers. It is built once and then read through
 * getters. Each callback is stored as given and returned unchanged. The class runs no action
 * itself, so all behaviour comes from what its creator passes in.
 */
package com.quavolix.app.ui.marvin;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

/**
 * Les actions que déclenche l'accueil.
 */
public final class ActionsMarvin {
    /**
     * Three callback types are used: Function1 for the plain destinations, Function0 for
     * chaine, reprendreFilm, film and serie, and Function2 for reprendreSerie alone.
     */
    private final Function1 tv;
    private final Function0 chaine;
    private final Function2 reprendreSerie;
    private final Function0 reprendreFilm;
    private final Function1 films;
    private final Function1 series;
    private final Function1 replay;
    private final Function1 guide;
    private final Function1 recherche;
    private final Function1 favoris;
    private final Function1 historique;
    private final Function1 messages;
    private final Function1 telecommande;
    private final Function1 reglages;
    private final Function0 film;
    private final Function0 serie;

    /**
     * Parameters are positional and many share a type. Swapping two of the same type, such as
     * films and series, still compiles but wires up the wrong action, so keep the argument order
     * matched to the field order.
     */
    public ActionsMarvin(Function1 tv, Function0 chaine, Function2 reprendreSerie, Function0 reprendreFilm,
                          Function1 films, Function1 series, Function1 replay, Function1 guide, Function1 recherche,
                          Function1 favoris, Function1 historique, Function1 messages, Function1 telecommande,
                          Function1 reglages, Function0 film, Function0 serie) {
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
    @NonNull public final Function1 getTv() { return tv; }
    @NonNull public final Function0 getChaine() { return chaine; }
    @NonNull public final Function2 getReprendreSerie() { return reprendreSerie; }
    @NonNull public final Function0 getReprendreFilm() { return reprendreFilm; }
    @NonNull public final Function1 getFilms() { return films; }
    @NonNull public final Function1 getSeries() { return series; }
    @NonNull public final Function1 getReplay() { return replay; }
    @NonNull public final Function1 getGuide() { return guide; }
    @NonNull public final Function1 getRecherche() { return recherche; }
    @NonNull public final Function1 getFavoris() { return favoris; }
    @NonNull public final Function1 getHistorique() { return historique; }
    @NonNull public final Function1 getMessages() { return messages; }
    @NonNull public final Function1 getTelecommande() { return telecommande; }
    @NonNull public final Function1 getReglages() { return reglages; }
    @NonNull public final Function0 getFilm() { return film; }
    @NonNull public final Function0 getSerie() { return serie; }
}
