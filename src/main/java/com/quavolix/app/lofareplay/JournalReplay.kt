/*
 * The replay session journal: demarrer opens it with a header line, ligne adds a line while it is
 * open, historique gives back the last lines and arreter closes it. The lines are kept
 * in memory only, at most MAX_LIGNES of them.
 */
package com.quavolix.app.lofareplay

import java.util.ArrayDeque
import java.util.Locale

/** Journal de la séance de replay en cours. */
object JournalReplay {
    private const val MAX_LIGNES = 500

    private val lignes: ArrayDeque<String> by lazy { creer() }

    @Volatile
    var actif = false
        private set

    @JvmStatic
    fun creer(): ArrayDeque<String> = ArrayDeque()

    @Synchronized
    fun demarrer(enTete: String) {
        lignes.clear()
        actif = true
        ajouter(enTete)
    }

    @Synchronized
    fun ligne(message: String) {
        if (actif) ajouter(message)
    }

    /** Les [max] dernières lignes, de la plus ancienne à la plus récente. */
    @Synchronized
    fun historique(max: Int): List<String> = lignes.toList().takeLast(max)

    @Synchronized
    fun arreter() {
        actif = false
    }

    /** Une durée en « m:ss », par exemple 83 000 ms donne 1:23. */
    fun minutesSecondes(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }

    private fun ajouter(ligne: String) {
        if (lignes.size >= MAX_LIGNES) lignes.removeFirst()
        lignes.addLast(ligne)
    }
}
