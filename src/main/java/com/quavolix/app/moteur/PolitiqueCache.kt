/*
 * Picks a target playback speed from how full the cache is, so a small gap is absorbed by playing
 * slightly slower instead of stalling. A caller first gets the target from vitesseSouhaitee and
 * then calls lisser on each update, so the actual speed moves toward that target in small steps.
 */
package com.quavolix.app.moteur

/**
 * Politique de lissage du cache : essayer d'absorber une faible coupure par
 * une vitesse légèrement réduite, plutôt que par une rupture perceptible puis
 * rétablissement.
 */
object PolitiqueCache {
    const val PAS_MAX = 0.01f
    const val VITESSE_NORMALE = 1.0f
    const val VITESSE_PRUDENTE = 0.95f
    const val VITESSE_DOUCE = 0.97f
    const val MARGE_MS = 1_000L

    /**
     * Vitesse souhaitée selon le remplissage du cache ; [lisser] la fait
     * ensuite converger progressivement.
     */
    fun vitesseSouhaitee(
        tempsMs: Long,
        niveau: NiveauCache,
        avancement: Float,
        doucementActif: Boolean,
        decalageMs: Long = 0L,
    ): Float {
        // When easing is off, or the cache has reached its target shifted by decalageMs, the speed
        // is always normal.
        if (!doucementActif) return VITESSE_NORMALE
        val cibleEffectiveMs = niveau.cibleMs + decalageMs
        if (tempsMs >= cibleEffectiveMs) return VITESSE_NORMALE
        return when {
            // Example with departMs 4000 and cibleMs 10000: at 1500 ms (below 2000) the speed is
            // 0.95, and at 8500 ms (below 9000) it is 0.97.
            tempsMs < niveau.departMs / 2 -> VITESSE_PRUDENTE
            tempsMs < cibleEffectiveMs - MARGE_MS -> VITESSE_DOUCE
            // Within the last second before the target, the mild speed is kept only while
            // avancement is below 1.
            avancement < 1f -> VITESSE_DOUCE
            else -> VITESSE_NORMALE
        }
    }

    /** Rapproche la vitesse de sa cible d'au plus [PAS_MAX], sans saut. */
    fun lisser(actuelle: Float, cible: Float): Float = when {
        // Example: going from 0.95 to 1.0 takes about five calls, and minOf stops the last step
        // from overshooting.
        cible > actuelle -> minOf(cible, actuelle + PAS_MAX)
        cible < actuelle -> maxOf(cible, actuelle - PAS_MAX)
        else -> actuelle
    }
}
