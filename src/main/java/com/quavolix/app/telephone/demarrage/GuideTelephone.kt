/*
 * Schedules background electronic programme guide (EPG) work for the phone screen. demarrer posts
 * a first check after DEPART_MS, and each check reposts itself every CONTROLE_MS until arreter.
 * Each check asks RegleEnergieTelephone which work the power and network state allows, then runs
 * one cycle at a time on fil. A cycle may first probe and copy the provider guide, waits for its
 * GUIDES turn in ArrierePlan, reads the copied guide, and finally refreshes the public guides.
 * Every step rechecks courant() so that stopping, finishing or swapping data cuts the cycle short.
 */
package com.quavolix.app.telephone.demarrage

import android.content.Context
import android.os.PowerManager

import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Issue
import com.quavolix.app.arriereplan.Travail
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.epgcore.GuideDuFournisseur
import com.quavolix.app.epgcore.copieGuideAReprendre
import com.quavolix.app.epgcore.guideDuDemarrage
import com.quavolix.app.epgcore.guideFournisseurEnAttente
import com.quavolix.app.epgcore.lireGuideFournisseurGarde
import com.quavolix.app.epgcore.noterFournisseurSansGuide
import com.quavolix.app.epgcore.sonderGuideFournisseur
import com.quavolix.app.hote.RegleCopieGuideFond
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.telephone.Donnees
import com.quavolix.app.telephone.RegleEnergieTelephone
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.pages.plus.EtatReseau
import com.quavolix.app.ui.marvin.filPageMarvin
import com.quavolix.app.ui.marvin.lancerSurFil

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Les travaux de guide du téléphone, en arrière-plan : la recopie de fond du guide du
 * fournisseur, la lecture du guide copié et l'actualisation des guides publics.
 *
 * En économie d'énergie, rien ne part ; sans Wi-Fi, seuls les guides des pays attendent.
 */
internal class GuideTelephone(
    private val telephoneActivity: TelephoneActivity,
    private val cadre: CadreTelephone,
    private val donnees: Donnees,
) {
    /**
     * Worker thread for cycles; arreter shuts it down only when the frame has moved to other data.
     */
    private val fil = filPageMarvin()

    /** Un cycle est-il déjà en cours ? Évite d'empiler des cycles sur le fil. */
    private val enCours = AtomicBoolean(false)

    // `true` entre demarrer() et arreter().
    @Volatile
    private var actif = false

    // Chaque état n'est signalé qu'une fois, sinon chaque contrôle le répéterait au journal.
    private var economieNotee = false
    /**
     * Neither flag is cleared once set, so each skip reason is logged at most once per instance.
     */
    private var paysNotes = false

    // Clé de l'heure du dernier essai de recopie pour ce fournisseur.
    private fun cleEssai() = "copie_fond_essai|${donnees.fournisseur}"

    /**
     * Returns false straight away for anything but an XTREAM profile. A failing guide check counts
     * as "not due", but the result still goes through RegleCopieGuideFond.autorisee together with
     * playback reservation, the last attempt time and the post-sheet calm.
     */
    private fun copieDue(intervalleEnJours: Long): Boolean {
        if (donnees.profile.type != ConnectionType.XTREAM) return false
        // Dû = guide périmé, rien en attente de lecture ou à reprendre, et pas en pause.
        val due = runCatching {
            when {
                !donnees.epg.providerNeedsRefresh(donnees.profile, RegleCopieGuideFond.ageMax(intervalleEnJours)) -> false
                donnees.epg.guideFournisseurEnAttente(donnees.profile) -> false
                donnees.epg.copieGuideAReprendre(donnees.profile) -> false
                donnees.epg.providerGuideEnPause(donnees.profile) -> false
                else -> true
            }
        }.onFailure { Erreurs.noter("epg", "savoir si le guide du fournisseur est à recopier", it) }
            .getOrDefault(false)
        // A stored value of 0 or less becomes null, which is how "no previous attempt" is passed
        // to the rule.
        val dernierEssai = donnees.epg.store.statePrefs.getLong(cleEssai(), 0L).takeIf { it > 0 }
        return RegleCopieGuideFond.autorisee(
            due,
            ProviderNetworkGate.isPlaybackReserved(),
            dernierEssai,
            System.currentTimeMillis(),
            ProviderNetworkGate.calmeApresFiche(),
        )
    }

    /**
     * Probes the provider guide, records the attempt time, then copies only when the provider
     * answers with a guide. It returns true only for a completed copy. A probe that throws is
     * treated as NE_REPOND_PAS.
     */
    private fun copier(): Boolean {
        if (!ProviderNetworkGate.authorizeRequests()) return false
        val stop = { shouldStopCopy() }
        val guide = runCatching {
            donnees.epg.sonderGuideFournisseur(donnees.profile, stop)
        }.onFailure { Erreurs.noter("epg", "vérifier le guide du fournisseur en arrière-plan", it) }
            .getOrDefault(GuideDuFournisseur.NE_REPOND_PAS)
        // When the probe was cut short by stop, nothing is recorded, so the interrupted probe does
        // not count as an attempt.
        if (stop()) return false
        // L'heure de l'essai est notée avant la recopie.
        donnees.epg.store.statePrefs.edit()
            .putLong(cleEssai(), System.currentTimeMillis())
            .apply()
        return when (guide) {
            GuideDuFournisseur.NE_REPOND_PAS -> false
            // A provider without a guide is marked as such and reported as no copy.
            GuideDuFournisseur.SANS_GUIDE -> {
                donnees.epg.noterFournisseurSansGuide(donnees.profile)
                false
            }
            GuideDuFournisseur.AVEC_GUIDE -> {
                val succes = runCatching {
                    donnees.epg.guideDuDemarrage(
                        donnees.profile,
                        false,
                        COPIE_MAX_MS,
                        { _ -> },
                        stop,
                    )
                }.onFailure { Erreurs.noter("epg", "copier le guide du fournisseur en arrière-plan", it) }
                    .getOrDefault(false)
                // A copy that failed while the post-sheet calm is active has its attempt time
                // erased, so that interruption is not counted as the last try.
                if (!succes && ProviderNetworkGate.calmeApresFiche()) {
                    donnees.epg.store.statePrefs.edit()
                        .remove(cleEssai())
                        .apply()
                }
                succes
            }
        }
    }

    /**
     * La recopie doit-elle s'arrêter ? Oui si l'écran n'est plus courant, si la lecture
     * réserve le réseau, ou pendant le calme qui suit une fiche.
     */
    private fun shouldStopCopy(): Boolean {
        if (!courant()) return true
        return ProviderNetworkGate.isPlaybackReserved() ||
            ProviderNetworkGate.calmeApresFiche()
    }

    /**
     * Identity comparison: a cycle belongs to this exact Donnees object and stops as soon as the
     * frame holds another one, even an equal one.
     */
    private fun courant() = actif && !telephoneActivity.isFinishing && cadre.donnees === donnees

    /**
     * Le téléphone est-il en économie d'énergie ? Si le drapeau système ne peut pas être
     * lu, on considère que non.
     */
    private fun economieEnergie(): Boolean =
        runCatching {
            (telephoneActivity.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.isPowerSaveMode == true
        }.onFailure { Erreurs.noter("telephone", "savoir si le téléphone est en économie d'énergie", it) }
            .getOrDefault(false)

    /**
     * Réarme le contrôle suivant et lance un cycle de guides si l'écran est courant et
     * si l'état énergétique le permet.
     */
    private fun lancer() {
        if (!courant()) return
        // The next check is rearmed before any skip decision, so checks keep coming every 30
        // minutes (30 × 60 × 1,000 = 1,800,000 ms) even while power saving blocks the work.
        cadre.handler.postDelayed(controle, CONTROLE_MS)
        val travaux = RegleEnergieTelephone.travauxGuide(
            economieEnergie(),
            EtatReseau.facture(telephoneActivity),
        )
        // With guide work forbidden, the cycle is skipped entirely. Only the public-guide part
        // depends on guidesPays.
        if (!travaux.guide) {
            noterSaute(Tr.t("Guide en attente : le téléphone est en économie d’énergie."), economieNotee)
            economieNotee = true
            return
        }
        if (!travaux.guidesPays) {
            noterSaute(Tr.t("Guides des pays en attente : pas de Wi-Fi."), paysNotes)
            paysNotes = true
        }
        // Un seul cycle à la fois.
        if (!enCours.compareAndSet(false, true)) return
        fil.lancerSurFil { runGuideJob(travaux) }
    }

    /** Corps d'un cycle, exécuté sur le fil du téléphone. */
    private fun runGuideJob(travaux: RegleEnergieTelephone.TravauxGuide) {
        // Starts as ECHEC so that an unexpected exception closes the batch as a failure.
        var succes = Issue.ECHEC
        // Le lot n'est clos que si son tour a été demandé.
        var tourDemande = false
        try {
        val intervalleEnJours = donnees.reglages.epgRefreshInterval().maxAgeMillis
        val copieSignalee = runCatching {
            donnees.epg.guideFournisseurEnAttente(donnees.profile)
        }.onFailure { Erreurs.noter("epg", "vérifier si le guide du fournisseur attend sa lecture", it) }
            .getOrDefault(false)
        // Short-circuit order: a copy already pending skips the due check, and the network copy
        // runs only when due.
        val copieDue = !copieSignalee &&
            copieDue(intervalleEnJours) && copier()
        tourDemande = true
        // A null result means the wait was abandoned because the screen stopped being current. The
        // batch is then closed as INTERROMPU by finally.
        ArrierePlan.attendreSonTour(Travail.GUIDES) { !courant() }
            ?: run {
                succes = Issue.INTERROMPU
                return
            }

        // 1. La lecture du guide du fournisseur, s'il attend ou vient d'être copié.
        if ((copieSignalee || copieDue) && courant()) {
            val releve = runCatching {
                lireGuideFournisseurGarde(
                    donnees.epg,
                    donnees.profile,
                    { !courant() },
                )
            }.onFailure { Erreurs.noter("epg", "lire le guide du fournisseur en arrière-plan", it) }
                .getOrDefault(false)
            if (releve) {
                ActivityLog(telephoneActivity).record(ActivityLog.Event.EPG_OK, "Guide du fournisseur lu en arrière-plan")
            }
        }

        // 2. Les guides publics, seulement s'ils sont à actualiser.
        if (!courant()) {
            succes = Issue.INTERROMPU
            return
        }
        // Public guides are touched only when the network allows them and the refresh check says
        // they are due. Otherwise, or on failure, actualisation stays null and nothing is logged.
        val actualisation = if (travaux.guidesPays) {
            val dus = runCatching {
                donnees.epg.alternativesNeedRefresh(donnees.profile, intervalleEnJours)
            }.onFailure { Erreurs.noter("epg", "vérifier si les guides publics sont à actualiser", it) }
                .getOrDefault(false)
            dus.takeIf { it }?.let {
                runCatching {
                    donnees.epg.refreshAlternativesOnly(
                        donnees.profile,
                        false,
                        intervalleEnJours,
                        180_000L,
                        { !courant() },
                    )
                }.onFailure { Erreurs.noter("epg", "actualiser les guides publics", it) }
                    .getOrNull()
            }
        } else null
        actualisation?.let {
            if (it.anyUpdated) {
                ActivityLog(telephoneActivity).record(ActivityLog.Event.PUBLIC_EPG_OK, donnees.epg.ligneOrigines)
            }
        }
        // A cycle that lost currency at the very end is still reported as interrupted rather than
        // finished.
        succes = if (courant()) Issue.FINI else Issue.INTERROMPU
        } finally {
            // Une exception imprévue ne doit pas figer les vérifications futures : le
            // verrou est toujours relâché.
            if (tourDemande) ArrierePlan.lotFini(Travail.GUIDES, 0L, succes)
            enCours.set(false)
        }
    }

    /** Note au journal un travail de guide reporté, une seule fois par cause. */
    private fun noterSaute(message: String, dejaNotee: Boolean) {
        // The caller sets its flag right after this call, so only the first skip for each cause
        // reaches the activity log.
        if (dejaNotee) return
        runCatching {
            ActivityLog(telephoneActivity).record(ActivityLog.Event.GUIDE_EN_PAUSE, message)
        }.onFailure { Erreurs.noter("telephone", "noter un travail de guide sauté", it) }
    }

    /** Arrête le contrôle des guides ; le fil n'est coupé que si l'écran a changé de données. */
    fun arreter() {
        actif = false
        // When the same data is still shown, the thread is kept, and a later demarrer on this
        // instance can reuse it.
        if (cadre.donnees !== donnees) fil.shutdownNow()
        cadre.handler.removeCallbacks(controle)
        // Pending EPG requests are cancelled as well, so a running cycle's network work ends along
        // with its courant() checks.
        donnees.epg.cancelActiveRequests()
    }

    /** Contrôle périodique des guides. */
    private val controle = Runnable {
        lancer()
    }

    /** Active le contrôle et programme la première vérification. */
    fun demarrer() {
        actif = true
        // Removing first prevents two pending checks when demarrer is called twice.
        cadre.handler.removeCallbacks(controle)
        cadre.handler.postDelayed(controle, DEPART_MS)
    }

    /**
     * COPIE_MAX_MS is 600,000 ms (10 minutes) for one copy, DEPART_MS waits 20 seconds before the
     * first check, and CONTROLE_MS spaces checks 30 minutes apart.
     */
    internal companion object {
        /** Durée maximale d'une recopie de fond du guide du fournisseur. */
        private const val COPIE_MAX_MS = 600_000L

        /** Délai après le démarrage avant de lancer la première vérification. */
        private const val DEPART_MS = 20_000L

        /** Cadence du contrôle. */
        private const val CONTROLE_MS = 30L * 60L * 1_000L
    }
}
