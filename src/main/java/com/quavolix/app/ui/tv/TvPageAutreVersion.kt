/*
 * The other versions (other qualities) of a channel in the list shown, with their list index, for
 * the page that offers to switch when a picture cannot be decoded. The channel at index itself is
 * left out.
 */
package com.quavolix.app.ui.tv

import com.quavolix.app.catalog.CatalogItem

fun TvPage.autresVersionsDe(index: Int, enLecture: Boolean): List<IndexedValue<CatalogItem>> {
    val chaine = channels.getOrNull(index) ?: return emptyList()
    val versions = versionsChaine.versionsDe(chaine.externalId).map { it.externalId }.toSet()
    // The caller passes the playing index when the channel plays (enLecture), the selected one otherwise.
    return channels.withIndex().filter { (i, item) -> i != index && item.externalId in versions }
}
