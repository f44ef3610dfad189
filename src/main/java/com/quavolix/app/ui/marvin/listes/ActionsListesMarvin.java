/*
 * Holds the three callbacks a list row can trigger, one each for channel, film and series rows,
 * and hands them out through getters.
 */
package com.quavolix.app.ui.marvin.listes;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Actions déclenchées depuis une ligne de liste : chaîne, film, série. */
public final class ActionsListesMarvin {
    private final Function1 chaine;
    private final Function1 film;
    private final Function2 serie;

    public ActionsListesMarvin(Function1 chaine, Function1 film, Function2 serie) {
        // All three are required: getClass throws NullPointerException when any of them is null.
        chaine.getClass();
        film.getClass();
        serie.getClass();
        this.chaine = chaine;
        this.film = film;
        this.serie = serie;
    }

    public final Function1 getChaine() {
        return this.chaine;
    }

    public final Function1 getFilm() {
        return this.film;
    }

    public final Function2 getSerie() {
        return this.serie;
    }
}
