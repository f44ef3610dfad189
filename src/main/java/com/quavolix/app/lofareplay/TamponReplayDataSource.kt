/*
 * Serves replay playback through a disk ring buffer: open() opens a first network source, hands it
 * to a CacheReplay that copies the stream into an AnneauFichier under cacheDir, and read() only
 * takes bytes back out of that buffer. Later connections at other positions go through an
 * anonymous SourceReseau that asks the context for the address. The shared EtatTampon gets
 * diagnostic lambdas at open and has them cleared at the final close. A close caused by a recalage
 * request is held back, so the next open at the same uri reuses the buffer without reconnecting.
 */
package com.quavolix.app.lofareplay

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.os.SystemClock
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.PlaybackFailure
import com.quavolix.app.surveillance.ProfilReplay
import com.quavolix.app.surveillance.Refus
import java.io.File
import java.io.IOException
import java.util.Collections
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * DataSource de la relecture : le flux réseau est recopié par un [CacheReplay]
 * dans un anneau de fichier sous cacheDir, et le lecteur lit ce tampon.
 * Les rappels de diagnostic sont publiés dans l'[EtatTampon] de [contexte].
 */
class TamponReplayDataSource(
    private val fabrique: DataSource.Factory,
    private val contexte: ContexteTampon,
    private val appContext: Context,
) : DataSource {

    /**
     * Every listener is added to each network source this object creates, both the first one and
     * every reconnection.
     */
    private val ecouteurs = ArrayList<TransferListener>()
    private var uri: Uri? = null

    private var tampon: CacheReplay? = null
    private var anneau: AnneauFichier? = null
    /** Vrai entre open() et la fermeture : la fermeture remet alors l'état partagé à zéro. */
    private var ouvert: Boolean = false
    /** Génération de l'état au moment de l'ouverture, pour repérer les fermetures tardives. */
    private var generation: Int = 0
    /**
     * Fermeture retenue pour un recalage : le tampon reste en vie jusqu'à la
     * réouverture au même uri ou jusqu'à [libererGarde].
     */
    private var garde: Boolean = false

    /**
     * The fields are cleared before arreter and fermer run, so a later read finds no buffer even
     * if one of those calls throws.
     */
    private fun fermerTout() {
        val t = tampon
        val a = anneau
        tampon = null
        anneau = null
        t?.arreter()
        a?.fermer()
        if (ouvert) {
            val e = contexte.etat
            // A different generation means another source opened the shared state since this one
            // did, so this close is counted as late.
            if (e.generationCourante() != generation) e.fermeturesTardives.incrementAndGet()
            ouvert = false
            // Les rappels publiés à l'ouverture s'effacent avec le tampon.
            e.fermer(); e.instantane = null; e.fournisseurFini = null; e.releve = null; e.circuit = null; e.gel = null; e.avanceDisqueS = null; e.sautRealiseMs = null; e.recalageMs = null; e.octetsNonLus = null; e.sautsHorloge = null; e.libererGarde = null
        }
    }

    /** Met fin à la garde posée par close() : le tampon est alors fermé pour de bon. */
    @Synchronized
    private fun libererGarde() {
        // Does nothing once open() has taken the guarded buffer back, so a stale callback cannot
        // close a buffer that is in use again.
        if (!garde) return
        garde = false
        fermerTout()
    }

    override fun addTransferListener(transferListener: TransferListener) {
        ecouteurs.add(transferListener)
    }

    /**
     * Fermeture par le lecteur. Si un recalage est demandé, le tampon est gardé
     * pour la réouverture suivante au lieu d'être fermé.
     */
    @Synchronized
    override fun close() {
        val e = contexte.etat
        // The guard is only taken for a pending recalage with a live buffer; a second close while
        // already guarded falls through and closes for good.
        if (!garde && e.recalageDemande && tampon != null) {
            // Fermeture due au recalage : on garde le tampon jusqu'à la réouverture.
            e.recalageDemande = false
            garde = true
            // The callback lets the shared state end the guard from outside if no matching reopen
            // comes.
            e.libererGarde = { libererGarde() }
            return
        }
        garde = false
        fermerTout()
    }

    override fun getResponseHeaders(): Map<String, List<String>> = Collections.emptyMap()

    override fun getUri(): Uri? = uri

    @Synchronized
    override fun open(dataSpec: DataSpec): Long {
        // Réouverture après un recalage au même uri : on reprend le tampon gardé,
        // sans nouvelle connexion.
        if (garde && tampon != null && dataSpec.uri == uri) {
            // The reused buffer keeps its read position; the length is reported as unknown, as on
            // a normal open.
            garde = false
            contexte.etat.libererGarde = null
            contexte.trace("RECALAGE : le lecteur relit le disque l\u00e0 o\u00f9 il en \u00e9tait, sans nouvelle connexion")
            return -1L
        }
        garde = false
        // A reopen at a different uri ends here: the kept buffer is closed before the new
        // connection is made.
        fermerTout()
        val source = fabrique.createDataSource()
        for (ecouteur in ecouteurs) source.addTransferListener(ecouteur)
        // The first source is opened before any ring file is created, so a failure here leaves no
        // new file and no published state.
        try {
            source.open(dataSpec)
        } catch (e: IOException) {
            // La source est relâchée avant de signaler l'échec d'ouverture.
            try {
                source.close()
            } catch (ignoree: Throwable) {
            }
            throw e
        }
        uri = dataSpec.uri
        // System.nanoTime() makes the name unique per open; the capacity is 0 when the free-space
        // measurement failed.
        val a = AnneauFichier(File(appContext.cacheDir, PREFIXE + System.nanoTime() + ".bin"), capaciteOctets(appContext))
        val reseau = object : SourceReseau {
            override fun ouvrir(position: Long): FluxReseau {
                val url = contexte.urlPour(position) ?: error("adresse du replay introuvable")
                val s = fabrique.createDataSource()
                for (ecouteur in ecouteurs) s.addTransferListener(ecouteur)
                try {
                    s.open(DataSpec.Builder().setUri(url).build())
                } catch (e: IOException) {
                    // La source est relâchée avant de signaler l'échec d'ouverture.
                    try {
                        s.close()
                    } catch (ignoree: Throwable) {
                    }
                    val code = PlaybackFailure.httpStatus(e)
                    // Only the status codes listed in Refus become RefusFournisseur, carrying any
                    // retry delay from the response; every other IOException is rethrown as is.
                    if (code != null && code in Refus.CODES) {
                        throw RefusFournisseur(code, PlaybackFailure.retryAfterMs(e))
                    }
                    throw e
                }
                return Adaptateur(s)
            }
        }
        val config = CacheReplay.Config(
            decalageInitialMs = contexte.decalageInitialMs,
            // Sans fin connue, une borne très lointaine.
            finRelativeMs = contexte.finRelativeMs ?: (Long.MAX_VALUE / 4),
            silenceMs = ProfilReplay.silenceOctetsMs,
            reserveBasseS = ProfilReplay.reserveBasseMs / 1000.0,
            liberationMs = 3500L,
            maintenantRelatifMs = contexte.maintenantRelatifMs,
            sautInitialMs = contexte.sautInitialMs,
        )
        val e = contexte.etat
        val t = CacheReplay(
            reseau,
            a,
            config,
            SystemClock::elapsedRealtime,
            contexte.journal,
            { reconnexion -> e.reconnexionDepuisMs = if (reconnexion) SystemClock.elapsedRealtime() else 0L },
            contexte.lecteurActif,
            contexte.trace,
            { contexte.reserveLecteurMs() / 1000.0 },
        )
        // The fields are set before the state opens, and the generation is taken after ouvrir(),
        // so fermerTout compares against this open.
        anneau = a; tampon = t; ouvert = true
        e.ouvrir()
        generation = e.nouvelleGeneration()
        // Rappels de diagnostic, lus à la demande sur le tampon courant.
        e.circuit = { t.ligneCircuit() }
        e.instantane = { CacheReplayRelevesKt.instantane(t) }
        e.fournisseurFini = { t.termine() }
        e.releve = { CacheReplayRelevesKt.releve(t) }
        e.gel = { positionMs -> t.ligneGel(positionMs) }
        e.avanceDisqueS = { t.avanceDisqueS() }
        e.sautRealiseMs = { t.sautRealiseMs }
        e.recalageMs = { positionMs -> t.recalage.correctionMs(positionMs) }
        e.octetsNonLus = { t.octetsNonLus() }
        e.sautsHorloge = { t.nombreSautsHorloge() }
        // The copy starts only after the state and callbacks are published, so diagnostics never
        // see a running buffer without its callbacks.
        t.demarrer(Adaptateur(source))
        // Longueur inconnue.
        return -1L
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Calling read after close throws IllegalStateException instead of returning end of input.
        val n = tampon?.lire(buffer, offset, length) ?: error("tampon ferm\u00e9")
        // Any negative count from lire is reported as -1, the end of input.
        return if (n < 0) -1 else n
    }

    /** Présente une [DataSource] ouverte comme un [FluxReseau]. */
    class Adaptateur(private val source: DataSource) : FluxReseau {
        override fun lire(destination: ByteArray): Int {
            val n = source.read(destination, 0, destination.size)
            // Passes -1 through as end of stream and returns any other count unchanged.
            return if (n == -1) -1 else n
        }
        override fun fermer() = source.close()
    }

    /** Fabrique un [TamponReplayDataSource] à chaque appel. */
    class Factory(
        private val fabrique: DataSource.Factory,
        private val contexte: ContexteTampon,
        private val appContext: Context,
    ) : DataSource.Factory {
        /**
         * The new source shares the same factory and context, so all of them publish into the same
         * EtatTampon.
         */
        override fun createDataSource(): DataSource =
            TamponReplayDataSource(fabrique, contexte, appContext)
    }

    companion object {
        // Tailles du tampon disque, en octets.
        const val CAPACITE_MAX = 192L * 1024 * 1024
        const val CAPACITE_MINI = 32L * 1024 * 1024
        private const val PREFIXE = "replay_tampon_"

        @Volatile private var nettoye = false

        /** Un quart de la place libre du cache, plafonné à [CAPACITE_MAX] ; 0 si la mesure échoue. */
        fun capaciteOctets(context: Context): Long =
            runCatching {
                // For example, 400 MiB free gives 100 MiB, while 1 GiB free gives 256 MiB, which
                // is capped to 192 MiB.
                minOf(CAPACITE_MAX, StatFs(context.applicationContext.cacheDir.path).availableBytes / 4L)
            }.onFailure { Erreurs.noter("replay", "mesurer la place libre", it) }
                .getOrDefault(0L)

        /** Efface, une fois par processus, les anciens fichiers de tampon laissés dans cacheDir. */
        fun nettoyerAnciens(context: Context) {
            if (nettoye) return
            // The flag is set before deleting, so cleanup is attempted only once per process even
            // if listing or deletion fails; such failures are dropped silently.
            nettoye = true
            runCatching {
                context.applicationContext.cacheDir
                    .listFiles { fichier: File -> fichier.name.startsWith(PREFIXE) }
                    ?.forEach { it.delete() }
            }
        }
    }
}
