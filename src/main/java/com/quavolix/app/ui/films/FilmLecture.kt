/*
 * Starts, switches and ends full-screen film playback for a FilmPage, and records how far the
 * viewer got. cliquerLire picks a version, chooseStartThenPlay may ask whether to resume, and
 * lancerVersion asks donneesFiche for a LectureFilm that ouvrirLecture hands to vodPlayer.
 * ouvrirLecture also records a focus anchor and sets activeFilmId. afterPlayerClosed later uses
 * the anchor and then clears it. retourAutreLecteur and savePlaybackProgress both write resume
 * data under activeFilmId.
 */
package com.quavolix.app.ui.films

import android.widget.Button
import com.quavolix.app.cast.DemandesVod
import com.quavolix.app.fiche.AutreVersionLecture
import com.quavolix.app.fiche.LectureFilm
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.fiche.VersionFiche
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique
import com.quavolix.app.vod.player.VodFullscreenPlayer

internal fun FilmPage.afterPlayerClosed() {
    // Once the page is released, nothing is restored.
    if (released) return
    focusNavigation.playerReturn()?.let { anchor ->
        if (anchor.primaryIndex in films.indices) {
            selectedIndex = anchor.primaryIndex
            grid.setSelection(selectedIndex)
        }
    }
    donneesFiche.apresLecture()
    adapter?.notifyDataSetChanged()
    // Focus goes to the restored player view first, then the active playback button, then the
    // first play button. A button counts only when it is attached, shown and enabled. requestFocus
    // returns a non-null Boolean, so the poster fallback runs only when neither button qualifies,
    // not when requestFocus returns false.
    if (!focusNavigation.restorePlayerView()) {
        (activePlaybackButton?.takeIf { it.isAttachedToWindow && it.isShown && it.isEnabled }
            ?: firstPlayButton?.takeIf { it.isAttachedToWindow && it.isShown && it.isEnabled })?.requestFocus()
            ?: returnFocusToFilmOriginPoster()
    }
    // Cleared last, so the next close does not reuse this anchor.
    focusNavigation.clearPlayerReturn()
}

internal fun FilmPage.closeFullscreen() { vodPlayer.close() }

internal fun FilmPage.lancerVersion(versionId: String, depuisDebut: Boolean, bouton: Button) {
    // Stops a second launch while the player is open or after release. A null result from
    // lectureVersion also launches nothing.
    if (released || vodPlayer.isOpen) return
    donneesFiche.lectureVersion(versionId, depuisDebut)?.let { ouvrirLecture(it, bouton) }
}

internal fun FilmPage.ouvrirLecture(film: LectureFilm, bouton: Button) {
    if (vodPlayer.isOpen) return
    activePlaybackButton = bouton
    // The anchor is taken before opening, with the current selectedIndex, for afterPlayerClosed to
    // read back.
    focusNavigation.capturePlayerReturn("DETAILS", bouton, selectedIndex)
    // The version id, not the page selection, is the key retourAutreLecteur and
    // savePlaybackProgress save under.
    activeFilmId = film.versionId
    vodPlayer.onVideoSize = { w, h -> donneesFiche.vuQualite(film.versionId, w, h) }
    vodPlayer.rangQualiteEnCours = { film.rang }
    // Each alternative keeps the same button, so focus returns to the same place after a switch.
    vodPlayer.autresQualites = { film.autresQualites.map { autreLecture(it, bouton) } }
    vodPlayer.autresVersions = { film.autresVersions.map { autreLecture(it, bouton) } }
    vodPlayer.vueEnvoi = DemandesVod.boutonLecteurFilm(
        activity, vodPlayer, envoiFilm(),
        donneesFiche.groupeCourant?.versions?.find { it.item.externalId == film.versionId }, film.departMs)
    vodPlayer.open(film.adresse, film.departMs, film.titre, film.sousTitre, film.info, sousTitres = film.sousTitres)
}

/**
 * Closes the player, then reopens the chosen entry at positionMs after 600 ms. The reopen is
 * skipped if the page was released during that wait.
 */
private fun FilmPage.autreLecture(
    lecture: AutreVersionLecture,
    bouton: Button
) = VodFullscreenPlayer.AutreQualite(lecture.libelle, lecture.rang) { positionMs ->
    vodPlayer.close(false)
    // Laisse le lecteur se fermer avant de relancer la lecture choisie.
    activity.window.decorView.postDelayed({
        if (!released) {
            donneesFiche.lectureA(lecture.versionId, positionMs)?.let { ouvrirLecture(it, bouton) }
        }
    }, 600L)
}

/**
 * Each missing piece, or an inactive play button, makes the click do nothing. A version selector
 * appears only when there are two or more versions.
 */
internal fun FilmPage.cliquerLire() {
    val film = etatFilm() ?: return
    val bouton = modernPlayButton ?: return
    if (!film.bouton.actif) return
    val version = film.versionALire ?: return
    if (film.versions.size > 1) showVersionSelector(this, film.versions, version, bouton)
    else chooseStartThenPlay(version, bouton)
}

internal fun FilmPage.chooseStartThenPlay(version: VersionFiche, bouton: Button) {
    val start = version.positionMs
    // With no saved position there is nothing to resume, so it plays at once without a dialog.
    if (start <= 0) {
        lancerVersion(version.id, depuisDebut = false, bouton)
        return
    }
    val reprendre = TextesFiche.reprendreAHeure(clockText(start))
    // Tells a dismissal caused by picking an item apart from a cancel. Only a cancel puts focus
    // back on the button.
    var chosen = false
    val dialog = DialogButtons.builder(activity)
        .setTitle(etatFilm()?.titre ?: version.nom)
        .setItems(arrayOf(reprendre, "↺  " + TextesFiche.depuisLeDebut())) { di, choice ->
            chosen = true
            di.dismiss()
            // Item 0 resumes, and item 1 (any choice other than 0) restarts from the beginning.
            lancerVersion(version.id, depuisDebut = choice != 0, bouton)
        }.create()
    dialog.setOnDismissListener { if (!chosen && !released) bouton.requestFocus() }
    dialog.showUnique()
}

internal fun FilmPage.retourAutreLecteur(
    positionMs: Long,
    durationMs: Long,
    fini: Boolean
) {
    val id = activeFilmId ?: return
    // A negative position is ignored unless the other player reports the film finished.
    if (positionMs < 0 && !fini) return
    // Falls back to the stored duration. With durationMs 0 and 5400000 stored, that value is used,
    // and a finished film saves 5400000 as both position and duration.
    val duration = if (durationMs > 0) durationMs else resumeStore.duration("MOVIE", id)
    if (duration <= 0) return
    resumeStore.save("MOVIE", id, if (fini) duration else positionMs, duration)
}

internal fun FilmPage.savePlaybackProgress(force: Boolean = false) {
    val id = activeFilmId ?: return
    val now = System.currentTimeMillis()
    // Throttles saves to one every 10 s unless forced. A save at 100000 ms blocks calls until
    // 110000 ms.
    if (!force && now - lastResumeSave < 10_000) return
    lastResumeSave = now
    val player = playerEngine.player
    resumeStore.save("MOVIE", id, player.currentPosition, player.duration)
}
