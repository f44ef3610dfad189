/*
 * Lets the viewer step back a chosen number of minutes from the live channel and open a replay
 * from that point. Each reculer press asks recul for a minute count, shows it, and restarts a 1.5
 * s timer. When the timer fires, decider gets a decision and does one of three things: it stays
 * live silently, it reports the step is too short, or it calls ouvrir. ouvrir stops live playback,
 * does background work, waits a delay computed from the time since the last provider close, and
 * then routes keys to retour and starts the replay. Closing the replay restores live on the
 * remembered channel, and fermer tears everything down.
 */
package com.quavolix.app.telephone.pages.tv

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.i18n.Tr
import com.quavolix.app.provider.ProviderSessionModule
import com.quavolix.app.telephone.Donnees
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.lecture.LecteurDirect
import com.quavolix.app.ui.tv.ReculParMinute
import com.quavolix.app.ui.tv.RegleRetourDirect
import com.quavolix.app.ui.tv.RetourEnArriere

class ReplayDepuisDirect(
    private val cadre: CadreTelephone,
    private val donnees: Donnees,
    private val lecteur: LecteurDirect,
) {
    private val recul = ReculParMinute()
    var surFermeture: () -> Unit = {}

    private var chaineReplay: CatalogItem? = null

    /**
     * Runs when the replay closes: it unhooks key routing, resumes live on the channel ouvrir
     * stored, clears it and notifies surFermeture.
     */
    private val retour = RetourEnArriere(
        cadre.activity,
        donnees.profile,
        donnees.tv,
    ) {
        cadre.surEcran {
            (cadre.activity as? TelephoneActivity)?.surTouche = null
            chaineReplay?.let { lecteur.jouer(it) }
            chaineReplay = null
            surFermeture()
        }
    }

    /**
     * A single Runnable instance, so removeCallbacks in reculer and fermer can cancel exactly the
     * pending decision.
     */
    private val valider = Runnable { decider() }

    fun verifier(chaine: CatalogItem) {
        retour.verifier(
            chaine,
            cadre.fil,
        ) {}
    }

    fun reculer() {
        val chaine = lecteur.chaine ?: return
        val minutes = recul.appui(chaine.externalId)
        cadre.message(Tr.f("Retour de %1\$d min…", minutes))
        // Debounce: every press cancels the pending decision and reschedules it, so decider runs
        // once, 1500 ms after the last press.
        cadre.handler.removeCallbacks(valider)
        cadre.handler.postDelayed(valider, ATTENTE_CONFIRMATION_MS)
    }

    private fun decider() {
        val chaine = lecteur.chaine
        val decision = recul.valider(System.currentTimeMillis(), chaine?.externalId)
        when (decision) {
            ReculParMinute.Decision.Abandon -> return
            // DELAI_MIN only feeds the message; whether the step is too short is decided by recul.
            ReculParMinute.Decision.TropCourt -> {
                cadre.message(
                    Tr.f(
                        "Recul trop court : le replay commence à %1\$d minutes. Vous restez en direct.",
                        DELAI_MIN,
                    ),
                )
                return
            }
            is ReculParMinute.Decision.Ouvrir -> {
                if (chaine == null) {
                    cadre.message(Tr.t("Replay indisponible pour cette chaîne"))
                    return
                }
                if (!retour.disponiblePour(chaine.externalId)) {
                    cadre.message(Tr.t("Replay indisponible pour cette chaîne"))
                    return
                }
                ouvrir(chaine, decision.depuisMs)
            }
        }
    }

    private fun ouvrir(chaine: CatalogItem, depuisMs: Long) {
        // Ignores a second opening while a replay is already showing.
        if (retour.isOpen()) return
        // Stored so the delayed block can detect a channel change and so closing the replay knows
        // which channel to resume.
        chaineReplay = chaine
        lecteur.arreter()
        cadre.message(Tr.t("Replay : préparation…"))
        cadre.enFond {
            retour.assurerHorloge()
            val attente = RegleRetourDirect.attenteAvantReplay(
                ProviderSessionModule.msDepuisDerniereFermeture(),
            )
            cadre.handler.postDelayed({
                // La chaîne a pu changer ou le replay s'ouvrir pendant l'attente.
                if (chaineReplay === chaine && lecteur.chaine == null && !retour.isOpen()) {
                    (cadre.activity as? TelephoneActivity)?.surTouche = { event -> retour.handleKeyEvent(event) }
                    // If reading fails, every step of ouvrir is undone: key routing, the stored
                    // channel and live playback on the same channel.
                    if (!retour.lire(depuisMs, "", "")) {
                        (cadre.activity as? TelephoneActivity)?.surTouche = null
                        cadre.message(Tr.t("Replay indisponible pour cette chaîne"))
                        chaineReplay = null
                        lecteur.jouer(chaine)
                    }
                }
            }, attente)
        }
    }

    /**
     * Returns true only when an open replay consumed the back action by closing it.
     */
    fun retour(): Boolean {
        if (!retour.isOpen()) return false
        retour.fermer()
        return true
    }

    fun fermer() {
        cadre.handler.removeCallbacks(valider)
        // Cleared before closing, so the close callback finds no channel to resume.
        chaineReplay = null
        (cadre.activity as? TelephoneActivity)?.surTouche = null
        if (retour.isOpen()) retour.fermer(false)
        retour.release()
    }

    private companion object {
        const val DELAI_MIN = 2
        const val ATTENTE_CONFIRMATION_MS = 1500L
    }
}
