/*
 * Background guide work of the host, checked every EPG_CHECK_MS while the app is in front and on
 * demand (network back, a guide setting changed): the daily copy of the provider guide or its
 * resumption, the provider guide waiting to be read, and the public guides that are due. Only one
 * pass runs at a time (externalEpgRunning); a pass that changed the guide refreshes the TV page.
 * Also shows the local catalogue counts on the connection page.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.tv.onEpgDatabaseUpdated

private const val EPG_CHECK_MS = 15 * 60_000L

// A pass asked for while another runs (a country ticked in Mes guides) runs once that one ends,
// forced if one of the asks was.
private val passeDemandee = java.util.concurrent.atomic.AtomicBoolean(false)
private val forceDemandee = java.util.concurrent.atomic.AtomicBoolean(false)

internal fun MainActivity.scheduleEpgDueCheck() {
    mainHandler.removeCallbacks(epgDueCheck)
    if (hostResumed) mainHandler.postDelayed(epgDueCheck, EPG_CHECK_MS)
}

/**
 * [reprogrammer] false runs one pass without moving the periodic check; [forcer] fetches the provider's
 * guide and the public and personal guides now, even when they are not due.
 */
internal fun MainActivity.runExternalEpgIfDue(reprogrammer: Boolean = true, forcer: Boolean = false) {
    if (reprogrammer) scheduleEpgDueCheck()
    val profile = activeProfile ?: return
    if (!appReady || startupBlocking || !hostResumed) return
    if (!externalEpgRunning.compareAndSet(false, true)) {
        passeDemandee.set(true); if (forcer) forceDemandee.set(true)
        // The running pass may have ended before seeing the ask: run it here then.
        if (!externalEpgRunning.get() && passeDemandee.getAndSet(false)) runExternalEpgIfDue(false, forceDemandee.getAndSet(false))
        return
    }
    // Stops as soon as the host leaves or the provider changes.
    val arret = { !hostResumed || activeProfile != profile }
    maintenanceWorker.execute {
        try {
            val lectures = LecturesGuideFondKt.lireLecturesGuideFond(this, profile, false, null, System.currentTimeMillis())
            var change = false
            if (forcer || lectures.copieDue || lectures.copieAReprendre) {
                change = copierGuideFournisseurEnArrierePlan(profile) { !arret() } || change
            }
            // A guide copied by this pass waits to be read too.
            if (!arret() && (lectures.fournisseurEnAttente || change)) {
                change = lireGuideApresCopie(profile, arret) {} || change
            }
            if (!arret() && (forcer || lectures.paysDus)) {
                change = preparerGuidesDesPays(profile, arret, forcer) || change
            }
            if (change) runOnUiThread { tvPage?.onEpgDatabaseUpdated() }
        } catch (erreur: Exception) {
            Erreurs.noter("epg", "actualiser le guide en arrière-plan", erreur)
        } finally {
            externalEpgRunning.set(false)
            if (passeDemandee.getAndSet(false)) runOnUiThread { runExternalEpgIfDue(false, forceDemandee.getAndSet(false)) }
        }
    }
}

internal fun MainActivity.showLocalCatalogStats(profile: ConnectionProfile, counts: CatalogCounts) {
    worker.execute {
        val couverture = runCatching { catalogStore.actorCoverage(catalogStore.providerKey(profile)) }
            .onFailure { Erreurs.noter("catalogue", "compter les fiches avec acteurs", it) }
            .getOrDefault(CatalogStore.ActorCoverage())
        runOnUiThread { if (activeProfile == profile) showCatalogCounts(counts, couverture) }
    }
}

internal fun MainActivity.showCatalogCounts(counts: CatalogCounts, couverture: CatalogStore.ActorCoverage) {
    connectionPage.loadingPanel.showCounts(counts, couverture.movies, couverture.series)
}
