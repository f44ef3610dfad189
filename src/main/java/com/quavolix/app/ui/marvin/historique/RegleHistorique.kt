/*
 * The rules of the Marvin history page: which filter keeps which rows, which action the main
 * button offers, how far along a title is, how rows fall into days, and the season and episode
 * read from an episode label such as "S01 E04 — Titre".
 */
package com.quavolix.app.ui.marvin.historique

import java.util.Calendar
import java.util.TimeZone

/**
 * Règles de l'historique Marvin.
 */
object RegleHistorique {

    /** Les filtres, dans l'ordre des boutons de la barre. */
    enum class Filtre { TOUT, TV, REPLAY, FILMS, SERIES }

    /** La sorte d'une ligne. */
    enum class Type { TV, REPLAY, FILM, SERIE }

    /** L'action du bouton principal. */
    enum class Bouton { REPRENDRE, REGARDER, REVOIR }

    /** Le titre d'un groupe de jour. */
    enum class Jour { AUJOURDHUI, HIER, DATE }

    /**
     * Où en est un titre : minutes restantes quand il est entamé, terminé s'il a été vu, et la part
     * regardée pour la barre.
     */
    data class Avancement(val minutesRestantes: Int?, val termine: Boolean, val fraction: Float?)

    /** Les lignes d'un jour, le jour commençant à debutJour. */
    data class Groupe<T>(val jour: Jour, val debutJour: Long, val lignes: List<T>)

    private val CODE = Regex("S(\\d+)\\s*[\u00b7._ -]*\\s*E(\\d+)")

    fun bouton(type: Type, positionMs: Long, vu: Boolean): Bouton = when {
        type == Type.TV -> Bouton.REGARDER
        vu -> Bouton.REVOIR
        positionMs > 0L -> Bouton.REPRENDRE
        else -> Bouton.REGARDER
    }

    fun avancement(positionMs: Long, dureeMs: Long, vu: Boolean): Avancement {
        if (vu) return Avancement(null, true, null)
        if (positionMs <= 0L || dureeMs <= 0L || positionMs >= dureeMs) return Avancement(null, false, null)
        // Arrondi à la minute supérieure, au moins une minute.
        val minutes = ((dureeMs - positionMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
        return Avancement(minutes, false, positionMs.toFloat() / dureeMs)
    }

    fun <T> filtrer(lignes: List<T>, filtre: Filtre, type: (T) -> Type): List<T> = when (filtre) {
        Filtre.TOUT -> lignes
        Filtre.TV -> lignes.filter { type(it) == Type.TV }
        Filtre.REPLAY -> lignes.filter { type(it) == Type.REPLAY }
        Filtre.FILMS -> lignes.filter { type(it) == Type.FILM }
        Filtre.SERIES -> lignes.filter { type(it) == Type.SERIE }
    }

    /** Groupe les lignes par jour, du plus récent au plus ancien. */
    fun <T> parJour(lignes: List<T>, maintenant: Long, zone: TimeZone, date: (T) -> Long): List<Groupe<T>> {
        val aujourdhui = debutJour(maintenant, zone)
        val hier = Calendar.getInstance(zone).apply {
            timeInMillis = aujourdhui
            add(Calendar.DAY_OF_MONTH, -1)
        }.timeInMillis
        return lignes.sortedByDescending(date)
            .groupBy { debutJour(date(it), zone) }
            .map { (debut, dujour) ->
                val jour = when (debut) {
                    aujourdhui -> Jour.AUJOURDHUI
                    hier -> Jour.HIER
                    else -> Jour.DATE
                }
                Groupe(jour, debut, dujour)
            }
    }

    /** La saison et l'épisode d'un libellé « S01 E04 — … », ou null sans code. */
    fun episode(libelle: String?): Pair<Int, Int>? {
        val code = libelle?.let { CODE.find(it) } ?: return null
        val saison = code.groupValues[1].toIntOrNull() ?: return null
        val episode = code.groupValues[2].toIntOrNull() ?: return null
        return Pair(saison, episode)
    }

    private fun debutJour(instant: Long, zone: TimeZone): Long = Calendar.getInstance(zone).apply {
        timeInMillis = instant
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
