/*
 * Holds the three callbacks a list row can trigger, one each for channel, film and series rows,
 * and hands them out through getters.
 */
package com.quavolix.app.ui.marvin.listes;

import unnamed.ActionCallback;
import unnamed.CountFormatter;

/** Actions déclenchées depuis une ligne de liste : chaîne, film, série. */
public final class ActionsListesMarvin {
    private final ActionCallback chaine;
    private final ActionCallback film;
    private final CountFormatter serie;

    public ActionsListesMarvin(ActionCallback chaine, ActionCallback film, CountFormatter serie) {
        // All three are required: getClass throws NullPointerException when any of them is null.
        chaine.getClass();
        film.getClass();
        serie.getClass();
        this.chaine = chaine;
        this.film = film;
        this.serie = serie;
    }

    public final ActionCallback getChaine() {
        return this.chaine;
    }

    public final ActionCallback getFilm() {
        return this.film;
    }

    public final CountFormatter getSerie() {
        return this.serie;
    }
}
