/*
 * Wraps LofaReplayLecteur so a replay plays inside the phone frame in landscape. jouer first
 * passes through AvantLecture.verifier. It then switches the frame to landscape and routes the
 * activity's key events to the player before opening the programme, and undoes both if opening
 * fails. When the player closes itself, fermeture clears the key hook, restores portrait and calls
 * surFerme inside cadre.surEcran. retour and liberer only act while the player is open.
 */
package com.quavolix.app.telephone.lecture

import android.view.KeyEvent
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.LofaReplayLecteur
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.telephone.Donnees
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone

/**
 * Lecteur de replay affiché dans le cadre téléphone, en paysage tant qu'il est ouvert.
 */
class LecteurReplay(
    private val cadre: CadreTelephone,
    private val donnees: Donnees,
    private val surFerme: () -> Unit = {},
) {
    // Null when the activity is not a TelephoneActivity, in which case key routing is skipped
    // everywhere.
    private val activite = cadre.activity as? TelephoneActivity

    private val lecteur = LofaReplayLecteur(
        cadre.activity,
        donnees.profile,
        { url, vue -> donnees.images.load(url, vue) },
        { fermeture() },
        { donnees.replay.clockOffsetMs() },
        { ef -> cadre.enFond(ef) },
    )

    private fun fermeture() {
        cadre.surEcran {
            activite?.surTouche = null
            cadre.paysage(false)
            surFerme()
        }
    }

    /** Ferme le lecteur s'il est ouvert. */
    fun fermer() {
        if (lecteur.isOpen) lecteur.fermer()
    }

    val ouvert: Boolean
        get() = lecteur.isOpen

    fun jouer(
        channel: ReplayRepository.ReplayChannel,
        program: ReplayRepository.ReplayProgram,
        programmes: List<ReplayRepository.ReplayProgram> = listOf(program),
    ) {
        // A second call while playing is ignored, so orientation and the key hook are not set
        // twice.
        if (lecteur.isOpen) return
        AvantLecture.verifier(cadre) {
            cadre.paysage(true)
            activite?.surTouche = { event -> lecteur.handleKeyEvent(event) }
            val ouvert = lecteur.ouvrirEmission(channel, program, programmes)
            // The player did not open, so the landscape switch and key hook set just above are
            // reverted here before the message.
            if (!ouvert) {
                activite?.surTouche = null
                cadre.paysage(false)
                cadre.message(Tr.t("Replay indisponible pour cette chaîne"))
            }
        }
    }

    fun liberer() {
        // Frame state is restored only if the player was open, but release runs in every case.
        if (lecteur.isOpen) {
            activite?.surTouche = null
            cadre.paysage(false)
        }
        lecteur.release()
    }

    fun retour(): Boolean {
        if (!lecteur.isOpen) return false
        // A full down/up pair is sent so the player sees a complete Back press; returning true
        // tells the caller the press was consumed.
        lecteur.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        lecteur.handleKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        return true
    }
}
