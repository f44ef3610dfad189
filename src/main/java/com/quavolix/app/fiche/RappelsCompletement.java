/*
 * An immutable bundle of six callbacks passed to a completion request: click actions for the
 * start, details and actors steps, an action callback for the end, and a start and end pair for
 * photos. The main constructor stores them as given. A second constructor takes a bit mask and a
 * marker argument. When the lowest bit of the mask is set, it replaces the given start action with
 * a new DebutDefaut before handing everything to the main constructor. The other five arguments
 * are always passed through unchanged.
 */
package com.quavolix.app.fiche;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.DebutDefaut;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Unit;

/**
 * Les rappels du complètement (début, détails, acteurs, fin) et ceux des
 * photos (début, fin).
 */
public final class RappelsCompletement {
    private final Function0<Unit>               debut;
    private final Function0<Unit>               details;
    private final Function0<Unit>               acteurs;
    private final Function1<Boolean, Unit>              fin;

    private final Function0<Unit>               photosDebut;
    private final Function1<Integer, Unit>              photosFin;

    public RappelsCompletement(Function0<Unit>        debut,
                               Function0<Unit>        details,
                               Function0<Unit>        acteurs,
                               Function1<Boolean, Unit>       fin,
                               Function0<Unit>        photosDebut,
                               Function1<Integer, Unit>       photosFin) {
        this.debut       = debut;
        this.details     = details;
        this.acteurs     = acteurs;
        this.fin         = fin;
        this.photosDebut = photosDebut;
        this.photosFin   = photosFin;
    }

    // Le « debut » par défaut : ne fait rien.
    private static final Unit debutVide() {
        // The private helper does nothing and returns the shared Unit.INSTANCE, so every call
        // gives the same value.
        return Unit.INSTANCE;
    }

    /**
     * A public way into the empty helper; calling it has no effect beyond returning Unit.INSTANCE.
     */
    public static Unit debutParDefaut() {
        return debutVide();
    }

    public final Function0<Unit> getActeurs() {
        return acteurs;
    }

    public final Function0<Unit> getDebut() {
        return debut;
    }

    public final Function0<Unit> getDetails() {
        return details;
    }

    public final Function1<Boolean, Unit> getFin() {
        return fin;
    }

    public final Function0<Unit> getPhotosDebut() {
        return photosDebut;
    }

    public final Function1<Integer, Unit> getPhotosFin() {
        return photosFin;
    }

    // Constructeur aux valeurs par défaut : le bit 1 du masque remplace « debut ».
    public RappelsCompletement(Function0<Unit>        debut,
                               Function0<Unit>        details,
                               Function0<Unit>        acteurs,
                               Function1<Boolean, Unit>       fin,
                               Function0<Unit>        photosDebut,
                               Function1<Integer, Unit>       photosFin,
                               int                masque,
                               DefaultConstructorMarker  marqueur) {
        // Only the lowest bit is tested: a mask of 1 or 3 discards the debut that was passed and
        // builds a DebutDefaut from a fixed byte, while a mask of 0 or 2 keeps the passed debut,
        // even a null one. The marker is never read.
        this((masque & 1) != 0 ? new DebutDefaut((byte) 28) : debut, details, acteurs, fin, photosDebut, photosFin);
    }
}
