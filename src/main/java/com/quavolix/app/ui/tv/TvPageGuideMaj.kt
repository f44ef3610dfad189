/*
 * Refreshes the selected channel's guide after the EPG database changes. The row programmes are
 * refreshed from the local cache at once, then the cached programmes and the source label are read
 * on catalogWorker and applied on the UI thread. A failed read is logged and falls back to an
 * empty list or an empty label.
 */
package com.quavolix.app.ui.tv

import com.quavolix.app.messages.Erreurs

fun TvPage.onEpgDatabaseUpdated() {
    if (released) return
    refreshRowProgramsFromLocalCache()
    val index = channelIndex
    // Stops here when channelIndex is out of range.
    val item = channels.getOrNull(index) ?: return
    catalogWorker.execute {
        val result = runCatching { repository.cachedEpg(profile, item) }
        result.exceptionOrNull()?.let { Erreurs.noter("tv", "lire le guide en cache", it) }
        val programmes = result.getOrDefault(emptyList())
        val sourceLabel = runCatching { repository.epgSourceLabel(profile, item) }
            .onFailure { Erreurs.noter("tv", "lire la source du guide", it) }
            .getOrDefault("")
        activity.runOnUiThread {
            // La chaîne affichée a pu changer pendant la lecture du cache.
            if (!released && channelIndex == index && channels.getOrNull(index)?.externalId == item.externalId) {
                currentEpgSourceLabel = sourceLabel.orEmpty()
                renderEpg(programmes)
                // The row entry is keyed by externalId and set only when a current programme
                // exists.
                currentProgramAt(programmes)?.let { rowPrograms[item.externalId] = it }
                channelAdapter?.notifyDataSetChanged()
                refreshModernGuide()
            }
        }
    }
}
