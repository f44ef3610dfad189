package com.quavolix.app.vod.player

import java.util.Locale

/**
 * Remise en ordre des heures de présentation : chaque heure entrée
 * attend dans une file, et chaque image sortante reçoit la plus petite
 * heure en attente.
 */
class RemiseEnOrdre {
    data class Releve(
        val images: Long,
        val changees: Long,
        val ecartMaxUs: Long,
        val oubliees: Long,
    )

    /**
     * Min-heap on natural Long order, so peek and poll always give the smallest waiting time.
     */
    private val enAttente = java.util.PriorityQueue<Long>()
    private var images = 0L
    private var changees = 0L
    private var ecartMaxUs = 0L
    private var oubliees = 0L

    // Une heure en attente plus ancienne que ça par rapport à l'image
    // sortante est oubliée.
    companion object {
        const val PERIMEE_US = 1_000_000L

        fun ligne(r: Releve): String = buildString {
            append("Heures remises en ordre : ").append(r.changees)
                .append(" images sur ").append(r.images)
            append(" · plus grand écart ").append("%.0f ms".format(Locale.FRANCE, r.ecartMaxUs / 1000.0))
            append(" · heures oubliées ").append(r.oubliees)
        }
    }

    @Synchronized
    fun entree(ptsUs: Long) { enAttente.add(ptsUs) }

    /**
     * Queue {0, 40000}, sortie(40000) returns 0 and counts a change of 40,000 µs; the following
     * sortie(0) then returns 40000.
     */
    @Synchronized
    fun sortie(ptsDecodeUs: Long): Long {
        images++
        // Les heures périmées en tête de file sont oubliées au passage.
        while (true) {
            val tete = enAttente.peek() ?: break
            // Strict comparison: a waiting time exactly PERIMEE_US older than the outgoing image
            // is still used.
            if (ptsDecodeUs - tete <= PERIMEE_US) break
            enAttente.poll()
            oubliees++
        }
        // With an empty queue the decoder's own time is returned and not counted as changed, so
        // every entree must come before its matching sortie.
        val min = enAttente.poll() ?: return ptsDecodeUs
        if (min != ptsDecodeUs) {
            changees++
            val ecart = kotlin.math.abs(min - ptsDecodeUs)
            if (ecart > ecartMaxUs) ecartMaxUs = ecart
        }
        return min
    }

    // Vide la file sans toucher aux compteurs.
    @Synchronized
    fun vider() { enAttente.clear() }

    /**
     * Unlike vider, this also resets all four counters.
     */
    @Synchronized
    fun raz() {
        enAttente.clear()
        images = 0; changees = 0; ecartMaxUs = 0; oubliees = 0
    }

    @Synchronized
    fun releve(): Releve = Releve(images, changees, ecartMaxUs, oubliees)
}
