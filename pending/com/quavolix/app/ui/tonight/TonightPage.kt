/*
 * Builds the « Ce soir » screen: a title and one tile grid of tonight's programmes whose genre is
 * among the chosen genres, with their start time and channel. The guide is read on a background
 * worker and the grid is filled back on the UI thread; a tile switches to its channel. The released
 * flag stops every late callback once release() has run.
 */
package com.quavolix.app.ui.tonight

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tonight.TonightGuide
import com.quavolix.app.tonight.TvGenres
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.MenuKey
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.marvin.catalogue.TravailFond
import com.quavolix.app.ui.search.MediaTileGrid
import unnamed.styleText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Page « Ce soir » : les programmes de la soirée dans les genres choisis. */
class TonightPage(
    private val activity: Activity,
    private val profile: ConnectionProfile,
    private val catalogStore: CatalogStore,
    private val onOpenChannel: (String) -> Unit,
    private val onRequestMenuFocus: () -> Boolean,
) {
    private val ui = UiKit(activity)
    private val imageLoader = RemoteImageLoader(profile.serverUrl)
    private val grid = MediaTileGrid(activity, ui, imageLoader, COLUMNS, true, 1.2f)
    private val root = LinearLayout(activity)
    private val fond = TravailFond()
    private var titleView: TextView? = null
    private var released = false
    private var focusInitialVoulu = false

    val view: View = root

    init {
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(ui.vw(0.04f), ui.vh(0.012f), ui.vw(0.04f), 0)
        root.setBackgroundColor(Color.TRANSPARENT)
        titleView = TextView(activity).apply {
            text = Tr.t("Ce soir")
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
        }
        root.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.05f)))
        root.addView(grid.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        fond.executer {
            val guide = runCatching {
                TonightGuide(activity, catalogStore).compute(profile, TvGenres.Choice(activity).selected())
            }.onFailure { Erreurs.noter("tonight", "lire Ce soir", it) }.getOrNull()
            activity.runOnUiThread { if (!released) remplir(guide?.entries.orEmpty()) }
        }
    }

    private fun remplir(entrees: List<TonightGuide.Entry>) {
        val heure = SimpleDateFormat("HH:mm", Locale.ROOT)
        val tileH = (ui.vw(0.89f) / COLUMNS * 0.62f).toInt()
        grid.addSection(
            Tr.t("Ce soir"),
            entrees.map { entree ->
                MediaTileGrid.Entry(
                    heure.format(Date(entree.startMs)) + "  " + entree.title,
                    entree.logoUrl,
                    false,
                    null,
                    false,
                    entree.channelName,
                ) { onOpenChannel(entree.channelId) }
            },
            tileH,
            Tr.t("Le programme de ce soir arrive avec le guide."),
            true,
        )
        grid.wireFocus()
        if (focusInitialVoulu) requestInitialFocus()
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Back from a tile other than the first goes back to the first tile; otherwise the caller
        // handles it.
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

    fun requestInitialFocus(): Boolean {
        focusInitialVoulu = true
        val premier = grid.firstTile()
        if (premier != null) premier.post { if (!released) premier.requestFocus() }
        else titleView?.post { if (!released) titleView?.requestFocus() }
        return true
    }

    fun restoreLastContentFocus(): Boolean {
        if (!grid.restoreFocus()) titleView?.requestFocus()
        return true
    }

    fun release() {
        if (released) return
        released = true
        fond.arreter()
        imageLoader.release()
        grid.clear()
    }

    companion object {
        private const val COLUMNS = 4
    }
}
