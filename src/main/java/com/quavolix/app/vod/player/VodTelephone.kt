/*
 * The fullscreen player seen from the phone remote (telecommande.PontApp) and drawn in the phone
 * frame: its state, its tracks and stream lines, and the actions the remote sends (pause, next,
 * picture format, sound, seek, track choice). Each action returns whether it took effect.
 */
package com.quavolix.app.vod.player

import com.quavolix.app.equalizer.EqualizerSettings

/** L'état de la lecture que la télécommande affiche. */
class EtatVodTelephone(
    val titre: String,
    val sousTitre: String,
    val pause: Boolean,
    val remplir: Boolean,
    val positionMs: Long,
    val dureeMs: Long,
    val peutSauter: Boolean,
    val suivant: String?,
)

/** Null tant que rien n'est chargé. */
fun VodFullscreenPlayer.etatTelephone(): EtatVodTelephone? {
    if (!isOpen || lastUrl == null) return null
    val texte = titleText?.text?.toString().orEmpty()
    return EtatVodTelephone(
        texte.substringBefore(" · "), texte.substringAfter(" · ", ""),
        !player.isPlaying, remplir,
        horloge.position().coerceAtLeast(0L), horloge.duree().coerceAtLeast(0L),
        horloge.peutSauter(), next?.label,
    )
}

fun VodFullscreenPlayer.pistesAudioTelephone(): List<VodPlayerEngine.TrackOption> = engine.audioTracks()

fun VodFullscreenPlayer.pistesSousTitresTelephone(): List<VodPlayerEngine.TrackOption> = engine.subtitleTracks()

/** Le problème de son décrit par l'égaliseur, ou une chaîne vide. */
fun VodFullscreenPlayer.problemeSonTelephone(): String = engine.equalizer.problemText().orEmpty()

/** Les lignes du journal de la lecture en cours. */
fun VodFullscreenPlayer.lignesFluxTelephone(): List<String> = engine.journal?.lignes() ?: emptyList()

fun VodFullscreenPlayer.pauseTelephone(): Boolean {
    if (!isOpen) return false
    VodSautsKt.togglePlay(this)
    return true
}

fun VodFullscreenPlayer.suivantTelephone(): Boolean {
    val suivant = next ?: return false
    suivant.start()
    return true
}

/** Passe l'image de « ajustée » à « remplir l'écran », et retour. */
fun VodFullscreenPlayer.formatTelephone(): Boolean {
    if (!isOpen) return false
    remplir = !remplir
    return true
}

fun VodFullscreenPlayer.appliquerSonTelephone(state: EqualizerSettings.State) {
    engine.appliquerSon(state)
    refreshChips()
}

fun VodFullscreenPlayer.sauterTelephone(deltaMs: Long): Boolean {
    if (!isOpen || !horloge.peutSauter()) return false
    horloge.sauter((horloge.position() + deltaMs).coerceAtLeast(0L))
    refreshStatus()
    return true
}

fun VodFullscreenPlayer.choisirAudioTelephone(index: Int): Boolean {
    val piste = engine.audioTracks().getOrNull(index) ?: return false
    engine.selectAudioTrack(piste)
    return true
}

/** Un rang hors de la liste désactive les sous-titres. */
fun VodFullscreenPlayer.choisirSousTitresTelephone(index: Int): Boolean {
    val piste = engine.subtitleTracks().getOrNull(index)
    if (piste == null) engine.disableSubtitles() else engine.selectSubtitleTrack(piste)
    refreshChips()
    return true
}

/** Sur téléphone, le temps écoulé et le temps restant tiennent chacun sur une ligne. */
fun VodFullscreenPlayer.tempsTelephone(position: Long) {
    val duree = horloge.duree().takeIf { it > 0 } ?: 0L
    elapsedText?.text = VodFullscreenPlayer.formatTime(position)
    remainingText?.text = if (duree > 0L) "−" + VodFullscreenPlayer.formatTime((duree - position).coerceAtLeast(0L)) else "--:--"
}
