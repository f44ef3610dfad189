/*
 * InputStream that decodes a body sent with HTTP/1.1 chunked transfer encoding. read fetches a hex
 * size line when the current chunk is used up, passes through at most that many bytes, and then
 * skips the CRLF that ends the chunk. A zero size or end of source sets fini, and every later read
 * then returns -1. restant holds the bytes left in the current chunk.
 */
package com.quavolix.app.vod.player;

import java.io.IOException;
import java.io.InputStream;

import unnamed.ErreurImpossible;
import unnamed.NumberParser;
import unnamed.StringUtils;

/** Lit un corps HTTP transmis par morceaux en n'en rendant que les données. */
public final class CorpsDecoupe extends InputStream {

    private final InputStream source;

    private long restant;

    private boolean fini;

    /** Lit la ligne de taille d'un morceau (en hexadécimal) ; 0 en fin de flux. */
    private final long lireTaille() throws IOException {
        // Reads up to LF and drops CR. End of source before LF returns 0, which the caller treats
        // as the last chunk. Chunk extensions after ";" are ignored, so "1a;x=y" gives 26.
        StringBuilder buffer = new StringBuilder();

        while (true) {
            int octet = source.read();

            if (octet < 0) return 0L;

            if (octet == 10) break;

            if (octet == 13) continue;

            buffer.append((char)octet);
        }

        Long entierLong16 = NumberParser.toLongOrNull(16, StringUtils.trim(StringUtils.substringBefore(buffer.toString(), ';')).toString());

        if (entierLong16 != null) return ((Number)entierLong16).longValue();

        // A size line that cannot be read is passed to ErreurImpossible.throwIllegalState.
        ErreurImpossible.throwIllegalState("taille de morceau illisible");

        return 0L;
    }

    public CorpsDecoupe(InputStream source) {
        super();

        this.source = source;
    }

    public void close() throws IOException {
        source.close();
    }

    public int read(byte[] buffer, int deb, int len) throws IOException {
        if (fini) return -1;

        long taille = restant;

        if (taille == 0L) {
            taille = lireTaille();

            if (taille == 0L) {
                fini = true;
                return -1;
            }

            restant = taille;
        }

        // Capping at the chunk's remainder keeps the next size line out of the caller's buffer:
        // with 5 left and len 8192, at most 5 bytes are read.
        int aLire = (int) Math.min(len, taille);

        int lusource = source.read(buffer, deb, aLire);

        if (lusource < 0) {
            fini = true;
            return -1;
        }

        restant -= lusource;

        if (restant == 0L) {
            // Le CRLF qui clôt le morceau.

            source.read();
            // The two bytes are consumed without being checked, so exactly CR then LF is expected
            // after each chunk.
            source.read();
        }

        return lusource;
    }

    public int read() throws IOException {
        byte[] tamponDUnOctet = new byte[1];

        int read = read(tamponDUnOctet, 0, 1);

        // A result of 0 or less, including end of stream, gives -1.
        if (read <= 0) {
            return -1;
        }

        // Java bytes are signed, so the value is masked to the range 0 to 255: -1 becomes 255.
        read = tamponDUnOctet[0];

        return read & 255;
    }
}
