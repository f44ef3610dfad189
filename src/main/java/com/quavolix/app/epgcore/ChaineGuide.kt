/*
 * Links a catalog item to its rule line, an optional guide source and a chosen flag.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.catalog.CatalogItem

data class ChaineGuide(
  val item: CatalogItem,
  val ligne: RegleMesChainesGuides.Ligne,
  val source: String?,
  val choisi: Boolean,
) {
  /**
   * Computed again on every read from source and choisi through RegleMesChainesGuides.origine, so
   * it is never stored.
   */
  val origine: RegleMesChainesGuides.Origine
    get() = RegleMesChainesGuides.origine(source, choisi)
}
