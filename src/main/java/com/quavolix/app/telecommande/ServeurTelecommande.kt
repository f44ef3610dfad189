/*
 * Runs a small HTTP server on the local network that answers exactly one request per connection
 * for the phone remote. `demarrer` binds a listener and starts a daemon accept thread, which hands
 * each client to its own daemon thread. That thread reads the request with `lire`, passes method,
 * path and fields to `Routeur`, records activity unless the answer is 403, writes the response
 * with `repondre`, then closes the socket. A third thread wakes every 30 s and calls `arreter`
 * once no valid request has arrived for `INACTIVITE_MAX_MS`. Closing the listener in `arreter`
 * makes `accept` throw, which ends the accept loop.
 */
package com.quavolix.app.telecommande

import com.quavolix.app.messages.Erreurs
import com.quavolix.app.saisiemobile.FormulaireMobile
import com.quavolix.app.saisiemobile.LectureHttp
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.LinkedHashMap
import kotlin.text.Charsets
/**
 * Serveur HTTP minimal de la télécommande, sur le réseau local.
 *
 * Les réponses se ferment toutes en `Connection: close` : une seule demande par connexion.
 */
class ServeurTelecommande(
    private val routeur: Routeur,
) {
    /**
     * Volatile because `arreter` can set it from any thread while the accept and timer threads
     * read it.
     */
    @Volatile private var arrete = false
    private var socket: ServerSocket? = null

    /**
     * Counts only requests whose response code is not 403, so refused requests never show up here.
     */
    @Volatile var demandesRecues: Int = 0
        private set

    /** Moment (epoch ms) de la dernière demande qui ne relève pas d'un intrus (un 403 ne compte pas). */
    @Volatile var derniereDemandeValide: Long = 0L
        private set

    /**
     * True only between a successful `demarrer` and the next `arreter`.
     */
    val actif: Boolean get() = !arrete && socket != null
    val port: Int get() = socket?.localPort ?: -1

    /**
     * @param portDemande port à réutiliser après un redémarrage ; 0 (ou port indisponible) = laisser le
     * système en choisir un libre.
     */
    fun demarrer(portDemande: Int = 0): Boolean {
        // The requested port is bound with `reuseAddress` so it can be reused right after a
        // restart, with a backlog of 64. If that bind fails, the code falls back to a
        // system-chosen port. If that also fails, the method returns false before any thread
        // starts.
        val ecouteur = (if (portDemande > 0) {
            runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(portDemande), 64) } }.getOrNull()
        } else null)
            ?: runCatching { ServerSocket(0, 64) }.onFailure { Erreurs.noter("telecommande", "ouvrir un port libre", it) }.getOrNull()
            ?: return false
        socket = ecouteur
        // Le délai d'inactivité compte depuis l'ouverture, même si personne ne charge jamais la page.
        derniereDemandeValide = System.currentTimeMillis()
        Thread({
            while (!arrete) {
                // A null from the failed `accept`, usually because `arreter` closed the listener,
                // breaks the loop.
                val client = runCatching { ecouteur.accept() }.getOrNull() ?: break
                // Each client gets its own thread so a slow phone cannot hold up `accept`.
                // `traiter` catches every `Throwable`, so the close call after it always runs.
                Thread({
                    traiter(client)
                    runCatching { client.close() }
                }, "quavolix-telecommande-client").apply { isDaemon = true }.start()
            }
        }, "quavolix-telecommande").apply { isDaemon = true }.start()
        // Fermeture automatique quand aucune demande valide n'arrive pendant INACTIVITE_MAX_MS.
        Thread({
            while (!arrete) {
                // An interrupt ends the timer thread. Because it checks every 30 s, shutdown
                // happens up to about 30 s after the limit is reached.
                try { Thread.sleep(30_000) } catch (e: InterruptedException) { break }
                if (System.currentTimeMillis() - derniereDemandeValide > INACTIVITE_MAX_MS) arreter()
            }
        }, "quavolix-telecommande-minuteur").apply { isDaemon = true }.start()
        return true
    }

    fun arreter() {
        arrete = true
        runCatching { socket?.close() }
    }

    private fun traiter(client: Socket) {
        try {
            gerer(client)
        } catch (e: SocketTimeoutException) {
            // client resté muet : rien à signaler
        } catch (e: Throwable) {
            Erreurs.noter("telecommande", "traiter une demande du t\u00e9l\u00e9phone", e)
        }
    }

    private fun gerer(client: Socket) {
        // When this 5 s read timeout fires, `traiter` swallows the `SocketTimeoutException`
        // without logging it.
        client.soTimeout = 5_000 // un client qui ne parle pas ne doit pas retenir le fil
        val entree = client.getInputStream()
        // A null means no usable request, so nothing is written and the caller closes the
        // connection.
        val demande = lire(entree) ?: return
        val reponse = routeur.traiter(demande.methode, demande.chemin, demande.champs)
        // Un intrus n'est pas une "activité" qui repousse la fermeture automatique.
        if (reponse.code != 403) {
            derniereDemandeValide = System.currentTimeMillis()
            demandesRecues++
        }
        repondre(client, reponse)
    }

    class Requete(val methode: String, val chemin: String, val champs: Map<String, String>)

    private fun lire(entree: InputStream): Requete? {
        val d = LectureHttp.lire(entree) ?: return null
        val methode = d.methode
        val champs = LinkedHashMap<String, String>()
        /**
         * Query-string fields go in first, and POST body fields then overwrite equal keys. For
         * example, target `/a?x=1` with POST body `x=2` gives path `/a` and `x=2`.
         */
        champs.putAll(FormulaireMobile.decoder(d.cible.substringAfter('?', "")))
        if (methode == "POST") champs.putAll(FormulaireMobile.decoder(String(d.corps, Charsets.UTF_8)))
        return Requete(methode, d.cible.substringBefore('?'), champs)
    }

    private fun repondre(client: Socket, reponse: Routeur.Reponse) {
        // Raw `octets` take precedence over the text `corps`. `Content-Length` counts the encoded
        // bytes, not characters.
        val corps = reponse.octets ?: reponse.corps.toByteArray(Charsets.UTF_8)
        // Every code other than 200 gets the reason phrase "Error", whatever the code is.
        val statut = if (reponse.code == 200) "OK" else "Error"
        val entetes = "HTTP/1.1 ${reponse.code} $statut\r\n" +
            "Content-Type: ${reponse.type}\r\n" +
            "Content-Length: ${corps.size}\r\n" +
            "Cache-Control: ${reponse.cache}\r\n" +
            // Ne jamais renvoyer ?t= vers l'extérieur via l'en-tête Referer.
            "Referrer-Policy: no-referrer\r\n" +
            "Connection: close\r\n\r\n"
        val sortie = client.getOutputStream()
        sortie.write(entetes.toByteArray(Charsets.UTF_8))
        sortie.write(corps)
        sortie.flush()
    }

    companion object {
        /** Au-delà (365 jours sans demande valide), l'écouteur se ferme tout seul. */
        const val INACTIVITE_MAX_MS = 31_536_000_000L
    }
}
