/*
 * Downloads one list file over HTTP while holding the provider's API permit for the whole
 * transfer, and attaches the connection to that permit. The data goes to a .part file, which
 * replaces the target only once it is complete. The permit, connection and temporary file are
 * released in finally on every path. arreter may be called from another thread: it sets a volatile
 * flag and disconnects the active connection, so the copy stops and the call ends with
 * PasDePermis.
 */
package com.quavolix.app.chargement

import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.net.ListDownload
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.RetryAfter
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection

/** Téléchargeur de listes supplantable, sérialisé par fournisseur. */
class TelechargeurListe {
    @Volatile private var active: HttpURLConnection? = null
    @Volatile private var arrete = false

    fun arreter() {
        arrete = true
        active?.let { QuavoLixHttp.disconnectQuietly(it) }
    }

    val estArrete: Boolean get() = arrete

    @Throws(PasDePermis::class, Refus::class)
    fun telecharger(
        url: String,
        profil: QuavoLixHttp.Profile,
        fournisseur: String,
        fichier: File,
        progression: (Long) -> Unit = {}
    ): Long {
        // The stop flag is checked again once the permit is held, since arreter can run in
        // between.
        if (arrete) throw PasDePermis()
        val permis = ProviderNetworkGate.acquireApiPermit(fournisseur)
            ?: throw PasDePermis()
        // Téléchargement dans un fichier .part, renommé seulement une fois complet.
        val temp = File("${fichier.path}.part")
        var connection: HttpURLConnection? = null
        try {
            if (arrete) throw PasDePermis()
            connection = QuavoLixHttp.open(url, profil)
            if (!ProviderNetworkGate.attachConnection(permis, connection)) throw PasDePermis()
            active = connection
            val code = connection.responseCode
            if (code !in 200..299) {
                // A 429 reports the Retry-After delay to the gate first; every non-2xx code then
                // becomes Refus.
                if (code == 429) {
                    ProviderNetworkGate.reportRateLimit(
                        RetryAfter.millis(connection.getHeaderField("Retry-After"))
                    )
                }
                throw Refus(code)
            }
            fichier.parentFile?.mkdirs()
            val octets = try {
                ListDownload.copy(connection.inputStream, temp,
                    { arrete || Thread.currentThread().isInterrupted }, progression)
            } catch (_: InterruptedException) {
                throw PasDePermis()
            }
            // The old file is deleted before the .part file is renamed onto its path.
            fichier.delete()
            if (!temp.renameTo(fichier)) throw IOException("fichier de liste non enregistré")
            return octets
        } finally {
            active = null
            temp.delete()
            QuavoLixHttp.disconnectQuietly(connection)
            ProviderNetworkGate.releaseApiPermit(permis, connection)
        }
    }

    class PasDePermis : IOException("pas de permis du fournisseur")
    class Refus(val code: Int) : IOException("HTTP $code")
}
