/*
 * Handles a film that fails in normal playback. When the failure is a refused format, basculer
 * records a Suivi holding the stream's format and current image decoder, asks the engine to keep
 * the alternate mode for that URL, stops the player and reopens the same URL at the same position
 * through rouvrir. While that attempt runs, surErreur first retries with another image decoder and
 * only then hands the failure to the DecodeurVod panel. Suivi is the single open report:
 * lecteurExterne and surErreur mark it, and fermeture, finDuFilm or ouverture of a different URL
 * close it through terminer, which writes one activity log entry.
 */
package com.quavolix.app.lofavod

import android.app.Activity
import android.os.Build

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException

import com.quavolix.app.decodeur.DecodeursAppareil
import com.quavolix.app.decodeur.RegleEchec
import com.quavolix.app.decodeur.RegleFormat
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.vod.player.RegleLoopingAlternatif
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine
import com.quavolix.app.vod.player.closeModal
import com.quavolix.app.vod.player.isSeries
import com.quavolix.app.vod.player.refreshStatus
import com.quavolix.app.vod.player.showSplash

/**
 * <h2>Le pilotage du Looping alternatif</h2>
 *
 * <p>Intercepter l'échec, choisir entre bascule et décodage de secours, couper le lecteur,
 * reconstruire l'autre voie, et écrire le rapport en fin de tentative.</p>
 */
class LoopingAlternatifVod(
    private val ecran: VodFullscreenPlayer,
    private val engine: VodPlayerEngine,
    private val activity: Activity,
    private val ligne: (String) -> Unit,
    private val rouvrir: (String, Long) -> Unit
) {

    /** Ce qu'on sait du flux au moment où le mode s'est déclenché. */
    class FormatLu(
        val conteneur: String?,
        val codecImage: String?,
        val codecSon: String?,
        val profil: String?,
        val bits: Int?
    )

    /** Le rapport reste ouvert entre le déclenchement et la fin de cette tentative. */
    class Suivi(
        val url: String,
        val raison: RegleLoopingAlternatif.Entree,
        val format: FormatLu,
        val decodeurAvant: String?
    ) {
        /**
         * Set by surErreur once no option remains. Together with externe, it picks the result in
         * fermeture, and in ouverture it turns a switch to another URL into AUTRE_VERSION.
         */
        var echec = false
        var externe = false
    }

    /**
     * The report of the attempt in progress, or null when none is open. Every closing path goes
     * through terminer, which clears it.
     */
    private var suivi: Suivi? = null

    /**
     * Après un échec en lecture normale : bascule en Looping alternatif si le format est refusé.
     *
     * @return vrai si la bascule a eu lieu
     */
    fun apresEchecNormal(e: PlaybackException, status: Int?, position: Long): Boolean =
        engine.modeLecture == RegleLoopingAlternatif.Mode.NORMAL &&
            RegleLoopingAlternatif.formatRefuse(status, e.errorCode) &&
            basculer(RegleLoopingAlternatif.Entree.ECHEC, position)

    /**
     * Passe en Looping alternatif : le lecteur est libéré puis le film rouvert.
     *
     * @return vrai si la bascule a eu lieu
     */
    fun basculer(entree: RegleLoopingAlternatif.Entree, position: Long): Boolean {
        // With the screen closed or no URL opened yet, nothing is switched and the caller gets
        // false.
        if (!ecran.isOpen) return false
        val url = ecran.lastUrl ?: return false

        // La voie du fichier, pas le réglage du moment.
        if (RegleLoopingAlternatif.suite(engine.modeDuFilm(url), entree, actif)
            != RegleLoopingAlternatif.Suite.BASCULER) return false

        // Format and decoder are read here, before engine.stop below, while the player still holds
        // the current tracks. A new Suivi replaces any open one without writing it.
        suivi = Suivi(url, entree, formatLu(), engine.dernierDecodeurImage)
        engine.retenirLoopingAlternatif(url, entree)

        // Position is in milliseconds; for example 95400 is logged as 95 s.
        ligne("Looping alternatif : passage (${entree.cle}) à ${position / 1000} s, " +
                "lecteur libéré puis reconstruit")
        if (ecran.modal != null) ecran.closeModal(false)
        // The failed flag is cleared so the reopened film does not start in the failed state.
        ecran.failed = false
        ecran.showSplash(ecran.isSeries())
        if (entree == RegleLoopingAlternatif.Entree.SACCADES) {
            ecran.splash?.show(Tr.t("La lecture saccade : passage en Looping alternatif…"))
        }
        // The player is stopped before rouvrir, so the film restarts on a rebuilt player at the
        // saved position.
        engine.stop()

        ecran.refreshStatus()
        rouvrir(url, position)
        return true
    }

    /** Ce qu'a fait la tentative qui finit. */
    fun fermeture() {
        val s = suivi ?: return
        // For example, echec and externe both true give ECHEC_PUIS_LECTEUR_EXTERNE, and neither
        // gives ARRETE.
        terminer(when {
            s.echec && s.externe -> RegleLoopingAlternatif.Resultat.ECHEC_PUIS_LECTEUR_EXTERNE
            s.externe -> RegleLoopingAlternatif.Resultat.LECTEUR_EXTERNE
            s.echec -> RegleLoopingAlternatif.Resultat.ECHEC
            else -> RegleLoopingAlternatif.Resultat.ARRETE
        })
    }

    /** Le film est réellement lu jusqu'au bout. */
    fun finDuFilm() {
        // terminer returns at once when no Suivi is open, so a film that ends in normal mode
        // writes no report.
        terminer(RegleLoopingAlternatif.Resultat.LU_JUSQU_AU_BOUT)
    }

    /** Le lecteur externe a été ouvert. */
    fun lecteurExterne() {
        // This only marks an open attempt; with no Suivi the call does nothing.
        suivi?.let { it.externe = true }
    }

    /** Un autre film s'ouvre : la tentative en cours se termine. */
    fun ouverture(url: String) {
        val s = suivi ?: return
        // Reopening the same URL, as basculer and decodeurSuivant do through rouvrir, keeps the
        // attempt open. Only a different URL closes it.
        if (s.url != url)
            terminer(if (s.echec) RegleLoopingAlternatif.Resultat.AUTRE_VERSION
                else RegleLoopingAlternatif.Resultat.ARRETE)
    }

    /**
     * Un échec en décodage de secours.
     *
     * <p>Un autre décodeur d'image s'il en reste un pour ce format, sinon le panneau d'échec.</p>
     *
     * @return vrai si l'échec a été pris en charge
     */
    internal fun surErreur(e: PlaybackException, status: Int?, position: Long, vod: DecodeurVod): Boolean {
        val code = e.errorCode
        // This only acts in SECOURS mode while the screen is open. False leaves the failure to the
        // caller.
        if (engine.modeLecture != RegleLoopingAlternatif.Mode.SECOURS || !ecran.isOpen)
            return false
        // The format is taken only from a renderer-type ExoPlaybackException. Any other error
        // leaves rendu null, which later rules out the decoder retry.
        val rendu = (e as? ExoPlaybackException)
            ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }?.rendererFormat
        // Sans statut, l'échec peut venir du décodeur d'image.
        val refuseImage = status == null && RegleEchec.INSTANCE.echecImage(
            code, rendu?.sampleMimeType, e.cause?.javaClass?.simpleName)
        // A refused image with a known MIME type and a decoder left for it restarts with the next
        // decoder. Anything else that is refused marks the attempt failed and opens the panel.
        if (refuseImage || RegleLoopingAlternatif.formatRefuse(status, code)) {
            if (refuseImage) {
                rendu?.sampleMimeType?.let { refuse ->
                    if (engine.decodeurImageRestant(refuse)) {
                        decodeurSuivant(position)
                        return true
                    }
                }
            }
            // Plus rien à tenter : le panneau d'échec.
            suivi?.echec = true
            ligne("Looping alternatif : échec aussi (${e.errorCodeName}) à ${position / 1000} s" +
                    " : panneau d'échec")
            vod.echecEnLoopingAlternatif(e, position)
            return true
        }
        return false
    }

    /** Relance le film avec le décodeur d'image suivant. */
    private fun decodeurSuivant(position: Long) {
        val url = ecran.lastUrl ?: return
        // The "?" only fills the log line when the engine has no last decoder.
        val refuse = engine.dernierDecodeurImage ?: "?"
        ligne("Looping alternatif : le décodeur d'image $refuse a échoué, décodeur suivant, " +
                "reprise à ${position / 1000} s")
        ecran.failed = false
        ecran.showSplash(ecran.isSeries())
        // Pas de bascule du mode dans ce chemin : un décodeur de moins suffit.
        engine.stop()
        ecran.refreshStatus()
        rouvrir(url, position)
    }

    /** Le Looping alternatif est toujours permis. */
    private val actif: Boolean
        get() = true

    /** Le format du flux : conteneur, codecs, profil et profondeur de l'image. */
    private fun formatLu(): FormatLu {
        // This reads the live player, so it must run before engine.stop.
        val p = engine.player
        // Le format en cours de lecture, sinon la première piste du type.
        val vu = p.videoFormat ?: premierFormat(p, C.TRACK_TYPE_VIDEO)
        val son = p.audioFormat ?: premierFormat(p, C.TRACK_TYPE_AUDIO)
        val image = vu?.let { DecodeursAppareil.INSTANCE.formatImage(it) }
        // Le conteneur connu du moteur, sinon déduit du type MIME.
        val conteneur = engine.conteneurLu?.cle
            ?: (vu?.containerMimeType ?: son?.containerMimeType)?.substringAfterLast('/')
        // MIME types keep only the text after the last slash, so video/avc gives avc. profil and
        // bits stay null when no video format is known.
        return FormatLu(
            conteneur = conteneur,
            codecImage = vu?.sampleMimeType?.substringAfterLast('/'),
            codecSon = son?.sampleMimeType?.substringAfterLast('/'),
            profil = image?.let { RegleFormat.INSTANCE.nomProfil(it.mime, it.profil) },
            bits = image?.bits)
    }

    /** La première piste non vide du type donné : vérité de secours avant la première image. */
    private fun premierFormat(p: Player, type: Int): Format? {
        // Groups are scanned in player order and empty groups are skipped. Null means no track of
        // that type is known yet.
        for (g in p.currentTracks.groups) {
            if (g.type == type && g.length > 0) {
                return g.getTrackFormat(0)
            }
        }
        return null
    }

    private fun terminer(resultat: RegleLoopingAlternatif.Resultat) {
        val s = suivi ?: return
        // Cleared before the text is built, so a second closing call writes nothing, even after a
        // logging failure.
        suivi = null
        val format = s.format
        // decodeurImageEchec is filled only if the engine is still in SECOURS mode when the
        // attempt ends; otherwise it is null.
        val texte = RegleLoopingAlternatif.texte(RegleLoopingAlternatif.Rapport(
            raison = s.raison,
            conteneur = format.conteneur,
            codecImage = format.codecImage,
            codecSon = format.codecSon,
            profil = format.profil,
            bits = format.bits,
            modele = Build.MODEL ?: "",
            resultat = resultat,
            decodeurAvant = s.decodeurAvant,
            decodeurApres =
                if (engine.modeLecture == RegleLoopingAlternatif.Mode.SECOURS)
                    engine.dernierDecodeurImage else null,
            compteurs = engine.compteursFilm()))
        // Un échec d'écriture du journal ne fait pas tomber la lecture.
        runCatching {
            ActivityLog(activity)
                .record(ActivityLog.Event.LOOPING_ALTERNATIF, texte)
        }.onFailure {
            Erreurs.noter("lofavod", "écrire le passage en Looping alternatif", it)
        }
    }
}
