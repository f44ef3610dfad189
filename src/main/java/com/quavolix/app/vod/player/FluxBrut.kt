/*
 * Fetches a resource over a raw socket. connecter opens TCP, adds TLS with a host name check for
 * https, writes a GET request by hand and wraps the input in a PushbackInputStream. ouvrir loops
 * over redirects, refuses non-2xx statuses, wraps the stream in CorpsDecoupe when entete.decoupe
 * is set, skips to the start offset and returns restant. lire then reads while counting restant
 * down. abort may close the socket from another thread; abandonne lets the resulting IOException
 * surface as InterruptedIOException.
 */
package com.quavolix.app.vod.player

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.PushbackInputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.text.Charsets
/**
 * Client « brut » : il écrit la requête HTTP/1.0 lui-même sur un socket, TLS compris.
 */
internal class FluxBrut(
    private val agent: String,
    private val delaiConnexionMs: Int,
    private val delaiLectureMs: Int,
) {
    /**
     * Volatile because abort reads it from another thread while ouvrir or lire run.
     */
    @Volatile
    private var socket: Socket? = null
    private var flux: InputStream? = null
    /**
     * -1 means unknown length. Otherwise it is the number of bytes lire may still return.
     */
    private var restant = -1L

    var adresse = ""
        private set

    var avecEnTetes = true
        private set

    @Volatile
    var abandonne = false
        private set

    /**
     * Connecte et envoie la requête.
     *
     * `Connection: close` : on ne réutilise jamais ce socket.
     */
    private fun connecter(adresse: String) {
        val cible = Adresse.INSTANCE.analyser(adresse) ?: error("adresse du fournisseur illisible")
        var entree: Socket = Socket()
        // Stored before connect so that abort can close a socket that is still connecting.
        socket = entree
        entree.connect(InetSocketAddress(cible.hote, cible.port), delaiConnexionMs)
        entree.soTimeout = delaiLectureMs
        if (cible.https) {
            val chiffre = SSLSocketFactory.getDefault() as SSLSocketFactory
            // With autoClose set to true, closing the TLS socket also closes the plain socket
            // underneath.
            val tls = chiffre.createSocket(entree, cible.hote, cible.port, true) as SSLSocket
            entree = tls
            // Switching socket to the TLS layer makes abort and fermer close that layer.
            socket = tls
            tls.startHandshake()
            // startHandshake alone does not check the host name, so the default HttpsURLConnection
            // verifier is applied to the session.
            val charte = HttpsURLConnection.getDefaultHostnameVerifier()
            if (!charte.verify(cible.hote, tls.session)) {
                throw SSLPeerUnverifiedException("certificat du serveur non reconnu")
            }
        }
        // The port appears in the Host header only when the address stated it, for example
        // host:8080.
        val hote = if (cible.portExplicite) "${cible.hote}:${cible.port}" else cible.hote
        val requete = buildString {
            append("GET ").append(cible.chemin).append(" HTTP/1.0\r\n")
            append("Host: ").append(hote).append("\r\n")
            append("User-Agent: ").append(agent).append("\r\n")
            append("Accept: */*\r\n")
            append("Connection: close\r\n\r\n")
        }
        entree.getOutputStream().apply {
            write(requete.toByteArray(Charsets.UTF_8))
            flush()
        }
        // Gives later readers of flux room to push back up to 8192 bytes.
        flux = PushbackInputStream(entree.getInputStream(), 8192)
    }

    /**
     * Ouvre le flux, suit au plus [MAX_RABATTEMENTS] redirections, et avance jusqu'à [debut].
     *
     * [geler] reçoit le flux quand la réponse n'a pas d'en-têtes, avant que quoi que ce soit
     * n'en soit consommé.
     */
    @Throws(IOException::class)
    fun ouvrir(adresse: String, longueur: Long, debut: Long, geler: ((PushbackInputStream) -> Unit)? = null): Long {
        // Reset on each call so that an earlier abort does not turn new errors into interruptions.
        abandonne = false
        var destination = adresse
        var rabattements = 0
        while (true) {
            try {
                connecter(destination)
                // connecter has just set flux to a PushbackInputStream, so the cast holds.
                val entete = ReponseHttp.analyser(flux!! as PushbackInputStream)
                avecEnTetes = entete.enTetes
                // Une réponse sans en-tête n'a rien à sauter : son « corps » est déjà là.
                if (!entete.enTetes && geler != null) geler(flux!! as PushbackInputStream)
                // A redirect is followed only when headers are present, the status is 3xx and
                // Location is not blank. A 3xx after five redirects, or one without Location, is
                // refused by the check below.
                if (entete.enTetes && entete.code in 300..399 && !entete.location.isNullOrBlank() && rabattements < MAX_RABATTEMENTS) {
                    // Closes the current socket before the next connecter replaces socket and
                    // flux.
                    fermer()
                    destination = Adresse.INSTANCE.suivre(destination, entete.location)
                    rabattements++
                    continue
                }
                // A headerless response has no status, so it is never refused here.
                if (entete.enTetes && entete.code !in 200..299) throw RefusServeur(entete.code)
                // Adresse finale, après les redirections.
                this.adresse = destination
                if (entete.decoupe) flux = CorpsDecoupe(requireNotNull(flux))
                // A length given by the caller wins. Passing -1 takes the length from the response
                // header.
                restant = if (longueur == -1L) entete.longueur else longueur
                // sauter reads flux directly, so restant is not reduced by debut.
                sauter(debut)
                return restant
            } catch (e: RefusServeur) {
                // RefusServeur is an IOException, so this branch comes first and avoids the abort
                // check below.
                fermer()
                throw e
            } catch (e: IOException) {
                // Read before fermer. abort sets the flag before closing, so an error it causes is
                // reported as an interruption.
                val coupure = abandonne
                fermer()
                if (coupure) throw InterruptedIOException("flux fermé par quavoLix")
                throw e
            }
        }
    }

    private fun sauter(octets: Long) {
        var reste = octets
        val tampon = ByteArray(8192)
        while (reste > 0) {
            // Example: skipping 20 000 bytes asks for at most 8192, 8192, then 3616.
            val lu = flux!!.read(tampon, 0, minOf(reste, 8192L).toInt())
            if (lu < 0) throw IOException("flux trop court")
            reste -= lu
        }
    }

    fun lire(tampon: ByteArray, decalage: Int, nombre: Int): Int {
        if (nombre == 0) return 0
        // The declared length has been fully delivered, so end of stream is reported without
        // reading.
        if (restant == 0L) return -1
        // Example: restant 100 with nombre 8192 reads at most 100 bytes.
        val aLire = if (restant == -1L) nombre else minOf(nombre.toLong(), restant).toInt()
        val lu = try {
            flux!!.read(tampon, decalage, aLire)
        } catch (e: IOException) {
            // La coupure vient de nous : la lecture est terminée, pas refusée par le serveur.
            if (abandonne) throw InterruptedIOException("flux fermé par quavoLix")
            throw e
        }
        if (lu < 0) return -1
        if (restant != -1L) restant -= lu
        return lu
    }

    /**
     * Interrompt la lecture en cours depuis un autre fil.
     *
     * Le drapeau précède la fermeture : l'erreur qui la suit est reconnue comme voulue.
     */
    fun abort() {
        abandonne = true
        runCatching { socket?.close() }
    }

    fun fermer() {
        runCatching { socket?.close() }
        socket = null
        // After fermer, flux is null, so lire and sauter need a new ouvrir.
        flux = null
    }

    /**
     * Thrown for a status outside 2xx when the response has headers. ouvrir closes the socket
     * before rethrowing it.
     */
    class RefusServeur(val code: Int) : IOException("HTTP $code")

    companion object {
        /** Nombre maximal de redirections suivies. */
        private const val MAX_RABATTEMENTS = 5
    }
}
