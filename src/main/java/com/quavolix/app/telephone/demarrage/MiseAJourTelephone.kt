/*
 * Decides at startup, off the screen thread, whether the subscription's catalogue must be
 * refreshed before the home screen opens, and if so runs that refresh on a dedicated executor
 * behind a waiting page. demarrer reads the counters and the daily and startup-update state, then
 * either calls surPret or aucunCatalogue directly or hands over to lancer. lancer may be postponed
 * until reprendre while provider requests are refused. travail does the work in two parts,
 * channels and then films and series, and pushes progress to the page through cadre.surEcran. The
 * shared annule flag is reset by lancer, set by arreter or the skip button, and checked at every
 * step; resultat holds the verdict the caller reads once surPret runs.
 */
package com.quavolix.app.telephone.demarrage

import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogSyncResult
import com.quavolix.app.catalog.CatalogSynchronizer
import com.quavolix.app.catalog.DailyRefresh
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.connection.RegleChangementAbonnement
import com.quavolix.app.i18n.Tr
import com.quavolix.app.loading.LoadingController
import com.quavolix.app.lofareplay.ReplayRefresh
import com.quavolix.app.maintenance.MediaCatalogBridge
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.settings.StartupUpdateStore
import com.quavolix.app.telephone.Donnees
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.reglages.PageAbonnements
import com.quavolix.app.ui.marvin.filPageMarvin
import com.quavolix.app.ui.marvin.lancerSurFil
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Orchestre la mise à jour des catalogues du téléphone : synchronise les chaînes, puis les
 * films et séries, en tâche de fond, derrière une page d'attente.
 *
 * @property resultat le verdict de la mise à jour (RegleBilanOuverture) ; réécrit à chaque
 *   lancement.
 */
internal class MiseAJourTelephone(
    private val activite: TelephoneActivity,
    private val cadre: CadreTelephone,
    private val donnees: Donnees,
) {
    /**
     * Shared between the screen thread (arreter, skip button) and the worker, which polls it. It
     * is reset only at the start of lancer, so a stop requested before a launch is cleared by that
     * launch.
     */
    private val annule = AtomicBoolean(false)
    /**
     * The executor on which lancer runs travail.
     */
    private val fil: ExecutorService = filPageMarvin()

    // Les messages du synchroniseur sont notés dans le journal d'activité (CATALOG_OK).
    private val synchro = CatalogSynchronizer(
        donnees.catalog,
        activite.filesDir,
        activite.cacheDir,
        { message -> ActivityLog(activite.applicationContext).record(ActivityLog.Event.CATALOG_OK, message) },
    )
    /**
     * summary gives the counters (live, movies, series, totalItems) that demarrer, travail and
     * lancer base their decisions on.
     */
    private val chargement = LoadingController(donnees.catalog, synchro)
    private val medias = MediaCatalogBridge(activite)
    // Mémorise la mise à jour du jour, par fournisseur.
    private val quotidien = DailyRefresh(activite)
    // Retient les échecs de la mise à jour au démarrage, par fournisseur.
    private val demarrageMaj = StartupUpdateStore(activite)
    /**
     * Assigned on background threads in demarrer and in lancer's finally block, each time before
     * surEcran schedules surPret, so the callback reads this launch's verdict.
     */
    var resultat: RegleBilanOuverture.MiseAJour = RegleBilanOuverture.MiseAJour.DEJA_FAITE
        private set
    // Le guide des programmes, amorcé après l'ouverture.
    private val guide = GuideTelephone(activite, cadre, donnees)

    // Le lancement reporté tant que le fournisseur refuse les requêtes ; rejoué par reprendre().
    private var enAttente: (() -> Unit)? = null

    /** La page d'attente de la mise à jour en cours. */
    private var page: PageAttente? = null

    /**
     * Synchronise les chaînes, puis les films et séries des comptes Xtream. Tourne hors fil de
     * l'écran. Vrai seulement si chaque pan a réussi sans annulation.
     */
    private fun travail(attente: PageAttente): Boolean {
        // La tentative du jour est notée avant le résultat.
        quotidien.markAttempt(donnees.fournisseur)
        // Pan 1 — les chaînes ; la progression est remise sur le fil de l'écran.
        cadre.surEcran {
            attente.titre(Tr.t("Chaînes de télévision"))
            attente.avancement(-1f)
        }
        // The cancel predicate is polled during the sync. The progress callback arrives off the
        // screen thread, so each update is posted with surEcran.
        val resultat = chargement.sync(donnees.profile, { annule.get() }) { progression ->
            cadre.surEcran { attente.detail(Tr.t(progression.message)) }
        }
        // A Failure is logged below. Any other result that is not Success is not logged, and it
        // also skips part 2.
        val synchronise = resultat is CatalogSyncResult.Success
        if (synchronise && !annule.get()) {
            ActivityLog(activite).record(ActivityLog.Event.CATALOG_OK)
            try {
                ReplayRefresh.run(
                    activite, donnees.profile, donnees.catalog, donnees.epg,
                )
            } catch (e: Throwable) {
                // Un échec du replay n'interrompt pas la suite.
                Erreurs.noter("replay", "actualiser la liste des chaînes avec replay", e)
            }
        } else if (resultat is CatalogSyncResult.Failure) {
            ActivityLog(activite).record(ActivityLog.Event.CATALOG_ERROR, resultat.message)
        }
        // Pan 2 — les films et séries, uniquement si la synchro des chaînes a réussi sans
        // annulation.
        if (synchronise && !annule.get()) {
            // contenu is true for Xtream only when films and series are both ready and the fill
            // was not cancelled; every other account type yields true.
            val contenu = if (donnees.profile.type == ConnectionType.XTREAM) {
                cadre.surEcran {
                    attente.titre(Tr.t("Films et séries"))
                    attente.detail("")
                    attente.avancement(0f)
                }
                // Les compteurs relus après la synchro des chaînes disent s'il existe des films
                // ou des séries.
                val compte = chargement.summary(donnees.profile)
                // The second argument says whether the catalogue has any movies or series; for
                // example, movies 0 and series 12 give true.
                val r = medias.fillMissing(
                    donnees.profile, compte.movies > 0 || compte.series > 0,
                    { annule.get() },
                    { message -> cadre.surEcran { attente.detail(Tr.t(message)) } },
                    { fraction -> cadre.surEcran { attente.avancement(fraction) } },
                )
                r.filmsReady && r.seriesReady && !r.cancelled
            } else {
                // Les autres comptes n'ont pas de films ni de séries à remplir.
                true
            }
            // The counters are read again after part 2. The rebuild is marked complete whenever at
            // least one live channel exists, even if contenu is false.
            if (chargement.summary(donnees.profile).live > 0) {
                BackupCoordinator.markCatalogRebuildCompleted(activite)
            }
            // Après une annulation, rien n'est noté comme fait.
            if (!annule.get()) {
                try {
                    quotidien.markDone(donnees.fournisseur)
                } catch (e: Throwable) {
                    Erreurs.noter("telephone", "marquer la mise à jour du jour comme faite", e)
                }
                // The startup failure is cleared only when the content part succeeded; otherwise
                // lancer records a new failure because travail returns false.
                if (contenu) demarrageMaj.clearFailure(donnees.fournisseur)
            }
            // annule is checked again because a cancel can arrive after markDone.
            return contenu && !annule.get()
        }
        return false
    }

    /** Amorce le guide des programmes une fois l'accueil ouvert. */
    fun apresOuverture() {
        guide.demarrer()
    }

    /** Annule la mise à jour en cours et arrête le guide. */
    fun arreter() {
        // The flag is set first so polling loops stop, then the active sync and media fill are
        // cancelled, and finally the guide is stopped.
        annule.set(true)
        chargement.cancelActiveSync()
        medias.cancel()
        guide.arreter()
    }

    /**
     * Décide en fond s'il faut mettre les listes à jour avant d'ouvrir l'accueil.
     * @param surPret rappelé sur le fil de l'écran quand le catalogue est prêt.
     */
    fun demarrer(
        lePremier: Boolean,
        relancement: Boolean,
        surPret: () -> Unit,
    ) {
        cadre.enFond {
            // relancement forces a blocking update; otherwise miseAJourBloquante decides from the
            // live channel count, first launch and whether a daily update is due.
            val compte = chargement.summary(donnees.profile)
            val active = demarrageMaj.enabled(donnees.fournisseur)
            val miseAJour = active && quotidien.due(donnees.fournisseur)
            val aBloquer = relancement || RegleChangementAbonnement.miseAJourBloquante(
                compte.live, lePremier, miseAJour)
            // This value only reflects whether startup updates are enabled; a blocking launch
            // overwrites it with FAITE, ARRETEE or NON_ABOUTIE.
            resultat = if (active) {
                RegleBilanOuverture.MiseAJour.DEJA_FAITE
            } else {
                RegleBilanOuverture.MiseAJour.DESACTIVEE
            }
            cadre.surEcran {
                if (!aBloquer) {
                    // Without a blocking update, an empty catalogue (totalItems 0) shows the
                    // no-catalogue page instead of calling surPret.
                    if (compte.totalItems <= 0) aucunCatalogue() else surPret()
                } else {
                    // The cache counts as empty when there are no live channels, and that hides
                    // the skip button.
                    lancer(cacheVide = compte.live <= 0, surPret = surPret)
                }
            }
        }
    }

    /** Rejoue le lancement reporté, s'il y en a un, puis amorce le guide. */
    fun reprendre() {
        // The field is cleared before the closure runs, so a launch that is postponed again stores
        // its new closure rather than having it wiped.
        enAttente?.let { enAttente = null; it() }
        guide.demarrer()
    }

    /**
     * Lance la mise à jour des listes sur le fil Marvin, derrière une page d'attente qui en
     * montre la progression ; reportée tant que le fournisseur refuse les requêtes.
     */
    private fun lancer(cacheVide: Boolean, surPret: () -> Unit) {
        // The closure captures the arguments; only the most recent postponed launch is kept.
        if (!ProviderNetworkGate.authorizeRequests()) { enAttente = { lancer(cacheVide, surPret) }; return }
        annule.set(false)
        ProviderPlaybackGuard.forceClose()
        val attente = PageAttente(cadre, Tr.t(if (cacheVide) "Préparation de vos chaînes" else "Mise à jour de vos listes"))
        page = attente
        cadre.remplacerTout(attente)
        // Sans catalogue en cache, la mise à jour ne peut pas être passée.
        if (!cacheVide) {
            // Skipping cancels the same work as arreter but leaves the guide running. travail then
            // returns false, and the page closes through the finally block.
            attente.bouton(PageAttente.passer()) {
                annule.set(true)
                chargement.cancelActiveSync()
                medias.cancel()
            }
        }
        lancerSurFil(fil) {
            // ok stays false if travail throws, and the finally block still leaves the waiting
            // page.
            var ok = false
            try {
                try {
                    ok = travail(attente)
                } catch (e: Throwable) {
                    Erreurs.noter("telephone", "mettre à jour les listes", e)
                }
            } finally {
                // If reading the counters fails, compte is null and is treated as 0 items, which
                // leads to the no-catalogue page.
                val compte = try {
                    chargement.summary(donnees.profile)
                } catch (e: Throwable) {
                    Erreurs.noter("telephone", "relire les compteurs après la mise à jour", e)
                    null
                }
                if (!ok) try {
                    demarrageMaj.markFailure(donnees.fournisseur)
                } catch (e: Throwable) {
                    Erreurs.noter("telephone", "noter la mise à jour non aboutie", e)
                }
                // For example, a skip during the channel sync makes travail return false while
                // annule is true, so the verdict is ARRETEE and a startup failure is still
                // recorded.
                resultat = if (ok) {
                    RegleBilanOuverture.MiseAJour.FAITE
                } else if (annule.get()) {
                    RegleBilanOuverture.MiseAJour.ARRETEE
                } else {
                    RegleBilanOuverture.MiseAJour.NON_ABOUTIE
                }
                cadre.surEcran {
                    // The page reference is cleared on the screen thread, in the same posted block
                    // that opens the next screen.
                    page = null
                    if ((compte?.totalItems ?: 0) <= 0) aucunCatalogue() else surPret()
                }
            }
        }
    }

    /** Aucun catalogue n'est disponible : la page renvoie vers les abonnements. */
    private fun aucunCatalogue() {
        val attente = PageAttente(cadre, Tr.t("Aucun catalogue disponible pour cet abonnement."), false)
        cadre.remplacerTout(attente)
        attente.detail(Tr.t("Vérifiez votre abonnement, puis réessayez."))
        attente.bouton(Tr.t("Mes abonnements")) {
            // Every current page is replaced by the subscriptions settings page.
            cadre.remplacerTout(PageAbonnements(cadre, true))
        }
    }
}
