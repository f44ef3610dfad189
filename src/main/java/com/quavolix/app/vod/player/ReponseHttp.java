/*
 * Reads the status line and headers of an HTTP or ICY response from a pushback stream, keeping
 * only the code, Location, Content-Length and the chunked flag. analyser() peeks at five bytes to
 * decide whether any headers exist; if not, it pushes them back so the caller reads the body from
 * its first byte. Header lines are then read one byte at a time up to the blank line, leaving the
 * stream on the first body byte. The total size read is capped at MAX_ENTETES.
 */
package com.quavolix.app.vod.player;

import unnamed.ThemeColors;
import unnamed.NumberParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.List;
import java.util.Locale;

import unnamed.CollectionUtils;
import kotlin.text.Charsets;
import unnamed.ErreurImpossible;
import unnamed.StringUtils;

/**
 * En-tête de réponse HTTP (ou ligne « ICY » de SHOUTcast) tel qu'il arrive sur un socket
 * brut.
 */
public final class ReponseHttp {
    /**
     * False when no status line was recognised and the peeked bytes were returned to the stream.
     */
    private final boolean enTetes;
    private final int code;
    private final String location;
    private final long longueur;
    private final boolean decoupe;

    public ReponseHttp(boolean enTetes, int code, String location, long longueur, boolean decoupe) {
        this.enTetes = enTetes;
        this.code = code;
        this.location = location;
        this.longueur = longueur;
        this.decoupe = decoupe;
    }

    public boolean getEnTetes() { return enTetes; }
    public int getCode() { return code; }
    public String getLocation() { return location; }
    /** Longueur annoncée, ou -1 si elle n'est pas annoncée ou si le corps est découpé. */
    public long getLongueur() { return longueur; }
    /** Transfer-Encoding: chunked. */
    public boolean getDecoupe() { return decoupe; }

    /** Plafond de la taille totale des en-têtes de réponse. */
    private static final int MAX_ENTETES = 64 * 1024;

    public static ReponseHttp analyser(PushbackInputStream entree) throws IOException { return Companion.analyser(entree); }

    public static final class Companion {
        private Companion() { }

        /**
         * Si la réponse ne commence pas par « HTTP/ » ou « ICY », les octets lus sont remis
         * dans le flux et une réponse 200 sans en-têtes est renvoyée.
         */
        public ReponseHttp analyser(PushbackInputStream entree) throws IOException {
            // Five bytes are enough to recognise both "HTTP/" and "ICY ".
            byte[] debut = new byte[5];
            int lu = 0;
            // read() may return fewer bytes than requested, so it loops until five bytes are read
            // or the stream ends.
            while (lu < 5) {
                int n = entree.read(debut, lu, 5 - lu);
                if (n < 0) break;
                lu += n;
            }
            if (lu == 0) {
                ErreurImpossible.throwIllegalState("réponse vide du fournisseur");
                return null;
            }
            String tete = new String(debut, 0, lu, Charsets.UTF_8);
            if (lu < 5 || (!StringUtils.startsWith(tete, "HTTP/", false) && !StringUtils.startsWith(tete, "ICY ", false))) {
                // This needs a pushback buffer of at least five bytes. A response shorter than
                // five bytes is treated as body.
                entree.unread(debut, 0, lu);
                return new ReponseHttp(false, 200, null, -1, false);
            }
            // The rest of the status line is appended to the peeked bytes: "ICY 2" plus "00 OK"
            // gives "ICY 200 OK", whose second space-separated piece is the code 200.
            String ligneEtat = ThemeColors.concat(tete, ligne(entree, 0));
            List<String> morceaux = StringUtils.split(ligneEtat, new char[]{' '}, 0, 6);
            String codeTexte = CollectionUtils.getOrNull(1, morceaux) == null ? null
                    : StringUtils.trim(CollectionUtils.getOrNull(1, morceaux)).toString();
            Integer code = codeTexte == null ? null : NumberParser.toIntOrNull(10, codeTexte);
            if (code == null) {
                ErreurImpossible.throwIllegalState("ligne d'état illisible");
                return null;
            }
            // taille counts the characters already read, so each header line is checked against
            // what remains of the cap.
            int taille = ligneEtat.length();
            String location = null;
            long longueur = -1;
            boolean decoupe = false;
            while (true) {
                String ligne = ligne(entree, taille);
                // The +2 stands for the line ending that ligne() strips.
                taille += ligne.length() + 2;
                // An empty line ends the headers, leaving the stream positioned at the body.
                if (ligne.length() == 0) break;
                int deux = StringUtils.indexOf(ligne, ':', 0, 6);
                // Lines with no colon, or with a colon in first position, are skipped.
                if (deux <= 0) continue;
                // Names are lower-cased with Locale.ROOT, so matching ignores case the same way in
                // every locale.
                String nom = StringUtils.trim(ligne.substring(0, deux)).toString().toLowerCase(Locale.ROOT);
                String valeur = StringUtils.trim(ligne.substring(deux + 1)).toString();
                switch (nom) {
                    case "location": location = valeur; break;
                    case "content-length": {
                        Long l = NumberParser.toLongOrNull(10, valeur);
                        // An unreadable Content-Length becomes -1, and a repeated header overrides
                        // the earlier value.
                        longueur = l == null ? -1 : l;
                        break;
                    }
                    case "transfer-encoding":
                        decoupe = StringUtils.equals(valeur, "chunked", true);
                        break;
                }
            }
            // The length is forced to -1 when the body is chunked, even if a Content-Length was
            // sent.
            return new ReponseHttp(true, code.intValue(), location, decoupe ? -1 : longueur, decoupe);
        }

        private String ligne(InputStream entree, int nAvant) throws IOException {
            StringBuilder s = new StringBuilder();
            while (true) {
                // Each byte becomes one char, so header text is read byte for byte rather than
                // decoded as UTF-8.
                int o = entree.read();
                if (o < 0) {
                    ErreurImpossible.throwIllegalState("en-têtes incomplets");
                    return null;
                }
                if (o == '\n') break;
                // CR is dropped and LF ends the line, so both CRLF and bare LF endings are
                // accepted.
                if (o != '\r') s.append((char) o);
                // Checked on every byte: with 65,000 characters already read, a line is rejected
                // once it passes 536 characters.
                if (s.length() + nAvant > MAX_ENTETES) {
                    ErreurImpossible.throwIllegalState("en-têtes trop longs");
                    return null;
                }
            }
            return s.toString();
        }
    }

    public static final Companion Companion = new Companion();
}
