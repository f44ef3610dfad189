/*
 * Handles selection in the series grid: a focused selection updates selectedIndex, repaints the
 * two affected tiles at once and leaves the full refresh to KeyRepeat.settle.
 */
package com.quavolix.app.ui.series

import android.view.View
import android.widget.AdapterView
import com.quavolix.app.ui.common.KeyRepeat

internal class SeriesPageNavigation1(
    private val page: SeriesPage
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Selections made while the grid lacks focus, such as setSelection after the player
        // closes, and out-of-range positions are ignored.
        if (!page.grid.hasFocus() || position < 0 || position >= page.series.size) return
        val previous = page.selectedIndex
        page.selectedIndex = position
        page.requestMoreIfNeeded(position)
        // Seules l'ancienne et la nouvelle tuile sélectionnées se redessinent.
        page.repaintTile(previous)
        page.repaintTile(position)
        // Le reste attend que la répétition des touches se calme.
        KeyRepeat.settle(page) {
            if (page.released) return@settle Unit
            page.seriesAdapter?.notifyDataSetChanged()
            page.renderSelectedSeriesIfNeeded(true)
            page.refletAfficheCalyne()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
