/*
 * Keeps the page's selected film in step with the grid. Cheap tile repaints happen at once, while
 * the adapter refresh and detail rendering wait until KeyRepeat settles.
 */
package com.quavolix.app.ui.films

import android.view.View
import android.widget.AdapterView
import com.quavolix.app.ui.common.KeyRepeat

internal class FilmPageSelectionListener(private val page: FilmPage) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Selection events that arrive without grid focus or outside the list are ignored.
        if (!page.grid.hasFocus() || position !in page.films.indices) return
        val oldPosition = page.selectedIndex
        page.selectedIndex = position
        page.requestMoreIfNeeded(position)
        // Both the old and the new tile are repainted so that the highlight moves.
        page.repaintTile(oldPosition)
        page.repaintTile(position)
        KeyRepeat.settle(page) {
            // The deferred work can run after release, so it checks again.
            if (!page.released) {
                page.adapter?.notifyDataSetChanged()
                page.renderSelectedFilmIfNeeded(true)
                page.refletAfficheCalyne()
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
