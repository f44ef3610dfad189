/*
 * Runs a 2 s Runnable on the main looper that compares CompteurOctets.total() with the previous
 * reading to log changes in the provider connection. Every fifth tick it also logs the buffer,
 * throughput, cache text and position. demarrer opens JournalReplay and resets all counters before
 * the first tick. arreter stops the loop, writes the BILAN line, copies the last BILAN found in
 * the history to ActivityLog and closes the journal. The actif flag stops a tick that is already
 * queued.
 */
package com.quavolix.app.lofareplay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ExoPlayerImpl

import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.surveillance.CompteurOctets


/**
 * Le chronomètre d'une lecture Replay. Toutes les 2 s, il relève la variation du compteur
 * d'octets, seul signal qui dit si la lecture est alimentée ; toutes les cinq périodes, il
 * écrit aussi l'état du lecteur au [JournalReplay].
 * Actif seulement entre [demarrer] et [arreter].
 */
class ChronoLofa(
    private val activity: Activity,
    private val player: ExoPlayer,
    private val horloge: HorlogeLofa,
    private val cache: () -> String
) {
    private val handler = Handler(Looper.getMainLooper())
    private var actif = false
    private var octets = 0L
    private var instantMs = 0L
    private var tic = 0

    // Suivi de la connexion au fournisseur : octets au relevé précédent, début de l'absence
    // de données, et dernier état annoncé.
    private var octetsDeuxSecondes = 0L
    private var sansDonneesDepuisMs = 0L
    /**
     * Null until the first tick, so that tick always logs the connection state.
     */
    private var connexionActive: Boolean? = null

    fun demarrer(enTete: String) {
        JournalReplay.demarrer(enTete)
        actif = true
        octets = CompteurOctets.total()
        octetsDeuxSecondes = octets
        instantMs = 0L  // pas de débit au premier relevé.
        tic = 0
        connexionActive = null
        // Removing any pending tour first keeps a second demarrer from running two loops.
        handler.removeCallbacks(tour)
        handler.postDelayed(tour, 2_000L)
    }

    /** Une ligne de bilan, puis son enregistrement et la clôture du journal. */
    fun arreter(bilan: String) {
        actif = false
        handler.removeCallbacks(tour)
        val journal = JournalReplay
        // Without an open journal there is nothing to write or close.
        if (!journal.actif) return
        ligne("BILAN : $bilan")
        // Le dernier bilan du journal va au journal d'activité.
        val bilanCsv = journal.historique(MAX_BILAN).lastOrNull { it.startsWith("BILAN") }
        // A failure in ActivityLog is only noted in Erreurs, so the journal is still closed.
        bilanCsv?.let { runCatching { ActivityLog(activity).record(ActivityLog.Event.REPLAY_CHRONO, it) }.onFailure { Erreurs.noter("lofareplay", "écrire le bilan du replay", it) } }
        journal.arreter()
    }

    /** Une ligne indépendante du relevé de période. */
    fun ligne(message: String) = JournalReplay.ligne(MarqueSuivi.INSTANCE.pour(message))

    /**
     * Le relevé périodique : l'état de la connexion à chaque tour, l'état du lecteur tous
     * les cinq tours.
     */
    private val tour = object : Runnable {
        override fun run() {
            if (!actif) return
            val maintenant = SystemClock.elapsedRealtime()
            val total = CompteurOctets.total()
            val active = total > octetsDeuxSecondes
            octetsDeuxSecondes = total
            if (active != connexionActive) {
                connexionActive = active
                // A silence is timed from the tick that first saw no new bytes.
                sansDonneesDepuisMs = if (active) 0L else maintenant
                ligne("CONNEXION FOURNISSEUR : " +
                    (if (active) "ACTIVE : des données arrivent" else "INACTIVE : aucune donnée depuis 2 s") +
                    " (${cache()})")
            } else if (!active && tic % 5 == 0) {
                ligne("CONNEXION FOURNISSEUR : toujours INACTIVE depuis ${(maintenant - sansDonneesDepuisMs) / 1_000} s (${cache()})")
            }
            // Incremented after the connection check, so the state line comes on the 5th, 10th and
            // later ticks, that is every 10 s after demarrer.
            tic++
            // L'état du lecteur, toutes les cinq périodes.
            if (tic % 5 == 0) {
                // Bytes times 8 divided by milliseconds gives kbit/s: 2 500 000 bytes in 10 000 ms
                // is 2 000 kbit/s. The first state line has instantMs at 0, reports 0 and only
                // sets the reference point.
                val recu = when {
                    instantMs <= 0L || maintenant <= instantMs -> 0L
                    else -> (total - octets) * 8L / (maintenant - instantMs)
                }
                octets = total
                instantMs = maintenant
                // Milliseconds buffered ahead of the play position, shown in seconds and never
                // negative.
                val tampon = (horloge.tampon() - horloge.position()).coerceAtLeast(0L)
                val pause = if ((player as ExoPlayerImpl).getPlayWhenReady()) "" else " (à l'arrêt)"
                val etat = "lecteur ${tampon / 1_000} s$pause · reçu $recu kbit/s · ${cache()} · position ${JournalReplay.minutesSecondes(horloge.position())}"
                ligne(if (EtapesReplay.etatEcrit(tic)) "ÉTAT : $etat" else "relevé : $etat")
            }
            handler.postDelayed(this, 2_000)
        }
    }

    private companion object {
        // Nombre de lignes d'historique parcourues pour retrouver le bilan.
        const val MAX_BILAN = 1_000
    }
}
