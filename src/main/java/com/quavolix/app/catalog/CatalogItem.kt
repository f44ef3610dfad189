/*
 * One catalog entry of any kind. Only kind, external id and name are required; every other field
 * is a nullable string.
 */
package com.quavolix.app.catalog

data class CatalogItem(
    val kind: CatalogKind,
    val externalId: String,
    val categoryExternalId: String?,
    val name: String,
    val imageUrl: String?,
    val streamUrl: String?,
    val epgId: String?,
    val containerExtension: String?,
    val year: String?,
    val rating: String?,
    val added: String?,
    val lastModified: String?,
    val nomChoisi: String? = null
)
