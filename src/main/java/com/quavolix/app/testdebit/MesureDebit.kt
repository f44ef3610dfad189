/*
 * Measures download throughput by reading a stream in 64 KiB chunks and recording timestamped
 * cumulative byte counts as samples. From those samples it derives the average, the slowest
 * sliding window and the longest gap between reads. When SuiviPcr supplies media positions, it
 * also derives the playback speed. telechargerMesure reads over HTTP through QuavoLixHttp, and
 * telechargerBrut reads through FluxBrut. Both feed the shared mesurerFlux loop, turn failures
 * into ErreurMesure, and return null only when auStop reports a cancellation. All rates are in
 * bits per second, computed as bytes*8000/milliseconds.
 */
package com.quavolix.app.testdebit

import android.os.SystemClock
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.vod.player.FluxBrut
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException

/**
 * Mesure de débit par un téléchargement réel : le chiffre affiché est la moyenne du
 * téléchargement.
 */
object MesureDebit {

    /**
     * Une mesure : la MOYENNE, le MINIMUM des fenêtres glissantes pendant la mesure, et le
     * plus long trou entre deux lectures.
     */
    class Mesure(val moyenneBps: Long, val minimumBps: Long?, val trouMaxMs: Long? = null,
                 val vitesse: Double? = null) // vitesseLecture()

    // Largeur par défaut des fenêtres de [debitMinimal].
    const val FENETRE_STABILITE_MS = 1_000L

    /**
     * The lire lambda fills the buffer and returns the byte count, and a count of zero or less
     * ends the loop. When pcr is given, every chunk also feeds it, so the samples carry media
     * positions.
     */
    private fun mesurerFlux(
        lire: ByteArray.() -> Int,
        tMax: Long, dureeMin: Long, auStop: () -> Boolean, surProgression: (Long) -> Unit,
        pcr: SuiviPcr? = null,
    ): Mesure? {
        val buf = ByteArray(64 * 1024)
        var octets = 0L
        val ech = ArrayList<Echantillon>()
        val premier = buf.lire()
        if (premier <= 0) throw ErreurMesure("aucune donnée")
        // The clock starts after the first chunk arrives, so connection and response latency stay
        // out of every rate; that chunk becomes the sample at t=0.
        val debut = SystemClock.elapsedRealtime()
        octets += premier
        pcr?.alimenter(buf, 0, premier)
        ech += Echantillon(0, octets, pcr?.mediaSecondes() ?: Double.NaN)
        var trouMaxMs = 0L
        var dernierOctet = 0L
        var dernierecho = 0L
        while (!auStop() && SystemClock.elapsedRealtime() - debut < tMax) {
            val n = buf.lire()
            if (n <= 0) break
            octets += n
            pcr?.alimenter(buf, 0, n)
            val t = SystemClock.elapsedRealtime() - debut
            (t - dernierOctet).let { if (it > trouMaxMs) trouMaxMs = it }
            dernierOctet = t
            // Un échantillon toutes les 200 ms au plus.
            if (t - dernierecho < 200) continue
            dernierecho = t
            val echantillon = Echantillon(t, octets, pcr?.mediaSecondes() ?: Double.NaN)
            ech += echantillon
            // Live progress uses the last 1.5 s window, not the whole average.
            debitRecent(ech, 1500)?.let(surProgression)
        }
        // A cancelled run returns null instead of a partial result, even if enough data arrived.
        if (auStop()) return null
        // Dernier échantillon, à l'arrêt.
        ech += Echantillon(SystemClock.elapsedRealtime() - debut, octets,
            pcr?.mediaSecondes() ?: Double.NaN)
        // Fewer than 500 ms of data after dureeMin makes the average null, which is reported as
        // "mesure trop courte".
        val moyenne = debitMoyen(ech, dureeMin) ?: throw ErreurMesure("mesure trop courte")
        return Mesure(moyenne, minimumBps = debitMinimal(ech, dureeMin), trouMaxMs = trouMaxMs,
            vitesse = vitesseLecture(ech, dureeMin))
    }

    /** Un échantillon de mesure : au temps t, [octets] reçus, [mediaS] = la position
     *  média à cet instant (en secondes), NaN sans PTS. */
    class Echantillon(val tMs: Long, val octets: Long, val mediaS: Double = Double.NaN)

    /** Vitesse de lecture : secondes de média par seconde réelle, entre le premier
     *  échantillon avec PTS à partir de dureeMin et le dernier. null sans PTS. */
    fun vitesseLecture(ech: List<Echantillon>, dureeMin: Long): Double? {
        val utiles = ech.filter { !it.mediaS.isNaN() }
        if (utiles.size < 2) return null
        val dernier = utiles.last()
        /**
         * The last sample is excluded so the interval cannot be empty, and the search falls back
         * to the first usable sample.
         */
        val premier = utiles.firstOrNull {
            it.tMs >= dureeMin && it !== dernier
        } ?: utiles.first()
        val dtSeconde = (dernier.tMs - premier.tMs) / 1000.0
        /**
         * Less than one second of span, or media that did not advance, gives null rather than a
         * misleading ratio.
         */
        if (dtSeconde < 1.0) return null
        val dMedia = dernier.mediaS - premier.mediaS
        if (dMedia <= 0.0) return null
        return dMedia / dtSeconde
    }

    /** Minimum des débits sur fenêtres glissantes de [fenetreMs]. */
    fun debitMinimal(ech: List<Echantillon>, dureeMin: Long, fenetreMs: Long = FENETRE_STABILITE_MS): Long? {
        // Début de la plage : premier échantillon à partir de dureeMin.
        val debut = ech.indexOfFirst { it.tMs >= dureeMin }.let { if (it < 0) 0 else it }
        var min: Long? = null
        for (i in debut until ech.size) {
            // Débit sur au moins [fenetreMs] avant ce point.
            var k = i - 1
            // Walks back to the nearest sample at least fenetreMs older. With samples every 200 ms
            // and a 1000 ms window, the sample at 1200 pairs with the one at 200. Points with no
            // such earlier sample after debut are skipped.
            while (k >= debut && ech[i].tMs - ech[k].tMs < fenetreMs) k--
            if (k < debut) continue
            val dt = ech[i].tMs - ech[k].tMs
            if (dt <= 0) continue
            // Example: 250000 bytes over 1000 ms gives 250000*8000/1000 = 2,000,000 bps.
            val bps = (ech[i].octets - ech[k].octets) * 8_000L / dt
            if (min == null || bps < min!!) min = bps
        }
        return min
    }

    /** Débit moyen depuis dureeMin — ignore le démarrage (ouverture de connexion). */
    fun debitMoyen(ech: List<Echantillon>, dureeMin: Long): Long? {
        if (ech.size < 2) return null
        val dernier = ech.last()
        // Le premier échantillon à partir de dureeMin (hors le dernier), sinon le tout premier.
        val apresMin = ech.firstOrNull { it.tMs >= dureeMin && it !== dernier } ?: ech.first()
        val dt = dernier.tMs - apresMin.tMs
        if (dt < 500) return null
        // Example: with dureeMin 2000, a sample at 2100 ms holding 1 MB and a last sample at 10100
        // ms holding 9 MB give 8,000,000*8000/8000 = 8,000,000 bps.
        return (dernier.octets - apresMin.octets) * 8_000L / dt
    }

    /** Débit sur la fenêtre glissante récente — alimente la barre pendant la mesure. */
    fun debitRecent(ech: List<Echantillon>, fenetreMs: Long): Long? {
        if (ech.size < 2) return null
        val dernier = ech.last()
        // Picks the latest sample at least fenetreMs older than the last one, or the first sample
        // when none is that old yet.
        val avant = ech.lastOrNull { dernier.tMs - it.tMs >= fenetreMs } ?: ech.first()
        val dt = dernier.tMs - avant.tMs
        if (dt < 200) return null
        return (dernier.octets - avant.octets) * 8_000L / dt
    }

    class ErreurMesure(val raison: String) : IOException(raison)

    /**
     * Télécharge jusqu'à [tMax] ms et rend la MOYENNE bit/s depuis [dureeMin].
     * [surProgression] reçoit le débit récent pour alimenter la barre en direct.
     */
    fun telecharger(
        url: String, profil: QuavoLixHttp.Profile, tMax: Long, dureeMin: Long,
        auStop: () -> Boolean, surProgression: (Long) -> Unit,
    ): Long? = telechargerMesure(url, profil, tMax, dureeMin, auStop, surProgression)?.moyenneBps

    /**
     * Même téléchargement, mesure complète.
     */
    fun telechargerMesure(
        url: String, profil: QuavoLixHttp.Profile, tMax: Long, dureeMin: Long,
        auStop: () -> Boolean, surProgression: (Long) -> Unit,
    ): Mesure? {
        var conn: HttpURLConnection? = null
        try {
            conn = QuavoLixHttp.open(url, profil)
            val code = conn.responseCode
            // Any non-2xx status stops the measurement with the code as the reason.
            if (code !in 200..299) throw ErreurMesure("HTTP $code")
            val input = conn.inputStream
            return mesurerFlux({ input.read(this) }, tMax, dureeMin, auStop, surProgression, null)
        } catch (e: ErreurMesure) {
            // Re-thrown as is, so the generic handler below cannot re-wrap it under a class name.
            throw e
        } catch (_: SocketTimeoutException) {
            throw ErreurMesure("délai dépassé")
        } catch (e: Exception) {
            // Other exceptions count as errors unless a stop was requested, in which case they are
            // treated as the cancellation and give null.
            if (!auStop()) throw ErreurMesure(e.javaClass.simpleName)
            return null
        } finally {
            // The connection is released on every exit path, including cancellation.
            QuavoLixHttp.disconnectQuietly(conn)
        }
    }

    fun telechargerBrut(
        flux: String,
        ua: String,
        tMax: Long,
        dureeMin: Long,
        auStop: () -> Boolean,
        surProgression: (Long) -> Unit,
    ): Mesure? {
        val brut = FluxBrut(ua, 8_000, 8_000)
        try {
            brut.ouvrir(flux, -1L, 0L)
            // Unlike the HTTP path, a SuiviPcr is supplied here, so this path can produce a
            // playback speed.
            return mesurerFlux({ brut.lire(this, 0, size) }, tMax, dureeMin, auStop, surProgression, SuiviPcr())
        } catch (e: ErreurMesure) {
            throw e
        } catch (e: FluxBrut.RefusServeur) {
            // A server refusal is reported like an HTTP error, with its status code.
            throw ErreurMesure("HTTP ${e.code}")
        } catch (_: SocketTimeoutException) {
            throw ErreurMesure("délai dépassé")
        } catch (e: Exception) {
            if (!auStop()) throw ErreurMesure(e.javaClass.simpleName)
            return null
        } finally {
            // Closed on every exit path, like the HTTP connection above.
            brut.fermer()
        }
    }
}
