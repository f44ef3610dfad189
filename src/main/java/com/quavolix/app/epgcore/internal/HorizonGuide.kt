/*
 * Sets the guide's time span (seven days back, and the current day plus four days ahead) and turns
 * a recorded end time into a stopping point.
 */
package com.quavolix.app.epgcore.internal

/**
 * Horizon du guide : bornes passées et à venir, en jours et en millisecondes.
 */
object HorizonGuide {

    /** Nombre de jours écoulés gardés. */
    const val JOURS_PASSES: Int = 7

    /** Nombre de jours futurs gardés. */
    const val JOURS_A_VENIR: Int = 4

    /**
     * One day is 86 400 000 ms, and both window constants use it.
     */
    const val JOUR_MS: Long = 24L * 3_600_000L

    /** Fenêtre passée, en ms (`JOURS_PASSES`×24h). */
    const val FENETRE_PASSEE_MS: Long = JOURS_PASSES * JOUR_MS

    /** Fenêtre à venir, en ms : le jour courant plus `JOURS_A_VENIR` jours. */
    const val FENETRE_A_VENIR_MS: Long = (JOURS_A_VENIR + 1) * JOUR_MS

    /** Point d'arrêt à partir d'une fin enregistrée : aucun si elle est absente ou atteint
     *  [limite] ; en cours de journée si elle dépasse [maintenant], sinon juste avant elle. */
    fun arret(finEnregistree: Long?, maintenant: Long, limite: Long): Arret? =
        if (finEnregistree == null || finEnregistree >= limite) null else
            if (finEnregistree > maintenant) Arret(true, finEnregistree) else Arret(false, finEnregistree - 1L)

    /** Décalage en jours autorisé : de −JOURS_PASSES à +JOURS_A_VENIR inclus. */
    fun jourPermis(decalageJours: Int): Boolean = decalageJours in -JOURS_PASSES..JOURS_A_VENIR

    /**
     * Built by arret: a recorded end after maintenant is kept as is and flagged as in progress,
     * while an end already reached is moved back 1 ms, so 1000 becomes 999.
     */
    data class Arret(val enCoursDeJournee: Boolean, val instantMs: Long)
}
