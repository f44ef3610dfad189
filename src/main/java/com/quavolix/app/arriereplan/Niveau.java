/*
 * Ordinals index the per-level time arrays that RelevesTravaux reads, so their order matters.
 */
package com.quavolix.app.arriereplan;

/** L'allure du travail de fond, de l'arrêt au rythme plein. */
public enum Niveau {
    ARRET,
    DOUX,
    NORMAL,
    PLEIN
}
