/*
 * Connects the activity to the licence state. brancherLicence resets the per-launch banner flag
 * and registers callbacks on LicenceApp. It also schedules two fallbacks, at 3 s and 20 s, that
 * act only if no answer arrived this launch. appliquerEtatLicence either blocks or unblocks.
 * Blocking stops all playback, opens the activation screen and starts a 2 s loop that keeps
 * force-closing the player while that screen is open. Unblocking closes the screen, resumes a
 * paused TV page and schedules the trial reminder or banner. SuiviLicence.bandeauMontre limits
 * that banner to once per brancherLicence call, and debrancherLicence clears the callbacks.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.aide.Nouveautes
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.EcransLicence
import com.quavolix.app.licence.EtatLicence
import com.quavolix.app.licence.FenetreRappelEssai
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.licence.RappelFinEssai
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.ui.common.FenetreDevant
import com.quavolix.app.ui.tv.hasOpenPlayer
import com.quavolix.app.ui.tv.onHostPauseForSingleConnection
import com.quavolix.app.ui.tv.onHostResume
import com.quavolix.app.update.UpdateCoordinator

/**
 * Branche la licence : les réponses arrivent par les rappels de
 * [LicenceApp] ; deux filets prennent le relais si rien n'arrive.
 */
internal fun MainActivity.brancherLicence() {
    // Reset before the callbacks are set, so a state arriving in this launch can show the banner
    // again.
    SuiviLicence.bandeauMontre = false
    LicenceApp.nouveauLancement()
    LicenceApp.surEtat = { etat -> appliquerEtatLicence(etat) }
    LicenceApp.surHorsLigne = { appliquerHorsLigne() }
    // Sans réponse au bout de 3 s : un état connu qui bloque s'applique déjà.
    window.decorView.postDelayed({
        if (isFinishing || LicenceApp.recuCeLancement) return@postDelayed
        // A known state that does not block is ignored here and left to the 20 s fallback.
        val connu = LicenceApp.etatConnu(this)
        if (connu?.doitBloquer == true) appliquerEtatLicence(connu)
    }, 3000)
    // Sans réponse au bout de 20 s : blocage si hors ligne trop longtemps,
    // sinon l'état connu s'applique.
    window.decorView.postDelayed({
        if (isFinishing || LicenceApp.recuCeLancement) return@postDelayed
        // Being offline too long is checked first and takes precedence over any known state.
        if (LicenceApp.horsLigneTropLongtemps(this)) { appliquerHorsLigne(); return@postDelayed }
        LicenceApp.etatConnu(this)?.let { appliquerEtatLicence(it) }
    }, 20_000)
}

/** Débranche les rappels de la licence et ferme l'écran d'activation. */
internal fun MainActivity.debrancherLicence() {
    // With the callbacks cleared, later answers no longer call into this activity.
    LicenceApp.surEtat = null
    LicenceApp.surHorsLigne = null
    EcransLicence.fermerActivation()
}

/**
 * Hors ligne trop longtemps : on coupe les lectures et on montre
 * l'écran d'activation.
 */
internal fun MainActivity.appliquerHorsLigne() {
    if (isFinishing || isDestroyed) return
    arreterLecturesPourLicence()
    // Read before montrerActivation, so only the call that actually opens the screen starts the
    // keep-cut loop, and repeated calls never stack loops.
    val etaitOuvert = EcransLicence.activationOuverte
    EcransLicence.montrerActivation(this) { etat -> appliquerEtatLicence(etat) }
    if (!etaitOuvert) garderLecteursCoupes()
}

/**
 * Reached from the LicenceApp callback, both fallbacks and the activation screen's own callback,
 * so it can run many times per launch.
 */
internal fun MainActivity.appliquerEtatLicence(etat: EtatLicence) {
    if (isFinishing || isDestroyed) return
    assistant.majLicence()
    if (etat.doitBloquer) {
        arreterLecturesPourLicence()
        val etaitOuvert = EcransLicence.activationOuverte
        EcransLicence.montrerActivation(this) { nouvelEtat -> appliquerEtatLicence(nouvelEtat) }
        // L'écran vient de s'ouvrir : les lecteurs restent coupés tant qu'il l'est.
        if (!etaitOuvert) garderLecteursCoupes()
    } else {
        // An open trial activation screen stays open unless the state is licensed, while any other
        // activation screen is closed.
        if (!EcransLicence.activationEssaiOuverte || etat.licensed) EcransLicence.fermerActivation()
        // Au premier plan, la page TV restée en pause reprend.
        if (hostResumed && !startupBlocking) {
            tvPage?.takeIf { it.hostPaused }?.let { page -> page.onHostResume() }
        }
        // The attempt counter starts at 0, and once a banner has been shown the flag turns later
        // calls into no-ops.
        programmerBandeauLicence(etat, 0)
    }
}

/** Coupe toutes les lectures en cours quand la licence bloque. */
private fun MainActivity.arreterLecturesPourLicence() {
    // All page pauses share one runCatching, so a throwing page skips the ones after it, while
    // forceClose below runs in its own block regardless.
    runCatching {
        tvPage?.onHostPauseForSingleConnection()
        filmPage?.onHostPauseForSingleConnection()
        seriesPage?.onHostPauseForSingleConnection()
        epgPage?.onHostPauseForSingleConnection()
        replayCoordinator.onHostPause()
        marvinCoordinator.onHostPause()
        marvinPage?.onHostPause()
        searchPage?.onHostPause()
    }.onFailure { Erreurs.noter("licence", "arrêter les lectures pour la licence", it) }
    runCatching { ProviderPlaybackGuard.forceClose() }
        .onFailure { Erreurs.noter("playback", "couper le lecteur pour la licence", it) }
}

/**
 * Reschedules itself every 2 s while the activation screen is open. It ends at the first tick
 * where the screen is closed or the activity is finishing or destroyed.
 */
private fun MainActivity.garderLecteursCoupes() {
    window.decorView.postDelayed({
        if (!isFinishing && !isDestroyed && EcransLicence.activationOuverte) {
            runCatching { ProviderPlaybackGuard.forceClose() }
                .onFailure { Erreurs.noter("playback", "garder le lecteur coupé", it) }
            garderLecteursCoupes()
        }
    }, 2000)
}

/**
 * True as soon as any page or coordinator reports an open player, and a null page counts as
 * closed.
 */
private fun MainActivity.lecteurOuvert(): Boolean = tvPage?.hasOpenPlayer() == true
        || filmPage?.hasOpenPlayer() == true
        || seriesPage?.hasOpenPlayer() == true
        || replayCoordinator.hasOpenPlayer()
        || epgPage?.hasOpenPlayer() == true
        || marvinPage?.lecteurOuvert() == true
        || searchPage?.hasOpenPlayer() == true

private fun MainActivity.ouvrirMaLicence() {
    showSettingsPage()
    // Runs after showSettingsPage, and if settingsPage is still null the card call is skipped.
    settingsPage?.cartes?.ouvrir(0)
}

private fun MainActivity.programmerBandeauLicence(etat: EtatLicence, tentative: Int) {
    if (SuiviLicence.bandeauMontre || isFinishing || isDestroyed) return
    // Whether a reminder is due depends on the state and on whether one was already shown.
    val rappel = RappelFinEssai.rappel(etat, LicenceApp.rappelDejaMontre(this))
    val texte = EcransLicence.texteBandeau(etat)
    // Plafond : 720 essais espacés de 5 s, soit une heure.
    if ((rappel == null && texte == null) || tentative >= 720) return
    // Jamais par-dessus le démarrage, un lecteur, un écran de licence,
    // la notice de nouveautés ou une fenêtre de mise à jour : on réessaie
    // toutes les 5 s.
    if (startupBlocking || !splashFinished || !menuReady || !hostResumed || lecteurOuvert()
        || EcransLicence.activationOuverte || Nouveautes.ouverte || UpdateCoordinator.fenetreOuverte
        || !FenetreDevant.libre(this)) {
        // Each retry carries the same etat and one more attempt. For example, attempt 719
        // schedules 720, which returns at the cap check.
        window.decorView.postDelayed({ programmerBandeauLicence(etat, tentative + 1) }, 5000)
        return
    }
    // Set before showing anything, so any other pending retry chain returns at the first check.
    SuiviLicence.bandeauMontre = true
    // The trial reminder takes precedence over the banner text, and its trialEnd is noted before
    // the window opens.
    if (rappel != null) {
        LicenceApp.noterRappelMontre(this, etat.trialEnd)
        FenetreRappelEssai.montrer(this, etat, rappel) { ouvrirMaLicence() }
    } else {
        // The banner text is followed by the settings path to the licence destination.
        EcransLicence.montrerBandeau(
            this,
            "$texte  ·  ${Tr.f("Activer : %1\$s", CheminReglages.ici(DestinationReglage.LICENCE))}"
        )
    }
}
