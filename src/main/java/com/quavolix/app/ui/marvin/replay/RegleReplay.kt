/*
 * Pure functions for the replay screens. They decide when a replay counts as watched, give lengths
 * in minutes and days left, and sort a day offset into today, yesterday or another day. They work
 * out calendar-day bounds in a time zone and decide when to load the next batch of rows. All
 * results depend only on the arguments.
 */
package com.quavolix.app.ui.marvin.replay

import java.util.Calendar
import java.util.TimeZone

/** Calculs sans état des écrans de replay : seuils de visionnage, jours et paquets à charger. */
object RegleReplay {

    private const val SEUIL_VU_MS = 5 * 60_000L
    private const val MINUTE_MS = 60_000L
    private const val JOUR_MS = 86_400_000L

    const val PAQUET = 10

    /** Nombre de rangées avant la fin qui déclenche la lecture du paquet suivant. */
    private const val AVANCE_RANGEES = 2

    /** Vue dès que la position atteint la moitié de la durée, ce seuil étant borné entre une et cinq minutes. */
    fun compteCommeVue(positionMs: Long, longueurMs: Long): Boolean {
        if (positionMs <= 0) return false
        // A 4-minute replay needs 2 minutes. A 20-minute replay is capped at 5 minutes. A 1-minute
        // replay is raised to 1 minute, so it needs the whole length.
        return positionMs >= minOf(SEUIL_VU_MS, maxOf(MINUTE_MS, longueurMs / 2))
    }

    /** Durée en minutes entières, au moins une. */
    fun dureeMinutes(debutMs: Long, finMs: Long): Int =
        ((finMs - debutMs) / MINUTE_MS).toInt().coerceAtLeast(1)

    /**
     * Jours entiers restant avant l'échéance : [entierement] plus [conservationDepuisJours]
     * jours (au moins un), jamais négatif.
     */
    fun joursRestants(entierement: Long, conservationDepuisJours: Int, maintenant: Long): Int =
        (((entierement + JOUR_MS * maxOf(1, conservationDepuisJours)) - maintenant) / JOUR_MS)
            .coerceAtLeast(0).toInt()

    /** Le premier nombre de la liste (1 à défaut), borné entre 1 et [joursMax] + 1. */
    fun nombreJours(heures: List<Int>, joursMax: Int): Int =
        (heures.firstOrNull() ?: 1).coerceIn(1, joursMax + 1)

    enum class Jour { AUJOURDHUI, HIER, AUTRE }

    /**
     * Negative offsets also fall into AUTRE.
     */
    fun jour(ecart: Int): Jour = when (ecart) {
        0 -> Jour.AUJOURDHUI
        1 -> Jour.HIER
        else -> Jour.AUTRE
    }

    /** Vrai quand un paquet suivant est disponible et que l'index approche de la fin. */
    fun lirePaquetSuivant(indexJourDigne: Int, nombreJours: Int, suiteDisponible: Boolean): Boolean =
        suiteDisponible && indexJourDigne >= nombreJours - AVANCE_RANGEES

    /** Minuit du jour de [instantMs], reculé de [decalageJours] jours. */
    fun debutJour(instantMs: Long, decalageJours: Int, fuseau: TimeZone = TimeZone.getDefault()): Long =
        Calendar.getInstance(fuseau).apply {
            timeInMillis = instantMs
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // Calendar moves by calendar days, so days with a clock change stay whole, unlike
            // subtracting JOUR_MS. A negative offset moves forward.
            add(Calendar.DAY_OF_YEAR, -decalageJours)
        }.timeInMillis

    /**
     * De combien de jours calendaires [instantMs] est dans le passé par rapport à
     * [maintenantMs], dans le même [fuseau] ; plafonné à 400.
     */
    fun decalageJour(instantMs: Long, maintenantMs: Long, fuseau: TimeZone = TimeZone.getDefault()): Int {
        var ecart = 0
        // For example, an instant yesterday at 23:00 while now is today at 10:00 is before today's
        // midnight, so ecart becomes 1. It is not before yesterday's midnight, so the loop stops
        // at 1. Future instants give 0.
        while (instantMs < debutJour(maintenantMs, ecart, fuseau) && ecart < 400) ecart++
        return ecart
    }

    /** Du début du jour décalé jusqu'au début du jour suivant, exclu. */
    fun plageJour(maintenantMs: Long, decalageJours: Int, fuseau: TimeZone = TimeZone.getDefault()): LongRange {
        val debut = debutJour(maintenantMs, decalageJours, fuseau)
        // Offset minus one is the following midnight, so offset 0 covers today up to tomorrow's
        // midnight, excluded.
        return debut until debutJour(maintenantMs, decalageJours - 1, fuseau)
    }
}
