/*
 * The journal of one VOD playback: the synchro mode, the cadence line, the skip records and the
 * incidents, relaunches and end notes written while the film plays. lignes gives them in order.
 */
package com.quavolix.app.vod.player

import com.quavolix.app.playback.RelevesSauts

class PlaybackJournal {
    private val lignes = mutableListOf<String>()
    private var coupures = 0

    val sauts = RelevesSauts()
    var synchro: String? = null
    var cadence: String? = null
    var imagesMesurees = false

    fun lignes(): List<String> = synchronized(lignes) { lignes.toList() }

    fun interruptions(): Int = coupures

    fun noter(ligne: String) { synchronized(lignes) { lignes += ligne } }

    fun precision(ligne: String) = noter(ligne)

    fun suiviSiRepartie(ligne: String) = noter(ligne)

    fun noteNext(ligne: String) = noter(ligne)

    fun incident(ligne: String) {
        coupures++
        noter(ligne)
    }

    fun relanceFaite(texte: String, type: String, attenteMs: Long) = noter("Relance $type : $texte ($attenteMs ms)")

    fun finSansReprise(texte: String, type: String, fin: String?) =
        noter("Fin sans reprise $type : $texte" + (fin?.let { " · $it" } ?: ""))
}
