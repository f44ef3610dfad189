/*
 * Bridges Media3 to FluxBrut, which reads the provider's response as a raw stream, possibly with
 * no HTTP headers. Each open creates a new FluxBrut and registers this source with
 * ReplayConnexions; failures then remove it again, as close always does. Stream errors become the
 * HttpDataSource exceptions Media3 expects. Calls follow the open, read, close order, and
 * transferStarted is only paired with transferEnded when opening succeeded. abort may come from
 * another thread and only raises a flag before cutting the current stream.
 */
package com.quavolix.app.vod.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import java.io.IOException
import java.io.InterruptedIOException
import java.io.PushbackInputStream
import java.net.SocketTimeoutException
import java.util.Collections

/**
 * Source de données Media3 qui lit la réponse du fournisseur comme un flux
 * BRUT (via `FluxBrut`), y compris quand il répond sans en-têtes HTTP.
 */
class ReponseBruteDataSource(
    // L'agent transmis à FluxBrut à chaque ouverture.
    private val agent: String,
    private val delaiConnexionMs: Int,
    private val delaiLectureMs: Int,
    // Pour noter le DÉBUT du flux dans le journal d'activité ; null : rien
    // n'est noté.
    private val contexte: Context? = null
) : BaseDataSource(true) {

    /**
     * Kept so read can wrap its errors with the spec; it is set in open and not cleared by close.
     */
    private var specification: DataSpec? = null
    private var brut: FluxBrut? = null
    private var adresse: Uri? = null
    /**
     * True only after ouvrir succeeds, so close sends transferEnded only when transferStarted was
     * sent.
     */
    private var ouvert: Boolean = false

    /**
     * Volatile because abort can run on a thread other than the reader; open resets it.
     */
    @Volatile
    var abandonne: Boolean = false
        private set

    override fun getUri(): Uri? = adresse

    /**
     * No headers are ever reported, even when the provider sends some.
     */
    override fun getResponseHeaders(): Map<String, List<String>> = Collections.emptyMap()

    /** Note dans le journal les premiers octets du flux, puis les remet en attente pour la lecture. */
    private fun noterDebut(flux: PushbackInputStream, uri: Uri) {
        // Without a context nothing is read ahead, so the stream is left untouched.
        val contexte = contexte ?: return
        try {
            val entete = ByteArray(400)
            var lus = 0
            // A single read may return fewer bytes, so this loops until 400 bytes are read or the
            // stream ends.
            while (lus < entete.size) {
                val n = try {
                    flux.read(entete, lus, entete.size - lus)
                } catch (e: IOException) {
                    // Ce qu'on a déjà lu est remis en attente avant de noter l'erreur.
                    if (lus > 0) flux.unread(entete, 0, lus)
                    throw e
                }
                if (n <= 0) break
                lus += n
            }
            // Ce qu'on a lu est relu par la suite : on remet en attente.
            if (lus > 0) flux.unread(entete, 0, lus)
            val octetsLus = lus
            // Hex of at most the first 24 bytes read; for example, 10 bytes read give 10 pairs.
            val debutHex = entete.take(minOf(lus, 24)).joinToString(" ") { "%02x".format(it) }
            // 0x47 tous les 188 octets : c'est un flux Transport Stream.
            val ts = octetsLus > 188 && entete[0] == 0x47.toByte() && entete[188] == 0x47.toByte()
            val chemin = uri.path
            ActivityLog(contexte).record(
                ActivityLog.Event.VOD_REPORT,
                "Replay : le fournisseur répond SANS en-têtes HTTP " +
                    "(${chemin?.substringAfterLast('/') ?: "?"}).\n" +
                    "Octets reçus : $octetsLus sur 400 · début : $debutHex\n" +
                    "Flux TS (0x47 tous les 188 octets) : ${if (ts) "oui, c'est bien une vidéo" else "non"}"
            )
        } catch (e: Throwable) {
            // Any failure is only logged, so opening the stream goes on.
            Erreurs.noter("vod", "noter le début du flux sans en-têtes", e)
        }
    }

    override fun open(dataSpec: DataSpec): Long {
        // Clears a flag left by an abort of an earlier opening.
        abandonne = false
        specification = dataSpec
        adresse = dataSpec.uri
        val flux = FluxBrut(agent = agent, delaiConnexionMs, delaiLectureMs)
        brut = flux
        // Registered before connecting; each failure branch below removes it again.
        ReplayConnexions.INSTANCE.inscrire(this)
        transferInitializing(dataSpec)
        try {
            val longueur = flux.ouvrir(
                adresse = dataSpec.uri.toString(),
                debut = dataSpec.position,
                longueur = dataSpec.length,
                // Inspection du début du flux reçu.
                geler = { debut -> noterDebut(debut, dataSpec.uri) },
            )
            // getUri then returns the address FluxBrut reports, not the requested one.
            adresse = Uri.parse(flux.adresse)
            ouvert = true
            transferStarted(dataSpec)
            return longueur
        } catch (serveur: FluxBrut.RefusServeur) {
            // Code d'erreur HTTP du serveur : rendu à Media3 tel quel.
            ReplayConnexions.INSTANCE.retirer(this)
            // The server's status code goes to Media3 with no message and no headers.
            throw HttpDataSource.InvalidResponseCodeException(
                serveur.code, null, emptyMap(), dataSpec
            )
        } catch (e: InterruptedIOException) {
            ReplayConnexions.INSTANCE.retirer(this)
            // Timeouts become open errors; any other interruption is rethrown unchanged.
            if (e is SocketTimeoutException) {
                throw HttpDataSource.HttpDataSourceException.createForIOException(
                    e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN
                )
            }
            throw e
        } catch (e: IOException) {
            ReplayConnexions.INSTANCE.retirer(this)
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }
    }

    override fun read(cible: ByteArray, decalage: Int, taille: Int): Int {
        // Reading before open or after close fails with an IllegalStateException.
        val flux = brut ?: error("flux fermé")
        val lus = try {
            flux.lire(cible, decalage, taille)
        } catch (e: InterruptedIOException) {
            if (e is SocketTimeoutException) {
                throw HttpDataSource.HttpDataSourceException.createForIOException(
                    e, specification!!, HttpDataSource.HttpDataSourceException.TYPE_READ
                )
            }
            throw e
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, specification!!, HttpDataSource.HttpDataSourceException.TYPE_READ
            )
        }
        // A negative count from lire means end of input; zero is returned without being counted.
        if (lus < 0) return C.RESULT_END_OF_INPUT
        if (lus == 0) return 0
        ReplayConnexions.INSTANCE.noter(lus)
        bytesTransferred(lus)
        return lus
    }

    override fun close() {
        try {
            // The finally block clears state and deregisters even if fermer throws.
            brut?.fermer()
        } finally {
            brut = null
            ReplayConnexions.INSTANCE.retirer(this)
            if (ouvert) {
                ouvert = false
                transferEnded()
            }
        }
    }

    /** Abandon immédiat du flux en cours. */
    fun abort() {
        abandonne = true
        // Does nothing more than set the flag when no stream is open.
        brut?.abort()
    }
}
