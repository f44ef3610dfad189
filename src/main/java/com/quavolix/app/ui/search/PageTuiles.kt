/*
 * The frame of the tile pages (History, Favourites, Tonight, an actor's page): a title, or a header
 * holding it, above one MediaTileGrid in a vertical root, a background worker, and the focus and
 * Back moves between the title and the tiles. released stops every late callback once release()
 * has run.
 */
package com.quavolix.app.ui.search

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.MenuKey
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.marvin.catalogue.TravailFond
import unnamed.styleText

/** Page de tuiles : un titre au-dessus d'une grille [colonnes] de large ; les images viennent de [serveurImages]. */
abstract class PageTuiles(
    protected val activity: Activity,
    serveurImages: String?,
    colonnes: Int,
    moderne: Boolean,
) {
    protected val ui = UiKit(activity)
    protected val imageLoader = RemoteImageLoader(serveurImages)
    protected val grid = MediaTileGrid(activity, ui, imageLoader, colonnes, moderne, 1.2f)
    protected val root = LinearLayout(activity)
    protected val fond = TravailFond()
    protected var titleView: TextView? = null
    protected var released = false
    protected var focusInitialVoulu = false

    val view: View = root

    init {
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(ui.vw(0.04f), ui.vh(0.012f), ui.vw(0.04f), 0)
        root.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Le titre [texte] de la page, gardé dans titleView. Every DPAD_UP press is consumed, even when
     * MenuKey.upOpensMenu refuses it, so focus never leaves the title upward by the default search.
     */
    protected fun titre(texte: String, onRequestMenuFocus: () -> Boolean): TextView = TextView(activity).apply {
        text = texte
        setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
        if (AppTheme.fripon) Toon.titre(ui, this)
        ui.styleText(this, 0.038f, Typeface.BOLD, false)
        isFocusable = true
        isFocusableInTouchMode = false
        setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (MenuKey.upOpensMenu(event)) onRequestMenuFocus()
                true
            } else {
                false
            }
        }
    }.also { titleView = it }

    /** Empile [haut], de [hauteur] de l'écran, et la grille qui prend le reste. */
    protected fun poser(haut: View, hauteur: Float) {
        root.addView(haut, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(hauteur)))
        root.addView(grid.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Back is consumed only when focus sits on a grid tile other than the first. It scrolls to
        // the top and focuses the first tile. From the first tile, from outside the grid or with
        // an empty grid, it returns false so the caller handles Back.
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        val premiere = grid.firstTile() ?: return false
        val focusActuel = activity.currentFocus
        if (focusActuel != null && focusActuel !== premiere && grid.isInside(focusActuel)) {
            grid.view.scrollTo(0, 0)
            premiere.requestFocus()
            return true
        }
        return false
    }

    /** La première tuile prend le focus après la mise en page ; sans tuile, le titre. */
    open fun requestInitialFocus(): Boolean {
        focusInitialVoulu = true
        val premier = grid.firstTile()
        if (premier != null) premier.post { if (!released) premier.requestFocus() }
        else titleView?.post { if (!released) titleView?.requestFocus() }
        return true
    }

    open fun restoreLastContentFocus(): Boolean {
        if (!grid.restoreFocus()) titleView?.requestFocus()
        return true
    }

    fun release() {
        // Idempotent. Background work is stopped before the grid is cleared, so a pending load
        // cannot refill it.
        if (released) return
        released = true
        fond.arreter()
        imageLoader.release()
        grid.clear()
    }
}
