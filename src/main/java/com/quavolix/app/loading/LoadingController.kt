/*
 * Thin front for the loading screen: sync and cancelActiveSync pass straight to the synchronizer,
 * and summary reads counts from the store under store.providerKey(config), so profiles mapping to
 * the same key share one summary.
 */
package com.quavolix.app.loading

import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.catalog.CatalogSyncResult
import com.quavolix.app.catalog.CatalogSynchronizer
import com.quavolix.app.catalog.SyncProgress
import com.quavolix.app.connection.ConnectionProfile

import unnamed.FichiersTelecharges

/**
 * Chargement : pilote la synchronisation du catalogue, confiée à CatalogSynchronizer, et
 * donne les comptes du cache.
 */
class LoadingController(
    private val store: CatalogStore,
    private val synchronizer: CatalogSynchronizer
) {
    /**
     * Cancellation is handled entirely by the synchronizer; this class keeps no state of its own.
     */
    fun cancelActiveSync() = synchronizer.cancelActiveSync()

    /** Synchronise [config] et remonte le bilan. */
    fun sync(
        config: ConnectionProfile,
        isCancelled: () -> Boolean = { false },
        epg: FichiersTelecharges? = null,
        onStatus: (SyncProgress) -> Unit
    ): CatalogSyncResult = synchronizer.sync(config, isCancelled, epg, onStatus)

    /** Comptes du cache pour le fournisseur de [config]. */
    fun summary(config: ConnectionProfile): CatalogCounts =
        store.counts(store.providerKey(config))
}
