/*
 * RegleRythme.cible gives PLEIN for AUCUNE and treats every other value alike.
 */
package com.quavolix.app.arriereplan;

/** Ce que fait la lecture en cours ; pilote le rythme du travail de fond. */
public enum Lecture {
    /** Aucune lecture : le travail de fond va à son rythme plein. */
    AUCUNE,
    DIRECT,
    REPLAY,
    FILM,
    SERIE
}
