/*
 * Catalog totals per kind, zero by default, with an optional update time.
 */
package com.quavolix.app.catalog

data class CatalogCounts(
    val categories: Int = 0,
    val live: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
    val updatedAtMillis: Long? = null
) {
    /**
     * Sums live, movies and series; categories are not counted.
     */
    val totalItems: Int
        get() = live + movies + series
}
