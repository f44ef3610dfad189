/*
 * Builds log lines about the on-disk cache around a pause. debut describes the moment playback
 * pauses and fin describes the resume, each working from a ReleveCache snapshot. fin passes the
 * snapshot taken at pause and the one taken at resume to comportement, and etat renders a single
 * snapshot as text. A null snapshot means there is no disk cache and is reported in words instead
 * of failing.
 */
package com.quavolix.app.lofareplay

import java.util.Locale

// Suivi du cache pendant la pause, et de son comportement a la reprise.
object SuiviPause {

    enum class EtatCache {
        ABANDON,       // cache abandonne
        FIN,           // fin de flux atteinte
        RECONNEXION,   // une reconnexion est en cours
        PLEIN,         // anneau plein : le cache attend la lecture
        RALENTI,       // connexion active, lecture ralentie
        SILENCE,       // silence du fournisseur
        RECOIT,        // le cache recoit
    }

    // Une photo du cache
    data class ReleveCache(
        val avanceS: Double?,      // secondes d'avance, null si inconnue
        val etat: EtatCache,
        val reconnexions: Int,     // compteur cumule de reconnexions
        val minuteRouverte: Long,  // instant (ms) de la reouverture, negatif sinon
    )

    /**
     * Uses Locale.ROOT so the number format never follows the device locale; an unknown advance
     * (null) is written out in words instead of being shown as zero.
     */
    private fun etat(c: ReleveCache?): String {
        if (c == null) return "absent"
        val avance = c.avanceS?.let { "%.0f s d'avance".format(Locale.ROOT, it) }
            ?: "avance inconnue"
        val situation = when (c.etat) {
            EtatCache.ABANDON -> "abandonné"
            EtatCache.FIN -> "fin du flux"
            EtatCache.RECONNEXION -> "reconnexion en cours"
            EtatCache.PLEIN -> "anneau plein"
            EtatCache.RALENTI -> "connexion active, lecture ralentie"
            EtatCache.SILENCE -> "silence du fournisseur"
            EtatCache.RECOIT -> "reçoit"
        }
        return "$situation, $avance"
    }

    // Une phrase sur le comportement observe entre deux releves bornant
    // une pause ; par ordre : reconnexion, arret du cache, reserve gagnee.
    fun comportement(depart: ReleveCache?, arrivee: ReleveCache?): String {
        if (depart == null || arrivee == null) return "sans cache sur disque"
        // A rise in the cumulative counter takes precedence over the final state: a minuteRouverte
        // of 150000 ms gives minute 2, and a rise of 2 adds the plural suffixes.
        if (arrivee.reconnexions > depart.reconnexions) {
            val ou = if (arrivee.minuteRouverte >= 0)
                " à la minute ${arrivee.minuteRouverte / 60000L}" else ""
            val nb = arrivee.reconnexions - depart.reconnexions
            return "rouvert$ou ($nb reconnexion${if (nb > 1) "s" else ""} cachée${if (nb > 1) "s" else ""})"
        }
        when (arrivee.etat) {
            EtatCache.ABANDON -> return "coupé (abandon du cache)"
            EtatCache.FIN -> return "terminé (le fournisseur avait fini l'enregistrement)"
            EtatCache.RECONNEXION -> return "coupé, reconnexion en cours"
            EtatCache.PLEIN -> return "arrêté volontairement (anneau plein, il attendait la lecture)"
            else -> Unit
        }
        // A missing advance counts as 0. Going from 30 s to 42 s gives +12; a gain of 1 s or less,
        // or a loss, falls through to describing the arrival snapshot.
        val gagne = (arrivee.avanceS ?: 0.0) - (depart.avanceS ?: 0.0)
        return if (gagne > 1.0)
            "continue (+${"%.0f".format(Locale.ROOT, gagne)} s sur le disque)"
        else "continue sans rien gagner (${etat(arrivee)})"
    }

    /**
     * A negative reserve is shown as 0 s, and the division truncates, so 12999 ms shows as 12 s.
     */
    fun debut(position: Long, reserve: Long, releve: ReleveCache?): String =
        "SUIVI PAUSE : position ${JournalReplay.minutesSecondes(position)} · " +
            "réserve ${reserve.coerceAtLeast(0) / 1000} s · cache ${etat(releve)}"

    fun fin(pauseMs: Long, position: Long, entree: ReleveCache?, sortie: ReleveCache?): String =
        "SUIVI LECTURE après pause de ${pauseMs / 1000} s : position " +
            "${JournalReplay.minutesSecondes(position)} · cache sur disque pendant la pause : " +
            comportement(entree, sortie)
}
