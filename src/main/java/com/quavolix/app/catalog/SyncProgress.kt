/*
 * Snapshot of a sync: a status message plus category, live, movie and series counts.
 */
package com.quavolix.app.catalog

data class SyncProgress(
    val message: String,
    val categories: Int,
    val live: Int,
    val movies: Int,
    val series: Int
)
