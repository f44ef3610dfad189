/*
 * One blocking update of the provider, named by its caller's label (key): the TV catalogue first, then the missing films
 * and series, while the startup page shows a step per part and the user may stop it (the local
 * catalogue is kept). The work runs on maintenanceWorker through ProviderStartupTask (kind 0), a
 * one-second ticker redraws the steps (kind 1), and the end hands over to
 * finishBlockingProviderBootstrap. Like the media-only update, a run whose session, profile or
 * updateId has changed finishes without touching the screen.
 */
package com.quavolix.app.hote

import android.os.SystemClock
import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.catalog.CatalogSyncResult
import com.quavolix.app.chargement.RegleChargement
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.startup.StartupMaintenancePage
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import unnamed.FichiersTelecharges
import unnamed.ProviderStartupTask

internal class MajFournisseurDemarrage(
    private val activity: MainActivity,
    private val profile: ConnectionProfile,
    private val key: String,
    private val destination: MainActivity.Screen,
    private val tvFullscreen: Boolean,
    private val forceRefresh: Boolean,
    preserveCurrentPlayback: Boolean,
) {
    private val session = activity.providerSession
    private var id = 0L
    private val stopped = AtomicBoolean(false)
    private val tvState = AtomicReference(StartupMaintenancePage.RingState.RUNNING)
    private val mediaPermille = AtomicInteger(-1)
    private val filmsOk = AtomicReference<Boolean?>(null)
    private val detail = AtomicReference(Tr.t("Mise à jour des chaînes TV…"))
    private val started = SystemClock.elapsedRealtime()
    private val ticker = ProviderStartupTask(this, 1)
    private val raison = Tr.t(key)
    // Réglages › Guide TV › « Mettre à jour maintenant » : la TV puis le guide, sans recharger films et séries.
    private val guideSeul = key == "Mise à jour du guide TV"

    fun lancer() {
        activity.updateId += 1L
        id = activity.updateId
        activity.cancelStartupUpdate = { stop() }
        activity.startupMaintenancePage.showRings(raison, rings(), detail.get()) { stop() }
        activity.mainHandler.post(ticker)
        activity.maintenanceFuture = activity.maintenanceWorker.submit(ProviderStartupTask(this, 0))
    }

    private fun current(): Boolean =
        session == activity.providerSession && activity.activeProfile == profile && id == activity.updateId

    private fun aborted(): Boolean = shouldAbortBootstrap(stopped, activity, session, profile, id)

    private fun stop() {
        // Acts once, whether called through cancelStartupUpdate or by the page's stop button.
        if (!stopped.compareAndSet(false, true)) return
        detail.set(Tr.t("Arrêt en cours • base locale conservée…"))
        activity.loadingController.cancelActiveSync()
        activity.mediaCatalogBridge.cancel()
    }

    private fun rings(): List<StartupMaintenancePage.Ring> =
        listOf(StartupMaintenancePage.Ring(Tr.t("Chaînes TV"), tvState.get(), if (tvState.get() == StartupMaintenancePage.RingState.RUNNING) 0.5f else 1f)) +
            StartupMaintenancePage.mediaRings(mediaPermille.get(), filmsOk.get()).drop(1)

    private fun rafraichir() {
        // Once the run is stale or blocking has ended, the ticker stops rescheduling itself.
        if (!current() || !activity.startupBlocking) return
        val secondes = (SystemClock.elapsedRealtime() - started) / 1000L
        activity.startupMaintenancePage.updateRings(raison, rings(), Tr.f("%1\$s\n%2\$d s écoulées", detail.get(), secondes))
        activity.mainHandler.postDelayed(ticker, 1000L)
    }

    private fun travailler() {
        var counts: CatalogCounts? = null
        var incomplete = false
        try {
            activity.stopBackgroundMediaForBlockingUpdate()
            activity.dailyRefresh.markAttempt(activity.catalogStore.providerKey(profile))
            counts = lireComptes()
            if (current() && !stopped.get()) {
                // A first load of the provider downloads the lists first, TV first, records the TV from
                // its file and opens the guide country choice, which the loading does not wait for.
                val chargement = ChargementDemarrage(activity, profile, forceRefresh, { aborted() }) { texte -> setDetailIfActive(stopped, detail, texte) }
                var recue: CatalogSyncResult? = null
                if (counts.live <= 0) chargement.telecharger(true, object : ChargementDemarrage.Armoires {
                    override fun avancer(liste: RegleChargement.Liste, progression: Float, detail: String?) {}
                    override fun demarrer(liste: RegleChargement.Liste) {}
                    override fun finir(liste: RegleChargement.Liste, succes: Boolean) {}
                    override fun enregistrerTv(): Boolean {
                        recue = chargement.enregistrerTv { fichiers -> synchroniserTv(fichiers?.let { FichiersTelecharges(it.second, it.first) }) }
                        return recue is CatalogSyncResult.Success
                    }
                })
                // Otherwise, and without a TV file (an M3U list, or a download that failed), the TV comes from the provider.
                when (val tv = recue ?: synchroniserTv(null)) {
                    is CatalogSyncResult.Success -> {
                        counts = tv.counts
                        tvState.set(StartupMaintenancePage.RingState.DONE)
                    }
                    is CatalogSyncResult.Failure -> {
                        incomplete = true
                        tvState.set(StartupMaintenancePage.RingState.FAILED)
                        setDetailIfActive(stopped, detail, tv.message)
                    }
                    is CatalogSyncResult.Cancelled -> tvState.set(StartupMaintenancePage.RingState.SKIPPED)
                }
            }
            if (current() && !stopped.get() && activity.hostResumed && !guideSeul) {
                val result = activity.mediaCatalogBridge.fillMissing(
                    profile,
                    forceRefresh || RegleMiseAJourDuJour.telechargementForce(key, tvFullscreen),
                    { aborted() },
                    { texte -> setDetailIfActive(stopped, detail, texte) },
                    { avancement -> setPermille(mediaPermille, avancement) },
                    { ok -> setFilmsOk(filmsOk, ok) },
                )
                counts = result.counts
                incomplete = incomplete || !(result.filmsReady && result.seriesReady)
            } else if (current() && !stopped.get() && !guideSeul) {
                // Films and series were not filled because the app left the foreground.
                incomplete = true
            }
            if (!stopped.get() && !incomplete && !guideSeul) {
                activity.dailyRefresh.markDone(activity.catalogStore.providerKey(profile))
                activity.startupUpdate.clearFailure(activity.catalogStore.providerKey(profile))
            }
        } catch (error: Exception) {
            Erreurs.noter("hote", "mettre à jour le fournisseur au démarrage", error)
            incomplete = true
            counts = lireComptes()
        } finally {
            // Clears an interrupt left by cancellation, so it does not reach the worker's next task.
            Thread.interrupted()
            // As on the phone, an update stopped or left incomplete is noted, for the banner of the next start.
            if (stopped.get() || incomplete) activity.startupUpdate.markFailure(activity.catalogStore.providerKey(profile))
            activity.mainHandler.removeCallbacks(ticker)
            activity.runOnUiThread { terminer(counts, incomplete) }
        }
    }

    private fun synchroniserTv(fichiers: FichiersTelecharges?): CatalogSyncResult =
        activity.loadingController.sync(profile, { aborted() }, fichiers) { texte -> setDetailIfActive(stopped, detail, texte.message) }

    private fun lireComptes(): CatalogCounts = activity.loadingController.summary(profile)

    private fun terminer(counts: CatalogCounts?, incomplete: Boolean) {
        // A stale run leaves the screen to the newer run.
        if (!current()) return
        activity.cancelStartupUpdate = null
        counts?.let { activity.showLocalCatalogStats(profile, it) }
        if (tvFullscreen && destination == MainActivity.Screen.TV) activity.tvStartupFullscreenPending = true
        activity.finishBlockingProviderBootstrap(profile, destination, guideSeul)
        if (incomplete && (counts?.live ?: 0) > 0) {
            activity.connectionPage.setBusy(false, Tr.t("TV locale prête • mise à jour incomplète"))
        }
    }

    companion object {
        @JvmStatic
        fun runWork(maj: MajFournisseurDemarrage) = maj.travailler()

        @JvmStatic
        fun refreshRings(maj: MajFournisseurDemarrage) = maj.rafraichir()

        @JvmStatic
        fun pollCounts(maj: MajFournisseurDemarrage) {
            maj.activity.showLocalCatalogStats(maj.profile, maj.lireComptes())
        }

        @JvmStatic
        fun stopWork(maj: MajFournisseurDemarrage) = maj.stop()
    }
}
