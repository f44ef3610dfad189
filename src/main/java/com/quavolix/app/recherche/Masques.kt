/*
 * Holds the user's hidden categories, hidden items and corrected titles for each catalog kind.
 * clause turns the hidden sets into SQL fragments that are appended to a query, and corriges
 * extracts the title overrides for one kind.
 */
package com.quavolix.app.recherche

import com.quavolix.app.catalog.CatalogKind

/** Masques utilisateur appliqués sous forme de clauses NOT IN. */
data class Masques(
    /** Catégories masquées par type. */
    val categories: Map<CatalogKind, Set<String>> = emptyMap(),
    /** external_id masqués par type. */
    val ids: Map<CatalogKind, Set<String>> = emptyMap(),
    val nomsChoisis: Map<String, String> = emptyMap(),
    /** Titres corrigés. `type|clé` -> titre. */
    val titresCorriges: Map<String, String> = emptyMap(),
) {
    /** Fragment SQL. Les valeurs sont protégées par apostrophes doublées. */
    fun clause(kind: CatalogKind): String {
        // A kind with no entries yields an empty string, so the caller's query is left unchanged.
        val categories = categories[kind].orEmpty()
        val ids = ids[kind].orEmpty()
        return buildString {
            if (categories.isNotEmpty()) {
                // Rows whose category is NULL are kept explicitly, because in SQL NULL NOT IN
                // (...) is not true and would drop them.
                append(" AND (category_external_id IS NULL OR category_external_id NOT IN (")
                append(litteraux(categories))
                append("))")
            }
            if (ids.isNotEmpty()) {
                append(" AND external_id NOT IN (")
                append(litteraux(ids))
                append(")")
            }
        }
    }

    /** Titres corrigés de ce type, clés relatives au type. */
    fun corriges(kind: CatalogKind): Map<String, String> {
        // For a kind whose name is X, the key "X|42" becomes "42"; keys for other kinds are
        // dropped.
        val prefixe = "${kind.name}|"
        return titresCorriges.filterKeys { it.startsWith(prefixe) }
            .mapKeys { (k, _) -> k.removePrefix(prefixe) }
    }

    private fun litteraux(valeurs: Collection<String>): String =
        valeurs.joinToString(",") { "'" + it.replace("'", "''") + "'" }

    companion object {
        /**
         * Shared empty instance: it masks nothing and has no corrections.
         */
        val AUCUN = Masques()
    }
}
