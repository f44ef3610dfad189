/*
 * Plays series episodes in the fullscreen VOD player and records where viewing stopped.
 * playEpisode asks whether to resume when a saved position exists; lancerEpisode and ouvrirEpisode
 * then resolve the episode and open the player, capturing the focus to restore later. Each opened
 * episode carries a Next action from suivantDe, so lireSuivant can chain episodes inside the same
 * player. activeEpisodeId names the episode that savePlaybackProgress and retourAutreLecteur write
 * to resumeStore, and afterPlayerClosed uses the captured focus to realign the lists once the
 * player closes.
 */
@file:JvmName("SeriesLectureKt")
package com.quavolix.app.ui.series

import com.quavolix.app.cast.DemandesVod
import com.quavolix.app.fiche.EpisodeFiche
import com.quavolix.app.fiche.LectureEpisode
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique
import com.quavolix.app.vod.player.VodFullscreenPlayer
import androidx.media3.exoplayer.ExoPlayer

// Le lecteur plein écran et la reprise d'un épisode : la décision (reprendre
// ou recommencer), l'ouverture, l'enregistrement de la position et la lecture
// de l'épisode suivant.

internal fun SeriesPage.playEpisode(episode: EpisodeFiche) {
    val reprise = episode.positionMs
    // A zero or negative saved position means there is nothing to resume, so the episode starts
    // without asking.
    if (reprise <= 0L) {
        lancerEpisode(episode.id, depuisDebut = false)
        return
    }
    val focusInitial = activity.currentFocus
    // Set when an item is picked, so the dismiss that follows the choice does not also send focus
    // back to the view focused before the dialog.
    var choisi = false
    val dialog = DialogButtons.builder(activity)
        .setTitle(TextesFiche.ligneEpisodeLecteur(episode.saison, episode.numero, episode.titreSeul))
        .setItems(
            arrayOf(
                TextesFiche.reprendreAHeure(clockText(reprise)),
                "↺  " + TextesFiche.depuisLeDebut()
            )
        ) { dialog, index ->
            choisi = true
            dialog.dismiss()
            // Le second choix recommence l'épisode depuis le début.
            lancerEpisode(episode.id, index != 0)
        }
        .create()
    // A dismiss without a choice returns focus to the view that had it when the dialog opened,
    // unless the page has been released.
    dialog.setOnDismissListener {
        if (choisi || released) return@setOnDismissListener
        focusInitial?.requestFocus()
    }
    showUnique(dialog)
}

/**
 * Ouvre le lecteur plein écran sur l'épisode, si la page est encore active
 * et que le lecteur n'est pas déjà ouvert.
 */
internal fun SeriesPage.lancerEpisode(episodeId: String, depuisDebut: Boolean) {
    // A released page, an open player, or no LectureEpisode from donneesSerie makes the call do
    // nothing.
    if (released || vodPlayer.isOpen) return
    val lecture = donneesSerie.lectureEpisode(episodeId, depuisDebut) ?: return
    ouvrirEpisode(lecture)
}

/** Lit l'épisode ciblé par le bouton de la fiche, si ce bouton est actif. */
internal fun SeriesPage.lireEpisodeCible() {
    // Returns quietly when there is no series state or its button is inactive; otherwise the
    // target goes through playEpisode, so the resume question is asked here too.
    val cible = etatSerie()?.let { if (it.bouton.actif) it.cible else null } ?: return
    playEpisode(cible)
}

internal fun SeriesPage.ouvrirEpisode(lecture: LectureEpisode) {
    if (vodPlayer.isOpen) return
    // activeEpisodeId is set first because the send-button lambda and later progress saves read
    // it; the episode row is selected only when that episode is visible.
    activeEpisodeId = lecture.episodeId
    visibleEpisodes.indexOfFirst { it.id == lecture.episodeId }.takeIf { it >= 0 }?.let { selectedEpisodeIndex = it }
    // Focus, series index and episode index are captured before the player opens;
    // afterPlayerClosed reads them back with playerReturn.
    focusNavigation.capturePlayerReturn(
        "EPISODE",
        activity.currentFocus,
        selectedIndex,
        selectedEpisodeIndex
    )
    // The lambda reads activeEpisodeId each time it runs rather than capturing this episode, so
    // after lireSuivant it resolves the new episode from ordreEpisodes().
    vodPlayer.vueEnvoi = DemandesVod.boutonLecteurEpisode(
            activity,
            vodPlayer,
            envoiSerie(this),
            { activeEpisodeId?.let { activeId -> donneesSerie.ordreEpisodes().firstOrNull { it.id == activeId } } },
            lecture.departMs
        )
    vodPlayer.open(
        lecture.adresse,
        lecture.departMs,
        lecture.titre,
        lecture.sousTitre,
        lecture.info,
        suivantDe(lecture),
        lecture.sousTitres
    )
}

private fun SeriesPage.suivantDe(lecture: LectureEpisode): VodFullscreenPlayer.Next? {
    // No following episode means no Next action; otherwise the action calls lireSuivant, which
    // builds a new Next for the episode after that, so the chain runs to the last episode.
    val prochain = lecture.suivant ?: return null
    return VodFullscreenPlayer.Next(prochain.texte) { lireSuivant(prochain.episodeId) }
}

/**
 * Lecture de l'épisode suivant : le nouvel épisode remplace l'actuel dans
 * le lecteur sans le fermer.
 */
private fun SeriesPage.lireSuivant(episodeId: String) {
    if (released || !vodPlayer.isOpen) return
    // On note d'abord la position de l'épisode qui s'achève.
    savePlaybackProgress(immediate = true)
    // If the next episode cannot be resolved, the current one stays in the player, its progress
    // already saved.
    val lecture = donneesSerie.lectureSuivante(episodeId) ?: return
    // The id changes only after the immediate save; otherwise the ending episode's position would
    // be stored under the new id.
    activeEpisodeId = lecture.episodeId
    // Resetting to 0 lets the next throttled save pass at once, since the current time minus 0
    // exceeds 10 s.
    lastResumeSave = 0L
    vodPlayer.switchTo(
        lecture.adresse,
        lecture.departMs,
        lecture.titre,
        lecture.sousTitre,
        lecture.info,
        suivantDe(lecture),
        lecture.sousTitres
    )
}

internal fun SeriesPage.closeFullscreen() {
    vodPlayer.close()
}

/**
 * Enregistre la position rendue par un autre lecteur ; l'épisode lu
 * jusqu'au bout compte comme terminé.
 */
internal fun SeriesPage.retourAutreLecteur(positionMs: Long, dureeMs: Long, termine: Boolean) {
    val episodeId = activeEpisodeId ?: return
    // A negative position is ignored unless the other player reports the episode finished.
    if (positionMs < 0L && !termine) return
    // A missing or zero duration falls back to the stored one; if that is also zero or below, the
    // report is dropped.
    val duree = if (dureeMs <= 0L) resumeStore.duration("EPISODE", episodeId) else dureeMs
    if (duree <= 0L) return
    // A finished episode is stored at its full duration, which always passes the end test below.
    val position = if (termine) duree else positionMs
    // Fin atteinte dans les 5 % finaux, au plus 30 s avant la fin.
    if (position >= duree - minOf(30000L, duree / 20L)) {
        // Example: 1,200,000 ms gives min(30,000, 60,000) = 30,000, so the end counts from
        // 1,170,000; 300,000 ms gives 15,000, so it counts from 285,000.
        donneesSerie.finAtteinte(episodeId)
    }
    resumeStore.save("EPISODE", episodeId, position, duree)
}

/** Enregistre la position de lecture, au plus toutes les 10 s sauf si [immediate]. */
internal fun SeriesPage.savePlaybackProgress(immediate: Boolean = false) {
    val episodeId = activeEpisodeId ?: return
    val maintenant = System.currentTimeMillis()
    // With the last save at 100,000 ms, a call at 105,000 returns and one at 110,000 saves;
    // immediate skips this check.
    if (!immediate && maintenant - lastResumeSave < 10000L) return
    lastResumeSave = maintenant
    val player = playerEngine.player as ExoPlayer
    val position = player.currentPosition
    val duree = player.duration
    // Same end rule as retourAutreLecteur, guarded against a zero duration; the save below runs
    // either way.
    if (duree > 0L && position >= duree - minOf(30000L, duree / 20L)) {
        donneesSerie.finAtteinte(episodeId)
    }
    resumeStore.save("EPISODE", episodeId, position, duree)
}

internal fun SeriesPage.afterPlayerClosed() {
    if (released) return
    // Saved indexes are applied only while they still fall within the current lists.
    val focusContexts = focusNavigation.playerReturn()
    if (focusContexts != null) {
        if (focusContexts.primaryIndex in series.indices) {
            selectedIndex = focusContexts.primaryIndex
            grid.setSelection(selectedIndex)
        }
        if (focusContexts.secondaryIndex in visibleEpisodes.indices) {
            selectedEpisodeIndex = focusContexts.secondaryIndex
        }
    }
    val vuesAvant = visibleEpisodes.map { it.id }
    // Les données peuvent avoir changé pendant la lecture : on compare la
    // liste visible avant et après leur mise à jour.
    donneesSerie.apresLecture()
    var episodesChanges = visibleEpisodes.map { it.id } != vuesAvant
    // Le lecteur a changé d'épisode (suivant) : le sélecteur le suit pour
    // que la ligne de lecture reste cohérente avec l'épisode en cours.
    val activeId = activeEpisodeId
    if (activeId != null) {
        // The active episode may differ from the one opened, after Next; moving the selection then
        // counts as a list change, so the stored view is not restored.
        val dansVue = visibleEpisodes.indexOfFirst { it.id == activeId }
        if (dansVue >= 0) {
            if (dansVue != selectedEpisodeIndex) episodesChanges = true
            selectedEpisodeIndex = dansVue
        }
    }
    // Rafraîchit les listes en place, puis repose le focus.
    episodeList.post {
        // The posted block runs on a later pass, possibly after the page was released.
        if (released) return@post
        seriesAdapter?.notifyDataSetChanged()
        episodeAdapter?.notifyDataSetChanged()
        if (visibleEpisodes.isNotEmpty()) {
            updateEpisodePlayButton()
            // coerceIn keeps the row within 0..lastIndex: a stale index of 7 with five episodes
            // selects row 4.
            episodeList.setSelection(selectedEpisodeIndex.coerceIn(0, visibleEpisodes.lastIndex))
            // Pas de restauration si la liste des épisodes a changé : le rang
            // mémorisé n'a plus le même sens.
            if (episodesChanges || !focusNavigation.restorePlayerView()) {
                SeriesEpisodesKt.focusCurrentModernEpisode(this)
            }
        } else {
            returnFocusToSeriesOriginPoster()
        }
        // Cleared on every path so a later close cannot reuse this capture.
        focusNavigation.clearPlayerReturn()
    }
}
