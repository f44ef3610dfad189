/*
 * Helpers on TvPage for the mode where a single OK press does not open the preview, so channels
 * are shown as a card and launched into fullscreen. chaineEnCours and apercuSeulementPleinEcran
 * are the two tests the other helpers combine. majApercuCarte keeps the card and the live label in
 * line with them. The screen-off helpers hand a channel name, and optionally a channel-stepping
 * callback, to MainActivity.
 */
package com.quavolix.app.ui.tv

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.quavolix.app.MainActivity
import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.tv.NomChaine

internal fun TvPage.apercuSeulementPleinEcran(): Boolean =
    !PolitiqueApercu.ouvrirApercu(
        SettingsStore(activity).apercuReglage(),
        PolitiqueApercu.Action.OK_SIMPLE
    )

internal fun TvPage.chaineEnCours(): Boolean {
    val n = channels.size
    // Both conditions are required: a playingChannelIndex of -1 or past the list, or a blank
    // stream URL, means nothing is playing.
    return playingChannelIndex in 0 until n && !currentStreamUrl.isNullOrBlank()
}

internal fun TvPage.eteindreEcran() {
    val principale = activity as? MainActivity ?: return
    // Names the playing channel when its index is valid, otherwise the selected one.
    val item = channels.getOrNull(if (playingChannelIndex in channels.indices) playingChannelIndex else channelIndex)
    val nom = item?.let { NomChaine.affiche(it) }
    // change de chaîne depuis l'écran éteint et renvoie le nouveau nom
    val quoi: ((Int) -> String?)? = if (retour.isOpen()) {
        null
    } else {
        { delta ->
            stepChannel(delta)
            channels.getOrNull(channelIndex)?.let(NomChaine::affiche)
        }
    }
    principale.ecranEteint().eteindre(nom, quoi)
}

internal fun TvPage.eteindreEcranSurChaine(index: Int) {
    if (index in channels.indices) {
        channelIndex = index
        updateChannelSelection(false)
        // Playback restarts only if another channel is playing or nothing is. An out-of-range
        // index does nothing at all.
        if (index != playingChannelIndex || !chaineEnCours()) playCurrentChannel()
        eteindreEcran()
    }
}

internal fun TvPage.hautDepuisPremiereChaine() {
    // Moving up from the first channel goes to the preview only when it shows a playing stream in
    // this mode. Otherwise focus goes to the category selector.
    if (apercuSeulementPleinEcran() && chaineEnCours()) previewFocus.requestFocus() else categorySelect.requestFocus()
}

internal fun TvPage.installerApercuCarte() {
    val carte = ApercuCarte(this).apply { visibility = View.GONE }
    apercuCarte = carte
    // Index 1 places the card above the host's first child. It starts hidden and majApercuCarte
    // decides when to show it.
    previewHost.addView(carte, 1, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
}

internal fun TvPage.lancerChaineChoisie() {
    if (!apercuSeulementPleinEcran()) {
        playCurrentChannel()
        return
    }
    // A channel already playing goes straight to fullscreen. Otherwise its index is stored in
    // fullscreenWhenPlayingIndex before playback starts.
    if (channelIndex == playingChannelIndex && !currentStreamUrl.isNullOrBlank()) openFullscreen()
    else {
        fullscreenWhenPlayingIndex = channelIndex
        playCurrentChannel()
    }
}

internal fun TvPage.majApercuCarte() {
    if (released) return
    val carte = apercuCarte ?: return
    val rangee = apercuSeulementPleinEcran()
    val enCours = chaineEnCours()
    etiquetteDirect?.text = if (rangee && enCours) {
        val nom = channels.getOrNull(playingChannelIndex)?.let(NomChaine::affiche)
        Tr.f("En cours : %1\$s", nom.orEmpty())
    } else {
        Tr.t("En direct")
    }
    // The card shows only in this mode when nothing is playing, no switch is pending, no
    // fullscreen overlay is open and the list is not empty.
    val visible = rangee && !enCours && !streamSwitchPending
        && fullscreenOverlay == null && channels.isNotEmpty()
    carte.visibility = if (visible) View.VISIBLE else View.GONE
    if (!visible) return
    val item = channels.getOrNull(channelIndex) ?: return
    val programme = rowPrograms[item.externalId]
    carte.afficher(
        NomChaine.affiche(item),
        item.imageUrl,
        programme?.title,
        programProgress(programme)
    )
    val fil = previewStatus.text?.toString().orEmpty()
    // The prompts are compared through Tr, so they match in the current language. Only these
    // placeholder texts are hidden.
    if (fil == Tr.t("Sélectionnez une chaîne") ||
        fil == Tr.t("Démarrage local • choisissez une chaîne puis OK pour lire")
    ) {
        previewStatus.visibility = View.GONE
    }
}

internal fun TvPage.ouvrirDepuisApercu() {
    // A playing channel opens fullscreen in either mode.
    if (chaineEnCours()) {
        openFullscreen()
        return
    }
    if (apercuSeulementPleinEcran() && channels.getOrNull(channelIndex) != null && !streamSwitchPending) {
        lancerChaineChoisie()
    }
}

internal fun TvPage.retourLongVersPleinEcran(event: KeyEvent): Boolean =
    event.keyCode == KeyEvent.KEYCODE_BACK && event.isLongPress && fullscreenOverlay == null &&
        apercuSeulementPleinEcran() && chaineEnCours() && run { openFullscreen(); true }
