/*
 * Holds a process-wide count of merge reads, kept in a volatile static field shared by every
 * caller of the single instance.
 */
package com.quavolix.app.epgcore.internal;

/**
 * Compteur global de lectures de la fusion.
 */
public final class MesureFusion {

    public static final MesureFusion INSTANCE = new MesureFusion();

    private MesureFusion() {
    }

    /** Nombre de lectures réalisées. */
    private static volatile int lectures;

    public int getLectures() {
        return lectures;
    }

    public void setLectures(int valeur) {
        lectures = valeur;
    }
}
