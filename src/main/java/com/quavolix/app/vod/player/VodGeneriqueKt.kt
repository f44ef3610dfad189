/*
 * Decides what happens when playback ends: a binge prompt that auto-starts the next episode,
 * closing the player, or showing the controls again. Shared player fields carry the state:
 * bingeDecompte holds the pending countdown, bingeModalActif marks the prompt as open, and
 * bingeSansAppui counts episodes started by the countdown in a row. Every exit clears
 * bingeModalActif, and the countdown checks it on each tick.
 */
package com.quavolix.app.vod.player

import android.widget.TextView
import com.quavolix.app.i18n.Tr

/** « Annuler » : arrête le décompte, ferme la modale et réaffiche les contrôles. */
private fun VodFullscreenPlayer.cancelBingeCountdown() {
    bingeDecompte?.let { handler.removeCallbacks(it) }
    bingeDecompte = null
    bingeModalActif = false
    closeModal()
    showControls(true, nextButton ?: playButton)
}

/** Lancement volontaire de l'épisode suivant depuis la garde anti-enchaînement. */
private fun VodFullscreenPlayer.startNextEpisode(suiv: VodFullscreenPlayer.Next) {
    bingeSansAppui = 0                            // choix explicite : le compteur repart à zéro
    bingeModalActif = false
    closeModal(restoreUi = false)
    suiv.start()
}

/** Ferme le lecteur s'il est encore ouvert et qu'aucune modale ne le couvre. */
private fun VodFullscreenPlayer.closeWhenStopped() {
    if (isOpen && modal != null) return
    if (isOpen) close()
}

/** Comme `closeWhenStopped`, mais seulement si la lecture est bien terminée. */
private fun VodFullscreenPlayer.closeIfStopped() {
    if (!isOpen || modal != null) return
    if (player.playbackState == 4) close()        // 4 : lecture terminée
}

/** Fin de lecture après coupure : pour une série, enchaîne l'épisode suivant si le binge est actif ;
 *  sinon ferme le lecteur ou réaffiche les contrôles selon `RegleFinDeLecture`. */
internal fun VodFullscreenPlayer.finApresCoupure() {
    // Auto-chaining needs a next item, another player being allowed, a series, and binge enabled
    // in settings; otherwise RegleFinDeLecture decides.
    if (next != null && autreLecteurPossible && isSeries() &&
        settings.bingeActif()) {
        demarrerBinge()
        return
    }
    if (RegleFinDeLecture.INSTANCE.fermer(autreLecteurPossible, next != null)) {
        // Posting moves the close to a later handler turn, so the modal check in closeWhenStopped
        // sees the state left after the current callback.
        handler.post { closeWhenStopped() }
    } else {
        showControls(true, nextButton?.takeIf { next != null } ?: playButton)
    }
}

/** Même décision que `finApresCoupure`, sans proposer d'enchaînement. */
internal fun VodFullscreenPlayer.finSansSuite() {
    if (RegleFinDeLecture.INSTANCE.fermer(autreLecteurPossible, next != null)) {
        // Unlike finApresCoupure, the deferred close here also requires the player to have reached
        // the ended state.
        handler.post { closeIfStopped() }
    } else {
        showControls(true, nextButton?.takeIf { next != null } ?: playButton)
    }
}

/** Propose l'épisode suivant : décompte de 10 s avant lancement automatique ; après 3 épisodes
 *  enchaînés sans appui sur la télécommande, demande une confirmation. */
internal fun VodFullscreenPlayer.demarrerBinge() {
    val suiv = next ?: return
    // Three countdown-started episodes in a row bring up this confirmation instead of another
    // countdown; only the explicit start choices reset the count.
    if (bingeSansAppui >= 3) {
        // Garde anti-enchaînement : plusieurs épisodes lancés sans aucun appui télécommande,
        // on attend un choix explicite.
        val c = modalPanel(Tr.t("Toujours là ?"),
            Tr.t("Plusieurs épisodes se sont enchaînés sans appui sur la télécommande. Lumora attend votre accord pour continuer."))
        val go = choiceButton(Tr.t("Lancer l’épisode suivant")) { startNextEpisode(suiv) }
        addChoice(c, go)
        addChoice(c, choiceButton(Tr.t("Arrêter")) { dismissBingePrompt() })
        bingeModalActif = true
        openModal(c, nextButton, go, 0.5f)
        return
    }
    // Ticks begin 1 s after the prompt opens and decrement first, so the label shows 10, 9, … 1
    // and the episode starts on the tenth tick, 10 s later.
    var secondes = 10
    val c = modalPanel(Tr.t("Épisode suivant"), Tr.f("Lecture automatique dans %1\$d s", secondes))
    val startNow = choiceButton(Tr.t("Lancer maintenant")) { confirmBingeNext(suiv) }
    addChoice(c, startNow)
    addChoice(c, choiceButton(Tr.t("Annuler")) { cancelBingeCountdown() })
    val decompte = object : Runnable {
        override fun run() {
            // Stops silently once the player closes or the prompt is dismissed, since
            // dismissBingePrompt only clears the flag.
            if (!isOpen || !bingeModalActif) return
            secondes--
            if (secondes <= 0) {
                bingeDecompte = null
                bingeModalActif = false
                bingeSansAppui++                  // lancé sans appui télécommande
                closeModal(restoreUi = false)
                suiv.start()
                return
            }
            (c.getChildAt(1) as? TextView)?.text = Tr.f("Lecture automatique dans %1\$d s", secondes)
            handler.postDelayed(this, 1_000L)
        }
    }
    bingeDecompte = decompte
    bingeModalActif = true
    openModal(c, nextButton, startNow, 0.5f)
    handler.postDelayed(decompte, 1_000L)
}

/** Poursuivre dans le binge : annule le décompte, ferme la modale et lance l'épisode suivant. */
private fun VodFullscreenPlayer.confirmBingeNext(suiv: VodFullscreenPlayer.Next) {
    bingeDecompte?.let { handler.removeCallbacks(it) }
    bingeDecompte = null
    bingeSansAppui = 0                            // choix explicite : le compteur repart à zéro
    bingeModalActif = false
    closeModal(restoreUi = false)
    suiv.start()
}

/** « Arrêter » : ferme la modale sans lancer l'épisode suivant. */
private fun VodFullscreenPlayer.dismissBingePrompt() {
    bingeModalActif = false
    // bingeSansAppui is left unchanged, so after stopping at the guard, the next end of episode
    // shows the guard again.
    closeModal()
}
