/*
 * Drives the phone screen from first display to exit for TelephoneActivity. It sets up the theme
 * and background services, wires the licence callbacks, then shows a waiting page while the saved
 * profile and its data load in the background. It then runs an optional daily cleanup and an
 * update run, and finally replaces the stack with the home page. The flag pret, the current
 * MiseAJourTelephone and the day key jourVerifie are shared by opening, pause and resume. pret is
 * false while an opening is in progress, and only the most recent update run may continue once a
 * cleanup callback returns.
 */
package com.quavolix.app.telephone

import android.os.Process
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.assistant.PremiereInstallation
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.backup.BackupSnapshotStore
import com.quavolix.app.catalog.DailyRefresh
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.EcransLicence
import com.quavolix.app.licence.EtatLicence
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.maintenance.DeviceProfile
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.CrashRecorder
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messages.ExitReports
import com.quavolix.app.metadata.ExtrasFicheTmdb
import com.quavolix.app.net.NetworkWatcher
import com.quavolix.app.net.SpeedHistory
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.profils.Profils
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.demarrage.MenageTelephone
import com.quavolix.app.telephone.demarrage.MiseAJourTelephone
import com.quavolix.app.telephone.demarrage.PageAttente
import com.quavolix.app.telephone.demarrage.RegleBilanOuverture
import com.quavolix.app.telephone.pages.PageAccueil
import com.quavolix.app.telephone.pages.PageFilms
import com.quavolix.app.telephone.pages.PagePlus
import com.quavolix.app.telephone.pages.PageSeries
import com.quavolix.app.telephone.pages.PageTv
import com.quavolix.app.telephone.pages.plus.PageQuiRegarde
import com.quavolix.app.telephone.reglages.PageAbonnements
import com.quavolix.app.telephone.reglages.PageActivationLicence
import com.quavolix.app.telephone.reglages.PageApparence
import com.quavolix.app.telephone.reglages.PageReglages
import com.quavolix.app.telephone.reglages.TempsEcranTelephone
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.DialogTheme
import com.quavolix.app.ui.common.ExitConfirmation
import com.quavolix.app.ui.common.FenetreDevant
import com.quavolix.app.update.UpdateCoordinator

// Démarrage et cycle de vie de l'écran téléphone.
internal class DemarrageTelephone(private val activite: TelephoneActivity) {

    /**
     * A getter, so every use reads activite.cadre again instead of keeping a copy.
     */
    private val cadre: CadreTelephone get() = activite.cadre

    /**
     * Update run of the latest opening. It is stopped and replaced on each new opening, and its
     * identity is compared to drop callbacks from older openings.
     */
    private var miseAJour: MiseAJourTelephone? = null
    /**
     * Becomes true only once the home page or the first-subscription page is shown. It gates
     * update proposals and the new-day check on resume.
     */
    private var pret = false
    /**
     * Day key stored by the last opening that established the day. It is null until such an
     * opening happens, and it is compared with today's key on resume.
     */
    private var jourVerifie: String? = null
    /**
     * Created lazily on the first pause or resume. The lambda reads activite.cadre at call time,
     * not at creation.
     */
    private val tempsEcran by lazy { TempsEcranTelephone { activite.cadre } }

    /** Réglages appliqués avant le premier affichage : thème, journaux, réseau, sauvegardes. */
    fun avantAffichage() {
        PremiereInstallation.appliquer(activite)
        AppTheme.load(activite)
        // Le téléphone garde la taille de texte normale, sans gras.
        AppTheme.setTextSize(SettingsStore.TextSize.NORMAL)
        AppTheme.setBoldText(false)
        DialogTheme.apply(activite)
        // Journal local des plantages.
        CrashRecorder.install(activite)
        NetworkWatcher.start(activite)
        ExitReports.collect(activite)
        SpeedHistory.init(activite)
        DeviceProfile.noteIfNew(activite)
        BackupCoordinator.schedule(activite)
        ArrierePlan.brancher(activite)
        ExtrasFicheTmdb.brancher(activite)
        ProviderNetworkGateDemarrage.fermerTout()
    }

    /** Branche les rappels de licence, puis contrôle l'état connu après 20 s si rien n'est arrivé. */
    private fun brancherLicence() {
        LicenceApp.apply {
            nouveauLancement()
            // Both callbacks go through cadre.surEcran, so page changes happen on the screen side
            // whichever thread reports the licence event.
            surEtat = { etat -> cadre.surEcran { appliquerLicence(etat) } }
            surHorsLigne = {
                cadre.surEcran {
                    if (!activite.isFinishing) ouvrirActivation(horsLigneDepuisTropLongtemps = true)
                }
            }
        }
        // Fallback after 20 s when no licence event arrived for this launch. If offline too long,
        // it behaves like the offline callback; otherwise it applies the last known state, and
        // does nothing if none is stored.
        activite.window.decorView.postDelayed({
            if (!activite.isFinishing && !LicenceApp.recuCeLancement) {
                if (LicenceApp.horsLigneTropLongtemps(activite)) {
                    LicenceApp.surHorsLigne?.invoke()
                } else {
                    LicenceApp.etatConnu(activite)?.let { appliquerLicence(it) }
                }
            }
        }, 20_000L)
    }

    /** Ouvre l'écran d'activation de licence, sauf s'il est déjà en haut de la pile. */
    private fun ouvrirActivation(horsLigneDepuisTropLongtemps: Boolean) {
        // Keeps a second activation page from stacking when the state callback, the offline
        // callback and the 20 s fallback all fire.
        if (cadre.pageDuHaut is PageActivationLicence) return
        cadre.ouvrir(
            PageActivationLicence(cadre, horsLigne = horsLigneDepuisTropLongtemps) { etat ->
                appliquerLicence(etat)
            }
        )
    }

    /** Met en pause, ferme la lecture et ouvre l'activation si la licence doit bloquer. */
    private fun appliquerLicence(etat: EtatLicence) {
        // Licence callbacks and the delayed check can land while the activity is finishing or
        // gone; nothing is touched then.
        if (activite.isFinishing || activite.isDestroyed) return
        // A non-blocking state changes nothing here, and an activation page already open is left
        // as is.
        if (etat.doitBloquer) {
            cadre.enPause()
            ProviderPlaybackGuard.forceClose()
            ouvrirActivation(horsLigneDepuisTropLongtemps = false)
        }
    }

    /**
     * Lancement : licence, proposition de mise à jour, restauration interrompue, puis
     * choix du profil ou ouverture directe de l'abonnement.
     */
    fun lancer() {
        // Evaluated before principalOuvert becomes true. Its result decides at the end whether the
        // profile-choice page comes before the subscription.
        val choixNecessaire = Profils.choixNecessaire(activite)
        Profils.principalOuvert = true
        brancherLicence()
        // The lambda reads pret on each call, so no update is proposed during preparation or while
        // another window is in front.
        UpdateCoordinator.peutProposer = { pret && FenetreDevant.libre(activite) }
        activite.window.decorView.postDelayed({
            // The startup update check waits 8 s and is skipped if the activity is finishing by
            // then.
            if (!activite.isFinishing) UpdateCoordinator.checkAtStartup(activite)
        }, 8_000L)
        // Une restauration interrompue qui ne peut être récupérée : aucune connexion n'est ouverte.
        val restauration = runCatching { BackupSnapshotStore(activite).recoverInterruptedRestore() }
            .onFailure { Erreurs.noter("backup", "récupérer une restauration interrompue", it) }
        // If recovery threw, a waiting page replaces everything and the method returns. No profile
        // is loaded and pret stays false, which also keeps update proposals off.
        if (restauration.isFailure) {
            cadre.remplacerTout(
                PageAttente(cadre, Tr.t("La configuration précédente n’a pas pu être récupérée. Aucune connexion ne sera ouverte."), false)
            )
            return
        }
        if (choixNecessaire) {
            cadre.remplacerTout(PageQuiRegarde(cadre) { ouvrirAbonnement() })
        } else {
            ouvrirAbonnement()
        }
    }

    /** Charge le profil enregistré en fond, puis l'ouvre ou propose un premier abonnement. */
    fun ouvrirAbonnement() {
        // The profile is read inside enFond, and the page switch is done back through surEcran.
        cadre.remplacerTout(PageAttente(cadre, Tr.t("Préparation…")))
        cadre.enFond {
            val profile = ProfileStore(activite).load()
            cadre.surEcran {
                // With no saved profile, the first-subscription page is shown instead of opening a
                // connection.
                if (profile == null) premierAbonnement() else ouvrir(profile, vientDuSwitch = false)
            }
        }
    }

    private fun premierAbonnement() {
        // Set here because no update run follows this page.
        pret = true
        cadre.remplacerTout(PageAbonnements(cadre, premiere = true))
    }

    /** Prépare les données du profil en fond, puis lance la mise à jour avant l'accueil. */
    fun ouvrir(profile: ConnectionProfile, vientDuSwitch: Boolean, depuisLApparence: Boolean = false, nouveauJourEtabli: Boolean = false) {
        // Reset so update proposals and the new-day reopening stay off until the home page appears
        // again.
        pret = false
        cadre.remplacerTout(PageAttente(cadre, Tr.t("Préparation…")))
        cadre.enFond {
            // Built in the background. The previous data is freed only in the surEcran block,
            // right before the new data replaces it.
            val donnees = Donnees(activite, profile)
            cadre.surEcran {
                cadre.donnees?.liberer()
                cadre.donnees = donnees
                val miseAJourTelephone = MiseAJourTelephone(activite, cadre, donnees)
                // The previous run is stopped before the field points to the new one, so two runs
                // never stay active together.
                miseAJour?.arreter()
                miseAJour = miseAJourTelephone
                // Only a plain opening establishes the day and runs the cleanup. For example, a
                // profile switch (vientDuSwitch = true) skips both and passes null, so no opening
                // report is written.
                val doitEtablirJour = !vientDuSwitch && !depuisLApparence
                if (doitEtablirJour) {
                    // The day key is stored before the cleanup starts, so a resume during cleanup
                    // compares against today.
                    jourVerifie = DailyRefresh.dayKey(System.currentTimeMillis())
                }
                if (doitEtablirJour) {
                    MenageTelephone(cadre, donnees.epg).faire { menageRate ->
                        // Ignoré si une ouverture plus récente a remplacé cette mise à jour.
                        if (miseAJour === miseAJourTelephone) {
                            // menageRate != null becomes true, meaning the cleanup reported a
                            // failure, and this decides the report text.
                            miseAJourPuisAccueil(miseAJourTelephone, vientDuSwitch, depuisLApparence, nouveauJourEtabli, menageRate != null)
                        }
                    }
                } else {
                    miseAJourPuisAccueil(miseAJourTelephone, vientDuSwitch, depuisLApparence, nouveauJourEtabli, null)
                }
            }
        }
    }

    /** Démarre la mise à jour, puis affiche l'accueil. */
    private fun miseAJourPuisAccueil(telephone: MiseAJourTelephone, vientDuSwitch: Boolean, depuisLApparence: Boolean, nouveauJourEtabli: Boolean, menageRate: Boolean?) {
        // The completion lambda marks the screen ready, writes the report when one is expected,
        // shows home, then calls apresOuverture.
        telephone.demarrer(vientDuSwitch, depuisLApparence) {
            pret = true
            // Null means the opening came from a switch or from Appearance, so no daily report is
            // logged.
            if (menageRate != null) {
                noterOuverture(nouveauJourEtabli, menageRate, telephone.resultat)
            }
            cadre.remplacerTout(PageAccueil(cadre))
            telephone.apresOuverture()
        }
    }

    /** Bilan de l'ouverture, noté dans le journal d'activité. */
    private fun noterOuverture(nouveauJourEtabli: Boolean, menageRate: Boolean, resultat: RegleBilanOuverture.MiseAJour) {
        val texte = RegleBilanOuverture.texte(nouveauJourEtabli, menageRate, resultat)
        // A logging failure is recorded through Erreurs and never stops the home page from
        // showing.
        runCatching { ActivityLog(activite).record(ActivityLog.Event.DAILY_DONE, texte) }
            .onFailure { Erreurs.noter("telephone", "noter le bilan de l'ouverture", it) }
    }

    /** Rouvre Plus, Réglages puis Apparence, ou l'abonnement si aucune donnée n'est chargée. */
    fun rouvrirApresApparence() {
        // With no data loaded, there is nothing to return to, so the subscription path starts
        // over.
        if (cadre.donnees == null) {
            ouvrirAbonnement()
            return
        }
        // Rebuilds the stack so that Back from Appearance leads to Settings and then to Plus.
        cadre.remplacerTout(PagePlus(cadre))
        cadre.ouvrir(PageReglages(cadre))
        cadre.ouvrir(PageApparence(cadre))
    }

    /**
     * Each call returns a new page for the section. The when covers every Rubrique value.
     */
    fun pageDeRubrique(rubrique: RegleNavigation.Rubrique): PageTelephone =
        when (rubrique) {
            RegleNavigation.Rubrique.ACCUEIL -> PageAccueil(cadre)
            RegleNavigation.Rubrique.TV -> PageTv(cadre)
            RegleNavigation.Rubrique.FILMS -> PageFilms(cadre)
            RegleNavigation.Rubrique.SERIES -> PageSeries(cadre)
            RegleNavigation.Rubrique.PLUS -> PagePlus(cadre)
        }

    fun majGuide() {
        // Does nothing when no opening has created an update run yet.
        miseAJour?.reprendre()
    }

    /**
     * Au retour au premier plan : un nouveau jour rouvre le profil comme au lancement.
     * Renvoie vrai si l'ouverture a été relancée.
     */
    private fun rouvrirSiNouveauJour(): Boolean {
        val profile = cadre.donnees?.profile
        // Skipped while an opening is in progress or before any profile is loaded, so a resume
        // during preparation never restarts it.
        if (profile != null && pret) {
            val today = DailyRefresh.dayKey(System.currentTimeMillis())
            // When nouveauJour reports a change between the stored key and today's key, the
            // profile reopens as at launch with nouveauJourEtabli = true, and the new key is
            // stored.
            if (RegleBilanOuverture.nouveauJour(jourVerifie, today)) {
                ouvrir(profile, vientDuSwitch = false, nouveauJourEtabli = true)
                return true
            }
        }
        return false
    }

    /** Arrête le temps d'écran, la mise à jour et les requêtes du guide. */
    fun pause() {
        tempsEcran.arreter()
        miseAJour?.arreter()
        cadre.donnees?.epg?.cancelActiveRequests()
    }

    fun reprise() {
        tempsEcran.demarrer()
        // A reopening already stops and replaces the run, so the current run resumes only when no
        // new day was found.
        if (!rouvrirSiNouveauJour()) miseAJour?.reprendre()
    }

    /** Destruction de l'écran : rappels de licence retirés, mise à jour arrêtée, données libérées. */
    fun detruire() {
        // Clears the callbacks so later licence events no longer reach this destroyed screen.
        LicenceApp.apply { surEtat = null; surHorsLigne = null }
        EcransLicence.fermerActivation()
        Profils.principalOuvert = false
        miseAJour?.arreter()
        // The data is freed here, but the field keeps its reference to it.
        cadre.donnees?.liberer()
    }

    /** Demande confirmation avant de quitter. */
    fun confirmerSortie() {
        ExitConfirmation(activite) { quitter() }.show()
    }

    /**
     * Planifie la sauvegarde, libère le guide et la lecture, ferme la tâche puis
     * tue le processus après un court délai.
     */
    internal fun quitter() {
        BackupCoordinator.schedule(activite)
        cadre.donnees?.epg?.cancelActiveRequests()
        cadre.liberer()
        ProviderPlaybackGuard.forceClose()
        activite.finishAndRemoveTask()
        ExitReports.noteQuit(activite)
        // The process is killed 1.2 s later rather than at once, so the task removal and the work
        // posted before it can run first.
        cadre.handler.postDelayed({ Process.killProcess(Process.myPid()) }, 1200L)
    }
}
