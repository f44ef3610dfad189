/*
 * Keeps a fixed ring of up to 720 frames, each a timestamp and a duration, and decides once
 * whether to lighten animations. Each image call appends a frame, drops those older than 10 s,
 * then, unless already lightened, averages the last 2 s. releve scans the same ring for the
 * diagnostic summary. The class holds no lock, so EtatDessin wraps each call in synchronized.
 */
package com.quavolix.app.dessin

/**
 * Mesure la fluidité de l'interface (temps de dessin par image) et dit quand alléger ce qui
 * anime. Sans Android.
 *
 * Les images des 10 dernières secondes sont gardées pour le relevé ; l'allègement s'enclenche,
 * pour de bon, quand les 2 dernières secondes comptent au moins 10 images d'une durée moyenne
 * d'au moins 50 ms.
 */
class RegleAllegement {

    data class Releve(val images: Int, val moyenneMs: Long, val maxMs: Long)

    /**
     * Once true it stays true for this instance; no method sets it back.
     */
    var allege = false
        private set

    /**
     * Parallel arrays form a circular buffer: debut is the oldest slot and nombre the live count,
     * so frame i sits at (debut + i) % CAPACITE.
     */
    private val instants = LongArray(CAPACITE)
    private val durees = LongArray(CAPACITE)
    private var debut = 0
    private var nombre = 0

    /**
     * Stops at the first recent frame, which relies on timestamps arriving in increasing order.
     */
    private fun oublierAvant(limite: Long) {
        while (nombre > 0 && instants[debut] < limite) {
            debut = (debut + 1) % CAPACITE
            nombre--
        }
    }

    /**
     * Note une image dessinée à [instantMs], de durée [totalDurationMs] ms. Renvoie vrai quand
     * l'allègement vient de s'enclencher.
     */
    fun image(instantMs: Long, totalDurationMs: Long): Boolean {
        // When full, the oldest frame is dropped: with 720 frames and debut 5, debut becomes 6 and
        // the new frame takes slot (6 + 719) % 720 = 5.
        if (nombre == CAPACITE) {
            debut = (debut + 1) % CAPACITE
            nombre--
        }
        val position = (debut + nombre) % CAPACITE
        instants[position] = instantMs
        // Negative durations count as 0.
        durees[position] = totalDurationMs.coerceAtLeast(0L)
        nombre++
        oublierAvant(instantMs - FENETRE_RELEVE_MS)
        if (allege) return false  // déjà allégé : l'allègement ne se lève pas
        val mesure = releve(instantMs, FENETRE_DECISION_MS)
        // Example: 12 frames in the last 2 s totalling 660 ms average 55 ms and trigger; 9 frames
        // of 80 ms do not.
        if (mesure.images >= MIN_IMAGES && mesure.moyenneMs >= SEUIL_MOYEN_MS) {
            allege = true
            return true
        }
        return false
    }

    /** Les images des [fenetreMs] dernières ms ; la moyenne à 0 sans image. */
    fun releve(instantMs: Long, fenetreMs: Long = FENETRE_RELEVE_MS): Releve {
        var comptees = 0
        var somme = 0L
        var pire = 0L
        for (i in 0 until nombre) {
            val position = (debut + i) % CAPACITE
            if (instants[position] >= instantMs - fenetreMs) {
                comptees++
                somme += durees[position]
                if (durees[position] > pire) pire = durees[position]
            }
        }
        // Integer division truncates, e.g. durations 16 and 17 give a mean of 16.
        return Releve(comptees, if (comptees == 0) 0L else somme / comptees, pire)
    }

    companion object {
        private const val CAPACITE = 720
        const val FENETRE_DECISION_MS = 2_000L
        const val FENETRE_RELEVE_MS = 10_000L
        const val MIN_IMAGES = 10
        const val SEUIL_MOYEN_MS = 50L
    }
}
