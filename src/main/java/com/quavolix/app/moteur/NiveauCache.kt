/*
 * The TV cache levels: the reserve at which playback starts (departMs) and the reserve aimed at
 * (cibleMs). REACTIF and NORMAL match the 5 s and 11 s targets shown in the settings; AGRESSIF
 * takes its target from CibleAgressif.
 */
package com.quavolix.app.moteur

/** Niveau du cache TV : réserve de départ et réserve visée. */
enum class NiveauCache(val departSecondes: Int, val cibleSecondes: Int) {
    REACTIF(2, 5),
    NORMAL(4, 11),
    AGRESSIF(8, CibleAgressif.INSTANCE.secondes());

    val departMs: Long get() = departSecondes * 1000L
    val cibleMs: Long get() = cibleSecondes * 1000L
}
