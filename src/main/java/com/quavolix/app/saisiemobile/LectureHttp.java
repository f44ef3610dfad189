/*
 * Turns one HTTP request read from a raw stream into a DemandeHttp holding the upper-cased method,
 * the target and the body bytes. It returns null when the stream ends early, the request line is
 * too short, or a size limit is passed.
 */
package com.quavolix.app.saisiemobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.CollectionUtils;
import unnamed.NumberParser;
import unnamed.StringUtils;

/**
 * Lecture d'une demande HTTP. On lit l'en-tête octet par octet jusqu'à la séquence {@code CRLF CRLF},
 * on récupère le {@code Content-Length}, puis on lit exactement ce corps. Au-delà de {@link #MAX_TETE}
 * ou {@link #MAX_CORPS}, la demande est ignorée.
 */
public final class LectureHttp {
    private static final int MAX_CORPS = 4096;
    private static final int MAX_TETE = 8192;
    public static final LectureHttp INSTANCE = new LectureHttp();

    private LectureHttp() {
    }

    public static final DemandeHttp lire(InputStream flux) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        boolean enTeteComplet = false;
        // Keeps the last four bytes read, with older ones shifted out of the int, so the
        // terminator is spotted without rescanning the buffer.
        int derniersOctets = 0;
        while (true) {
            if (byteArrayOutputStream.size() >= MAX_TETE) {
                break;
            }
            // Reading one byte at a time stops right after the blank line, which leaves the body
            // unread in the stream for the bulk read below.
            int octet = flux.read();
            if (octet < 0) {
                return null;
            }
            byteArrayOutputStream.write(octet);
            derniersOctets = (derniersOctets << 8) | octet;
            // 0x0D0A0D0A : CRLF CRLF, fin de l'en-tête
            if (derniersOctets == 218762506) {
                enTeteComplet = true;
                break;
            }
        }
        if (!enTeteComplet) {
            return null;
        }
        // ISO-8859-1 maps every byte to exactly one character, so any header bytes decode.
        String entete = byteArrayOutputStream.toString("ISO-8859-1");
        List lignes = StringUtils.split(entete, new String[]{"\r\n"});
        List requete = StringUtils.split((CharSequence) lignes.get(0), new char[]{' '}, 0, 6);
        // The request line needs at least a method and a target.
        if (requete.size() < 2) {
            return null;
        }
        Iterator it = CollectionUtils.drop(lignes, 1).iterator();
        Integer longueurAnnoncee;
        while (true) {
            if (!it.hasNext()) {
                longueurAnnoncee = null;
                break;
            }
            String ligne = (String) it.next();
            // An unparsable Content-Length is skipped and the search goes on. If none is found,
            // the body length is 0.
            if (StringUtils.startsWith(ligne, "content-length:", true)) {
                longueurAnnoncee = NumberParser.toIntOrNull(StringUtils.trim(StringUtils.substringAfter(ligne, ':', ligne)).toString());
                if (longueurAnnoncee != null) {
                    break;
                }
            }
        }
        int longueur = longueurAnnoncee != null ? longueurAnnoncee.intValue() : 0;
        // Example: Content-Length 5000 exceeds 4096, so the request is dropped before any body is
        // read.
        if (longueur < 0 || longueur > MAX_CORPS) {
            return null;
        }
        byte[] corps = new byte[longueur];
        int lus = 0;
        while (lus < longueur) {
            // read may return fewer bytes than asked, hence the loop. If the stream ends before
            // the announced length, the result is null.
            int read = flux.read(corps, lus, longueur - lus);
            if (read < 0) {
                return null;
            }
            lus += read;
        }
        // Locale.ROOT keeps upper-casing independent of the device language.
        return new DemandeHttp(((String) requete.get(0)).toUpperCase(Locale.ROOT), (String) requete.get(1), corps);
    }
}
