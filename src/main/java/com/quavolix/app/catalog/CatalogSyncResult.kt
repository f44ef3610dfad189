/*
 * Sync outcome: success carries the new counts, while cancellation and failure keep the prior
 * counts, failure adding a message and optional technical text.
 */
package com.quavolix.app.catalog

sealed interface CatalogSyncResult {
    data class Success(
        val counts: CatalogCounts
    ) : CatalogSyncResult

    data class Cancelled(
        val previousCounts: CatalogCounts
    ) : CatalogSyncResult

    data class Failure(
        val message: String,
        val previousCounts: CatalogCounts,
        val technical: String? = null
    ) : CatalogSyncResult
}
