/*
 * Holds one process-wide filter state for films and one for series, and both start from the same
 * default Etat. Callers read the current Etat and replace it whole through the setters.
 */
package com.quavolix.app.ui.looping.listes;

/** Les derniers états de filtres retenus en mémoire, par rubrique (films, séries). */
public final class MemoireFiltres {
    public static final MemoireFiltres INSTANCE = new MemoireFiltres();

    private MemoireFiltres() {}

    /**
     * volatile makes an Etat written on one thread visible to later reads on another, but a read
     * followed by a set is still not atomic.
     */
    private volatile RegleFiltresLooping.Etat films = new RegleFiltresLooping.Etat();
    private volatile RegleFiltresLooping.Etat series = new RegleFiltresLooping.Etat();

    public RegleFiltresLooping.Etat getFilms() {
        return films;
    }

    public RegleFiltresLooping.Etat getSeries() {
        return series;
    }

    public void setFilms(RegleFiltresLooping.Etat films) {
        this.films = films;
    }

    public void setSeries(RegleFiltresLooping.Etat series) {
        this.series = series;
    }
}
