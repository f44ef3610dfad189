package com.quavolix.app.cast.relais;

/** Piste, début et durée d'une boîte traf, en unités de la piste. */
public final class TrafFragment {
    private final long id;
    private final long base;
    private final long duree;
    public TrafFragment(long id, long base, long duree) {
        this.id = id;
        this.base = base;
        this.duree = duree;
    }

    public long getBase() {
        return base;
    }

    public long getDuree() {
        return duree;
    }

    public long getId() {
        return id;
    }
}
