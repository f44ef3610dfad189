/*
 * Keeps the recent displayed frames of a film (pts in µs, screen time in ns) and the recent host
 * clock samples (nanoTime, position in µs), each with the total audio removed so far. From them it
 * gives the displayed cadence (through FilmMalCale.mesurer), the frame skips, and once caler has
 * set the cadence, the debt: how far the displayed picture stands behind the sound clock, in µs.
 * Frames and samples come from the render thread and the watch task, so every member locks.
 */
package com.quavolix.app.synchroimageson

/** Mesure des images affichées : cadence, sauts et dette envers l'horloge du son. */
class MesureAffichage {
    private class Image(val ptsUs: Long, val ecranNs: Long, val retireUs: Long)

    private val images = ArrayDeque<Image>()
    /** Dernier relevé d'horloge : instant (ns), position (µs), son retiré (µs). */
    private var horlogeNs = -1L
    private var positionUs = 0L
    private var retireHorlogeUs = 0L
    private var vitesse = 1.0
    /** Période d'écran (ns) une fois la cadence calée, sinon 0. */
    private var periodeNs = 0.0

    @Synchronized
    fun image(ptsUs: Long, ecranNs: Long, retireUs: Long) {
        images.addLast(Image(ptsUs, ecranNs, retireUs))
        while (images.size > IMAGES) images.removeFirst()
    }

    @Synchronized
    fun horloge(instantNs: Long, positionUs: Long, retireUs: Long) {
        horlogeNs = instantNs
        this.positionUs = positionUs
        retireHorlogeUs = retireUs
    }

    /** Les images affichées à la nouvelle vitesse repartent d'une mesure vide. */
    @Synchronized
    fun changerVitesse(vitesse: Double) {
        if (vitesse == this.vitesse) return
        this.vitesse = vitesse
        images.clear()
        horlogeNs = -1L
    }

    @Synchronized
    fun caler(fraction: Double, periodeNs: Double) {
        this.periodeNs = periodeNs
    }

    /** Lecture interrompue : les images d'avant ne se suivent plus avec celles d'après. */
    @Synchronized
    fun interrompre() {
        images.clear()
        horlogeNs = -1L
    }

    @Synchronized
    fun raz() {
        interrompre()
        vitesse = 1.0
        periodeNs = 0.0
    }

    @Synchronized
    fun mesureCadence(): FilmMalCale.Mesure? = FilmMalCale.mesurer(images.map { it.ptsUs })

    @Synchronized
    fun dernierAffichageNs(): Long? = images.lastOrNull()?.ecranNs

    @Synchronized
    fun sauts(): Int = sautsDepuis(Long.MIN_VALUE)

    /** Images sautées parmi celles affichées depuis [depuisNs] : pas de pts au-delà d'une fois et demie le pas médian. */
    @Synchronized
    fun sautsDepuis(depuisNs: Long): Int {
        val pts = images.filter { it.ecranNs >= depuisNs }.map { it.ptsUs }
        if (pts.size < 3) return 0
        val pas = pts.zipWithNext { a, b -> b - a }.filter { it > 0 }
        if (pas.isEmpty()) return 0
        val median = pas.sorted()[pas.size / 2]
        return pas.sumOf { if (it * 2 > median * 3) ((it + median / 2) / median - 1).toInt() else 0 }
    }

    /**
     * Dette médiane des images affichées depuis le dernier relevé d'horloge : position du son à
     * l'instant de l'image, moins son pts, le son retiré entre les deux étant compté. Null tant
     * que la cadence n'est pas calée ou sans relevé.
     */
    @Synchronized
    fun detteUs(): Long? {
        if (periodeNs <= 0.0 || horlogeNs < 0) return null
        val dettes = images.filter { it.ecranNs >= horlogeNs - 1_000_000_000L }.map {
            positionUs + ((it.ecranNs - horlogeNs) / 1000.0 * vitesse).toLong() +
                (it.retireUs - retireHorlogeUs) - it.ptsUs
        }
        if (dettes.isEmpty()) return null
        return dettes.sorted()[dettes.size / 2]
    }

    private companion object {
        /** Images gardées : environ une minute à 60 images par seconde. */
        const val IMAGES = 3600
    }
}
