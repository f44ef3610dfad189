/*
 * Collects the dropped-frame jumps of one playback in a bounded, synchronized list and turns them
 * into a multi-line diagnostic text. The companion's relever reads a running total from the player
 * and passes it to releverTotal, which keeps only the increase since the previous reading and
 * records it through noter, with the position, the reserve and whether a MetadataHttp request is
 * in progress. Once maximum records are stored, noter only adds to a count and an image total,
 * which texte prints as a closing line. The companion also estimates the video frame rate from
 * decoder counts and names the displayed interface; ips and ecranHz are set from outside and shown
 * in the header.
 */
package com.quavolix.app.playback

import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ExoPlayerImpl
import com.quavolix.app.lofavod.CadenceEcran
import com.quavolix.app.metadata.MetadataHttp
import com.quavolix.app.ui.common.AppTheme
import java.util.Locale

/**
 * Relevés des sauts d'image pendant la lecture : pour chacun, où dans le
 * film, combien d'images, la réserve au moment du saut et si une fiche était
 * en cours de chargement. Plus ces chiffres : la cadence estimée de la vidéo,
 * celle de l'écran et l'interface affichée.
 *
 * Au-delà de `maximum` sauts mémorisés, on ne compte plus que la quantité.
 */
class RelevesSauts(private val maximum: Int = MAXIMUM) {

    /**
     * Positions and reserves are never negative here, because noter clamps both to zero before
     * storing.
     */
    data class Saut(val positionMs: Long, val images: Int, val reserveMs: Long, val fiche: Boolean)

    private val liste = ArrayList<Saut>()
    private var autres = 0
    private var imagesAutres = 0L
    /**
     * Last total passed to releverTotal, used to turn running totals into increments.
     */
    private var dernierTotal = 0L

    /** Cadence estimée de la vidéo (images par seconde), 0 si inconnue. */
    @Volatile var ips = 0f

    /** Cadence de l'écran (Hz), 0 si inconnue. */
    @Volatile var ecranHz = 0f

    /**
     * Enregistre des images écartées à ce point du film. Ne garde que les
     * premiers relevés (au-delà : on compte seulement). Sans effet si le
     * nombre n'est pas positif.
     */
    @Synchronized
    fun noter(positionMs: Long, images: Int, reserveMs: Long, fiche: Boolean) {
        // Zero or negative counts are dropped, so a reading that adds nothing leaves no record.
        if (images <= 0) return
        if (liste.size < maximum) {
            liste.add(Saut(positionMs.coerceAtLeast(0), images, reserveMs.coerceAtLeast(0), fiche))
        } else {
            autres += 1
            imagesAutres += images
        }
    }

    /** Oublie tout (nouvelle lecture). */
    @Synchronized
    fun raz() {
        liste.clear()
        autres = 0
        imagesAutres = 0L
        dernierTotal = 0L
        ips = 0f
        ecranHz = 0f
    }

    /** Nombre de sauts relevés, mémorisés ou seulement comptés. */
    @Synchronized
    fun nombre(): Int = liste.size + autres

    /**
     * Relève le compteur du décodeur et, s'il a augmenté depuis le dernier
     * relevé, enregistre le saut avec le contexte fourni. Un retour en arrière
     * du compteur est traité comme un total neuf.
     */
    @Synchronized
    fun releverTotal(total: Long, positionMs: Long, reserveMs: Long, fiche: Boolean) {
        val p = dernierTotal
        // Example: with 40 before, a total of 55 adds 15; a total of 12 after 40 is taken as a
        // restarted counter and adds 12.
        val ajout = if (total < p) total else total - p
        dernierTotal = total
        // Increments above Int.MAX_VALUE are capped so the conversion to Int cannot wrap to a
        // negative count.
        if (ajout > 0) noter(positionMs, ajout.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), reserveMs, fiche)
    }

    /** Texte affichable (une ligne par saut), ou "" s'il n'y a rien à dire. */
    @Synchronized
    fun texte(): String {
        // The header count from nombre() includes jumps that were only counted, not just the
        // stored ones.
        if (liste.isEmpty()) return ""
        val b = StringBuilder()
        b.append("Sauts d'image : ").append(nombre())
        b.append(" · cadence ").append(if (ips > 0f) "${nombre(ips)} i/s" else "inconnue")
        b.append(" · écran ").append(if (ecranHz > 0f) "${nombre(ecranHz)} Hz" else "inconnu").append('\n')
        for (s in liste) {
            b.append("  à ").append(position(s.positionMs))
            b.append(" : ").append(s.images).append(if (s.images > 1) " images" else " image")
            b.append(" · réserve ").append(secondes(s.reserveMs))
            b.append(" · fiche : ").append(if (s.fiche) "oui" else "non").append('\n')
        }
        if (autres > 0) b.append("  … et ").append(autres).append(" autre(s) (").append(imagesAutres).append(" images)\n")
        // Removes the newline left after the last line.
        return b.toString().trimEnd('\n')
    }

    companion object {
        const val MAXIMUM = 30

        /** On ne mesure la vidéo qu'à partir de 5 secondes, avec assez d'images. */
        private const val DELAI_MESURE_S = 5f
        private const val IMAGES_MINI = 100L

        /**
         * Relève du lecteur le compteur d'images écartées du décodeur, la
         * position, la réserve et l'état du chargement de fiche. Sans effet
         * si le décodeur n'est pas encore lié.
         */
        fun relever(sauts: RelevesSauts, lecteur: ExoPlayer) {
            val exo = lecteur as ExoPlayerImpl
            exo.verifyApplicationThread()
            val info = exo.videoDecoderCounters ?: return
            // Taking and releasing the monitor of info makes visible any writes made earlier by
            // code holding that same lock.
            synchronized(info) { /* barrière : compteurs vus à jour */ }
            sauts.releverTotal(
                total = info.droppedBufferCount.toLong(),
                positionMs = exo.getCurrentPosition(),
                reserveMs = exo.getTotalBufferedDuration(),
                fiche = MetadataHttp.requeteEnCours()
            )
        }

        fun cadenceEstimee(images: Long, positionSec: Float): Float {
            // Below 100 images or 5 s of position the estimate is refused and 0 is returned; e.g.
            // 3000 images at 120 s hands 25 to CadenceEcran.cadenceConnue, and a null result from
            // it also gives 0.
            if (images < IMAGES_MINI || positionSec < DELAI_MESURE_S) return 0f
            return CadenceEcran.cadenceConnue(images / positionSec) ?: 0f
        }

        /**
         * Cadence du lecteur en images par seconde depuis les compteurs du
         * décodeur et la position parcourue depuis [positionDepartMs], où le
         * décodeur en était à [imagesDepart] images, ou 0 si le décodeur n'est
         * pas encore lié ou la mesure pas encore fiable.
         */
        fun cadenceDuLecteur(lecteur: ExoPlayer, imagesDepart: Long, positionDepartMs: Long): Float {
            val exo = lecteur as ExoPlayerImpl
            exo.verifyApplicationThread()
            val info = exo.videoDecoderCounters ?: return 0f
            return cadenceEstimee(
                images = images(info) - imagesDepart,
                positionSec = (exo.getCurrentPosition() - positionDepartMs) / 1000f
            )
        }

        /** Images rendues, écartées ou sautées par le décodeur depuis son démarrage. */
        fun images(info: DecoderCounters): Long =
            (info.renderedOutputBufferCount + info.droppedBufferCount + info.skippedOutputBufferCount).toLong()

        /** Nom de l'interface, par priorité : FRIPON, MARVIN, CALYNE, sinon LOOPING. */
        fun nomInterface(fripon: Boolean, marvin: Boolean, rail: Boolean): String = when {
            // The first true flag wins, so fripon overrides marvin and rail.
            fripon -> "FRIPON"
            marvin -> "MARVIN"
            rail -> "CALYNE"
            else -> "LOOPING"
        }

        /** Interface courante, d'après le thème. */
        fun interfaceAffichee(): String = nomInterface(AppTheme.fripon, AppTheme.marvin, AppTheme.rail)

        fun position(ms: Long): String {
            val s = ms / 1000
            val h = s / 3600
            val m = (s % 3600) / 60
            val r = s % 60
            // Example: 3725000 ms gives "1 h 02 min 05 s"; 65000 ms gives "1 min 05 s".
            return if (h > 0) "%d h %02d min %02d s".format(Locale.FRANCE, h, m, r)
            else "%d min %02d s".format(Locale.FRANCE, m, r)
        }

        /**
         * French locale uses a decimal comma: 1500 ms gives "1,5 s".
         */
        fun secondes(ms: Long): String = "%.1f s".format(Locale.FRANCE, ms / 1000.0)

        /**
         * 23.976 gives "23,976" and 25.0 gives "25,000" trimmed to "25"; the comma stops the zero
         * trimming, so 100 stays "100".
         */
        fun nombre(valeur: Float): String =
            "%.3f".format(Locale.FRANCE, valeur).trimEnd('0').trimEnd(',')
    }
}
