/*
 * The small HTTP server that the phone reaches through the QR code: it serves the form of
 * [formulaire] to a request carrying the session's token, and reads the form sent back. A valid
 * form goes to the callback (on the server's thread) and the phone gets the thank-you page; an
 * invalid one comes back with the error to fix. Any request without the token gets the refusal
 * page. One request per connection, each on its own daemon thread; arreter closes the listener.
 */
package com.quavolix.app.saisiemobile

import com.quavolix.app.messages.Erreurs
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/** Serveur de la saisie au téléphone. */
class ServeurSaisie(
    private val jeton: String,
    private val formulaire: Formulaire,
    private val callback: (Any?) -> Any?,
) {
    @Volatile private var arrete = false
    private var socket: ServerSocket? = null

    val actif: Boolean get() = !arrete && socket != null
    val port: Int get() = socket?.localPort ?: -1

    /** Ouvre un port libre ; faux si aucun ne s'ouvre. */
    fun demarrer(): Boolean {
        val ecouteur = runCatching { ServerSocket(0, 16) }
            .onFailure { Erreurs.noter("saisiemobile", "ouvrir un port libre", it) }.getOrNull() ?: return false
        socket = ecouteur
        Thread({ acceptConnections(this, ecouteur) }, "quavolix-saisie").apply { isDaemon = true }.start()
        return true
    }

    fun arreter() {
        arrete = true
        runCatching { socket?.close() }
    }

    private fun repondre(client: Socket) {
        client.soTimeout = 5_000
        val d = LectureHttp.lire(client.getInputStream()) ?: return
        val champs = LinkedHashMap(FormulaireMobile.decoder(d.cible.substringAfter('?', "")))
        if (d.methode == "POST") champs.putAll(FormulaireMobile.decoder(String(d.corps, Charsets.UTF_8)))
        if (champs["t"] != jeton) {
            ecrire(client, 403, formulaire.pageRefus())
            return
        }
        champs.remove("t")
        if (d.methode != "POST") {
            ecrire(client, 200, formulaire.page(jeton, null, emptyMap()))
            return
        }
        formulaire.tester(champs)?.let {
            ecrire(client, 200, formulaire.pageTest(jeton, it, champs))
            return
        }
        when (val resultat = formulaire.valider(champs)) {
            is Throwable -> ecrire(client, 200, formulaire.page(jeton, resultat.message, champs))
            else -> {
                callback.invoke(resultat)
                ecrire(client, 200, formulaire.pageMerci())
            }
        }
    }

    private fun ecrire(client: Socket, code: Int, page: String) {
        val corps = page.toByteArray(Charsets.UTF_8)
        val entetes = "HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\n" +
            "Content-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${corps.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "Referrer-Policy: no-referrer\r\n" +
            "Connection: close\r\n\r\n"
        val sortie = client.getOutputStream()
        sortie.write(entetes.toByteArray(Charsets.ISO_8859_1))
        sortie.write(corps)
        sortie.flush()
    }

    companion object {
        /** Boucle d'accueil : un fil par téléphone, jusqu'à la fermeture de l'écouteur. */
        @JvmStatic
        fun acceptConnections(serveur: ServeurSaisie, ecouteur: ServerSocket) {
            while (!serveur.arrete) {
                val client = runCatching { ecouteur.accept() }.getOrNull() ?: break
                Thread({ handleClient(serveur, client) }, "quavolix-saisie-client").apply { isDaemon = true }.start()
            }
        }

        /** Une demande du téléphone, puis la connexion se ferme. */
        @JvmStatic
        fun handleClient(serveur: ServeurSaisie, client: Socket) {
            try {
                serveur.repondre(client)
            } catch (e: SocketTimeoutException) {
                // téléphone resté muet
            } catch (e: Throwable) {
                Erreurs.noter("saisiemobile", "traiter une demande du téléphone", e)
            } finally {
                runCatching { client.close() }
            }
        }
    }
}
