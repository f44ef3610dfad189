/*
 * Pure time rules for archived programmes, all in milliseconds. moment places a programme against
 * the current time, joursRestants counts whole days of archive left, and dernieres keeps a short
 * list with the newest entry first.
 */
package com.quavolix.app.recherche

import com.quavolix.app.epg.RegleArchive
import java.util.Locale
import java.util.regex.Pattern

/**
 * Règles pures d'une émission d'archive.
 */
object RegleEmission {

    const val MAX_DERNIERES = 6
    private const val JOUR_MS = 86_400_000L

    enum class Moment { EN_DIRECT, A_VENIR, REPLAY }

    /**
     * Où place-t-on maintenant l'émission qui va de [debut] à [fin] ?
     *
     * Un programme déjà terminé sans fenêtre d'archive vaut `null`.
     */
    fun moment(
        debut: Long,
        fin: Long,
        maintenant: Long,
        tvArchive: Int?,
    ): Moment? = when {
        fin <= debut -> null
        // The end is exclusive: with debut 100 and fin 200, maintenant 150 is live, while
        // maintenant 200 falls through to the archive check.
        debut <= maintenant && maintenant < fin -> Moment.EN_DIRECT
        debut > maintenant -> Moment.A_VENIR
        RegleArchive.revoyable(debut, fin, tvArchive, maintenant) -> Moment.REPLAY
        else -> null
    }

    /**
     * Combien il reste de jours où lancer ce programme.
     *
     * Compté à partir de la fin du programme. Clampé à 0.
     */
    fun joursRestants(fin: Long, maintenant: Long, tvArchive: Int): Int =
        (tvArchive - ((maintenant - fin).coerceAtLeast(0) / JOUR_MS).toInt()).coerceAtLeast(0)

    /**
     * [nouvelle] en tête, sans doublon, sur [max] entrées.
     *
     * Comparé **normalisé et sans casse** : espaces repliés, casse ignorée.
     */
    fun dernieres(accumulees: List<String>, nouvelle: String, max: Int = MAX_DERNIERES): List<String> {
        val sep = Pattern.compile("\\s+")
        fun cle(s: String): String = sep.matcher(s.trim()).replaceAll(" ").lowercase(Locale.ROOT)
        val reprise = sep.matcher(nouvelle.trim()).replaceAll(" ")
        // A blank entry adds nothing and only truncates the list.
        if (reprise.isEmpty()) return accumulees.take(max)
        val nettoye = reprise.lowercase(Locale.ROOT)
        // Example: with accumulees ["Les  Infos", "sport"] and nouvelle " les infos ", the old
        // entry has the same key and is dropped, giving ["les infos", "sport"].
        val garde = accumulees.filter { cle(it) != nettoye }
        return (listOf(reprise) + garde).take(max)
    }
}
