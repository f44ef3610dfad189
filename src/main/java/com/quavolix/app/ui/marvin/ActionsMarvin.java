/*
 * Holds the sixteen callbacks the home screen triggers. It is built once and then read through
 * getters. Each callback is stored as given and returned unchanged. The class runs no action
 * itself, so all behaviour comes from what its creator passes in.
 */
package com.quavolix.app.ui.marvin;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

/**
 * Les actions que déclenche l'accueil.
 */
public final class ActionsMarvin {
    /**
     * Three callback types are used: Function0 for the plain destinations, Function1 (the id) for
     * chaine, reprendreFilm, film and serie, and Function2 (series and episode ids) for
     * reprendreSerie alone.
     */
    private final Function0<Unit> tv;
    private final Function1<String, Unit> chaine;
    private final Function2<String, String, Unit> reprendreSerie;
    private final Function1<String, Unit> reprendreFilm;
    private final Function0<Unit> films;
    private final Function0<Unit> series;
    private final Function0<Unit> replay;
    private final Function0<Unit> guide;
    private final Function0<Unit> recherche;
    private final Function0<Unit> favoris;
    private final Function0<Unit> historique;
    private final Function0<Unit> messages;
    private final Function0<Unit> telecommande;
    private final Function0<Unit> reglages;
    private final Function1<String, Unit> film;
    private final Function1<String, Unit> serie;

    /**
     * Parameters are positional and many share a type. Swapping two of the same type, such as
     * films and series, still compiles but wires up the wrong action, so keep the argument order
     * matched to the field order.
     */
    public ActionsMarvin(Function0<Unit> tv, Function1<String, Unit> chaine, Function2<String, String, Unit> reprendreSerie, Function1<String, Unit> reprendreFilm,
                          Function0<Unit> films, Function0<Unit> series, Function0<Unit> replay, Function0<Unit> guide, Function0<Unit> recherche,
                          Function0<Unit> favoris, Function0<Unit> historique, Function0<Unit> messages, Function0<Unit> telecommande,
                          Function0<Unit> reglages, Function1<String, Unit> film, Function1<String, Unit> serie) {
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
    @NonNull public final Function0<Unit> getTv() { return tv; }
    @NonNull public final Function1<String, Unit> getChaine() { return chaine; }
    @NonNull public final Function2<String, String, Unit> getReprendreSerie() { return reprendreSerie; }
    @NonNull public final Function1<String, Unit> getReprendreFilm() { return reprendreFilm; }
    @NonNull public final Function0<Unit> getFilms() { return films; }
    @NonNull public final Function0<Unit> getSeries() { return series; }
    @NonNull public final Function0<Unit> getReplay() { return replay; }
    @NonNull public final Function0<Unit> getGuide() { return guide; }
    @NonNull public final Function0<Unit> getRecherche() { return recherche; }
    @NonNull public final Function0<Unit> getFavoris() { return favoris; }
    @NonNull public final Function0<Unit> getHistorique() { return historique; }
    @NonNull public final Function0<Unit> getMessages() { return messages; }
    @NonNull public final Function0<Unit> getTelecommande() { return telecommande; }
    @NonNull public final Function0<Unit> getReglages() { return reglages; }
    @NonNull public final Function1<String, Unit> getFilm() { return film; }
    @NonNull public final Function1<String, Unit> getSerie() { return serie; }
}
