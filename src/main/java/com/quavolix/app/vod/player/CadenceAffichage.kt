/*
 * Switches the display to a mode matching the film's frame rate during playback and restores the
 * earlier mode when playback ends. The rate is decided once per playback, guarded by the decide
 * flag, from whichever source answers first. That source is the selected video track's format
 * before the first frame (read from the codec setup data for H.264 and HEVC), the per-frame
 * metadata listener (declared rate, or a rate measured over 48 timestamps), or the rate and
 * samples passed to depuisLeFormat and echantillon. Every path ends in appliquer, which sets
 * preferredDisplayModeId, fills etat and the journal, and asks the video surface for the rate. The
 * lecture counter rises in nouvelleLecture and rendre, so callbacks posted for an earlier playback
 * are dropped. brancher must run before pistes, images or avantPremiereImage can reach the player.
 */
package com.quavolix.app.vod.player

import androidx.media3.common.Tracks

import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayerImpl

import android.app.Activity
import android.os.Build
import android.os.Handler

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

import com.quavolix.app.lecturecommune.cadence.CadenceSps
import com.quavolix.app.lecturecommune.cadence.RecalageEcran
import com.quavolix.app.lecturecommune.cadence.RegleRecalage
import com.quavolix.app.lofavod.CadenceEcran
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs

import java.util.Objects

import unnamed.SurfaceFrameRate
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

/**
 * Met l'écran à la cadence du film pendant la lecture, puis lui rend
 * son mode d'origine.
 */
class CadenceAffichage(
    private val activite: Activity?,
    private val main: Handler,
    private val journal: PlaybackJournal?,
) {

    /** Vrai tant que la lecture attend la fin d'un recalage de l'écran. */
    @Volatile var retenue = false
        private set

    /** Où en est la mise à la cadence de l'écran. */
    @Volatile
    var etat: InfosSynchro.Cadence? = null
        private set

    /** Prévenu à chaque image vidéo, avant son rendu. */
    @Volatile
    var observateur: VideoFrameMetadataListener? = null

    /**
     * Set only by brancher; while null, avantPremiereImage applies the rate without pausing and
     * demanderCadence returns false.
     */
    private var lecteur: ExoPlayer? = null

    /** Suit les images vidéo pour décider de la cadence du film. */
    internal val images = VideoFrameMetadataListener { instant, liberation, format, mediaFormat ->
        observateur?.onVideoFrameAboutToBeRendered(instant, liberation, format, mediaFormat)
        // Once a rate is decided, frames are only passed on to observateur.
        if (decide) return@VideoFrameMetadataListener
        // A known declared rate skips measurement entirely.
        val annoncee = CadenceEcran.cadenceConnue(format.frameRate)
        val mesuree = if (annoncee != null) {
            null
        } else {
            // Locked because this runs on the player's frame callback while nouvelleLecture clears
            // the list from another thread.
            synchronized(instants) {
                instants.add(instant)
                // Fewer than 48 timestamps means no decision yet; the next frames keep filling the
                // list.
                if (instants.size < 48) return@VideoFrameMetadataListener
                CadenceEcran.cadenceMesuree(instants)
            }
        }
        // Set before posting so that later frames, arriving before the main thread runs, cannot
        // post a second decision.
        decide = true
        val choisie = annoncee ?: mesuree
        val lecture = lecture
        // The captured playback number is compared on the main thread, and a result from a
        // playback ended or restarted in between is dropped. montree is true only when the rate
        // was measured.
        main.post { if (lecture == this.lecture) appliquer(choisie, montree = annoncee == null) }
    }
    private val instants = ArrayList<Long>(48)
    internal val collecte = CollecteCadence()

    /**
     * Règle l'écran dès que la piste vidéo choisie est connue, avant la
     * première image.
     */
    private val pistes = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            if (decide) return
            val piste = tracks.groups.firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO && it.isSelected() }
                ?: return
            // Index of the first selected format inside the video group; none selected means no
            // early adjustment.
            val index = (0 until piste.length).firstOrNull { piste.trackSelected[it] } ?: return
            val format = piste.getTrackFormat(index) ?: return
            // Failures are logged rather than thrown back into the player's listener.
            runCatching { avantPremiereImage(format) }
                .onFailure { Erreurs.noter("vod", "régler l'écran avant la première image", it) }
        }
    }

    @Volatile private var decide = false
    private var recalage: RecalageEcran? = null

    /** Le mode de l'écran avant le film, à lui rendre à la fin. */
    internal var modeAvant: Int? = null

    /** Le relevé du dernier recalage, ajouté à la ligne de cadence du journal. */
    @Volatile private var ligneRecalage: String? = null

    /**
     * Empties the collector without stopping it.
     */
    fun decodeurVide() {
        collecte.vider()
    }

    /** Texte de synchronisation ajouté à la ligne de cadence. */
    @Volatile
    var synchro: String? = null

    /** Une lecture s'engage : on oublie la cadence attendue. */
    fun nouvelleLecture() {
        // Incremented first so posts and switch callbacks still pending from the previous playback
        // are ignored.
        lecture++
        arreterRecalage()
        synchronized(instants) { instants.clear() }
        collecte.arreter()
        decide = false
        etat = InfosSynchro.Cadence.EnCours
    }

    /** La lecture s'achève : l'écran retrouve son mode d'avant. */
    fun rendre() {
        // Set first so frame callbacks stop deciding while the display is being restored.
        decide = true
        arreterRecalage()
        collecte.arreter()
        etat = null
        // Invalidates the delayed refresh-rate check and any switch callback still pending.
        lecture++
        remettre()
    }

    private fun arreterRecalage() {
        recalage?.annuler()
        recalage = null
        retenue = false
        ligneRecalage = null
    }

    /** La cadence que le format déclare ; sinon on la mesure. */
    fun depuisLeFormat(fps: Float) {
        // Nothing to do if a rate is already chosen or a measurement is already running.
        if (decide || collecte.enCours) return
        val cadence = CadenceEcran.cadenceConnue(fps)
        if (cadence == null) {
            // Cadence inconnue : on la mesurera sur les images.
            collecte.armer()
            return
        }
        decide = true
        appliquer(cadence, montree = false)
    }

    /** L'horodatage d'une image que l'affichage vient de montrer. */
    fun echantillon(instant: Long) {
        // Every sample goes to the collector, but only the first result while undecided is
        // applied.
        val resultat = collecte.ajouter(instant) ?: return
        if (decide) return
        decide = true
        val lecture = lecture
        main.post { if (lecture == this.lecture) appliquer(resultat.cadence, montree = true) }
    }

    /**
     * Règle l'écran d'après la cadence lue dans le format, avant la
     * première image ; la lecture attend la fin du recalage.
     */
    private fun avantPremiereImage(format: Format) {
        // Only H.264 and HEVC setup data is parsed; for other types fps stays null and
        // RegleRecalage.cadence has only format.frameRate to work with.
        val video = when (format.sampleMimeType) {
            "video/avc" -> CadenceSps.Video.H264
            "video/hevc" -> CadenceSps.Video.HEVC
            else -> null
        }
        val fps = video?.let { CadenceSps.INSTANCE.lire(it, format.initializationData) }
        val cadence = RegleRecalage.cadence(fps, format.frameRate) ?: return
        val activite = activite ?: return
        val fenetre = activite.window ?: return
        val piece = fenetre.decorView.display ?: activite.windowManager.defaultDisplay ?: return
        val adopte = piece.mode.run { CadenceEcran.Mode(modeId, physicalWidth, physicalHeight, refreshRate) }
        val liste = piece.supportedModes
            .map { CadenceEcran.Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) }
        // Claims the decision before any display work so the frame listener cannot race a second
        // one.
        decide = true
        val voulu = RegleRecalage.modeFilm(liste, adopte, cadence.valeur)
        val lecteur = lecteur
        // With no mode to switch to, or no player, the rate is applied without holding playback
        // back.
        if (voulu == null || lecteur == null) {
            appliquer(cadence.valeur, montree = false)
            return
        }
        // Playback is held paused until the display switch completes; the callback below resumes
        // it.
        retenue = true
        (lecteur as ExoPlayerImpl).setPlayWhenReady(false)
        appliquer(cadence.valeur, montree = false)
        val lecture = lecture
        val ecran = RecalageEcran(activite, voulu.id, true) { instant, stable ->
            recalage = null
            // recalage is cleared even for a stale callback, but a stale one never resumes
            // playback.
            if (lecture != this.lecture) return@RecalageEcran
            retenue = false
            (lecteur as ExoPlayerImpl).setPlayWhenReady(true)
            val obtenu = runCatching { (fenetre.decorView.display ?: piece).mode.refreshRate }
                .onFailure { Erreurs.noter("vod", "lire la fréquence après le recalage", it) }
                .getOrNull()
            // The summary combines the previous rate, the rate read now, the source of the
            // cadence, and the two values reported by the switch.
            val releve = RegleRecalage.releve(adopte.hz, obtenu, cadence.source, instant, stable)
            ligneRecalage = releve
            if (journal != null) {
                // Appended to the existing cadence line with a separator; if that line is null,
                // the summary stands alone.
                journal.cadence = listOfNotNull(journal.cadence, releve).joinToString(" · ")
            }
            ActivityLog(Objects.requireNonNull(fenetre.context)).record(
                ActivityLog.Event.VOD_CADENCE,
                releve + if (stable) " · " + RegleRecalage.alerte(voulu.hz) else "",
            )
        }
        ecran.demarrer()
        recalage = ecran
    }

    /** Annonce la cadence du film à la surface vidéo (Android 12 et plus). */
    private fun demanderCadence(fps: Float): Boolean {
        // Below Android 12 this returns false, so the caller treats the surface request as not
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val lecteur = lecteur ?: return false
        val surface = SurfaceDuFilm
            .trouver(activite?.window?.decorView, lecteur)
            ?: return false
        SurfaceFrameRate.setFrameRate(surface, fps)
        return true
    }

    private fun appliquer(fps: Float?, montree: Boolean) {
        runCatching { appliquerSurLEcran(fps, montree) }
            .onFailure { Erreurs.noter("vod", "mettre l'écran à la cadence du film", it) }
    }

    private fun appliquerSurLEcran(fps: Float?, montree: Boolean) {
        val activite = activite ?: return
        val fenetre = activite.window ?: return
        val piece = fenetre.decorView.display ?: activite.windowManager.defaultDisplay ?: return
        val adopte = piece.mode.run { CadenceEcran.Mode(modeId, physicalWidth, physicalHeight, refreshRate) }
        // Records 0 when no rate is known.
        journal?.sauts?.ips = fps ?: 0f
        val liste = piece.supportedModes
            .map { CadenceEcran.Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) }
        // Without a rate, voulu stays null and the display mode is left as it is.
        val voulu = fps?.let { CadenceEcran.modeVoulu(liste, adopte, it) }
        if (voulu != null) {
            // Only the first switch records the original mode. For example, with a 60 Hz start, a
            // later second switch cannot overwrite the saved mode, and remettre returns to 60 Hz.
            if (modeAvant == null) modeAvant = fenetre.attributes.preferredDisplayModeId
            fenetre.attributes = fenetre.attributes.apply { preferredDisplayModeId = voulu.id }
        }
        journal?.sauts?.ecranHz = voulu?.hz ?: adopte.hz
        this.etat = InfosSynchro.Cadence.Faite(
            fps,
            montree,
            voulu?.hz ?: adopte.hz,
            voulu != null,
            liste,
            adopte.largeur,
            adopte.hauteur,
        )
        val ecrans = CadenceEcran.frequences(liste, adopte)
        val synchro = synchro
        val etat = CadenceEcran.texte(fps, montree, adopte.hz, voulu?.hz) + " · écran : " + ecrans +
            synchro?.let { " · synchronisation : $it" }.orEmpty()
        journal?.cadence = etat
        // True only when a rate exists, the surface was found and the request was made on Android
        // 12 or later.
        val sais = fps != null && runCatching { demanderCadence(fps) }
            .onFailure { Erreurs.noter("vod", "demander la cadence du film", it) }
            .getOrDefault(false)
        val liste2 = CadenceEcran.frequences(liste, adopte)
        // Neither a mode switch nor a surface request was made, so the outcome is logged at once
        // with no delayed check.
        if (voulu == null && !sais) {
            val calme = etat + CadenceEcran.suiteReleve(fps, null, false, null, liste2)
            journal?.cadence = calme
            ActivityLog(Objects.requireNonNull(fenetre.context))
                .record(ActivityLog.Event.VOD_CADENCE, calme)
            return
        }
        // On relève la fréquence obtenue un peu plus tard.
        val lecture = lecture
        // The delayed check reads the refresh rate actually reached, after the display has had
        // time to settle.
        main.postDelayed({
            if (lecture != this.lecture) return@postDelayed
            val obtenu = runCatching { (fenetre.decorView.display ?: piece).mode.refreshRate }
                .onFailure { Erreurs.noter("vod", "lire la fréquence obtenue", it) }
                .getOrNull()
            val observe = etat + CadenceEcran.suiteReleve(fps, voulu?.hz, sais, obtenu, liste2)
            // The switch summary is appended to the journal line only, not to the activity log
            // entry.
            journal?.cadence = observe + ligneRecalage?.let { " · $it" }.orEmpty()
            ActivityLog(Objects.requireNonNull(fenetre.context))
                .record(ActivityLog.Event.VOD_CADENCE, observe)
        }, LECTURE_OBTENUE_MS)
    }

    /** Rend à l'écran son mode d'avant le film, s'il en a changé. */
    private fun remettre() {
        // Nothing to restore if no switch happened; clearing the field makes a second call do
        // nothing.
        val avant = modeAvant ?: return
        modeAvant = null
        runCatching {
            activite?.window?.run {
                attributes = attributes.apply { preferredDisplayModeId = avant }
            }
        }.onFailure { Erreurs.noter("vod", "rendre le mode de l'écran", it) }
    }

    /** Branche le suivi des images et des pistes sur le lecteur. */
    fun brancher(lecteur: ExoPlayer) {
        // Each step has its own runCatching, so one failure does not stop the others, and the
        // player is stored even if a listener fails to attach.
        runCatching { (lecteur as ExoPlayerImpl).setVideoFrameMetadataListener(images) }
            .onFailure { Erreurs.noter("vod", "brancher la cadence de l'écran", it) }
        this.lecteur = lecteur
        runCatching { (lecteur as ExoPlayerImpl).addListener(pistes) }
            .onFailure { Erreurs.noter("vod", "écouter les pistes avant la première image", it) }
        runCatching { (lecteur as ExoPlayerImpl).setVideoChangeFrameRateStrategy(Int.MIN_VALUE) }
            .onFailure { Erreurs.noter("vod", "laisser la cadence de l'écran au film", it) }
    }

    /** Numéro de la lecture en cours, pour ignorer les rappels d'une lecture passée. */
    @Volatile
    private var lecture = 0

    /**
     * The delay before the obtained refresh rate is read back after a change.
     */
    private companion object {
        /** Délai avant de lire la fréquence obtenue. */
        const val LECTURE_OBTENUE_MS = 3000L
    }
}
