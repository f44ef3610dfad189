/*
 * Keeps the modern guide grid (when the page has one) in step with the channel list, and routes
 * the keys of the selectors and the preview: up leaves for the menu, down and left come back to
 * the list.
 */
package com.quavolix.app.ui.tv

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.TvRepository

private const val LIGNES_GUIDE = 8
private const val DEMI_HEURE_MS = 30 * 60_000L

/** First list row on screen, or -1 with no channels. */
fun TvPage.premiereLigneVisible(): Int = if (channels.isEmpty()) -1 else channelList.firstVisiblePosition

/** Reads the guide of the rows on screen on modernGuideWorker and draws it. */
fun TvPage.refreshModernGuide() {
    val guide = modernGuide ?: return
    val debut = modernVisibleStart.coerceIn(0, channels.size)
    val lignes = channels.subList(debut, (debut + LIGNES_GUIDE).coerceAtMost(channels.size)).toList()
    val fenetre = System.currentTimeMillis() / DEMI_HEURE_MS * DEMI_HEURE_MS
    modernGuideWorker.execute {
        val programmes = lignes.associate { item ->
            item.externalId to runCatching { repository.cachedEpg(profile, item) }
                .onFailure { Erreurs.noter("tv", "lire le guide de la grille", it) }
                .getOrDefault(emptyList())
        }
        activity.runOnUiThread {
            if (!released && modernGuide === guide) guide.render(debut, lignes, programmes, fenetre, channelIndex, playingChannelIndex)
        }
    }
}

fun TvPage.updateModernChannelHeader() {
    modernGuide?.updateSelection(channelIndex, playingChannelIndex)
}

fun TvPage.updateModernFocusedProgram(index: Int, item: CatalogItem, program: TvRepository.EpgProgram?) {
    if (released) return
    modernFocusedItem = item
    if (program != null) rowPrograms[item.externalId] = program
    modernGuide?.updateSelection(index, playingChannelIndex)
}

fun TvPage.updateModernFocusedProgress() {
    modernGuide?.updateSelection(channelIndex, playingChannelIndex)
}

fun TvPage.updateModernPreviewInfo() = majApercuCarte()

fun TvPage.handleCategoryKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
    if (event.action != KeyEvent.ACTION_DOWN) return false
    return when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> { requestMenuFocus(view); true }
        KeyEvent.KEYCODE_DPAD_DOWN -> { focusChannelList(); channels.isNotEmpty() }
        else -> false
    }
}

fun TvPage.handlePreviewKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
    if (event.action != KeyEvent.ACTION_DOWN) return false
    return when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> { focusChannelList(); channels.isNotEmpty() }
        KeyEvent.KEYCODE_DPAD_UP -> { requestMenuFocus(view); true }
        else -> false
    }
}

fun TvPage.onGuideButtonKey(button: Button, view: View, keyCode: Int, event: KeyEvent): Boolean {
    if (event.action != KeyEvent.ACTION_DOWN) return false
    return when (keyCode) {
        KeyEvent.KEYCODE_DPAD_DOWN -> { focusChannelList(); channels.isNotEmpty() }
        KeyEvent.KEYCODE_DPAD_UP -> { requestMenuFocus(button); true }
        else -> false
    }
}
