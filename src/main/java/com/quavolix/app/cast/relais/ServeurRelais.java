/*
 * Runs a plain HTTP server on a port chosen by the system. demarrer opens the socket and starts a
 * daemon thread that accepts connections, and each connection is handled on its own daemon thread.
 * gerer reads one request and answers OPTIONS at once. It refuses methods other than GET and HEAD,
 * checks access with the token and the two IPs through RegleServeurRelais, then serves the
 * playlist, the init part, one segment file or the continuous film, all taken from SortieRelais.
 * arreter raises the shared volatile flag and closes the socket, which ends the accept loop and
 * the film loop. Each outcome is passed to noter, which writes it to the journal.
 */
package com.quavolix.app.cast.relais;

import com.quavolix.app.saisiemobile.DemandeHttp;
import com.quavolix.app.saisiemobile.LectureHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import unnamed.Preconditions;
import unnamed.ErreurImpossible;
import unnamed.Failure;
import kotlin.text.Charsets;
import unnamed.StringUtils;
import unnamed.EqualsUtil;
import unnamed.ThemeColors;

/**
 * Le petit serveur HTTP du mode relais.
 *
 * Il sert à la télé la playlist, le début et les morceaux fournis par
 * SortieRelais, ou le film en un seul flux. Les chemins et les accès sont
 * décidés par RegleServeurRelais ; ici on lit la requête, on demande à la
 * règle ce qu'elle vaut et on écrit.
 *
 * Pas de TLS : le serveur parle à la télé sur le réseau local.
 */
public final class ServeurRelais {

    /**
     * Source of the playlist text, the init bytes and the segment files, shared by all client
     * threads.
     */
    private final SortieRelais sortie;
    /**
     * The token and the TV IP are passed on each request to RegleServeurRelais.autorise.
     */
    private final String jeton;
    private final String ipTele;
    private final Function1 journal;

    /**
     * Set only by demarrer, so getPort returns -1 until the server is open.
     */
    private ServerSocket socket;
    /**
     * Volatile because arreter writes it from one thread while the accept loop and every film loop
     * read it from others.
     */
    private volatile boolean arrete;

    /**
     * Les réponses réussies déjà notées au journal (nom et code), pour ne les
     * noter qu'une fois. Les erreurs sont toujours notées.
     */
    private final Set<String> dejaNote;

    public ServeurRelais(String jeton, String ipTele, SortieRelais sortie, Function1 journal) {
        jeton.getClass();
        ipTele.getClass();
        sortie.getClass();
        journal.getClass();
        this.jeton = jeton;
        this.ipTele = ipTele;
        this.sortie = sortie;
        this.journal = journal;
        // Synchronized because several client threads can call noter at the same time.
        this.dejaNote = Collections.synchronizedSet(new HashSet<>());
    }

    // Points d'entrée des fils du serveur et de l'attente des morceaux.

    public static void lancerAccueil(ServeurRelais relais, ServerSocket socket) {
        accepterClients(relais, socket);
    }

    public static void lancerClient(ServeurRelais relais, Socket socket) {
        traiterClient(relais, socket);
    }

    public static boolean estArrete(ServeurRelais relais) {
        return arreteDemande(relais);
    }

    /** Le port choisi par le système, ou -1 si le serveur n'est pas ouvert. */
    public int getPort() {
        return socket != null ? socket.getLocalPort() : -1;
    }

    /**
     * Returns false and logs a message when the port cannot be opened, and true once the accept
     * thread has started.
     */
    public boolean demarrer() {
        Object resultat;
        try {
            // Port libre choisi par le système, file d'attente de 8 connexions.
            resultat = new ServerSocket(0, 8);
        } catch (Throwable e) {
            resultat = new Failure(e);
        }

        // A Failure result means the ServerSocket constructor threw, so no server is kept.
        ServerSocket server = (resultat instanceof Failure) ? null : (ServerSocket) resultat;
        if (server == null) {
            journal.invoke("Relais MKV : le port du serveur ne s'ouvre pas");
            return false;
        } else {
            this.socket = server;
            // The daemon flag keeps this thread from holding the JVM open on exit.
            Thread thread = new Thread(() -> lancerAccueil(this, server), "tvzapeo-relais-serveur");
            thread.setDaemon(true);
            thread.start();
            return true;
        }
    }

    public void arreter() {
        arrete = true;

        // Closing the socket makes a blocked accept throw, so the accept loop returns even if it
        // is waiting.
        try {
            ServerSocket serveur = socket;
            if (serveur != null) {
                serveur.close();
            }
        } catch (Throwable e) {
        }
    }

    private static final void accepterClients(ServeurRelais relais, ServerSocket server) {
        while (!relais.arrete) {
            Object resultat;
            try {
                resultat = server.accept();
            } catch (Throwable e) {
                resultat = new Failure(e);
            }

            // Any accept failure, including the one caused by arreter closing the socket, ends the
            // loop for good.
            Socket client = (Socket) (resultat instanceof Failure ? null : resultat);
            if (client == null) {
                return;
            }
            Thread thread = new Thread(() -> lancerClient(relais, client), "tvzapeo-relais-client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static final void traiterClient(ServeurRelais relais, Socket client) {
        // Errors from gerer are swallowed so that one bad client cannot end its thread noisily,
        // and the socket is closed in every case.
        try {
            relais.gerer(client);
        } catch (Throwable ignore) {
        }

        try {
            client.close();
        } catch (Throwable ignore) {
        }
    }

    private final void gerer(Socket client) throws IOException, InterruptedException {
        // Reads that wait more than 15 seconds throw and end the handling of this client.
        client.setSoTimeout(15000);
        LectureHttp lecture = LectureHttp.INSTANCE;
        InputStream entree = client.getInputStream();
        entree.getClass();
        DemandeHttp requete = lecture.lire(entree);
        // An unreadable request gets no reply at all.
        if (requete == null) {
            return;
        }

        OutputStream out = client.getOutputStream();
        // OPTIONS is answered with 204 before the method and token checks, so a cross-origin
        // preflight never needs the token.
        if (EqualsUtil.areEqual(requete.getMethode(), "OPTIONS")) {
            out.getClass();
            this.tete(out, 204, "No Content", "text/plain", 0L);
            return;
        }

        // The query string is cut off before the path is matched and checked.
        String fragment = StringUtils.substringBefore(requete.getCible(), '?');
        RegleServeurRelais regle = RegleServeurRelais.INSTANCE;
        // The requested file is resolved before the method check so that a 405 can still be logged
        // under its name.
        RegleServeurRelais.Fichier demande = regle.fichier(fragment);
        if (!EqualsUtil.areEqual(requete.getMethode(), "GET") && !EqualsUtil.areEqual(requete.getMethode(), "HEAD")) {
            out.getClass();
            this.tete(out, 405, "Method Not Allowed", "text/plain", 0L);
            this.noter(demande, 405, true);
            return;
        } else {
            InetAddress adresse = client.getInetAddress();
            String ipClient = null;
            if (adresse != null) {
                ipClient = adresse.getHostAddress();
            }

            if (!regle.autorise(fragment, jeton, ipClient, ipTele)) {
                out.getClass();
                this.tete(out, 403, "Forbidden", "text/plain", 0L);
                // The last argument records whether the refused client has the TV's IP, once both
                // IPs are normalised by regle.ip.
                this.noter(demande, 403, EqualsUtil.areEqual(regle.ip(ipClient), regle.ip(ipTele)));
                return;
            }

            // For HEAD, every branch sends the same headers and lengths as GET but no body.
            boolean entete = EqualsUtil.areEqual(requete.getMethode(), "HEAD");
            if (EqualsUtil.areEqual(demande, RegleServeurRelais.Fichier.Liste.INSTANCE)) {
                out.getClass();
                // The playlist is encoded to UTF-8 first, so Content-Length counts bytes, not
                // characters.
                byte[] donnees = this.sortie.liste().getBytes(Charsets.UTF_8);
                donnees.getClass();
                this.envoyer(out, "application/vnd.apple.mpegurl", donnees, entete);
                this.noter(demande, 200, true);
            } else if (EqualsUtil.areEqual(demande, RegleServeurRelais.Fichier.Debut.INSTANCE)) {    // init
                byte[] debut = sortie.getDebut();
                out.getClass();
                // Until SortieRelais has an init part, the request gets a 404.
                if (debut == null) {
                    this.tete(out, 404, "Not Found", "text/plain", 0L);
                    this.noter(demande, 404, true);
                    return;
                }

                this.envoyer(out, "video/mp4", debut, entete);
                this.noter(demande, 200, true);
            } else {
                if (demande instanceof RegleServeurRelais.Fichier.Morceau) {     // segment
                    File file = this.sortie.fichier(((RegleServeurRelais.Fichier.Morceau) demande).getNumero());
                    if (file != null && file.exists()) {
                        out.getClass();
                        // Content-Length comes from the file size on disk, then the file is copied
                        // in 64 KiB blocks.
                        this.tete(out, 200, "", "video/iso.segment", file.length());
                        if (!entete) {
                            FileInputStream flux = new FileInputStream(file);

                            // On a copy error closeFinally closes the file and the error
                            // propagates, and on success the file is closed just below.
                            try {
                                Preconditions.copyTo(flux, out, 65536);
                            } catch (Throwable e) {
                                try {
                                    throw e;
                                } finally {
                                    Preconditions.closeFinally(flux, e);
                                }
                            }

                            flux.close();
                        }

                        out.flush();
                        this.noter(demande, 200, true);
                        return;
                    }

                    // A segment number with no file, or whose file is gone, gets a 404.
                    out.getClass();
                    this.tete(out, 404, "Not Found", "text/plain", 0L);
                    this.noter(demande, 404, true);
                    return;
                }

                if (EqualsUtil.areEqual(demande, RegleServeurRelais.Fichier.Film.INSTANCE)) {  // film
                    out.getClass();
                    this.envoyerFilm(out, entete);
                    return;
                }

                // A null result means the path matched no known file.
                if (demande == null) {
                    out.getClass();
                    this.tete(out, 404, "Not Found", "text/plain", 0L);
                    this.noter(null, 404, true);
                    return;
                }

                // This is reached only if RegleServeurRelais returns a Fichier kind that is not
                // handled above.
                ErreurImpossible.throwNoBranch();
            }
        }
    }

    /** Une réponse complète déjà en mémoire ; pour HEAD, l'en-tête seul. */
    private final void envoyer(OutputStream out, String type, byte[] donnees, boolean entete) throws IOException {
        // The body length is known here, so it goes into Content-Length.
        tete(out, 200, "", type, (long) donnees.length);
        if (!entete) {
            out.write(donnees);
        }

        out.flush();
    }

    /**
     * Le flux continu : le début du mp4, puis chaque morceau dans l'ordre dès
     * qu'il est prêt, sans Content-Length.
     */
    private final void envoyerFilm(OutputStream out, boolean entete) throws IOException, InterruptedException {
        // Without the init part the stream cannot start, so the request gets a 404, as for Debut.
        byte[] debut = sortie.getDebut();
        if (debut == null) {
            tete(out, 404, "Not Found", "text/plain", 0L);
            noter(RegleServeurRelais.Fichier.Film.INSTANCE, 404, true);
            return;
        }

        // These headers are written by hand because the length is unknown: there is no
        // Content-Length, and Connection: close makes the end of the socket mark the end of the
        // film.
        byte[] bytes = "HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nAccess-Control-Allow-Origin: *\r\nAccept-Ranges: none\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"
                .getBytes(Charsets.UTF_8);
        bytes.getClass();
        out.write(bytes);
        noter(RegleServeurRelais.Fichier.Film.INSTANCE, 200, true);
        if (entete) {
            out.flush();
            return;
        }

        out.write(debut);
        // Les morceaux partent dans l'ordre, chacun attendu jusqu'à ce qu'il
        // soit prêt ou que le serveur s'arrête.
        int num = 0;
        while (!arrete) {
            // Segments are numbered from 0 and requested in order. The callback lets
            // attendreMorceau stop waiting once arreter is called, and a null file ends the
            // stream.
            File fichier = sortie.attendreMorceau(num, () -> estArrete(this));
            if (fichier == null) {
                break;
            }

            FileInputStream flux = new FileInputStream(fichier);
            try {
                Preconditions.copyTo(flux, out, 65536);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    Preconditions.closeFinally(flux, e);
                }
            }

            flux.close();
            // Flushing after each segment lets the TV start playing without waiting for the next
            // one.
            out.flush();
            ++num;
        }

        out.flush();
    }

    private static final boolean arreteDemande(ServeurRelais relais) {
        return relais.arrete;
    }

    /**
     * Builds the status line and headers with CORS allowed for any origin. The reason phrase may
     * be empty, as with the 200 replies.
     */
    private final void tete(OutputStream out, int code, String raison, String type, long octets) throws IOException {
        byte[] bytes = ThemeColors.append(new StringBuilder(), "HTTP/1.1 ", code, " ", raison, "\r\nContent-Type: ").append(type).append("\r\nContent-Length: ")
                .append(octets)
                .append("\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Methods: GET, HEAD, OPTIONS\r\nAccess-Control-Allow-Headers: *\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
                .toString().getBytes(Charsets.UTF_8);
        bytes.getClass();
        out.write(bytes);
        // Une réponse vide part tout de suite ; sinon le corps suit.
        if (octets == 0L) {
            out.flush();
        }

    }

    /**
     * The signature is the file name plus the code. For example, a playlist answered with 200
     * gives its name followed by "200" and is logged only once. Codes of 400 and above are logged
     * every time. When télé is false, the message adds that the request came from another device.
     */
    private final void noter(RegleServeurRelais.Fichier demande, int code, boolean télé) {
        String signature = RegleServeurRelais.INSTANCE.nom(demande) + code;
        if (code < 400 && !dejaNote.add(signature)) {
            return;
        }

        journal.invoke(
                "Relais MKV : la télé demande " + RegleServeurRelais.INSTANCE.nom(demande) + " · réponse " + code
                        + (télé ? "" : " · demande d'un autre appareil que la télé")
        );
    }
}
