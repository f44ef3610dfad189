/*
 * Describes a provider channel with an optional guide id and category, keyed by provider plus id.
 */
package com.quavolix.app.epgcore.internal

data class ChaineFournisseur(
    val fournisseur: String,
    val id: String,
    val nom: String,
    val epgId: String? = null,
    val categorie: String? = null,
    val categorieId: String? = null
) {
    // Clé du canal : fournisseur et id séparés par « | ».
    val cle: String get() = fournisseur + "|" + id
}
