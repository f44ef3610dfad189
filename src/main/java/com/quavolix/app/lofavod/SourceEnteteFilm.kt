/*
 * Sits between the player and an upstream DataSource, serving a film's header and index from
 * CacheEnteteFilm and capturing them from live reads. open uses choisirDisque to find a disk file
 * that covers the current position, and otherwise opens upstream there. read drains the disk file
 * first, then continues from upstream at the same position. Upstream bytes fill the garde buffer,
 * which close writes to the cache after topping up a header for up to COMPLETER_ENTETE_MS. The
 * known film size bounds positions and marks the real end, and the first 192 bytes served identify
 * the container once.
 */
package com.quavolix.app.lofavod

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import com.quavolix.app.messages.Erreurs
import java.io.File

/**
 * Source qui sert l'entête (début) et l'index d'un film depuis le cache disque quand ils y sont, et sinon lit
 * l'amont en gardant ces octets pour les écrire dans le cache à la fermeture.
 */
internal class SourceEnteteFilm(
    private val amont: DataSource,
    private val cache: CacheEnteteFilm?,
    private val cle: String?,
    private val surConteneur: ((Conteneur) -> Unit)? = null,
    private val surRefusHorsFichier: ((position: Long, taille: Long) -> Unit)? = null,
    private val surFinReelle: (() -> Unit)? = null,
) : DataSource {
    private var spec: DataSpec? = null
    /**
     * Absolute byte offset in the film, advanced by every byte returned.
     */
    private var position = 0L
    /**
     * Bytes still owed for the current spec, or LENGTH_UNSET when the spec is open-ended.
     */
    private var restant = C.LENGTH_UNSET.toLong()

    /** Taille du film, si connue (cache, en-têtes de réponse ou refus 416). */
    private var taille: Long? = null
    /**
     * True only between a successful amont.open and close. It guards responseHeaders and the
     * capture in close.
     */
    private var amontOuvert = false

    /** Fichier à servir depuis le disque : l'entête (à 0) ou un index, à partir de [disqueDebut]. */
    private var disque: File? = null
    /**
     * disqueDebut and disqueFin are absolute positions covered by disque. An index of 1000 bytes
     * stored at 5000 covers 5000 up to 6000.
     */
    private var disqueDebut = 0L
    private var disqueFin = 0L

    /** Entête ou index en cours de remplissage avec les octets lus en direct, écrit dans le cache à la fermeture. */
    private var garde: ByteArray? = null
    private var gardeEntete = false
    private var gardeDebut = 0L
    /**
     * Count of bytes already captured in garde.
     */
    private var gardeN = 0

    /** Conteneur, annoncé une seule fois. */
    private var conteneurDit = false

    /** Premiers octets du fichier, pour reconnaître le conteneur. */
    private val debutFichier = ByteArray(192)
    /**
     * Bytes filled in debutFichier, always contiguous from file position 0.
     */
    private var debutFichierN = 0

    override fun addTransferListener(transferListener: TransferListener) = amont.addTransferListener(transferListener)
    override fun getUri(): Uri? = spec?.uri
    override fun getResponseHeaders(): Map<String, List<String>> =
        if (amontOuvert) amont.responseHeaders else emptyMap()
    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        position = dataSpec.position
        restant = dataSpec.length
        // A size kept in the cache wins; otherwise the size learned on an earlier open is kept.
        taille = tailleGardee() ?: taille
        // Throws PositionHorsFichier before any I/O when the position lies past the known size.
        refuserHorsFichier(null)
        choisirDisque()
        // Only the header file, which starts at 0, can identify the container.
        if (disqueDebut == 0L) disque?.let(::direConteneurDepuis)
        return if (disque != null) {
            // The disk path returns the requested length, or else the size minus the position, or
            // else LENGTH_UNSET. With taille 10000 and position 300 it returns 9700.
            if (restant != C.LENGTH_UNSET.toLong()) restant
            else taille?.let { it - position } ?: C.LENGTH_UNSET.toLong()
        } else {
            ouvrirAmont()
        }
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        if (restant == 0L) return C.RESULT_END_OF_INPUT
        disque?.let { fichier ->
            val reste = disqueFin - position
            if (reste > 0) {
                // The length is capped by readLength, by the bytes left in the disk file and by
                // restant. A missing cache gives END_OF_INPUT, which falls through to upstream.
                val lu = cache?.lire(
                    fichier, position - disqueDebut, buffer, offset,
                    minOf(readLength.toLong(), reste, restant.takeIf { it != C.LENGTH_UNSET.toLong() } ?: Long.MAX_VALUE).toInt(),
                ) ?: C.RESULT_END_OF_INPUT
                if (lu > 0) {
                    noterDebut(buffer, offset, lu)
                    avancer(lu)
                    return lu
                }
            }
            // Disque épuisé ou illisible : la suite vient de l'amont.
            disque = null
            // If the known size is already reached, the real end is returned without opening
            // upstream. Otherwise upstream opens at the current position, so disk and network
            // bytes join without a gap.
            taille?.let { borne -> if (position >= borne) return finReelle() }
            ouvrirAmont()
        }
        if (!amontOuvert) ouvrirAmont()
        val lu = amont.read(buffer, offset, readLength)
        if (lu > 0) {
            // garder and noterDebut run before avancer, because noterDebut requires the position
            // to still equal debutFichierN.
            garder(buffer, offset, lu)
            noterDebut(buffer, offset, lu)
            avancer(lu)
        }
        // Fin de l'amont à la taille connue : c'est la vraie fin du film.
        if (lu == C.RESULT_END_OF_INPUT) taille?.let { borne -> if (position >= borne) return finReelle() }
        return lu
    }

    override fun close() {
        try {
            val personne = garde
            val bac = cache
            val court = cle
            // Only bytes actually read from upstream are written. A film served wholly from disk
            // writes nothing.
            if (amontOuvert && personne != null && bac != null && court != null) {
                // L'entête est complété pendant au plus COMPLETER_ENTETE_MS avant d'être écrit.
                if (gardeEntete) {
                    val apres = SystemClock.elapsedRealtime() + COMPLETER_ENTETE_MS
                    // Top-up reads fill the same buffer until it is full, upstream ends, or the
                    // deadline passes. A 2 MiB header with 500 KB read is read on for up to 3 s.
                    while (gardeN < personne.size && SystemClock.elapsedRealtime() < apres) {
                        val lu = amont.read(personne, gardeN, personne.size - gardeN)
                        if (lu <= 0) break
                        gardeN += lu
                    }
                }
                // Write failures are logged and do not stop the close.
                runCatching {
                    if (gardeEntete) bac.ecrireEntete(court, personne, gardeN)
                    else bac.ecrireIndex(court, gardeDebut, personne, gardeN)
                }.onFailure { e ->
                    Erreurs.noter("lofavod", if (gardeEntete) "garder le début du film" else "garder l'index du film", e)
                }
                if (gardeEntete) direConteneur(personne, gardeN)
            }
            // direConteneur does nothing once the container has been announced, so the
            // announcement happens at most once.
            if (debutFichierN > 0) direConteneur(debutFichier, debutFichierN)
        } finally {
            garde = null
            disque = null
            if (amontOuvert) {
                amontOuvert = false
                amont.close()
            }
        }
    }

    private fun choisirDisque() {
        disque = null
        val bac = cache ?: return
        val court = cle ?: return
        // The header is preferred over the index. A file is used only when
        // RegleEnteteFilm.disponible reports bytes available from the position.
        bac.entete(court)?.let { fichier ->
            if (RegleEnteteFilm.disponible(position, 0, fichier.length()) > 0) {
                disque = fichier; disqueDebut = 0; disqueFin = fichier.length(); return
            }
        }
        bac.index(court)?.let { (debut, fichier) ->
            if (RegleEnteteFilm.disponible(position, debut, fichier.length()) > 0) {
                disque = fichier; disqueDebut = debut; disqueFin = debut + fichier.length()
            }
        }
    }

    /** Refus 416 de l'amont : la taille se lit dans son Content-Range, puis la position est vérifiée. */
    private fun apresRefus416(e: HttpDataSource.InvalidResponseCodeException) {
        // The header name is matched case-insensitively, and only its first value is used.
        val contentRange = e.headerFields.entries
            .firstOrNull { (nom, _) -> nom.equals("Content-Range", ignoreCase = true) }
            ?.value?.firstOrNull()
        noterTaille(RegleFichierIncomplet.INSTANCE.tailleDuRefus(contentRange))
        // The re-check may throw PositionHorsFichier with e as its cause; otherwise the original
        // exception is rethrown by the caller.
        refuserHorsFichier(e)
    }

    private fun ouvrirAmont(): Long {
        val dataSpec = requireNotNull(spec) { "source non ouverte" }
        val ouvert = try {
            // The subrange offset is relative to the spec. With a spec at 1000 and position 5000,
            // subrange(4000) resumes at absolute byte 5000.
            amont.open(dataSpec.subrange(position - dataSpec.position))
        } catch (e: HttpDataSource.InvalidResponseCodeException) {
            if (e.responseCode == 416) apresRefus416(e)
            throw e
        }
        // Set only after open succeeds, so a failed open leaves nothing to close.
        amontOuvert = true
        val contentRange = amont.responseHeaders.entries
            .firstOrNull { (nom, _) -> nom.equals("Content-Range", ignoreCase = true) }
            ?.value?.firstOrNull()
        noterTaille(RegleEnteteFilm.tailleAnnoncee(contentRange, ouvert.takeIf { it != C.LENGTH_UNSET.toLong() }, position))
        // Lecture depuis le début sans entête en cache : on garde les 2 premiers Mo ; sinon, lecture d'index : on garde jusqu'à 16 Mo.
        garde = null
        // A header is captured only when reading from 0 and no header is cached yet.
        if (position == 0L && cle != null && cache?.entete(cle) == null) {
            garde = ByteArray(2097152)
            gardeEntete = true
            gardeDebut = 0L
            gardeN = 0
        } else if (cle != null && RegleEnteteFilm.lectureDIndex(position, taille)) {
            // The capture is capped at 16 MiB or the rest of the film. With taille 100 MB and
            // position 95 MB, it takes a 5 MB buffer.
            val taillePartie = minOf(16777216L, (taille ?: 0L) - position).toInt()
            garde = ByteArray(taillePartie)
            gardeEntete = false
            gardeDebut = position
        }
        // gardeN restarts at 0 on every upstream open, whichever branch ran.
        gardeN = 0
        return ouvert
    }

    /** Taille gardée dans le cache pour ce film. */
    private fun tailleGardee(): Long? =
        cle?.let { cache?.taille(it) }

    /** Refuse une position au-delà de la taille connue du fichier. */
    private fun refuserHorsFichier(e: Throwable?) {
        val borne = taille ?: return
        if (RegleFichierIncomplet.INSTANCE.horsFichier(position, borne)) {
            // The callback runs before the throw. The third argument tells whether the size came
            // from an upstream refusal.
            surRefusHorsFichier?.invoke(position, borne)
            throw PositionHorsFichier(borne, position, e != null, e)
        }
    }

    /** Vraie fin du film atteinte. */
    private fun finReelle(): Int {
        surFinReelle?.invoke()
        return C.RESULT_END_OF_INPUT
    }

    /** Note une taille apprise ; le cache est effacé s'il est périmé au vu de cette taille. */
    private fun noterTaille(nouvelle: Long?) {
        if (nouvelle == null) return
        val bac = cache
        val court = cle
        if (bac != null && court != null) {
            // A stale cache is erased before the new size is recorded. The size is written only
            // when it differs from the stored one.
            if (RegleEnteteFilm.cacheAPerime(bac.taille(court), nouvelle)) bac.effacer(court)
            if (nouvelle != bac.taille(court)) bac.ecrireTaille(court, nouvelle)
        }
        taille = nouvelle
    }

    private fun avancer(lu: Int) {
        position += lu
        if (restant != C.LENGTH_UNSET.toLong()) restant -= lu
    }

    /** Copie les octets lus dans la garde, tant qu'il y a de la place. */
    private fun garder(buffer: ByteArray, offset: Int, length: Int) {
        val personne = garde ?: return
        // Once the buffer is full, later bytes pass through without being kept.
        val a_garder = minOf(length, personne.size - gardeN)
        if (a_garder > 0) {
            System.arraycopy(buffer, offset, personne, gardeN, a_garder)
            gardeN += a_garder
        }
    }

    /** Les octets de départ servis ici : de quoi reconnaître le conteneur. */
    private fun noterDebut(buffer: ByteArray, offset: Int, length: Int) {
        // Only bytes contiguous from the file start are kept. A read starting at 50 while 0 bytes
        // are noted is ignored.
        if (conteneurDit || position >= debutFichier.size || position != debutFichierN.toLong()) return
        val a_garder = minOf(length, debutFichier.size - debutFichierN)
        System.arraycopy(buffer, offset, debutFichier, debutFichierN, a_garder)
        debutFichierN += a_garder
        // The container is announced as soon as 192 bytes are in hand, without waiting for close.
        if (debutFichierN >= debutFichier.size) direConteneur(debutFichier, debutFichierN)
    }

    private fun direConteneur(donnees: ByteArray, longueur: Int) {
        if (conteneurDit) return
        conteneurDit = true
        surConteneur?.invoke(ConteneurFilm.reconnaitre(donnees, longueur))
    }

    private fun direConteneurDepuis(fichier: File) {
        if (conteneurDit) return
        val tete = ByteArray(192)
        // Reads up to 192 bytes of the cached header. A read error gives 0, and then nothing is
        // announced.
        val lu = runCatching {
            cache?.lire(fichier, 0, tete, 0, minOf(tete.size.toLong(), fichier.length()).toInt()) ?: 0
        }.getOrDefault(0)
        if (lu > 0) direConteneur(tete, lu)
    }

    companion object {
        /** Temps maximum pour compléter l'entête à la fermeture. */
        const val COMPLETER_ENTETE_MS = 3000L

        /**
         * Enveloppe la fabrique [amont] dans une [SourceEnteteFilm]. Avec `bypass`, la fabrique est rendue telle quelle.
         */
        fun usine(
            amont: DataSource.Factory,
            url: String,
            context: Context,
            bypass: Boolean,
            surConteneur: ((Conteneur) -> Unit)? = null,
            surRefusHorsFichier: ((position: Long, taille: Long) -> Unit)? = null,
            surFinReelle: (() -> Unit)? = null,
        ): DataSource.Factory {
            if (bypass) return amont
            // The cache key comes from the URL path. A null key leaves bac null, so disk and
            // capture are skipped, while the size and container callbacks still work.
            val court = runCatching { Uri.parse(url).path }.getOrNull().let(RegleEnteteFilm::cle)
            val bac = court?.let { CacheEnteteFilm.de(context) }
            // Each created source gets its own upstream instance but shares the cache and key.
            return DataSource.Factory {
                SourceEnteteFilm(amont.createDataSource(), bac, court, surConteneur, surRefusHorsFichier, surFinReelle)
            }
        }
    }
}
