/*
 * Runs a connection test from inside the fullscreen VOD player and then resumes playback. lancer
 * reads the current position and quality, stops the engine, shows EcranTestDebit in a modal panel
 * and starts TestDebit. When the result arrives, RegleDebit.decider chooses between a lower
 * quality and the current one, and TexteDebit explains the choice. Three paths end the test: finir
 * runs after the decision, the modal close handler cancels and resumes, and fermer cancels without
 * resuming. All three clear annuler, ecranTest and enCours so that a later lancer starts from a
 * clean state.
 */
package com.quavolix.app.lofavod

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import com.quavolix.app.i18n.Tr
import com.quavolix.app.testdebit.EcranTestDebit
import com.quavolix.app.testdebit.RegleDebit
import com.quavolix.app.testdebit.TestDebit
import com.quavolix.app.testdebit.TexteDebit
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine
import com.quavolix.app.vod.player.choiceButton
import com.quavolix.app.vod.player.closeModal
import com.quavolix.app.vod.player.modalPanel
import com.quavolix.app.vod.player.openModal
import com.quavolix.app.vod.player.showControls
import androidx.media3.exoplayer.ExoPlayerImpl

/**
 * Test de la connexion VOD : affiche EcranTestDebit dans un panneau du lecteur, applique la
 * décision de RegleDebit, puis relance la lecture (dans une qualité plus basse si la décision
 * est de baisser, à la même position sinon).
 */
class TestConnexionVod(
    private val ecran: VodFullscreenPlayer,
    private val engine: VodPlayerEngine,
    private val activity: Activity,
    private val ligne: (String) -> Unit
) {
    /**
     * Set for the duration of one test; fermer and the close handler stop it so that the screen
     * does not keep updating after the modal is gone.
     */
    private var ecranTest: EcranTestDebit? = null
    /**
     * Holds the cancel function returned by TestDebit.lancer, and is null when no measurement is
     * running.
     */
    private var annuler: (() -> Unit)? = null

    /**
     * True from the start of lancer until finir, reprendre or fermer runs.
     */
    var enCours: Boolean = false
        private set

    /**
     * Cancels the measurement and stops the screen but never calls redemarrer, so playback stays
     * stopped.
     */
    fun fermer() {
        annuler?.invoke(); annuler = null
        ecranTest?.arreter(); ecranTest = null
        enCours = false
    }

    /** Instant (horloge elapsedRealtime) jusqu'auquel une annulation est ignorée. */
    fun ignorerAnnulationJusqua(): Long = SystemClock.elapsedRealtime() + IGNORER_ANNULATION_MS

    /** lDemande = débit nécessaire en bit/s (recalculé s'il est nul ou estimé) ; redemarrer = relance la lecture à la position donnée. */
    fun lancer(
        lDemande: Long,
        estime: Boolean,
        coupures: Int,
        redemarrer: (Long) -> Unit
    ) {
        val url = ecran.lastUrl ?: return
        // Clamped to 0 so that redemarrer or qualite.lancer never receives a negative position.
        val positionSec = (engine.player as ExoPlayerImpl).currentPosition.coerceAtLeast(0L)
        val rangQualite = ecran.rangQualiteEnCours()
        // A rank of 0 or less means the selected quality is unknown, so the rank is taken from the
        // picture height instead.
        val rangEnCours = if (rangQualite > 0) rangQualite
            else RegleDebit.rangDeHauteur(engine.hauteurImage())
        // For example, lDemande 3000000 with estime false keeps 3000000, while lDemande 0 or
        // estime true uses the rank's nominal need.
        val besoin = if (lDemande > 0 && !estime) lDemande else RegleDebit.besoinDuRang(rangEnCours)
        // Only ranks below the current one are offered; with an unknown quality the list is empty
        // and no lower quality can be matched later.
        val plus = if (rangQualite > 0) ecran.autresQualites().filter { it.rang < rangQualite } else emptyList()
        val nomEnCours = RegleDebit.libelleDuRang(rangEnCours)
        enCours = true
        (engine.player as ExoPlayerImpl).playWhenReady = false
        ligne("Test de débit lancé : $coupures coupures récentes, qualité en cours ${nomEnCours.ifBlank { "inconnue" }}, besoin ${besoin / 1000} kbit/s${if (estime) " (estimé)" else ""}")
        engine.stop()
        val test = EcranTestDebit(activity, ecran.ui, ecran.accent,
            if (ecran.toon) Toon.ENCRE else Color.WHITE,
            ecran.doux(190),
            if (ecran.toon) Color.argb(45, 0, 0, 0) else Color.argb(60, 255, 255, 255))
        ecranTest = test
        val panneau = ecran.modalPanel(
            Tr.t("Test de la connexion"),
            Tr.t("La lecture coupait sans arrêt. quavoLix mesure votre Internet et le fournisseur (environ 20 secondes) pour choisir la meilleure qualité. Retour : annuler."))
        test.construire(panneau)
        // Captures positionSec, read before engine.stop, so that playback resumes where it was
        // interrupted.
        val reprendre = { enCours = false; redemarrer(positionSec) }
        // Clears surFermetureModal before closeModal, so that the close handler cannot cancel or
        // restart a second time.
        fun finir(d: RegleDebit.Decision, qualite: VodFullscreenPlayer.AutreQualite?) {
            annuler = null
            ecranTest = null
            ecran.surFermetureModal = null
            enCours = false
            if (ecran.modal != null) ecran.closeModal(false)
            if (ecran.isOpen) {
                // BAISSER with a matched lower quality starts that quality at the saved position;
                // any other outcome resumes the current stream and shows the controls.
                if (d.verdict == RegleDebit.Verdict.BAISSER && qualite != null) qualite.lancer(positionSec)
                else { reprendre(); ecran.showControls(false) }
            }
        }
        annuler = TestDebit(activity).lancer(url, object : TestDebit.Suivi {
            override fun etape(e: TestDebit.Etape) { test.etape(e) }
            override fun mesure(f: Boolean, bps: Long, d: Boolean) { test.mesure(f, bps, d) }
            override fun mesureImpossible(f: Boolean, m: String) { test.mesureImpossible(f) }
        }) { r ->
            if (ecran.isOpen) {
                val d = RegleDebit.decider(
                    rangEnCours, besoin, plus.map { it.rang },
                    r.fournisseurBps, r.internetBps, r.fournisseurMinBps, r.internetMinBps)
                // Null when decider picked no rank or the rank is not among the lower qualities in
                // plus.
                val verdict = d.rangChoisi?.let { chosen -> plus.firstOrNull { it.rang == chosen } }
                val message = TexteDebit.construire(d, r, nomEnCours,
                    verdict?.libelle, besoin)
                ligne(TexteDebit.journal(d, r, verdict?.libelle))
                test.montrerDecision(message.titre, message.message, 8,
                    { libelle, action -> ecran.choiceButton(libelle, false, action) }) {
                    finir(d, verdict)
                }
            }
        }
        // Closing the modal before a decision, for example with Back, cancels the measurement and
        // resumes at the saved position.
        ecran.surFermetureModal = {
            annuler?.invoke(); annuler = null; ecranTest?.arreter(); ecranTest = null; enCours = false
            if (ecran.isOpen) reprendre()
        }
        ecran.openModal(panneau, ecran.playButton, null, 0.66f)
    }

    private companion object {
        /** Durée pendant laquelle une annulation est ignorée. */
        const val IGNORER_ANNULATION_MS = 4000L
    }
}
