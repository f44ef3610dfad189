/*
 * Extension functions on EpgPage that build the top zone (the preview window beside the card of the
 * selected programme) and the toolbar under it: the previous and next day buttons around the shown
 * day, the category and channel search buttons, and the grid/magazine toggle. Past days are offered
 * only when some channel has replay, so the toolbar is rebuilt when replay data arrives, after a day
 * change and after a new search. changeDayFromGrid is the grid's way past the edge of its day.
 */
package com.quavolix.app.epg

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quavolix.app.guidemagazine.PastilleGrille
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import java.util.Date
import com.quavolix.app.epg.EpgPageChainesKt.chercherChaine
import com.quavolix.app.epg.EpgPageChainesKt.chooseCategory

/** La zone du haut prend un peu plus du tiers de la hauteur de la page. */
internal fun EpgPage.topZoneHeight(): Int = ui.vh(pageHeight * 0.34f)

/** Nom de la catégorie choisie, ou « Toutes les chaînes » sans catégorie. */
internal fun EpgPage.categoryLabel(): String =
    categories.firstOrNull { it.externalId == categoryId }?.name ?: Tr.t("Toutes les chaînes")

/** La fenêtre d'aperçu en 16:9 à gauche, la carte du programme choisi à droite. */
internal fun EpgPage.buildTopZone(): View {
    val height = topZoneHeight()
    previewIdle.addView(previewLogo, LinearLayout.LayoutParams(ui.vh(0.12f), ui.vh(0.08f)))
    previewIdle.addView(previewName, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = ui.vh(0.01f)
    })
    previewIdle.addView(previewHint, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = ui.vh(0.006f)
    })
    // Added after the player view, which the preview put at index 0, so they show over the video.
    previewBox.addView(previewIdle, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    previewBox.addView(previewBadge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
        setMargins(ui.dp(10f), ui.dp(10f), 0, 0)
    })
    previewBox.addView(previewStatus, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

    val chips = row().apply {
        addView(stateChip)
        addView(replayChip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginStart = ui.dp(6f)
        })
    }
    val actions = row().apply {
        addView(primaryAction)
        addView(secondaryAction, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginStart = ui.dp(8f)
        })
    }
    val card = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = if (toon) Toon.carte(ui, Toon.CREME, 14f) else ui.roundedBackground(AppTheme.fill(Color.WHITE), 14f)
        setPadding(ui.vw(0.014f), ui.vh(0.014f), ui.vw(0.014f), ui.vh(0.014f))
        addView(chips)
        addView(channelLine, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.vh(0.008f)
        })
        addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.vh(0.006f)
        })
        addView(timeLine, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.vh(0.006f)
        })
        addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(6f)).apply {
            topMargin = ui.vh(0.006f)
        })
        // The description takes the height left, and its line count follows that height.
        addView(description, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = ui.vh(0.008f)
        })
        addView(actions)
    }
    return LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(previewBox, LinearLayout.LayoutParams(height * 16 / 9, LinearLayout.LayoutParams.MATCH_PARENT))
        addView(card, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
            marginStart = ui.vw(0.012f)
        })
    }
}

/** Une rangée horizontale, centrée verticalement. */
private fun EpgPage.row(): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

/** Écart en jours entre le jour montré et aujourd'hui. */
private fun EpgPage.dayOffset(): Int {
    val now = System.currentTimeMillis()
    return (-EpgPage.PAST_DAYS..EpgPage.FUTURE_DAYS).firstOrNull { EpgGuideWindow.day(now, it).first == selectedDay.first } ?: 0
}

/** Les jours passés ne servent qu'au replay : sans replay, le guide commence aujourd'hui. */
private fun EpgPage.firstDayOffset(): Int = if (replay.hasAnyReplay) -EpgPage.PAST_DAYS else 0

private fun EpgPage.dayName(offset: Int): String {
    if (offset == 0) return Tr.t("Aujourd’hui")
    val day = EpgGuideWindow.day(System.currentTimeMillis(), offset)
    return longDayFormat.format(Date(day.first)).replaceFirstChar { it.titlecase(Tr.locale()) }
}

/** Refait la barre : jour précédent, jour montré, jour suivant, catégorie, recherche, bascule. */
internal fun EpgPage.rebuildToolbar() {
    val offset = dayOffset()
    toolbar.removeAllViews()
    previousDayButton = if (offset > firstDayOffset()) {
        ui.secondaryButton("◀  " + dayName(offset - 1)) { changeDay(offset - 1, -1) }
    } else null
    val nextDayButton = if (offset < EpgPage.FUTURE_DAYS) {
        ui.secondaryButton(dayName(offset + 1) + "  ▶") { changeDay(offset + 1, +1) }
    } else null
    val dayLabel = label(0.016f, if (toon) Toon.ENCRE else EpgPage.INK, bold = true).apply {
        text = dayName(offset)
        gravity = Gravity.CENTER
        setPadding(ui.vw(0.01f), 0, ui.vw(0.01f), 0)
    }
    val category = ui.secondaryButton(categoryLabel()) { chooseCategory(this) }
    categoryButton = category
    val searchButton = ui.secondaryButton(rechercheChaine.ifEmpty { Tr.t("Chercher une chaîne…") }) { chercherChaine(this) }
    toolbarButtons = listOfNotNull(previousDayButton, nextDayButton, category, searchButton)
    toolbarButtons.forEach { it.setOnKeyListener(toolbarKeys) }

    fun add(view: View, weight: Float = 0f) = toolbar.addView(
        view,
        LinearLayout.LayoutParams(if (weight > 0f) 0 else LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, weight).apply {
            marginEnd = ui.dp(8f)
        },
    )
    previousDayButton?.let { add(it) }
    add(dayLabel)
    nextDayButton?.let { add(it) }
    add(View(activity), 1f)
    add(category)
    add(searchButton)

    val pastille = PastilleGrille(activity, ui.vh(0.054f), ui.vhText(0.0155f).toFloat(), { montrerMagazineEpg() })
    pastille.versGauche = { searchButton.requestFocus() }
    pastille.versHaut = { if (!AppTheme.rail) onRequestMenuFocus() }
    pastille.versBas = { guide.focusGuide() }
    pastilleBarre = pastille
    add(pastille.view)
}

/** Montre le jour [offset] ; [direction] garde le focus sur le bouton du même sens quand il reste. */
private fun EpgPage.changeDay(offset: Int, direction: Int) {
    val day = EpgGuideWindow.day(System.currentTimeMillis(), offset)
    selectedDay = day
    guide.setDay(day, System.currentTimeMillis(), true)
    rebuildToolbar()
    loadVisiblePrograms()
    // The next day button, when there is one, follows the previous day button in toolbarButtons.
    val same: Button? = if (direction < 0) previousDayButton
    else if (offset < EpgPage.FUTURE_DAYS) toolbarButtons[if (previousDayButton == null) 0 else 1] else null
    (same ?: categoryButton)?.requestFocus()
}

/**
 * Au bord de la journée dans la grille : passe au jour voisin, la fenêtre à la fin du jour précédent
 * ou au début du suivant, le focus restant dans la grille.
 */
internal fun EpgPage.changeDayFromGrid(delta: Int) {
    val offset = dayOffset() + delta
    if (offset < firstDayOffset() || offset > EpgPage.FUTURE_DAYS) return
    val day = EpgGuideWindow.day(System.currentTimeMillis(), offset)
    selectedDay = day
    guide.setDay(day, if (delta < 0) day.last else day.first, true)
    rebuildToolbar()
    loadVisiblePrograms()
}
