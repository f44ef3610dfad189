/*
 * Watches an ExoPlayer playing a film and, once per second on the main looper, decides whether
 * playback has frozen, been cut by rebuffering or stopped advancing. The loop runs suivrePause,
 * suivreImage and verifier in that order. Verifier feeds the player's readings to DecisionVod and,
 * on a failure, calls signaler, which posts a delayed recovery through surPanne or reports
 * surAbandon when no delay remains. The counter jeton is captured by each posted recovery, so
 * nouvelleOuverture and relanceVoulue silently cancel it. Call demarrer before anything else;
 * arreter removes every pending callback at once.
 */
package com.quavolix.app.lofavod

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.quavolix.app.lofavod.DecisionVod.Panne
import com.quavolix.app.moteur.DiagnosticImage
import com.quavolix.app.moteur.ReleveImages
import com.quavolix.app.surveillance.CompteurOctets
import com.quavolix.app.surveillance.ProfilFilm
import java.util.ArrayList

/**
 * Sentinelle VOD.
 *
 * Surveille la lecture d'un film : si elle se fige, se coupe ou n'avance plus, programme une
 * reprise. Elle PROPOSE le test de débit une fois, et ABANDONNE quand aucune reprise n'est plus
 * possible, en rendant la main via [surAbandon].
 *
 * Les décisions sont dans [DecisionVod] ; ici on câble le temps, la lecture du lecteur et
 * l'action de reprise.
 *
 * [surPanne] reçoit le type de panne. [derniereAttenteMs] donne le délai de la reprise en cours.
 */
class SentinelleVod(
    private var player: ExoPlayer,
    /** Reçoit le type de panne pour que le menu VOD recharge le fichier. */
    private val surPanne: (Panne) -> Unit,
    private val surAbandon: (Panne) -> Unit,
    /** Propose le test de débit — rend VRAI quand il est lancé. */
    private val surTestDebit: () -> Boolean,
    private val surAnnonce: (Int, Int) -> Unit,
    private val ligne: (String) -> Unit,
    /** Heure du dernier octet reçu (ms). Défaut : [CompteurOctets]. */
    private val dernierOctetMs: () -> Long = { CompteurOctets.dernierOctetMs() },
    /** Reçoit le texte du diagnostic quand l'image se fige. */
    private val surImageFigee: (String) -> Unit = { _ -> },
) {
    // The periodic loop and the delayed recoveries are both posted to this handler, so
    // removeCallbacksAndMessages(null) cancels both together.
    private val handler = Handler(Looper.getMainLooper())
    private val diagnosticImage = DiagnosticImage()
    // Latest frame reading taken by suivreImage; signaler appends its diagnostic line. It stays
    // null until the first tick.
    private var releveImage: DiagnosticImage.Releve? = null
    private var actif = false
    private var suspendu = false
    // Generation counter: a scheduled recovery runs only if this value is unchanged when its delay
    // expires.
    private var jeton = 0
    private var ouvertDepuis = 0L
    // Zero means no frame seen since the last opening; several decisions test exactly that.
    private var premiereImage = 0L
    private var dernierProgres = 0L
    /** Heure de la dernière reprise programmée. */
    private var derniereReprise = 0L
    // Recoveries scheduled so far. It is reset after long healthy playback, by relanceVoulue and
    // by demarrer, and lowered by one when a pause cancels a recovery.
    private var tentatives = 0
    /** Délai d'attente de la reprise en cours (ms). */
    var derniereAttenteMs = 0L
        private set
    // Set only from the return of surTestDebit, so a refused test can be proposed again on a later
    // tick.
    private var testPropose = false
    // Elapsed-realtime end of the post-seek grace window; zero when there is none.
    private var apresSautJusqua = 0L
    // True while a recovery is pending: verifier then does nothing and signaler reports the
    // failure as already handled.
    private var enAttente = false
    private var saineDepuis = 0L
    private var bufferingDepuis = 0L
    private var coupureComptee = false
    private var reserveBasseDepuis = 0L
    private var pauseDepuis = 0L
    private var dernierePauseMs = 0L
    private var dernierePauseFinMs = 0L
    // Timestamps of counted cuts, dropped after two minutes; their count feeds the bandwidth-test
    // decision.
    private val coupures = ArrayList<Long>()
    // Minus one guarantees that the first tick after an opening counts as progress.
    private var dernierePosition = -1L
    private var dernierTampon = -1L

    private val ecoute = object : Player.Listener {
        // Only the first event per opening is kept; the player starting to play counts as a first
        // frame too.
        override fun onRenderedFirstFrame() { if (premiereImage == 0L) premiereImage = SystemClock.elapsedRealtime() }
        override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying && premiereImage == 0L) premiereImage = SystemClock.elapsedRealtime() }
    }

    private val tour = object : Runnable {
        override fun run() {
            // Once arreter clears actif, a tick still queued ends here without reposting.
            if (!actif) return
            suivrePause(SystemClock.elapsedRealtime())
            suivreImage(SystemClock.elapsedRealtime())
            verifier()
            // Only one run stays queued, and none once verifier has called arreter.
            handler.removeCallbacks(this)
            if (actif) handler.postDelayed(this, PAS_MS)
        }
    }

    fun demarrer() {
        // The history is wiped first. The listener and loop are registered only when inactive, so
        // a second call does not start a second loop.
        remettreAZero()
        if (!actif) {
            actif = true
            player.addListener(ecoute)
            handler.postDelayed(tour, PAS_MS)
        }
        nouvelleOuverture()
    }

    /** Arrête la surveillance. */
    fun arreter() {
        actif = false
        handler.removeCallbacksAndMessages(null)   // tue TOUS les déclenchements (sentinelle comme reprise)
        player.removeListener(ecoute)
    }

    /** Remplace le lecteur surveillé, en déplaçant l'écoute si la surveillance est active. */
    fun changerLecteur(player: ExoPlayer) {
        // The listener is moved only while active, so a later demarrer does not register it twice.
        if (actif) this.player.removeListener(ecoute)
        this.player = player
        if (actif) player.addListener(ecoute)
    }

    /** Marque la fin d'un saut : les attentes qui suivent ne comptent pas comme pannes tout de suite. */
    fun apresSaut() {
        apresSautJusqua = DecisionVod.finApresSaut(SystemClock.elapsedRealtime())
        dernierProgres = SystemClock.elapsedRealtime()
        bufferingDepuis = 0L
    }

    // Starts tracking a new opening: bumping jeton drops any pending recovery, while tentatives
    // and coupures are kept across openings.
    fun nouvelleOuverture() {
        val now = SystemClock.elapsedRealtime()
        jeton++
        ouvertDepuis = now
        premiereImage = 0L
        dernierePosition = -1L
        dernierTampon = -1L
        dernierProgres = now
        saineDepuis = 0L
        bufferingDepuis = 0L
        coupureComptee = false
        reserveBasseDepuis = 0L
        enAttente = false
    }
    /** Suspend la vérification sans effacer l'historique ; la boucle continue de tourner. */
    fun suspendre() {
        suspendu = true
        // This also removes a pending recovery, then reposts the loop, so pause and frame tracking
        // continue while verifier returns early.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(tour, PAS_MS)
    }
    /** Reprend la surveillance. */
    fun reprendre() { suspendu = false; coupures.clear(); nouvelleOuverture() }
    /** Annonce qu'un arrêt/redémarrage est volontaire. */
    fun relanceVoulue() {
        tentatives = 0
        derniereReprise = 0L
        enAttente = false
        jeton++   // une reprise déjà planifiée ne doit pas surgir après la reconstruction voulue
    }
    fun repriseEnAttente(): Boolean = enAttente
    fun coupuresRecentes(): Int = coupures.size
    fun tentativesFaites(): Int = tentatives
    // Always true, so repriseEncorePossible always consults RegleRelanceVod.
    private val espacees: Boolean get() = true
    fun imageVue(): Boolean = premiereImage != 0L

    fun repriseEncorePossible(): Boolean =
        if (espacees) {
            RegleRelanceVod.INSTANCE.relancePossible(tentatives)
        } else {
            DecisionVod.attenteReprise(tentatives) != null
        }

    /** Formate une ligne sur la pause en cours, ou sur la dernière pause terminée. */
    fun lignePause2001(base: String): String {
        val now = SystemClock.elapsedRealtime()
        if (pauseDepuis != 0L) {
            // During a pause this passes the time spent paused so far. Otherwise it passes the
            // last pause's length and the time since it ended, or zero if no pause has ended.
            return DecisionVod.lignePause2001(base, true, now - pauseDepuis, 0L)
        }
        return DecisionVod.lignePause2001(
            base,
            false,
            dernierePauseMs,
            if (dernierePauseFinMs != 0L) now - dernierePauseFinMs else 0L,
        )
    }

    // Returns false only when no delay is available for the current attempt. Nothing is changed in
    // that case, and verifier then stops and calls surAbandon.
    fun signaler(panne: Panne, minPositionMs: Long? = null): Boolean {
        if (DecisionVod.panneDejaPriseEnCharge(enAttente)) return true
        val relanceEspacee = DecisionVod.relanceEspacee(panne, espacees)
        val delai = (if (relanceEspacee) {
            RegleRelanceVod.INSTANCE.delai(tentatives, minPositionMs)
        } else {
            DecisionVod.attenteReprise(tentatives)
        }) ?: return false
        val now = SystemClock.elapsedRealtime()
        val depuis = now - derniereReprise
        // A quick restart is considered only for a cut outside spaced retries, after a frame was
        // shown.
        val promptApresImage = !relanceEspacee &&
            panne == Panne.COUPURE &&
            premiereImage != 0L &&
            DecisionVod.reprisePrompte(now - premiereImage)

        // Hors relance espacée, le délai de base est ajusté par DecisionVod.
        val avecBackoff = if (!relanceEspacee) {
            DecisionVod.delaiAvantReprise(
                immediat = promptApresImage,
                tentatives = tentatives,
                delaiBaseMs = delai,
                pauseLongueMs = depuis,
                depuisPauseMs = now - ouvertDepuis,
            )
        } else {
            delai
        }

        // The counter is raised before logging, so the first recovery is reported as number 1.
        tentatives++
        derniereReprise = now
        derniereAttenteMs = avecBackoff
        enAttente = true
        ligne("Panne : ${panne.texte}, reprise n°$tentatives dans ${avecBackoff / 1000} s")
        releveImage?.let { ligne(diagnosticImage.ligne(it)) }
        if (!promptApresImage && !relanceEspacee) {
            // Receives the attempt number and the number of configured waits in ProfilFilm.
            surAnnonce(tentatives, ProfilFilm.attentesMs.size)
        }
        // DecisionVod decides whether this failure also counts as a cut, given the post-seek
        // window and whether suivreCoupures already counted it.
        if (DecisionVod.coupureAjoutee(panne, now, apresSautJusqua, coupureComptee)) coupures.add(now)
        // Captured now and compared when the delay expires.
        val apres = this.jeton
        // La reprise n'a lieu que si aucune nouvelle ouverture ni relance voulue n'est intervenue.
        handler.postDelayed({
            if (actif && enAttente && apres == jeton) repriseProgrammee(panne)
        }, avecBackoff)
        return true
    }

    /** Lance la reprise, sauf si une pause a été demandée pendant l'attente. */
    private fun repriseProgrammee(panne: Panne) {
        // When the pause does not cancel it, surPanne runs and enAttente stays true, so verifier
        // stays idle until nouvelleOuverture or relanceVoulue clears it.
        if (!DecisionVod.pauseAnnuleReprise(player.getPlayWhenReady())) {
            surPanne(panne)
            return
        }
        enAttente = false
        // A cancelled recovery gives back its attempt, so it does not use up the retry budget.
        if (tentatives > 0) tentatives--
        ligne("Reprise annulée : pause demandée pendant l'attente")
    }

    /**
     * Propose le test de débit une seule fois, si [DecisionVod] le juge nécessaire.
     * True si le test vient d'être lancé.
     */
    private fun proposerTest(now: Long, aDecode: Boolean): Boolean {
        if (testPropose || !aDecode) return false
        // Startup time counts only before the first frame. Buffering time counts only outside the
        // post-seek window.
        val demarrage = if (premiereImage == 0L) now - ouvertDepuis else 0L
        val attente = if (bufferingDepuis == 0L || apresSautJusqua > now) {
            0L
        } else {
            now - bufferingDepuis
        }
        if (!DecisionVod.testDebitNecessaire(coupures.size, demarrage, attente)) {
            return false
        }
        // The result is kept only if the test actually started.
        testPropose = surTestDebit()
        return testPropose
    }

    /** Efface l'historique de la sentinelle. */
    private fun remettreAZero() {
        tentatives = 0; derniereReprise = 0L; saineDepuis = 0L
        // apresSautJusqua is zeroed as well, so a grace window from the previous film does not
        // carry over.
        coupures.clear(); testPropose = false; apresSautJusqua = 0L
        pauseDepuis = 0L
        dernierePauseMs = 0L
        dernierePauseFinMs = 0L
        suspendu = false
    }

    /**
     * Compte une coupure quand le chargement dure au moins 3 s après la première image, et
     * oublie les coupures de plus de 2 min.
     */
    private fun suivreCoupures(now: Long, enChargement: Boolean) {
        // Buffering is timed only after the first frame. Any non-buffering tick resets the start
        // and allows a new cut to be counted.
        val debut = if (enChargement && premiereImage != 0L) {
            if (bufferingDepuis == 0L) bufferingDepuis = now
            bufferingDepuis
        } else {
            bufferingDepuis = 0L
            coupureComptee = false
            0L
        }
        // For example, buffering first seen at t=10000 is counted at the tick where now reaches
        // 13000, and only once per buffering spell.
        if (debut != 0L && !coupureComptee && now - debut >= 3000L &&
            DecisionVod.coupureCompte(debut, apresSautJusqua)
        ) {
            coupures.add(now)
            coupureComptee = true
        }
        // Cuts older than 120 s are dropped on every tick, whether or not one was just added.
        coupures.removeAll { now - it > 120000L }
    }

    private fun suivrePause(now: Long) {
        val playWhenReady = player.getPlayWhenReady()
        when {
            // Detection resolution is one tick. Paused at t=5000 and resumed by the tick at
            // t=12000 gives dernierePauseMs = 7000.
            !playWhenReady && pauseDepuis == 0L -> pauseDepuis = now
            playWhenReady && pauseDepuis != 0L -> {
                dernierePauseMs = now - pauseDepuis
                dernierePauseFinMs = now
                pauseDepuis = 0L
            }
        }
    }

    private fun suivreImage(now: Long) {
        // The third argument is how many milliseconds are buffered ahead of the playhead.
        val releve = ReleveImages.INSTANCE.releve(
            player,
            now,
            player.getBufferedPosition() - player.getCurrentPosition(),
        )
        releveImage = releve
        // A reading that produces an event goes both to the log line and to surImageFigee.
        diagnosticImage.noter(releve)?.let { evenement ->
            val texte = DiagnosticImage.texte(evenement)
            ligne(texte)
            surImageFigee(texte)
        }
    }

    private fun verifier() {
        // Also skipped after suspendre, even though the loop keeps running.
        if (suspendu || enAttente) return
        val now = SystemClock.elapsedRealtime()
        val etat = player.getPlaybackState()
        val position = player.getCurrentPosition()
        val tampon = player.getBufferedPosition()
        // Lecture demandée, lecteur en chargement ou prêt.
        val voulueEnLecture = player.getPlayWhenReady() &&
            (etat == Player.STATE_BUFFERING || etat == Player.STATE_READY)
        // A moving playhead counts as progress, and so does buffer growth over 500 ms. With a
        // previous maximum of 10000, a buffer of 10400 does not count but 10600 does.
        val progressionRealisee = position != dernierePosition ||
            tampon > dernierTampon + 500L
        dernierProgres = DecisionVod.progresRetenu(
            finPlanifiee = dernierProgres,
            progresActuel = now,
            reprisePlanifiee = voulueEnLecture,
            pauseTerminee = progressionRealisee,
        )
        dernierePosition = position
        // Keeping the maximum means a buffer that shrinks after a seek does not lower the growth
        // threshold.
        dernierTampon = maxOf(dernierTampon, tampon)
        // Sans format vidéo, l'état prêt tient lieu de première image.
        if (etat == Player.STATE_READY) {
            // Audio-only or not-yet-known video lets the ready state stand in for a first frame.
            if (player.getVideoFormat() == null && premiereImage == 0L) premiereImage = now
        }
        suivreCoupures(now, etat == Player.STATE_BUFFERING && voulueEnLecture)
        reserveBasseDepuis = DecisionVod.reserveBasseDepuis(
            depuisMs = reserveBasseDepuis,
            maintenantMs = now,
            tamponMs = (tampon - position).coerceAtLeast(0L),
            chargement = voulueEnLecture,
            veutLire = premiereImage != 0L,
            premiereImageMs = apresSautJusqua,
        )

        // When the bandwidth test has just been started, this tick raises no failure.
        if (proposerTest(now, voulueEnLecture)) return

        val panne = DecisionVod.evaluer(
            DecisionVod.Etat(
                maintenantMs = now,
                veutLire = voulueEnLecture,
                chargement = etat == Player.STATE_BUFFERING,
                ouvertDepuisMs = ouvertDepuis,
                premiereImageMs = premiereImage,
                dernierProgresMs = dernierProgres,
                apresSautJusquaMs = apresSautJusqua,
                dernierOctetMs = dernierOctetMs(),
                reserveBasseDepuisMs = reserveBasseDepuis,
            ),
        )
        if (panne == null) {
            // Une lecture saine assez longtemps remet le compteur de tentatives à zéro.
            if (DecisionVod.lectureSaine(
                    voulueEnLecture,
                    etat == Player.STATE_READY,
                    premiereImage != 0L,
                    reserveBasseDepuis != 0L,
                )
            ) {
                // The healthy streak must last DecisionVod.sainMs() without interruption before
                // the attempt count returns to zero.
                if (saineDepuis == 0L) saineDepuis = now
                if (now - saineDepuis >= DecisionVod.sainMs()) {
                    tentatives = 0
                    saineDepuis = 0L
                }
            } else if (!voulueEnLecture || reserveBasseDepuis != 0L) {
                saineDepuis = 0L
            }
            return
        }
        saineDepuis = 0L
        // When no recovery can be scheduled, everything is stopped before control is handed back.
        if (!signaler(panne)) {
            arreter()
            surAbandon(panne)
        }
    }

    private companion object {
        /** Période de la boucle de vérification (ms). */
        const val PAS_MS = 1000L
    }
}
