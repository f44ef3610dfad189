/*
 * The VOD playback engine: owns the ExoPlayer that the fullscreen player shows, starts a film at a
 * position, stops it, and keeps the journal, counters and rules that the vod.player files read.
 */
package com.quavolix.app.vod.player

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.quavolix.app.decodeur.GardienDecodeur
import com.quavolix.app.equalizer.EqualizerAudioProcessor
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.equalizer.StereoPourTunnel
import com.quavolix.app.lofavod.Conteneur
import com.quavolix.app.moteur.DiagnosticFlux
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.testdebit.RegleDebit
import java.util.concurrent.atomic.AtomicInteger

class VodPlayerEngine(context: Context) {
    internal val appContext: Context = context.applicationContext ?: context

    /** L'égaliseur branché sur le son décodé, réglé depuis les réglages enregistrés. */
    internal val equalizer = EqualizerAudioProcessor().apply { update(EqualizerSettings(appContext).state()) }

    var player: ExoPlayer = construireLecteur()
        private set

    /** Le journal de la lecture en cours, neuf à chaque play ; null avant la première. */
    internal var journal: PlaybackJournal? = null
        private set

    /** L'adresse lue, pour relancer au même endroit. */
    internal var urlCourante: String? = null
        private set

    var modeLecture: RegleLoopingAlternatif.Mode = RegleLoopingAlternatif.Mode.NORMAL
        internal set
    internal var modeSynchro: RegleTunnel.Mode = RegleTunnel.Mode(false)

    /** Images perdues depuis le début de la lecture. */
    internal var imagesPerdues = 0L

    /** Images affichées en retard, jetées et perdues. */
    internal val compteursImages = CompteursImages()

    /** Le gardien des décodeurs, qui retient ceux qui échouent. */
    internal val gardienDecodeur = GardienDecodeur(appContext, "vod")
    var surDecodeurTropLent: (() -> Unit)? = null
    internal var surRetourNormal: (() -> Unit)? = null
    var cleSerie: String? = null

    /** Les réglages de son et d'image enregistrés. */
    internal val reglages = SettingsStore(appContext)

    /** Les décodeurs ouverts et les formats lus, relevés sur le lecteur. */
    internal val diagnostic = DiagnosticFlux().also { player.addAnalyticsListener(it) }

    // Les décodeurs de la lecture, d'après le diagnostic.
    internal val dernierDecodeurImage: String? get() = diagnostic.decodeurVideo
    internal val dernierDecodeurSon: String? get() = diagnostic.decodeurAudio

    // Relevés de l'image et du son que le bilan d'image affiche.
    internal val horodatages = RegulariteHorodatages()
    internal val remiseEnOrdre = RemiseEnOrdre()
    internal val releveAffichage = ReleveAffichage()
    internal val coupuresSon = AtomicInteger()
    internal var formatSortieImage: String? = null

    // Le mode tunnel : sa surveillance, la cause d'un retour au mode normal, la stéréo branchée.
    internal val surveillanceTunnel = SurveillanceTunnel()
    internal var causeRetour: SurveillanceTunnel.Cause? = null
    internal var stereoTunnel: StereoPourTunnel? = null
    internal var cadence: CadenceAffichage? = null

    /** Le titre du film ou de l'épisode lu, posé par le lecteur plein écran. */
    internal var titreCourant: String? = null

    /** Le débit mesuré par le lecteur, en bit/s ; 0 tant qu'aucune mesure. */
    var debitMesureBps = 0L
        private set
    private val mesureDebit = object : AnalyticsListener {
        override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
            debitMesureBps = bitrateEstimate
        }
    }.also { player.addAnalyticsListener(it) }

    /** Vrai quand la lecture sans index est allée jusqu'à la vraie fin du fichier ; remis à faux à chaque play. */
    internal var finReelleAtteinte = false
    private val finDuFilm = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED && sansIndex(urlCourante)) finReelleAtteinte = true
        }
    }.also { player.addListener(it) }

    /** Le conteneur du film lu, reconnu à ses premiers octets ; null s'il est inconnu. */
    internal var conteneurLu: Conteneur? = null

    /** Les décodeurs d'image qui ont échoué sur le film lu. */
    private val decodeursImageEchoues = mutableSetOf<String>()

    private val memoireLooping = MemoireLoopingAlternatif(appContext)
    private val reconstructions = mutableListOf<(ExoPlayer, ExoPlayer) -> Unit>()

    /** Prévient quand le lecteur est remplacé par un neuf (ancien, nouveau). */
    fun quandLecteurReconstruit(action: (ExoPlayer, ExoPlayer) -> Unit) {
        reconstructions += action
    }

    /** Remplace le lecteur par un neuf, après un échec qui a pu laisser l'ancien abîmé. */
    fun lecteurNeuf() {
        val ancien = player
        ancien.release()
        player = construireLecteur()
        player.addAnalyticsListener(diagnostic)
        player.addAnalyticsListener(mesureDebit)
        player.addListener(finDuFilm)
        reconstructions.forEach { it(ancien, player) }
    }

    /** Un lecteur dont la sortie du son passe par l'égaliseur. */
    private fun construireLecteur(): ExoPlayer {
        val rendus = object : DefaultRenderersFactory(appContext) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf<AudioProcessor>(equalizer)).build()
        }
        return ExoPlayer.Builder(appContext, rendus).build()
    }

    /** Le débit que demande le film lu, en bit/s, et vrai quand il est estimé d'après la hauteur d'image. */
    fun debitRequis(): Pair<Long, Boolean> {
        val annonce = player.videoFormat?.bitrate ?: -1
        return if (annonce > 0) annonce.toLong() to false
        else RegleDebit.besoinDuRang(RegleDebit.rangDeHauteur(hauteurImage())) to true
    }

    /** Écarte le décodeur d'image qui vient d'échouer ; vrai s'il en reste un autre pour ce type MIME. */
    fun decodeurImageRestant(mime: String): Boolean {
        dernierDecodeurImage?.let { decodeursImageEchoues += it }
        return MediaCodecUtil.getDecoderInfos(mime, false, false).any { it.name !in decodeursImageEchoues }
    }

    /** La lecture est fermée : le film suivant repart sans mesure, conteneur, décodeur écarté ni Looping alternatif. */
    fun lectureFermee() {
        debitMesureBps = 0L
        conteneurLu = null
        decodeursImageEchoues.clear()
        modeLecture = RegleLoopingAlternatif.Mode.NORMAL
    }

    fun codecImage(): String? = player.videoFormat?.sampleMimeType

    fun largeurImage(): Int = player.videoFormat?.width?.coerceAtLeast(0) ?: 0

    fun hauteurImage(): Int = player.videoFormat?.height?.coerceAtLeast(0) ?: 0

    /** SECOURS pour un film déjà passé en Looping alternatif, sinon NORMAL. */
    fun modeDuFilm(url: String): RegleLoopingAlternatif.Mode =
        if (GardienDecodeur.empreinte(url) in memoireLooping.films()) RegleLoopingAlternatif.Mode.SECOURS
        else RegleLoopingAlternatif.Mode.NORMAL

    /** Retient le film pour l'ouvrir d'emblée en Looping alternatif la prochaine fois. */
    fun retenirLoopingAlternatif(url: String, entree: RegleLoopingAlternatif.Entree) {
        GardienDecodeur.empreinte(url)?.let { memoireLooping.retenir(it) }
        modeLecture = RegleLoopingAlternatif.Mode.SECOURS
        noteJournal("Looping alternatif retenu (${entree.cle})")
    }

    /** L'adresse à relire sans index (fichier incomplet chez le fournisseur), ou null. */
    private var adresseSansIndex: String? = null

    fun lireSansIndex(url: String?) {
        adresseSansIndex = url
    }

    fun sansIndex(url: String?): Boolean = url != null && url == adresseSansIndex

    /** Les images jetées, perdues et affichées du film entier. */
    fun compteursFilm(): RegleLoopingAlternatif.CompteursRendu = compteursImages.film(0L, 0L)

    /** Lance l'adresse à la position donnée avec un journal neuf. */
    fun play(url: String, positionMs: Long) {
        urlCourante = url
        journal = PlaybackJournal()
        imagesPerdues = 0L
        finReelleAtteinte = false
        compteursImages.nouvelleLecture()
        noteJournal("Lecture de $url à $positionMs ms")
        player.setMediaItem(MediaItem.fromUri(url))
        if (positionMs > 0L) player.seekTo(positionMs)
        player.prepare()
        player.playWhenReady = true
    }

    fun togglePlayPause() {
        if (player.isPlaying) player.pause() else player.play()
    }

    /** Arrête la lecture et coupe les connexions brutes encore ouvertes chez le fournisseur. */
    fun fermerConnexions() {
        player.stop()
        val fermees = ReplayConnexions.INSTANCE.fermerTout()
        if (fermees > 0) noteJournal("Connexions fermées : $fermees")
    }

    fun stop() {
        player.stop()
    }

    fun noteJournal(ligne: String) {
        journal?.noter(ligne)
        Log.i("VodPlayerEngine", ligne)
    }

    /** Applique tout de suite un réglage du son à la lecture en cours. */
    fun appliquerSon(state: EqualizerSettings.State) {
        equalizer.update(state)
    }

    fun enTunnel(): Boolean = modeSynchro.tunnel

    /** La version plus légère d'un film que la télé ne décode pas se lit hors du mode tunnel. */
    fun sansTunnelPourLaVersionPlusLegere() {
        modeSynchro = RegleTunnel.Mode(false, RegleTunnel.Raison.DECODEUR)
    }

    /** Relève les sauts d'image du lecteur dans le journal. */
    fun releverSauts() {
        val sauts = journal?.sauts ?: return
        com.quavolix.app.playback.RelevesSauts.relever(sauts, player)
    }

    fun audioTracks(): List<TrackOption> = VodPlayerPistesKt.trackOptions(this, C.TRACK_TYPE_AUDIO, "Piste")

    fun subtitleTracks(): List<TrackOption> = VodPlayerPistesKt.trackOptions(this, C.TRACK_TYPE_TEXT, "Sous-titres")

    fun disableSubtitles() {
        player.trackSelectionParameters =
            player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }

    /** Choisit la piste de sous-titres par sa langue. */
    fun selectSubtitleTrack(option: TrackOption) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setPreferredTextLanguage(option.group.formats[option.trackIndex].language)
            .build()
        noteJournal("Sous-titres : ${option.label}")
    }

    /** Choisit la piste audio par sa langue. */
    fun selectAudioTrack(option: TrackOption) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(option.group.formats[option.trackIndex].language)
            .build()
        noteJournal("Piste audio : ${option.label}")
    }

    /** Une piste proposée au choix : son groupe, son rang dans le groupe, son nom, choisie ou non. */
    class TrackOption(val group: TrackGroup, val trackIndex: Int, val label: String, val selected: Boolean)
}
