/*
 * Extension functions on SeriesPage that label the season control, open a dialog for picking a
 * season and refresh the episode play button. dessinerSaisons reads serie.saisonOuverte to show
 * the open season on seasonSelect, or disables it with a fallback message. showSeasonSelector
 * lists every season in a ListView dialog and highlights the open one. A tap or a D-pad confirm
 * passes the row index to choisirSaison, closes the dialog and puts focus back on seasonSelect. In
 * toon mode the Toon and Glass styles are applied on top of the default styling.
 */
package com.quavolix.app.ui.series

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Glass
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.showUnique

internal fun SeriesPage.dessinerSaisons(serie: EtatFicheSerie) {
    val saison = serie.saisons.getOrNull(serie.saisonOuverte)
    if (saison == null) {
        // The message comes from saisonsAbsentes when it is set, otherwise "unavailable" if the
        // series is introuvable, otherwise "loading"; disabling the control keeps the picker from
        // opening with nothing to show.
        seasonSelect.text = serie.saisonsAbsentes ?: if (serie.introuvable) TextesFiche.saisonsIndisponibles() else TextesFiche.saisonsEnChargement()
        seasonSelect.isEnabled = false
        return
    }
    seasonSelect.text = "${saison.nom}  ▾"
    seasonSelect.isEnabled = true
}

internal fun SeriesPage.showSeasonSelector() {
    val serie = etatSerie() ?: return
    val seasons = serie.saisons
    // An empty list must return here, because the coerceIn call further down would throw when
    // lastIndex is -1.
    if (seasons.isEmpty()) return
    // This index is read once, so the highlighted row stays the same for the whole life of the
    // dialog.
    val selectedIndex = serie.saisonOuverte
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val list = ListView(activity)
    list.divider = ColorDrawable(AppTheme.fill(Color.rgb(236, 240, 246)))
    list.dividerHeight = ui.dp(1)
    list.selector = ui.roundedBackground(ui.highlightSoftColor(), 12f, ui.highlightColor(), 2)
    // Toon styling replaces the divider and selector set just above.
    if (toon) {
        list.divider = ColorDrawable(Color.argb(50, 11, 6, 20))
        list.selector = Glass.toonFocus(ui, Toon.CREME2, 12f, ui.highlightColor(), 2, 2, 0)
        list.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(15))
    }
    list.adapter = object : BaseAdapter() {
        override fun getCount(): Int = seasons.size
        override fun getItem(position: Int): Any = seasons[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled TextView keeps the styling from its creation, so only newly built rows go
            // through this setup.
            val row = convertView as? TextView ?: TextView(activity).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                setPadding(ui.vw(0.014f), 0, ui.vw(0.014f), 0)
                seriesText(this, 0.016f)
                includeFontPadding = false
                minHeight = ui.touch(ui.vh(0.052f))
            }
            val season = seasons[position]
            row.text = "${season.nom}  •  ${TextesFiche.episodes(season.episodes)}"
            row.setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
            // The background is set on every bind because a recycled row may still carry the
            // highlight of another position.
            row.background = if (position == selectedIndex) ui.roundedBackground(ui.highlightSoftColor(), 10f) else ColorDrawable(Color.TRANSPARENT)
            if (toon) {
                row.setTextColor(if (position == selectedIndex) Toon.surAccent(ui.highlightColor()) else Toon.ENCRE)
                if (position == selectedIndex) row.background = ui.roundedBackground(ui.highlightColor(), 10f)
            }
            return row
        }
    }
    list.isFocusable = true
    list.isFocusableInTouchMode = false
    list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        choisirSaison(position)
        dialog.dismiss()
        seasonSelect.requestFocus()
    }
    // D-pad center / Enter clicks the selected row
    list.setOnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN || (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)) return@setOnKeyListener false
        // This is the keyboard-selected row, which is separate from touch, since the list is not
        // focusable in touch mode.
        val index = list.selectedItemPosition
        if (index < 0 || index >= seasons.size) return@setOnKeyListener false
        // getChildAt counts only visible children, so the first visible position is subtracted:
        // selected 7 with first visible 5 gives child 2. The click then goes through the same
        // listener as a tap.
        list.performItemClick(list.getChildAt(index - list.firstVisiblePosition), index, list.adapter?.getItemId(index) ?: index.toLong())
        true
    }
    dialog.setContentView(list)
    dialog.setOnShowListener {
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(AppTheme.fill(Color.argb(242, 250, 251, 253))))
            // In toon mode the card background replaces the plain fill set on the line above.
            if (toon) window.setBackgroundDrawable(Toon.carte(ui, Toon.CREME, 22f, 4, 5))
            window.setLayout(ui.vw(0.34f), ui.vh(0.56f))
            val params = window.attributes
            params.gravity = Gravity.CENTER
            window.attributes = params
        }
        // Clamping covers an out-of-range saisonOuverte: 9 with four seasons selects 3.
        list.setSelection(selectedIndex.coerceIn(0, seasons.lastIndex))
        // Focus is posted so it is requested after the dialog's list has been attached and laid
        // out.
        list.post { list.requestFocus() }
    }
    dialog.showUnique()
}

internal fun SeriesPage.updateEpisodePlayButton() {
    // getOrNull turns a stale or negative index into a disabled button with empty text.
    val episode = visibleEpisodes.getOrNull(selectedEpisodeIndex)
    episodePlayButton.isEnabled = episode != null
    episodePlayButton.text = episode?.let { "▶ ${it.ligne}" }.orEmpty()
}

/** Ouvre la saison de la ligne choisie ; comme saisonOuverte, la position est un indice dans les saisons. */
internal fun SeriesPage.choisirSaison(position: Int) {
    donneesSerie.choisirSaison(position)
}
