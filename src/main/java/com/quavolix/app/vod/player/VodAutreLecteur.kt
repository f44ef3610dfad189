/*
 * Hands the current video over to an external player app, with a one-time consent dialog and a
 * picker, and suggests doing so when playback stutters. lancerAutreLecteurConfirme stops the
 * engine, records the handoff state and starts demarrerAutreLecteur after a delay.
 * demarrerAutreLecteur opens the app either with a return callback or without one.
 * surveillerAutreLecteur then watches window focus to decide when the viewer has come back and the
 * player should close. The autreLecteur* fields are written at handoff and read by the monitor.
 * finAutreLecteur clears them together with the AutreLecteur transfer state.
 */
package com.quavolix.app.vod.player

import android.os.SystemClock
import android.view.View
import android.widget.Toast

import com.quavolix.app.MainActivity
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs

/**
 * The launch mode comes from AutreLecteur.lancementSimple. When it is true, the app is opened
 * without a result, and the focus monitor is the only way to detect the return. Otherwise the
 * callback handles the return. If either open is refused, the handoff state is cleared and the
 * controls come back with a message.
 */
internal fun VodFullscreenPlayer.demarrerAutreLecteur(finalUrl: String, titre: String, position: Long, package_: String?) {
    val debut = SystemClock.elapsedRealtime()
    engine.noteJournal("Autre lecteur : ouverture de ${package_ ?: "la liste Android"} à ${position} ms")
    if (AutreLecteur.lancementSimple(activity, package_)) {
        val ouvert = AutreLecteur.ouvrirSansRetour(activity, finalUrl, titre, position, package_)
        (activity as? MainActivity)?.activityLog?.record(ActivityLog.Event.AUTRE_LECTEUR,
            "Lancement direct de $package_ : ${if (ouvert) "lancé" else "refusé par Android"}")
        if (!ouvert) {
            autreLecteurAffiche = false
            finAutreLecteur()
            hideSplash()
            centerBadge?.let {
                it.text = Tr.t("Aucune autre application de lecture n'est installée.")
                it.visibility = View.VISIBLE
            }
            showControls(true, playButton)
            return
        }
    } else if (!AutreLecteur.ouvrir(activity, finalUrl, titre, position, package_) { positionRetour, duree, fini ->
            val ecoule = SystemClock.elapsedRealtime() - debut
            // A return within 2 s with no position and not finished leaves the transfer state in
            // place, so a retry can still run under the same handoff.
            if (ecoule >= 2_000 || positionRetour >= 0 || fini) {
                autreLecteurAffiche = false
                finAutreLecteur()
            }
            val paquet = package_ ?: "?"
            val dernier = AutreLecteur.dernierRetour
            val note = "Autre lecteur $paquet : retour après ${ecoule} ms, $dernier, position $positionRetour, durée $duree, fini $fini"
            engine.noteJournal(note)
            (activity as? MainActivity)?.activityLog?.record(ActivityLog.Event.AUTRE_LECTEUR, note)
            // Example: a return after 800 ms with position -1 and not finished takes the retry
            // path. A return after 3000 ms, or one that reports a position, is passed to
            // surRetourExterne instead.
            if (ecoule < 2_000 && positionRetour < 0 && !fini) {
                // Retour rapide sans position ni fin : second essai en lancement simple dans 4 s.
                AutreLecteur.retenirSimple(activity, package_)
                handler.postDelayed({
                    // If the window no longer has focus, something else is already in front, so
                    // the retry is skipped.
                    if (!activity.hasWindowFocus()) return@postDelayed
                    val reessai = AutreLecteur.ouvrirSansRetour(activity, finalUrl, titre, position, package_)
                    (activity as? MainActivity)?.activityLog?.record(ActivityLog.Event.AUTRE_LECTEUR,
                        "Second essai en lancement simple après 4 s : " + when {
                            reessai -> "lancé"
                            else -> "refusé par Android"
                        })
                    if (!reessai) {
                        autreLecteurAffiche = false
                        finAutreLecteur()
                        val message = "${Tr.t("L'autre lecteur ne s'est pas ouvert.")} (${AutreLecteur.dernierRetour}, ${ecoule} ms)"
                        // When the player is already closed there is no badge to show, so the
                        // message falls back to a toast.
                        if (isOpen) {
                            centerBadge?.let {
                                it.text = message
                                it.visibility = View.VISIBLE
                            }
                            showControls(true, playButton)
                        } else {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        }
                    }
                }, 4_000)
            } else {
                // surRetourExterne gets the reported position, duration and finished flag before
                // the player closes.
                surRetourExterne?.invoke(positionRetour, duree, fini)
                if (isOpen) close()
            }
        }) {
        hideSplash()
        centerBadge?.let {
            it.text = Tr.t("Aucune autre application de lecture n'est installée.")
            it.visibility = View.VISIBLE
        }
        showControls(true, playButton)
    }
}

/**
 * Ends the AutreLecteur transfer and forgets the pending return; every exit path from a handoff
 * calls this.
 */
internal fun VodFullscreenPlayer.finAutreLecteur() {
    AutreLecteur.finTransfert()
    AutreLecteur.oublierRetour(activity)
}

internal fun VodFullscreenPlayer.lancerAutreLecteur(package_: String?, positionEcran: Long? = null) {
    // Once consent is stored, the dialog is skipped on every later call.
    if (settings.consentAutreLecteur()) { lancerAutreLecteurConfirme(package_, positionEcran); return }
    closeModal(false)
    val panneau = modalPanel(Tr.t("Confier la vidéo à un autre lecteur ?"),
        Tr.t("L’autre lecteur reçoit l’adresse de la vidéo, avec l’identifiant et le mot de passe de votre abonnement. N’utilisez que VLC ou Nova Player installés depuis Google Play. quavoLix ne le redemandera plus."))
    val accepter = choiceButton(Tr.t("J’accepte et j’ouvre")) {
        settings.setConsentAutreLecteur(true)
        closeModal(false)
        lancerAutreLecteurConfirme(package_, positionEcran)
    }
    addChoice(panneau, accepter); addChoice(panneau, choiceButton(Tr.t("Annuler")) { closeModal() })
    openModal(panneau, plusButton, accepter, 0.55f)
}

internal fun VodFullscreenPlayer.lancerAutreLecteurConfirme(package_: String?, positionEcran: Long?) {
    // With no URL played yet there is nothing to hand over, so the call does nothing.
    val finalUrl = lastUrl ?: return
    val titre = titleText?.text?.toString().orEmpty()
    // An explicit position wins. Otherwise the clock position is used, clamped so that a negative
    // value becomes 0.
    val position = positionEcran ?: horloge.position().coerceAtLeast(0L)
    closeModal(false)
    engine.stop()
    // La fiche retient où revenir si Android ferme l'application pendant l'autre lecteur.
    surAutreLecteur?.invoke()
    // Listener failures are logged through Erreurs.noter and do not stop the handoff.
    runCatching { surLancementAutreLecteur?.invoke() }.onFailure { erreur -> Erreurs.noter("vod",
            "prévenir du lancement d'un autre lecteur", erreur) }
    runCatching { surLecteurExterne?.invoke() }.onFailure { erreur -> Erreurs.noter("vod",
            "noter le lancement d'un autre lecteur pour Looping alternatif", erreur) }
    // These fields reset the state that surveillerAutreLecteur reads. The start time is used for
    // its 15 s timeout.
    autreLecteurAffiche = true
    autreLecteurDepuis = SystemClock.elapsedRealtime()
    autreLecteurFocusPerdu = false
    autreLecteurFocusRetrouve = 0
    AutreLecteur.marquerTransfert()
    // This flag is kept so that the monitor can apply the same launch-mode choice later.
    autreLecteurDirect = AutreLecteur.lancementSimple(activity, package_)
    // Cancels any pending splashTimeout so it cannot hide the splash during the wait.
    handler.removeCallbacks(splashTimeout)
    // Without a splash, the center badge shows the waiting text instead.
    splash?.show(Tr.t("Branchement du nouveau lecteur…"), true)
        ?: run { centerBadge?.text = Tr.t("Ouverture de l'autre lecteur…"); centerBadge?.visibility = View.VISIBLE }
    engine.noteJournal("Autre lecteur : attente de 3500 ms avant ouverture (une seule connexion)")
    // Attente avant l'ouverture : une seule connexion à la fois.
    handler.postDelayed({ if (isOpen) demarrerAutreLecteur(finalUrl, titre, position, package_) }, 3_500)
}

/** Ouvre un autre lecteur (choix mémorisé, sinon le premier installé). */
internal fun VodFullscreenPlayer.ouvrirAutreLecteur(positionMs: Long = failedPositionMs) {
    val candidats = AutreLecteur.lecteurs(activity).filter { it.installe }
    val memorise = settings.lecteurAlternatif()
    // The remembered package is used if it is installed, otherwise the first installed one.
    // Example: if the remembered package is not installed and two other players are, the first of
    // those is chosen.
    val package_ = (candidats.firstOrNull { it.paquet == memorise } ?: candidats.firstOrNull())?.paquet
    if (package_ == null) {
        closeModal(false)
        centerBadge?.let {
            it.text = Tr.t("Aucune autre application de lecture n'est installée.")
            it.visibility = View.VISIBLE
        }
        return
    }
    lancerAutreLecteur(package_, positionMs)
}

internal fun VodFullscreenPlayer.showAutreLecteurModal() {
    val candidats = AutreLecteur.lecteurs(activity).filter { it.installe }
    val panneau = modalPanel(Tr.t("Lecteur"), Tr.t("Lire cette vidéo avec une autre application installée sur la télé. Elle reçoit l’adresse de la vidéo, identifiants compris."))
    // Choosing the internal player only closes the dialog.
    val interne = choiceButton("✓  ${Tr.t("quavoLix (lecteur interne)")}") { closeModal() }
    addChoice(panneau, interne)
    // Each installed player gets its own button, which goes through the consent check.
    for (lecteur in candidats) addChoice(panneau, choiceButton(lecteur.nom) { lancerAutreLecteur(lecteur.paquet) })
    openModal(panneau, plusButton, interne, 0.5f)
}

internal fun VodFullscreenPlayer.showConseilAutreLecteur() {
    val candidats = AutreLecteur.lecteurs(activity).filter { it.installe }
    val memorise = settings.lecteurAlternatif()
    val recommande = candidats.firstOrNull { it.paquet == memorise } ?: candidats.firstOrNull()
    // The second paragraph depends on whether a player can be offered.
    val texte = Tr.t("quavoLix a remarqué des saccades ou des images perdues. Pour ce film, un autre lecteur fera sans doute mieux : Nova Player sur télé, VLC sur tablette.") + "\n\n" +
        if (recommande != null) Tr.t("Il reprend le film là où vous en êtes.")
        else Tr.t("Aucun autre lecteur n'est installé. Installez Nova Player (télé) ou VLC (tablette), gratuits sur Google Play, puis appuyez sur « Autre lecteur » dans la barre de lecture.")
    val panneau = modalPanel(Tr.t("Cette vidéo se lit mal"), texte)
    // The open button appears only when an installed player exists.
    recommande?.let { lecteur -> addChoice(panneau, choiceButton(Tr.f("Ouvrir avec %1\$s", lecteur.nom)) { lancerAutreLecteur(lecteur.paquet) }) }
    val continuer = choiceButton(Tr.t("Continuer avec quavoLix")) { closeModal() }
    addChoice(panneau, continuer)
    openModal(panneau, playButton, continuer, 0.58f)
}

/** Repère le retour de l'autre lecteur par la reprise du focus de la fenêtre. */
internal fun VodFullscreenPlayer.surveillerAutreLecteur() {
    // Each call is a no-op unless a handoff is in progress.
    if (!autreLecteurAffiche) return
    val maintenant = SystemClock.elapsedRealtime()
    if (!activity.hasWindowFocus()) {
        autreLecteurFocusPerdu = true
        autreLecteurFocusRetrouve = 0
        // Lancement direct : notre écran reste caché tant que l'autre lecteur a le focus.
        if (autreLecteurDirect) {
            hideSplash()
            overlay?.visibility = View.INVISIBLE
        }
        return
    }
    if (autreLecteurFocusPerdu) {
        if (autreLecteurFocusRetrouve == 0L) autreLecteurFocusRetrouve = maintenant
        // After a direct launch the player closes on the first call that finds focus back.
        // Otherwise focus must stay for 5 s. Example: focus regained at 100000 ms, a check at
        // 103000 ms waits, and a check at 105000 ms closes.
        if (maintenant - autreLecteurFocusRetrouve >= if (autreLecteurDirect) 0L else 5_000L) {
            autreLecteurAffiche = false
            finAutreLecteur()
            close()
        }
        return
    }
    // If focus was never lost within 15 s, the other app is treated as never having opened.
    if (maintenant - autreLecteurDepuis > 15_000) {
        autreLecteurAffiche = false
        finAutreLecteur(); hideSplash()
        centerBadge?.text = Tr.t("L'autre lecteur ne s'est pas ouvert.")
        centerBadge?.visibility = View.VISIBLE
        showControls(true, playButton)
    }
}

internal fun VodFullscreenPlayer.verifierConseil() {
    // No advice is given while a modal is open, after a failure, or while the splash is showing.
    if (!autreLecteurPossible || modal != null) return
    if (failed) return
    if (splash?.isShowing() == true) return
    val adresseCourante = lastUrl ?: return
    // Advice is shown at most once per URL.
    if (adresseCourante == conseilPourUrl) return
    if (!RegleLoopingAlternatif.conseilLecteurExterne(engine.imagesPerdues,
            engine.compteursImages.afficheesEnRetardLecture(), 60L)) return
    // When the switch to Looping alternatif applies, no advice is shown and conseilPourUrl stays
    // unchanged, so later checks on this URL can still run.
    if (VodLoopingAlternatifKt.saccadesVersLoopingAlternatif(this)) {
        engine.noteJournal("Images perdues : ${engine.imagesPerdues}, passage en Looping alternatif")
        return
    }
    // The URL is recorded before the dialog opens, so repeated checks cannot stack dialogs.
    conseilPourUrl = adresseCourante
    engine.noteJournal("Conseil d'un autre lecteur : ${engine.imagesPerdues} images perdues")
    showConseilAutreLecteur()
}
