/*
 * Immutable record of one programme: its start and end values as given, plus a title and
 * description that must not be null.
 */
package com.quavolix.app.epgcore.internal;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Une émission d'une chaîne : début, fin, titre et description.
 */
public final class ProgrammeChaine {

    private final long debut;
    private final long fin;
    private final String titre;
    private final String description;

    public ProgrammeChaine(long debut, long fin, String titre, String description) {
        // A null title or description throws NullPointerException here.
        titre.getClass();
        description.getClass();
        this.debut = debut;
        this.fin = fin;
        this.titre = titre;
        this.description = description;
    }

    public final long getDebut() {
        return this.debut;
    }

    public final String getDescription() {
        return this.description;
    }

    public final long getFin() {
        return this.fin;
    }

    public final String getTitre() {
        return this.titre;
    }

    public ProgrammeChaine(long debut, long fin, String titre, String description, int masque, DefaultConstructorMarker marker) {
        // Bit 8 of masque replaces description with the empty string; the other arguments are
        // passed on unchanged.
        this(debut, fin, titre, (masque & 8) != 0 ? "" : description);
    }
}
