/*
 * Handles selection in the episode list: a focused, in-range selection updates
 * selectedEpisodeIndex and the play button, then repaints the list later.
 */
package com.quavolix.app.ui.series

import android.view.View
import android.widget.AdapterView

internal class SeriesPageNavigation11(
    private val page: SeriesPage
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (!page.episodeList.hasFocus() || position < 0 || position >= page.visibleEpisodes.size) return
        page.selectedEpisodeIndex = position
        page.updateEpisodePlayButton()
        // Redessine la liste au prochain passage, si la page est encore active.
        page.episodeList.post {
            if (!page.released) page.episodeList.invalidateViews()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
