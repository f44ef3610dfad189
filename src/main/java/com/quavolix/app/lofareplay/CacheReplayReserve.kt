/*
 * Retry loop that waits and then reconnects for as long as no stop is requested, the player is
 * active and a reserve restart is pending. Each round asks ReserveLofa for the delay of this
 * attempt. It fails through echouer when there is no delay or when the reserve drops below the
 * threshold. Otherwise it calls reconnecter and logs the result.
 */
package com.quavolix.app.lofareplay

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * La reprise sur la réserve : on attend le délai prévu pour l'essai tant que la réserve
 * reste suffisante, puis une nouvelle connexion reprend la lecture. Rend le flux obtenu,
 * ou null si la reprise est abandonnée.
 */
internal fun repartirSurReserve(replay: CacheReplay): FluxReseau? {
    replay.fluxCourant = null
    var essai = 0
    while (!replay.arretDemande && replay.lecteurActif()) {
        // Sans relance demandée, il n'y a rien à reprendre.
        val cause = replay.relanceReserve ?: return null
        val attente = ReserveLofa.attenteAvantEssai(
            essaisFaits = essai,
            reserveS = replay.reserveTotaleS(),
            suffisanteDeS = replay.cfg.seuilReserveS,
            attentesMs = replay.cfg.attentesReserveMs
        )
        if (attente == null) {
            replay.echouer("$cause : la réserve est sous ${replay.cfg.seuilReserveS.toInt()} s")
            return null
        }
        // The request is cleared before waiting, so after a failed reconnection the loop continues
        // only if relanceReserve has been set again.
        replay.relanceReserve = null
        // Attente par pas de 250 ms, interrompue dès que la réserve n'est plus suffisante.
        var restant = attente
        while (restant > 0 && !replay.arretDemande && replay.lecteurActif()) {
            // Sleeping in steps of at most 250 ms, so that 1 000 ms takes four steps, lets a stop
            // or a low reserve end the wait early.
            val pas = minOf(restant, 250L)
            replay.dormir(pas)
            restant -= pas
            if (!ReserveLofa.suffisante(replay.reserveTotaleS(), replay.cfg.seuilReserveS)) break
        }
        if (replay.arretDemande || !replay.lecteurActif()) return null
        val reserveS = replay.reserveTotaleS()
        if (!ReserveLofa.suffisante(reserveS, replay.cfg.seuilReserveS)) {
            replay.echouer(
                "$cause : la réserve est tombée à ${reserveS.toInt()} s, le gardien reprend la main"
            )
            return null
        }
        // essai is 0 when the first delay is computed, but 1 in the first reconnection reason and
        // log line.
        essai++
        val tenteeLe = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
        val flux = replay.reconnecter(null, raison = "reprise sur la réserve n°$essai",
            pourDuree = false)
        replay.journal("Replay : cache : reprise sur la réserve, essai n°$essai à $tenteeLe · réserve restante ${reserveS.toInt()} s · résultat : ${flux?.let { "réussi" } ?: replay.dernierResultat}")
        if (flux != null) return flux
        if (replay.relanceReserve == null) return null
    }
    return null
}
