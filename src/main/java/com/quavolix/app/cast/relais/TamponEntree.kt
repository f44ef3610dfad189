/*
 * The relay's input: downloads the provider's file into a local file on a daemon thread and lets
 * the extraction read it at any position, waiting for bytes not yet received. A cut resumes from
 * the last byte received (HTTP Range) unless RegleRelancesRelais says there were too many in the
 * last minute; a refusal of the provider (HTTP 400 and above) ends the download at once. The
 * download pauses while the relay's buffer is full, and stops when the relay stops.
 */
package com.quavolix.app.cast.relais

import com.quavolix.app.net.QuavoLixHttp
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection

/** Tampon d'entrée du relais : le fichier du fournisseur, tel qu'il arrive. */
class TamponEntree(
    dossier: File,
    private val url: String,
    private val estArrete: () -> Boolean,
    private val estPlein: () -> Boolean,
) {
    /** Le fournisseur refuse le fichier (code HTTP). */
    class Refus(val code: Int) : IOException("refus du fournisseur ($code)")

    /** Trop de coupures rapprochées : le téléchargement est abandonné. */
    class TropDeRelances : IOException("trop de relances du téléchargement")

    private val fichier = File(dossier.apply { mkdirs() }, "flux")
    private val verrou = Object()
    @Volatile private var arrete = false
    private var positionLecture = 0L

    /** Taille annoncée du fichier, -1 tant qu'elle est inconnue. */
    @Volatile var longueur: Long = -1L
        private set
    @Volatile var octetsRecus: Long = 0L
        private set
    /** Temps passé à recevoir, en ms. */
    @Volatile var msReception: Long = 0L
        private set
    @Volatile var toutRecu: Boolean = false
        private set
    /** L'erreur qui a arrêté le téléchargement, s'il y en a une. */
    @Volatile var erreur: Throwable? = null
        private set

    init {
        Thread({ telecharger() }, "quavolix-relais-entree").apply { isDaemon = true }.start()
    }

    fun octetsSurDisque(): Long = fichier.length()

    /** La prochaine lecture part de [position]. */
    fun allerA(position: Long) = synchronized(verrou) { positionLecture = position }

    /**
     * Lit au plus [taille] octets à la position courante, en attendant qu'ils arrivent ; -1 à la
     * fin du fichier. Lève l'erreur du téléchargement si elle survient avant.
     */
    fun lire(tampon: ByteArray, debut: Int, taille: Int): Int {
        if (taille == 0) return 0
        synchronized(verrou) {
            while (positionLecture >= octetsRecus) {
                if (toutRecu) return -1
                erreur?.let { throw (it as? IOException ?: IOException(it)) }
                if (arrete || estArrete()) throw InterruptedException("relais arrêté")
                verrou.wait(200L)
            }
            val n = minOf(taille.toLong(), octetsRecus - positionLecture).toInt()
            RandomAccessFile(fichier, "r").use { f ->
                f.seek(positionLecture)
                f.readFully(tampon, debut, n)
            }
            positionLecture += n
            return n
        }
    }

    fun arreter() {
        arrete = true
        synchronized(verrou) { verrou.notifyAll() }
    }

    private fun telecharger() {
        val incidents = ArrayList<Long>()
        while (!arrete && !estArrete() && !toutRecu) {
            try {
                recevoir()
            } catch (e: Refus) {
                finir(e)
                return
            } catch (e: IOException) {
                val maintenant = System.currentTimeMillis()
                if (RegleRelancesRelais.tropDeRelances(incidents, maintenant)) {
                    finir(TropDeRelances())
                    return
                }
                incidents.add(maintenant)
                Thread.sleep(1000L)
            }
        }
    }

    private fun finir(e: Throwable) {
        synchronized(verrou) {
            erreur = e
            verrou.notifyAll()
        }
    }

    private fun recevoir() {
        val deja = octetsRecus
        val entetes = if (deja > 0) mapOf("Range" to "bytes=$deja-") else emptyMap()
        val connexion = QuavoLixHttp.open(url, QuavoLixHttp.CONNECTION, entetes)
        try {
            val code = connexion.responseCode
            if (code >= 400) throw Refus(code)
            // Un serveur qui ignore la reprise renvoie tout : on repart du début du fichier.
            val depuis = if (deja > 0 && code == HttpURLConnection.HTTP_PARTIAL) deja else 0L
            if (longueur < 0 && connexion.contentLengthLong > 0) longueur = depuis + connexion.contentLengthLong
            RandomAccessFile(fichier, "rw").use { sortie ->
                sortie.seek(depuis)
                synchronized(verrou) { octetsRecus = depuis }
                val tampon = ByteArray(64 * 1024)
                connexion.inputStream.use { flux ->
                    while (true) {
                        if (arrete || estArrete()) return
                        while (estPlein() && !arrete && !estArrete()) Thread.sleep(200L)
                        val debut = System.currentTimeMillis()
                        val n = flux.read(tampon)
                        if (n < 0) break
                        sortie.write(tampon, 0, n)
                        msReception += System.currentTimeMillis() - debut
                        synchronized(verrou) {
                            octetsRecus += n
                            verrou.notifyAll()
                        }
                    }
                }
            }
            synchronized(verrou) {
                if (longueur < 0) longueur = octetsRecus
                toutRecu = longueur < 0 || octetsRecus >= longueur
                verrou.notifyAll()
            }
            if (!toutRecu) throw IOException("fichier incomplet")
        } finally {
            QuavoLixHttp.disconnectQuietly(connexion)
        }
    }

    companion object {
        /** L'agent HTTP des demandes au fournisseur. */
        val AGENT: String = QuavoLixHttp.CONNECTION.userAgent
    }
}
