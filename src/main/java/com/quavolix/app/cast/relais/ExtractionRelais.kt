/*
 * Reads a buffered media file through an MP4 or generic extractor and repackages one picture track
 * and at most one sound track into fragmented MP4 for the relay output. The extractor calls back
 * into the ExtractorOutput object and into Piste instances. Each Piste collects sample bytes and
 * passes every complete sample to echantillon. That method picks the tracks once the track list is
 * complete, waits for the first key picture, opens the muxer and writes samples with times shifted
 * by decalageUs. lancer drives the read loop, follows jump requests from the extractor and, when a
 * start time is asked, jumps once to a seek point.
 */
package com.quavolix.app.cast.relais

import androidx.media3.common.ParserException
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.muxer.MuxerException
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import androidx.media3.common.audio.AudioProcessor as AudioProcessorFactory
import androidx.media3.extractor.mkv.MatroskaExtractor as AutreExtracteur
import unnamed.ByteSource
import androidx.media3.extractor.TrackOutput.CryptoData as ChiffrementEchantillon
import androidx.media3.extractor.mp4.Mp4Extractor as ExtracteurMp4
import androidx.media3.extractor.Extractor
import unnamed.ExtractorDefaults
import androidx.media3.extractor.ExtractorOutput
import unnamed.FluxEntree
import androidx.media3.common.Format as Format2
import androidx.media3.common.Format.Builder as FormatBuilder
import androidx.media3.muxer.FragmentedMp4Muxer as MuxeurFmp4
import androidx.media3.common.util.ParsableByteArray as ParsableBytes
import androidx.media3.extractor.PositionHolder as PositionLecture
import androidx.media3.muxer.BufferInfo as SampleInfo
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/**
 * Le relais : extrait l'image et le son du fichier tamponné dans [TamponEntree] et les
 * remuxe en fMP4, morceau par morceau, vers la [SortieRelais]. Le son est soit copié tel
 * quel, soit décodé puis réencodé en AAC ([SonVersAac]).
 */
class ExtractionRelais(
    private val entree: TamponEntree,
    private val sortie: SortieRelais,
    private val departUs: Long,
    private val mp4: Boolean,
    private val langueSon: String?,
    private val voixClaires: () -> AudioProcessorFactory?,
    private val arrete: () -> Boolean,
    private val positionTeleMs: () -> Long,
    private val plein: () -> Boolean,
    private val preferAac: Boolean = false,
    private val surInfos: (Infos) -> Unit,
) {
    /**
     * Summary handed once to surInfos when the muxer opens: picture and sound mime, chosen sound
     * handling, whether a voice processor is active, the offset removed from every sample time,
     * and the film duration.
     */
    class Infos(
        val imageMime: String, val sonMime: String?,
        val traitement: RegleSonRelais.Traitement?,
        val voixClaires: Boolean, val decalageUs: Long,
        val dureeFilmUs: Long,
    )

    /**
     * Thrown when no usable picture track exists, when the chosen sound cannot be handled, or when
     * the sniff rejects the file; Raison tells which.
     */
    class Impossible(val raison: Raison) : Exception("relais impossible : $raison")

    enum class Raison { IMAGE, SON, FICHIER }

    /**
     * Seek map reported by the extractor, null until it arrives; both the start jump and the
     * duration in Infos depend on it.
     */
    private var carte: SeekMap? = null
    /**
     * Set by endTracks; until then every sample is dropped, because choosing tracks needs the full
     * list.
     */
    private var pistesFinies = false
    /**
     * Becomes true once lancer has handled the start request, whether or not the file could be
     * sought.
     */
    private var departFait = false
    /**
     * Track outputs keyed by extractor track id; getOrPut makes repeated track calls return the
     * same Piste.
     */
    private val pistes = HashMap<Int, Piste>()
    private var image: Piste? = null
    private var son: Piste? = null
    private var traitement: RegleSonRelais.Traitement? = null
    private var muxer: MuxeurFmp4? = null
    /**
     * Muxer track indexes, -1 until ouvrirBoite adds the tracks.
     */
    private var pisteImage = -1
    private var pisteSon = -1
    private var conversion: SonVersAac? = null
    /**
     * Subtracted from every sample time so output starts near zero. It is the seek point time
     * after a jump, or the first key picture time when no seek was possible.
     */
    private var decalageUs = 0L
    /**
     * Nothing is written before the first key picture of the picture track, and the muxer opens at
     * that moment.
     */
    private var premiereImageCle = false

    /** Patiente tant que la télé est trop en retard sur la sortie ou que la sortie est pleine. */
    private fun attendreLaTele() {
        // Sleeps in half-second steps while RegleAvanceRelais.ralentir judges the gap between
        // output-ready time and TV position too large, or while the output is full; arrete ends
        // the wait.
        while (!arrete() && (RegleAvanceRelais.ralentir(
                sortie.finPreteMs() - positionTeleMs()
            ) || plein())) Thread.sleep(500)
    }

    /**
     * Gathers the bytes of one extractor track in a growable buffer, then hands each complete
     * sample to echantillon.
     */
    inner class Piste(val type: Int) : TrackOutput {
        var format: Format2? = null
        /**
         * Starts at 262144 bytes (1 shl 18).
         */
        private var octets = ByteArray(1 shl 18)
        private var rempli = 0

        override fun format(format: Format2) {
            this.format = format
        }

        /**
         * Grows to double the size, or to exactly what is needed when doubling falls short: with
         * 262144 bytes, 200000 filled and 100000 needed, the new size is 524288.
         */
        private fun place(besoin: Int) {
            if (rempli + besoin > octets.size) octets =
                octets.copyOf(maxOf(octets.size * 2, rempli + besoin))
        }

        fun vider() {
            rempli = 0
        }

        /**
         * Returns the count actually read, which may be below length; end of input gives -1 only
         * when allowed, otherwise EOFException.
         */
        override fun sampleData(input: ByteSource, length: Int, allowEndOfInput: Boolean, flags: Int): Int {
            place(length)
            val lu = input.read(octets, rempli, length)
            if (lu == -1) {
                if (allowEndOfInput) return -1
                throw EOFException()
            }
            rempli += lu
            return lu
        }

        override fun sampleData(data: ParsableBytes, length: Int, flags: Int) {
            place(length)
            data.readInto(octets, rempli, length)
            rempli += length
        }

        /**
         * The sample sits in the size bytes just before the last offset bytes: with rempli 1000,
         * size 600 and offset 100, debut is 300.
         */
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: ChiffrementEchantillon?) {
            // Les `offset` derniers octets du tampon appartiennent déjà aux échantillons suivants.
            val debut = rempli - offset - size
            // A negative start is not written.
            if (debut >= 0) echantillon(this, octets, debut, size, timeUs, flags)
            // Repli : ce qui suit l'échantillon revient au début du tampon.
            System.arraycopy(octets, rempli - offset, octets, 0, offset)
            // Only the pending trailing bytes stay, now at index 0, so memory follows the largest
            // pending data rather than the file size.
            rempli = offset
        }
    }

    /**
     * Receives the track, end-of-tracks and seek map callbacks from the extractor that lancer
     * initialises.
     */
    private val sortieExtracteur = object : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput = pistes.getOrPut(id) { Piste(type) }

        override fun endTracks() {
            pistesFinies = true
        }

        override fun seekMap(nouvelleCarte: SeekMap) {
            carte = nouvelleCarte
        }
    }

    /**
     * Called while image is null. It takes the first picture track whose mime the muxer accepts,
     * then orders sound tracks by id and lets RegleSonRelais pick one by language and AAC
     * preference. Bit 1 of selectionFlags marks a default track. With no sound retained, son stays
     * null and only the picture is relayed.
     */
    private fun choisirPistes() {
        // Type 2 : image, type 1 : son.
        image = pistes.values.firstOrNull {
            it.type == 2 &&
                it.format?.sampleMimeType in MuxeurFmp4.imageMimes
        } ?: throw Impossible(Raison.IMAGE)
        val audios = pistes.entries.filter { it.value.type == 1 }
            .sortedBy { it.key }.map { (index, piste) ->
                RegleSonRelais.Piste(
                    index, piste.format?.sampleMimeType, piste.format?.language,
                    ((piste.format?.selectionFlags ?: 0) and 1) != 0,
                )
            }
        val retenue = RegleSonRelais.choisir(audios, langueSon, preferAac)
        if (retenue != null) {
            // FFmpeg support decides whether decoding is possible; any failure in the check counts
            // as unsupported.
            val traitement = RegleSonRelais.traitement(retenue.mime) { mime ->
                runCatching { FfmpegLibrary.supportsFormat(mime) }.getOrDefault(false)
            }
            if (traitement == RegleSonRelais.Traitement.IMPOSSIBLE) throw Impossible(Raison.SON)
            son = pistes[retenue.index]
            this.traitement = traitement
        }
    }

    /**
     * Filters and writes one complete sample. The steps run in this order: track choice, start
     * gating, key picture wait, muxer opening, then time offset and throttling.
     */
    private fun echantillon(piste: Piste, octets: ByteArray, debut: Int, taille: Int, tempsUs: Long, drapeaux: Int) {
        if (!pistesFinies) return // pistes pas encore toutes déclarées
        if (image == null) choisirPistes()
        if (piste !== image && piste !== son) return // piste sans intérêt
        // Départ demandé : rien ne sort avant que lancer() ait traité le saut.
        if (departUs > 0 && !departFait) return
        // Sans carte de recherche, on jette tout jusqu'à une image atteignant le départ.
        if (departUs > 0) {
            val c = carte
            // Sound is dropped as well until a picture has started output, so sound never comes
            // before the first key picture.
            if ((c == null || !c.isSeekable) && !premiereImageCle &&
                (piste !== image || tempsUs < departUs)) return
        }
        // Bit 1 of the flags marks a key picture.
        val cleImage = (drapeaux and 1) != 0
        if (piste === image && !premiereImageCle) {
            if (!cleImage) return
            premiereImageCle = true
            if (departUs > 0) {
                val c = carte
                // When seeking was not possible, the first kept key picture becomes time zero;
                // otherwise lancer has already set decalageUs to the seek point time.
                if (c == null || !c.isSeekable) decalageUs = tempsUs
            }
            ouvrirBoite()
        }
        if (!premiereImageCle) return
        val temps = tempsUs - decalageUs
        // Samples earlier than the offset are dropped: with decalageUs 10000000, a sample at
        // 9980000 gives -20000 and is skipped.
        if (temps < 0) return
        // Blocks inside the extractor callback, so reading itself pauses while the TV lags.
        attendreLaTele()
        when (piste) {
            image -> muxer?.writeSample(pisteImage, ByteBuffer.wrap(octets, debut, taille),
                SampleInfo(taille, if (cleImage) 1 else 0, temps))
            else -> when (traitement) {
                RegleSonRelais.Traitement.COPIER -> muxer?.writeSample(pisteSon,
                    ByteBuffer.wrap(octets, debut, taille), SampleInfo(taille, 1, temps))
                // The slice is copied out of the Piste buffer, which is overwritten by later
                // samples.
                RegleSonRelais.Traitement.DECODER ->
                    conversion?.echantillon(octets.copyOfRange(debut, debut + taille), taille, temps)
                else -> {}
            }
        }
    }

    /** Ouvre le muxer fMP4 à la première image clé et annonce les infos du relais. */
    private fun ouvrirBoite() {
        val format = image!!.format!!
        val formatSon = son?.format
        // DecoupeurFmp4 splits the muxer's byte stream: the start goes to ecrireDebut and later
        // pieces go to ajouter.
        val decoupeur = DecoupeurFmp4({ debut ->
            sortie.ecrireDebut(debut)
        }) { morceau, premier, dernier -> sortie.ajouter(morceau, premier, dernier) }
        // The picture track is added first, so it always exists in the muxer even when sound is
        // absent.
        val out = MuxeurFmp4(Channels.newChannel(decoupeur))
        pisteImage = out.addTrack(format)
        var securiteSon = false
        when (traitement) {
            RegleSonRelais.Traitement.COPIER -> if (formatSon != null) {
                pisteSon = out.addTrack(formatSon)
            }
            RegleSonRelais.Traitement.DECODER -> {
                if (formatSon != null) {
                    // Son réencodé en AAC stéréo.
                    val sampleRate = RegleSonRelais.frequenceAac(formatSon.sampleRate.takeIf { it > 0 } ?: 48000)
                    pisteSon = out.addTrack(
                        FormatBuilder()
                            .setSampleMimeType("audio/mp4a-latm")
                            .setSampleRate(sampleRate)
                            .setChannelCount(2)
                            .setAverageBitrate(192_000)
                            .setInitializationData(listOf(RegleSonRelais.configAac(sampleRate)))
                            .setLanguage(formatSon.language)
                            .build()
                    )
                    // A voice processor is only requested for decoded sound, so copied sound
                    // always reports voixClaires false.
                    val voix = voixClaires()
                    securiteSon = voix != null
                    // Encoded buffers reach the muxer through the field set just below, each
                    // marked as a sync sample.
                    conversion = SonVersAac(formatSon, sampleRate, voix) { tampon, tempsUs ->
                        muxer?.writeSample(pisteSon, tampon, SampleInfo(tampon.remaining(), 1, tempsUs))
                    }
                }
            }
            else -> {}
        }
        // Assigned only after all tracks are added, so writes from echantillon see a complete
        // muxer.
        muxer = out
        surInfos(Infos(
            format.sampleMimeType ?: "", formatSon?.sampleMimeType,
            // Durée inconnue : -9223372036854775807.
            traitement, securiteSon, decalageUs, carte?.durationUs?.takeIf { it > 0 } ?: -9223372036854775807L,
        ))
    }

    /**
     * Runs the whole relay on the calling thread until end of file or arrete. It sniffs, rewinds,
     * then reads in a loop: result 1 asks to continue from tChargement.position, and -1 ends. On a
     * normal end the encoder is flushed, the muxer closed and the output finished.
     */
    @Throws(ParserException::class, MuxerException::class, Impossible::class, EOFException::class, InterruptedException::class)
    fun lancer() {
        val extracteur: Extractor = if (mp4) ExtracteurMp4(0, ExtractorDefaults.factory) else
            AutreExtracteur(0, ExtractorDefaults.factory)
        extracteur.init(sortieExtracteur)
        entree.allerA(0)
        // Covers the whole buffered file, from byte 0 to longueur.
        var fx = FluxEntree(entree, 0, entree.longueur)
        val tChargement = PositionLecture()
        try {
            if (!extracteur.sniff(fx)) throw Impossible(Raison.FICHIER)
            // Après le sniff, on relit depuis le début.
            entree.allerA(0)
            fx = FluxEntree(entree, 0, entree.longueur)
            while (!arrete()) {
                val r = extracteur.read(fx, tChargement)
                if (r == -1) break // fin du fichier
                if (r == 1) { // l'extracteur demande un saut
                    val position = tChargement.position
                    entree.allerA(position)
                    fx = FluxEntree(entree, position, entree.longueur)
                }
                // Checked after every read; departFait is set as soon as the map exists, so a file
                // that cannot be sought is handled later by the filtering in echantillon.
                if (!departFait && departUs > 0 && pistesFinies) {
                    // Départ demandé : dès que la carte est connue, on saute au point de
                    // recherche le plus proche si le fichier le permet.
                    val s = carte
                    if (s != null) {
                        departFait = true
                        if (s.isSeekable) {
                            // The first point of the pair returned for departUs gives both the
                            // byte position and the time used as offset.
                            val siege = s.getSeekPoints(departUs).first
                            extracteur.seek(siege.position, siege.timeUs)
                            pistes.values.forEach { it.vider() } // tampons partiels égarés
                            entree.allerA(siege.position)
                            fx = FluxEntree(entree, siege.position, entree.longueur)
                            decalageUs = siege.timeUs
                        }
                    }
                }
            }
            // A stop skips flushing and finishing, so the output is left unfinished.
            if (arrete()) return
            conversion?.terminer()
            muxer?.close()
            // Cleared so the finally block does not close it a second time.
            muxer = null
            sortie.terminer()
        } finally {
            // Errors from release are swallowed so they do not hide the exception already in
            // flight.
            try { extracteur.release() } catch (_: Throwable) {}
            // Releases the converter whether the run ended, stopped or failed.
            conversion?.liberer()
            try { muxer?.close() } catch (_: Throwable) {}
        }
    }

    companion object {
        /** Durée d'un morceau, en millisecondes. */
        const val MORCEAU_MS = 4000L
    }
}
