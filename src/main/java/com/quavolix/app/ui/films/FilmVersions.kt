/*
 * Builds the film page's version controls: a play label on the main button, a dialog listing each
 * version with its saved resume time, a row of quality and language chips, and the focus links
 * between these controls. rebuildVersionButtons empties and hides the version row, sets the play
 * button, then calls wireRightFocus. Because the row is hidden at that point, wireRightFocus links
 * no version buttons. showVersionSelector opens on a button and either records the chosen version
 * and starts playback, or returns focus to that button. Every function reads and writes shared
 * fields on the FilmPage it receives.
 */
package com.quavolix.app.ui.films

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.fiche.VersionFiche
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Glass
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.showUnique

// ============================================================
//  UI : menu des versions
// ============================================================

/** Vide le conteneur des versions, met à jour le bouton Débuter et câble le focus. */
fun rebuildVersionButtons(page: FilmPage, e: EtatFicheFilm) {
    page.apply {
        // On branche seulement le titre adaptatif Débuter, avec une flèche
        // quand plusieurs versions sont proposées.
        versionButtonsRow.removeAllViews()
        // Once hidden, this row is skipped by wireRightFocus, which only collects version buttons
        // from a VISIBLE row.
        versionButtonsRow.visibility = View.GONE
        firstPlayButton = null
        modernPlayButton?.let { button ->
            val label = "▶  ${e.bouton.texte}"
            // With two or more versions the label gains a down arrow to show that a menu will
            // open; with one version it stays plain, for example "▶  text".
            button.text = if (e.versions.size > 1) "$label  ▾" else label
            firstPlayButton = button
            button.nextFocusLeftId = grid.id
            button.nextFocusRightId = favoriteButton.id
        }
        (versionButtonsRow.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.weight = 1f
            it.marginStart = 0
            // The params are assigned back so the new weight and margin take effect on the next
            // layout.
            versionButtonsRow.layoutParams = it
        }
        modernPlayButton?.nextFocusRightId = favoriteButton.id
        favoriteButton.nextFocusLeftId = (modernPlayButton ?: grid).id
        // Pointing right at itself makes the favourite button the right edge, so a Right press
        // stays there.
        favoriteButton.nextFocusRightId = favoriteButton.id
        // This must run after firstPlayButton is set above, because wireRightFocus reads that
        // field to choose its targets.
        wireRightFocus(page)
    }
}

/** Petit menu des versions disponibles, avec la position de reprise si enregistrée. */
fun showVersionSelector(
    page: FilmPage,
    versions: List<VersionFiche>,
    derniere: VersionFiche,
    bouton: Button
) {
    val dialog = Dialog(page.activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // A version with a positionMs above zero gets its resume time added to its label; zero or less
    // shows only the name.
    val noms = versions.map { v ->
        val reprise = if (v.positionMs > 0L)
            "   ·   ↻ ${page.clockText(v.positionMs)}" else ""
        "${v.nom}$reprise"
    }

    // If derniere is not in the list, indexOfFirst returns -1, which is raised to 0, so the first
    // row is highlighted.
    val sel = versions.indexOfFirst { it.id == derniere.id }.coerceAtLeast(0)

    // Un ListView simple : on navigue au D-pad et on valide avec OK.
    lateinit var list: ListView
    list = ListView(page.activity).apply {
        divider = ColorDrawable(
            AppTheme.fill(Color.rgb(236, 240, 246))
        )
        dividerHeight = page.ui.dp(1)
        selector = page.ui.roundedBackground(
            page.ui.highlightSoftColor(), 12f, page.ui.highlightColor(), 2
        )
        if (page.toon) {
            divider = ColorDrawable(Color.argb(50, 11, 6, 20))
            selector = Glass.toonFocus(
                page.ui,
                Toon.CREME2,
                12f,
                page.ui.highlightColor(),
                2,
                2,
                0
            )
        }
        // Rows are built only from noms, so getCount, getItem and the click position all use the
        // same indexes as versions.
        adapter = object : BaseAdapter() {
            override fun getCount() = noms.size
            override fun getItem(i: Int) = noms[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, recycled: View?, parent: ViewGroup?): View {
                // A recycled row may still carry another row's highlight, so the text, colour and
                // background below are set again on every call.
                val row = (recycled as? TextView) ?: TextView(page.activity).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(page.ui.vw(0.014f), 0, page.ui.vw(0.014f), 0)
                    page.filmText(this, 0.021f)
                    includeFontPadding = false
                    minHeight = page.ui.touch(page.ui.vh(0.060f))
                }
                // Only heavy versions are marked, and only while PetiteBox is active; noms itself
                // is left unchanged.
                val rowText = if (PetiteBox.actif(page.activity) && versions.getOrNull(i)?.lourde == true)
                    PetiteBox.marquer(noms[i]) else noms[i]
                row.text = rowText
                row.setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
                if (i == sel) {
                    row.background = page.ui.roundedBackground(page.ui.highlightSoftColor(), 10f)
                } else {
                    row.background = ColorDrawable(0)
                }
                if (page.toon) {
                    row.setTextColor(if (i == sel) Toon.surAccent(page.ui.highlightColor()) else Toon.ENCRE)
                    if (i == sel) row.background = page.ui.roundedBackground(page.ui.highlightColor(), 10f)
                }
                return row
            }
        }
        choiceMode = ListView.CHOICE_MODE_SINGLE
        isFocusable = true
        isFocusableInTouchMode = false
        // The dialog is dismissed first, then the choice is saved and playback starts from the
        // chosen version.
        setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            versions.getOrNull(position)?.let { version ->
                page.donneesFiche.choisirVersion(version.id)
                page.chooseStartThenPlay(version, bouton)
            }
        }
        // OK / Entrée de la télécommande valide l'élément sélectionné.
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Only the key-down of DPAD_CENTER or ENTER is handled; every other key is passed on,
            // so D-pad movement still works.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                return@setOnKeyListener false
            }
            val position = selectedItemPosition
            // selectedItemPosition is -1 when nothing is selected, and that case returns false.
            if (position in 0 until noms.size) {
                // An adapter position becomes a child index by subtracting firstVisiblePosition;
                // for example, position 5 with first visible 3 gives child 2.
                list.performItemClick(getChildAt(position - firstVisiblePosition), position, position.toLong())
                true
            } else {
                false
            }
        }
    }

    val root = LinearLayout(page.activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(
            page.ui.vw(0.006f), page.ui.vh(0.012f),
            page.ui.vw(0.006f),
            page.ui.vh(0.012f) + if (page.toon) page.ui.dp(5) else 0
        )
    }
    val titre = TextView(page.activity).apply {
        text = TextesFiche.choisirLaVersion()
        setTextColor(if (page.toon) Toon.ENCRE else AppTheme.ink(Color.rgb(17, 28, 55)))
        page.filmText(this, 0.024f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setPadding(page.ui.vw(0.010f), 0, page.ui.vw(0.010f), 0)
    }
    root.addView(titre, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        page.ui.vh(0.060f)
    ))
    // A height of zero with weight 1 lets the list take all the space left under the fixed-height
    // title.
    root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    // The base 0.084 of vh equals the 0.060 title plus 0.012 of top and bottom padding, and each
    // row adds 0.060 plus a 1 dp divider. For example, three versions give 0.264 of vh plus 3 dp.
    // The total is capped at 0.740 of vh, and past that cap the list scrolls.
    val hauteur = minOf(
        page.ui.vh(0.084f) + noms.size * (page.ui.vh(0.060f) + page.ui.dp(1)) +
            if (page.toon) page.ui.dp(5) else 0,
        page.ui.vh(0.740f)
    )

    dialog.setContentView(root)
    // The window background, size and gravity are applied once the dialog is showing.
    dialog.setOnShowListener {
        dialog.window?.let { window ->
            window.setBackgroundDrawable(
                page.ui.roundedBackground(
                    AppTheme.fill(Color.argb(246, 250, 251, 253)), 18f,
                    AppTheme.fill(Color.rgb(214, 221, 232)), 1
                )
            )
            if (page.toon) {
                window.setBackgroundDrawable(Toon.carte(page.ui, Toon.CREME, 22f, 4, 5))
            }
            window.setLayout(page.ui.vw(0.26f), hauteur)
            val attributes = window.attributes
            attributes.gravity = Gravity.CENTER
            window.attributes = attributes
        }
        // The saved version is selected before focus is requested, and the request is posted so it
        // runs after the list has laid out.
        list.setSelection(sel)
        list.post { list.requestFocus() }
    }
    // À la fermeture, le focus revient sur le bouton, sauf si la page est
    // libérée ou si la lecture active part déjà de ce bouton.
    dialog.setOnDismissListener {
        // Focus is not requested when the page is released, or when playback already started from
        // this button.
        if (!page.released && page.activePlaybackButton !== bouton) {
            bouton.requestFocus()
        }
    }
    dialog.showUnique()
}

// ============================================================
//  UI : version moderne centrée
// ============================================================

/** Ligne technique du dessous : qualité, image dynamique et langues. */
fun updateModernTechChips(page: FilmPage, film: EtatFicheFilm) {
    val row = page.modernTechRow ?: return
    row.removeAllViews()
    val qualite = film.meilleureQualite
    // Null entries are dropped and identical strings are kept only once, so a missing quality or
    // dynamic-image value leaves no empty chip.
    val puces = (listOf(qualite, film.imageDynamique) + film.langues).filterNotNull().distinct()
    puces.forEachIndexed { index, texte ->
        val puce = TextView(page.activity)
        puce.text = texte
        puce.setTextColor(Color.WHITE)
        page.filmText(puce, 0.0125f)
        puce.setTypeface(puce.typeface, Typeface.BOLD)
        puce.includeFontPadding = false
        puce.gravity = Gravity.CENTER
        puce.setPadding(page.ui.vw(0.008f), 0, page.ui.vw(0.008f), 0)
        puce.background = page.ui.roundedBackground(Color.argb(168, 91, 111, 133), 8f)
        if (page.toon) {
            puce.setTextColor(Toon.ENCRE)
            puce.setPadding(page.ui.vw(0.008f), 0, page.ui.vw(0.008f), page.ui.dp(2))
            puce.background = Toon.autocollant(
                page.ui,
                if (texte == qualite) Toon.VERT else if (index % 2 == 0) Toon.CYAN else Toon.CREME
            )
        }
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            page.ui.vh(0.032f)
        )
        // Only chips after the first get a start margin, so the row starts flush.
        if (index > 0) {
            params.marginStart = page.ui.vw(0.006f)
        }
        row.addView(puce, params)
    }
}

/** Câble la navigation verticale entre Débuter, favori, versions et distribution. */
fun wireRightFocus(page: FilmPage) {
    val debuter = page.firstPlayButton
    val premiereDistribution = page.firstActorCard
    // Version buttons are linked only while the row is visible; after rebuildVersionButtons this
    // list is empty.
    val boutonsVersions = if (page.versionButtonsRow.visibility == View.VISIBLE) {
        (0 until page.versionButtonsRow.childCount).map { page.versionButtonsRow.getChildAt(it) }
    } else {
        emptyList()
    }
    // Le Bas mène à la première carte de distribution, sinon au bouton Débuter,
    // sinon au favori.
    val cibleBas = premiereDistribution?.id ?: debuter?.id ?: page.favoriteButton.id
    // When there is no cast card, Down on Débuter points back at Débuter itself, so focus stays
    // put.
    debuter?.nextFocusDownId = cibleBas
    page.favoriteButton.nextFocusDownId = cibleBas
    boutonsVersions.forEach { button ->
        button.nextFocusUpId = debuter?.id ?: page.favoriteButton.id
        // Without a cast card, each version button points Down at itself, so focus stays on that
        // button.
        button.nextFocusDownId = premiereDistribution?.id ?: button.id
    }
    premiereDistribution?.nextFocusUpId = debuter?.id ?: page.favoriteButton.id
    // The first cast card points Down at itself, so Down stops on the card instead of moving on.
    premiereDistribution?.let { it.nextFocusDownId = it.id }
}
