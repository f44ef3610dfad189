/*
 * Immutable value pairing a category's external identifier with its display name.
 */
package com.quavolix.app.catalog

data class CatalogCategory(
    val externalId: String,
    val name: String
)
