/*
 * The other versions (other qualities) of a channel in the list shown, with their list index, for
 * the page that offers to switch when a picture cannot be decoded. The playing channel itself is
 * left out.
 */
package com.quavolix.app.ui.tv

import com.quavolix.app.catalog.CatalogItem
import unnamed.IndexedValue

fun TvPage.autresVersionsDe(index: Int, enLecture: Boolean): List<IndexedValue<CatalogItem>> {
    val chaine = channels.getOrNull(index) ?: return emptyList()
    val versions = versionsChaine.versionsDe(chaine.externalId).map { it.externalId }.toSet()
    // While the channel plays, the one on screen is excluded by its playing index as well.
    val exclu = if (enLecture) playingChannelIndex else index
    return channels.withIndex()
        .filter { (i, item) -> i != index && i != exclu && item.externalId in versions }
        .map { (i, item) -> IndexedValue(i, item) }
}
