package com.quavolix.app.lofareplay

import com.quavolix.app.vod.player.JournalText

/**
 * Regroupe des sauts rapprochés en une seule ouverture, à la cible retenue.
 */
object SautsGroupes {

    /** Calme court, en millisecondes. */
    const val CALME_MS = 1000L

    /** Calme long, quand on regroupe une rafale d'appuis. */
    const val CALME_RAFALE_MS = 2000L

    /**
     * Le calme à attendre avant d'ouvrir la cible : long si l'on sait regrouper et
     * qu'il y a au moins deux appuis (ou qu'on est en rendu), court sinon.
     */
    fun calmeMs(appuis: Int, enRendu: Boolean, saitRegrouper: Boolean = true): Long =
        if (saitRegrouper && (appuis >= 2 || enRendu)) CALME_RAFALE_MS else CALME_MS

    /** La cible d'un tir groupé : la dernière demandée, null s'il n'y en a aucune. */
    fun cible(cibles: List<Long>): Long? = cibles.lastOrNull()

    /** La ligne du journal d'un regroupement. */
    fun ligne(tirsCollapses: Int, fetchDeCible: Long): String =
        "SAUTS REGROUPÉS : $tirsCollapses appui(s), une seule ouverture à ${JournalText.duration(fetchDeCible)}"
}
