/*
 * Describes one checkable row, either a country or a grouped family, by the ids it covers and how
 * many are visible.
 */
package com.quavolix.app.paysfamilles

/** Une ligne cochable de l'écran : un pays OU une famille regroupée. */
data class Case(
    /** Clé sous laquelle le choix de la case est rangé. */
    val cle: String,
    /** Identifiants d'organisation touchés si la case change de choix. */
    val ids: List<String>,
    val visibles: Int,
    val famille: Boolean,
) {
    /**
     * A row counts as fully visible when visibles equals total.
     */
    val total: Int get() = ids.size
}
