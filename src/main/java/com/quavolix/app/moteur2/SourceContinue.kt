/*
 * Turns a live MPEG-TS connection into one endless stream of aligned 188-byte packets that keeps
 * going across dropped connections. The read method drains the sortie buffer and calls remplir
 * whenever it is empty. remplir reads a batch, joins it to the leftover bytes of the previous
 * batch, finds aligned packets, drops private-track packets, and passes the rest through filtre
 * and recalage into sortie. A failed read, or the end of the stream, goes through couper and then
 * reconnecter, which reopens with growing delays under a cap on openings per minute. close sets
 * ferme and wakes any waiting thread, so a blocked wait or read ends with InterruptedIOException;
 * reveiller cuts short a retry delay.
 */
package com.quavolix.app.moteur2

import android.net.Uri
import android.os.SystemClock
import com.quavolix.app.lofareplay.FiltrePistesTs
import com.quavolix.app.playback.PlaybackFailure
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Arrays
import java.util.Collections
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Source de données continue : tient une connexion au flux MPEG-TS, la rouvre
 * après une coupure (délai croissant, nombre d'ouvertures limité par minute),
 * recale chaque paquet sur une horloge continue ([RecalageHeures]), écarte les
 * pistes privées et ce que [FiltreReprise] retire, et ne rend au lecteur que
 * des paquets de 188 octets alignés.
 *
 * Les mesures vont à [compteurs] et à [MesureReprise].
 */
internal class SourceContinue(
    private val url: String,
    private val usine: DataSource.Factory,
    private val compteurs: CompteursSource
) : DataSource {

    /** Instants des ouvertures récentes, pour en limiter le nombre par minute. */
    private val ouvertures = ArrayDeque<Long>()
    /**
     * Its paquet call returns true on a clock break, which is counted in ruptures.
     */
    private val recalage = RecalageHeures()
    /**
     * Receives the cut, each successful open, byte arrivals and discarded ticks, and returns a
     * result through neuf when recovery ends.
     */
    private val mesure = MesureReprise()

    /**
     * One raw read from the connection, 348 × 188 = 65,424 bytes, with no alignment assumed.
     */
    private val brut = ByteArray(PAQUETS_PAR_LECTURE * 188)

    /**
     * Les paquets alignés prêts à être rendus au lecteur ; agrandie au besoin.
     */
    private var sortie = ByteArray((PAQUETS_PAR_LECTURE + 1) * 188)
    /**
     * sortieDebut..sortieFin is the unread part of sortie; when the two are equal, read calls
     * remplir.
     */
    private var sortieDebut = 0
    private var sortieFin = 0

    override fun getUri(): Uri? = adresse
    override fun getResponseHeaders(): Map<String, List<String>> = Collections.emptyMap()
    override fun addTransferListener(n: TransferListener) = Unit

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // Clearing ferme lets the same instance be opened again after close.
        ferme = false
        sortieDebut = 0
        sortieFin = 0
        garde = 0
        adresse = dataSpec.uri
        // A refusal is rethrown. A timeout or network error moves to reconnecter at rank 1, so the
        // first retry waits 1 s. Any other interruption is rethrown.
        try {
            ouvrir()
        } catch (e: AbandonFournisseur) {
            throw e
        } catch (e: InterruptedIOException) {
            // Délai de connexion dépassé : on reconnecte.
            if (e is SocketTimeoutException) reconnecter(rang = 1) else throw e
        } catch (e: IOException) {
            reconnecter(rang = 1)
        }
        // The length is unknown because the stream never ends.
        return -1L
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // remplir can return without adding packets (a reconnect, an empty read, or every packet
        // dropped), so it is called again until data is ready or it throws.
        while (sortieDebut == sortieFin) {
            remplir() // jusqu'à ce qu'un paquet soit prêt, ou lève à la fermeture
        }
        // Example: with length 1000 and two packets (376 bytes) ready, 376 bytes are returned. A
        // shorter length can split a packet, and the next read resumes at sortieDebut.
        val rendu = Math.min(length, sortieFin - sortieDebut)
        System.arraycopy(sortie, sortieDebut, buffer, offset, rendu)
        sortieDebut += rendu
        return rendu
    }

    override fun close() {
        // This is set before waking waiters so that attendre throws, and so that a read failing
        // after this point stops instead of reconnecting.
        ferme = true
        synchronized(reveil) { reveil.notifyAll() }
        fermerConnexion()
        adresse = null
    }

    /**
     * Les octets lus, précédés des [garde] octets d'un paquet incomplet laissé
     * par la lecture précédente.
     */
    private var garde = 0
    /**
     * Sized one packet more than brut because it holds at most 187 leftover bytes in front of a
     * full read.
     */
    private val travail = ByteArray((PAQUETS_PAR_LECTURE + 1) * 188)

    private fun ajouterSortie(bs: ByteArray, i: Int) {
        // Capacity doubles (65,612 to 131,224) and is kept, because remplir only resets the
        // indices and never shrinks the buffer.
        if (sortieFin + 188 > sortie.size) {
            val plus = Arrays.copyOf(sortie, sortie.size * 2)
            sortie = plus
        }
        System.arraycopy(bs, i, sortie, sortieFin, 188)
        sortieFin += 188
    }

    /**
     * Attend jusqu'au délai, ou jusqu'à un réveil si [reveilPossible] ; lève
     * [InterruptedIOException] à la fermeture.
     */
    @Throws(InterruptedIOException::class)
    private fun attendre(delaiMs: Long, reveilPossible: Boolean) {
        // The deadline is fixed once, so a wakeup without a reveil request only waits for the
        // remaining time.
        val fin = SystemClock.elapsedRealtime() + delaiMs
        synchronized(reveil) {
            // Only a reveiller call made during this wait can shorten it; earlier calls are
            // forgotten.
            reveilDemande = false
            while (!ferme) {
                val attente = fin - SystemClock.elapsedRealtime()
                if (attente <= 0 || (reveilPossible && reveilDemande)) return
                try {
                    reveil.wait(attente)
                } catch (e: InterruptedException) {
                    throw InterruptedIOException()
                }
            }
            // The loop ends only when ferme is set, so closing always surfaces as this exception.
            throw InterruptedIOException()
        }
    }

    /** Ferme la connexion coupée, note la coupure et reconnecte sans attendre. */
    private fun couper() {
        // repriseDepuisMs marks the start of the recovery and goes back to zero once filtre
        // reports the recovery image.
        fermerConnexion()
        filtre.nouvelleConnexion()
        val maintenant = SystemClock.elapsedRealtime()
        mesure.coupure(maintenant)
        compteurs.repriseDepuisMs = maintenant // début de la reprise
        // Leftover bytes from the dead connection cannot be joined to bytes from the new one.
        garde = 0
        reconnecter(rang = 0)
    }

    /**
     * Compte le paquet selon sa nature, puis dit s'il appartient à une piste
     * privée et doit être écarté.
     */
    private fun ecarterPistePrivee(i: Int): Boolean {
        // Every packet is counted under its nature before the private-track check, including
        // packets that are then dropped.
        val nature = filtre.nature(FiltreReprise.pid(travail, i))
        compteurs.depuisImage.addAndGet(nature.ordinal, 188)
        compteurs.imageAttendue = filtre.aUneImage()
        // A reused single-packet copy, because pistesPrivees.ecarter takes a lone packet array.
        System.arraycopy(travail, i, paquetSeul, 0, 188)
        if (!pistesPrivees.ecarter(paquetSeul)) return false
        compteurs.pistesPriveesEcartees.incrementAndGet()
        return true
    }

    private fun fermer(source: DataSource) {
        try {
            // Errors from close are swallowed so that cleanup never hides the failure being
            // handled.
            source.close()
        } catch (e: Throwable) {
        }
    }

    /** Abrège une attente de reconnexion en cours (voir [attendre]). */
    fun reveiller() {
        synchronized(reveil) {
            reveilDemande = true
            reveil.notifyAll()
        }
    }

    private fun fermerConnexion() {
        val c = connexion ?: return
        // The field is cleared before closing, so a failing close never leaves a stale connection
        // behind.
        connexion = null
        fermer(c)
    }

    private fun ouverturePermise(): Boolean {
        synchronized(ouvertures) {
            val maintenant = SystemClock.elapsedRealtime()
            // Drops openings older than a minute. Example: with six openings in the last 60 s, the
            // size is 6, which is not below 6, so opening is refused until the oldest expires.
            while (ouvertures.isNotEmpty() && maintenant - ouvertures.first().toLong() >= 60_000L) {
                ouvertures.removeFirst()
            }
            return ouvertures.size < OUVERTURES_MAX
        }
    }

    @Volatile private var ferme = false
    private var adresse: Uri? = null
    private var connexion: DataSource? = null

    private fun ouvrir() {
        fermerConnexion()
        // Recorded before the attempt, so failed attempts also count against the cap.
        synchronized(ouvertures) { ouvertures.addLast(SystemClock.elapsedRealtime()) }
        val source = usine.createDataSource()
        try {
            source.open(
                DataSpec(
                    adresse ?: Uri.parse(url),
                    1,
                    null, emptyMap(),
                    0L, -1L,   // depuis le début, longueur inconnue : flux continu
                    null,
                    0
                )
            )
        } catch (e: IOException) {
            fermer(source)
            // Un refus HTTP (4xx/5xx) remonte comme tel, avec son délai
            // Retry-After, au lieu d'être traité comme un échec de réseau.
            val statut = PlaybackFailure.httpStatus(e)
            // Only statuses from 400 to 599 become a definitive Refus; other errors go back to the
            // callers, which retry.
            if (statut != null && statut in 400..599) {
                throw AbandonFournisseur.Refus(statut, PlaybackFailure.retryAfterMs(e))
            }
            throw e
        }
        // Assigned only after a successful open.
        connexion = source
    }

    /**
     * Rouvre la connexion, avec un délai croissant selon le rang, dans la limite
     * des ouvertures permises par minute.
     */
    private fun reconnecter(rang: Int) {
        // Grows after each failed attempt. Starting at 1, the waits are 1, 2, 4, 8, 8, ...
        // seconds.
        var r = rang
        // Une seule pause est tolérée quand la limite d'ouvertures est atteinte.
        var dejaTempere = false
        while (!ferme) {
            if (!ouverturePermise()) {
                // Limite encore atteinte après la pause : on abandonne.
                if (dejaTempere) throw AbandonFournisseur.Perdue()
                // The pause leaves the rank unchanged, and dejaTempere is never reset inside this
                // call.
                attendre(PAUSE_MS, reveilPossible = false)
                dejaTempere = true
                continue
            }
            // Rank 0 tries immediately.
            if (r > 0) attendre(attenteMs(r), reveilPossible = true)
            try {
                ouvrir()
                // The counter and the measure are updated only on success.
                compteurs.reconnexions.incrementAndGet()
                mesure.ouverte(SystemClock.elapsedRealtime())
                return
            } catch (e: AbandonFournisseur) {
                // Un refus est définitif : on ne le retente pas.
                throw e
            } catch (e: InterruptedIOException) {
                // Une interruption remonte ; un délai de connexion dépassé se retente.
                if (e !is SocketTimeoutException) throw e
            } catch (e: IOException) {
                // échec de réseau : nouvelle tentative
            }
            r++
        }
        throw InterruptedIOException()
    }

    /**
     * Lit un lot du flux et en tire les paquets alignés dans [sortie] ;
     * reconnecte après une coupure.
     */
    private fun remplir() {
        // Checked before every batch, so the loop in read ends soon after close.
        if (ferme || Thread.currentThread().isInterrupted) {
            // Fermeture demandée : on lève plutôt que de rendre un lot vide.
            throw InterruptedIOException()
        }
        val c = connexion
        if (c == null) {
            // Returns with empty output; read loops and calls again with the new connection.
            reconnecter(rang = 0)
            return
        }
        val lus = try {
            c.read(brut, 0, brut.size)
        } catch (e: IOException) {
            // Tells a shutdown apart from a network fault; only a fault leads to reconnecting.
            if (ferme || (e is InterruptedIOException && Thread.currentThread().isInterrupted)) {
                // Fermeture ou interruption du fil : on arrête sans reconnecter.
                throw InterruptedIOException()
            }
            couper()
            return
        }
        // End of stream counts as a cut, since the source is meant to be continuous.
        if (lus == -1) {
            couper()
            return
        }
        if (lus <= 0) return // rien cette fois : le lecteur recommence
        val maintenant = SystemClock.elapsedRealtime()
        mesure.octets(maintenant)
        compteurs.dernierOctetMs = maintenant
        // La sortie précédente a été entièrement rendue : on la réutilise.
        sortieDebut = 0
        sortieFin = 0
        System.arraycopy(brut, 0, travail, garde, lus)
        val fin = garde + lus
        var i = 0
        while (i + 188 <= fin) {
            // A position is taken as a packet only when it holds 0x47 and the next boundary also
            // holds 0x47, or the packet ends exactly at fin. Otherwise the scan moves one byte to
            // resync.
            if (i + 188 == fin || travail[i + 188] == SYNC.toByte()) {
                if (travail[i] == SYNC.toByte()) {
                    // Les paquets des pistes privées ne passent ni par le
                    // filtre ni par le recalage.
                    if (!ecarterPistePrivee(i)) filtre.paquet(travail, i) { bs, j ->
                        if (recalage.paquet(bs, j)) compteurs.ruptures.incrementAndGet()
                        // Début d'image : signalé aux compteurs.
                        if (filtre.debutImage(bs, j)) compteurs.imageRecue(maintenant)
                        // Each packet that filtre emits is retimed, checked for a frame start, and
                        // then queued.
                        ajouterSortie(bs, j)
                    }
                    i += 188
                    continue
                }
            }
            i++
        }
        // Example: with fin 400 and aligned packets at 0 and 188, i stops at 376, so 24 bytes
        // carry over. This value is always below 188.
        garde = fin - i
        System.arraycopy(travail, i, travail, 0, garde)
        // Counts gathered during the batch are added to the counters once per batch.
        val ecarte = filtre.prendreEcarte()
        compteurs.ecarteTicks.addAndGet(ecarte)
        compteurs.renvois.addAndGet(filtre.prendreRenvois())
        mesure.ecarte(ecarte)
        // While a recovery is being measured, the arrival of the recovery image closes it, and a
        // non-null result is stored in reprises.
        if (mesure.enCours && filtre.imageReprise()) {
            val ouvreIma = mesure.neuf(SystemClock.elapsedRealtime())
            if (ouvreIma != null) compteurs.reprises.add(ouvreIma)
            // Reprise terminée : l'horodatage de reprise revient à zéro.
            compteurs.repriseDepuisMs = 0L
        }
    }

    private val filtre = FiltreReprise()
    private val pistesPrivees = FiltrePistesTs()
    private val paquetSeul = ByteArray(188)

    /** Verrou et signal des attentes de reconnexion. */
    private val reveil = Object()
    /**
     * Read and written only while holding the reveil lock.
     */
    private var reveilDemande = false

    private companion object {
        /** Paquets de 188 octets lus d'un coup. */
        const val PAQUETS_PAR_LECTURE = 348
        /** Octet de synchronisation d'un paquet MPEG-TS. */
        const val SYNC = 0x47

        /** Délai avant la tentative de rang donné : 1, 2, 4 puis 8 secondes. */
        fun attenteMs(rang: Int): Long = when (rang) {
            1 -> 1_000L
            2 -> 2_000L
            3 -> 4_000L
            else -> 8_000L
        }

        /** Ouvertures permises par minute. */
        const val OUVERTURES_MAX = 6
        const val MINUTE_MS = 60_000L
        /** Pause quand la limite d'ouvertures est atteinte. */
        const val PAUSE_MS = 30_000L
    }
}
