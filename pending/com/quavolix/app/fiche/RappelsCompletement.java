/*
 * An immutable bundle of six callbacks passed to a completion request: click actions for the
 * start, details and actors steps, an action callback for the end, and a start and end pair for
 * photos. The main constructor stores them as given. A second constructor takes a bit mask and a
 * marker argument. When the lowest bit of the mask is set, it replaces the given start action with
 * a new DebutDefaut before handing everything to the main constructor. The other five arguments
 * are always passed through unchanged.
 */
package com.quavolix.app.fiche;

import unnamed.ActionCallback;
import unnamed.ClickAction;
import unnamed.DebutDefaut;
import unnamed.DefaultArgsMarker;
import unnamed.Unit;

/**
 * Les rappels du complètement (début, détails, acteurs, fin) et ceux des
 * photos (début, fin).
 */
public final class RappelsCompletement {
    private final ClickAction               debut;
    private final ClickAction               details;
    private final ClickAction               acteurs;
    private final ActionCallback              fin;

    private final ClickAction               photosDebut;
    private final ActionCallback              photosFin;

    public RappelsCompletement(ClickAction        debut,
                               ClickAction        details,
                               ClickAction        acteurs,
                               ActionCallback       fin,
                               ClickAction        photosDebut,
                               ActionCallback       photosFin) {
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

    public final ClickAction getActeurs() {
        return acteurs;
    }

    public final ClickAction getDebut() {
        return debut;
    }

    public final ClickAction getDetails() {
        return details;
    }

    public final ActionCallback getFin() {
        return fin;
    }

    public final ClickAction getPhotosDebut() {
        return photosDebut;
    }

    public final ActionCallback getPhotosFin() {
        return photosFin;
    }

    // Constructeur aux valeurs par défaut : le bit 1 du masque remplace « debut ».
    public RappelsCompletement(ClickAction        debut,
                               ClickAction        details,
                               ClickAction        acteurs,
                               ActionCallback       fin,
                               ClickAction        photosDebut,
                               ActionCallback       photosFin,
                               int                masque,
                               DefaultArgsMarker  marqueur) {
        // Only the lowest bit is tested: a mask of 1 or 3 discards the debut that was passed and
        // builds a DebutDefaut from a fixed byte, while a mask of 0 or 2 keeps the passed debut,
        // even a null one. The marker is never read.
        this((masque & 1) != 0 ? new DebutDefaut((byte) 28) : debut, details, acteurs, fin, photosDebut, photosFin);
    }
}
