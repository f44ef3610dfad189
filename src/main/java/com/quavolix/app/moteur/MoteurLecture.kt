/*
 * Defines the contract every playback engine fulfils around an ExoPlayer: playing, stopping and
 * pausing streams, swapping the video view, describing the current media and its tracks, and
 * driving an equalizer. Events flow back to the interface through the nested Rapports callbacks.
 * Optional parts such as etatCache and gardienDecodeur default to null for engines that lack them,
 * and single-stream play wraps its argument in a one-element list.
 */
package com.quavolix.app.moteur

import androidx.media3.exoplayer.ExoPlayer

import com.quavolix.app.decodeur.GardienDecodeur
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.settings.SettingsStore

import androidx.media3.ui.PlayerView
import androidx.media3.common.TrackGroup

/**
 * Le contrat du moteur de lecture.
 */
interface MoteurLecture {
    /** Le lecteur vidéo. */
    val player: ExoPlayer

    /** Nom du moteur. */
    val nom: String

    /** Le profil de requête utilisé. */
    val profilUtilise: SettingsStore.TvRequestProfile

    /** Les chemins du flux donné. */
    fun lignesFlux(flux: String): List<String>

    /** L'état du cache, null par défaut. */
    fun etatCache(): EtatCache? = null

    /** Le gardien du décodeur, null par défaut. */
    val gardienDecodeur: GardienDecodeur? get() = null

    /** Démarre la lecture d'un seul flux. */
    fun play(flux: String) = play(listOf(flux))

    /** Démarre la lecture d'une liste de flux. */
    fun play(flux: List<String>, commencer: Boolean = false)

    /** Attache la vue vidéo au lecteur. */
    fun attacher(vue: PlayerView)

    /** Arrête la lecture. */
    fun stop()

    /** Libère le lecteur. */
    fun release()

    /** Bascule entre lecture et pause. */
    fun basculerPause()

    /** Change la vue du lecteur. */
    fun changerVue(vue: PlayerView?)

    /** Change la vue du lecteur, puis exécute l'action donnée. */
    fun changerVue(vue: PlayerView, action: () -> Unit) {
        // The view is changed first, and the action is invoked only after changerVue returns, on
        // the same thread.
        changerVue(vue)
        action.invoke()
    }

    /** Le réseau est de nouveau disponible. */
    fun reseauRevenu()

    /** Résumé du média en cours de lecture. */
    fun resumeMedia(): ResumeMedia?

    fun moteurEgaliseur(): String

    /**
     * Takes a whole EqualizerSettings.State snapshot and reports the outcome as a Boolean.
     */
    fun appliquerEgaliseur(etat: EqualizerSettings.State): Boolean

    /**
     * Unlike etatCache, this has no default body, so every engine must supply it.
     */
    fun problemeEgaliseur(): String?

    // Les pistes proposées au menu et leur sélection.
    fun pistesAudio(): List<PisteProposee>

    /**
     * Uses the same PisteProposee shape as the audio list, so a menu can handle both lists alike.
     */
    fun pistesSousTitres(): List<PisteProposee>

    /**
     * Takes a PisteProposee as listed by pistesAudio; its group and trackIndex identify the track.
     */
    fun choisirPisteAudio(piste: PisteProposee)

    fun choisirPisteSousTitres(piste: PisteProposee)

    /**
     * Kept apart from choisirPisteSousTitres because turning subtitles off has no PisteProposee to
     * pass.
     */
    fun couperSousTitres()

    /**
     * Le média lu en cet instant.
     */
    data class ResumeMedia(
        val width: Int,
        val height: Int,
        val frameRate: Float,
        val videoMimeType: String?,
        val audioMimeType: String?,
        val audioLanguage: String?,
        val audioChannels: Int,
    )

    /**
     * Une piste que le moteur sait proposer : son groupe, son rang dans le groupe, son libellé et si
     * elle est choisie.
     */
    data class PisteProposee(
        val group: TrackGroup,
        val trackIndex: Int,
        val label: String,
        val selected: Boolean,
    )

    /** Ce que le moteur rapporte à l'interface pendant la lecture. */
    interface Rapports {
        // The only Rapports member without a default body, so every implementer must handle each
        // EtatFlux state.
        fun signalerEtat(etat: EtatFlux)

        /** Le bilan d'un cycle. */
        fun bilan(texte: String) {}

        /** Changements de la cible du cache. */
        fun cacheAugmente(cibleMs: Int) {}
        // Both cache callbacks receive the new target in milliseconds and do nothing by default.
        fun cacheReduit(cibleMs: Int) {}

        /** Les pistes disponibles ont changé. */
        fun pistesChangees() {}

        /** La première image vient de s'afficher. */
        fun premiereImage() {}

        /** L'image bouge. */
        fun imageEnMouvement() {}

        /** Une autre version du moteur est voulue ou non. */
        fun autreVersionVoulue(voulue: Boolean) {}

        /** Un essai a échoué. */
        fun essaiRate(essai: EssaiRate) {}
    }
}
