/*
 * Inspects the first two bytes of a stream without consuming them, then hands back either a
 * gzip-decoding stream or the original bytes, along with a flag saying which.
 */
package com.quavolix.app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Ouvre une liste qui peut venir compressée (gzip), reconnue à ses deux
 * premiers octets.
 */
public final class ListeCompressee {

    private ListeCompressee() {}

    public static final ListeCompressee INSTANCE = new ListeCompressee();

    /** Le flux à lire, et s'il traversait du gzip. */
    public static final class Ouverte {
        private final InputStream flux;
        private final boolean compressee;

        public Ouverte(InputStream flux, boolean compressee) {
            this.flux = flux;
            this.compressee = compressee;
        }

        public boolean getCompressee() { return compressee; }

        public InputStream getFlux() { return flux; }
    }

    /**
     * Regarde les deux premiers octets sans les perdre et décompresse le flux
     * si {@link RegleCompression} les reconnaît.
     */
    public static Ouverte ouvrir(InputStream brut) throws IOException {
        // Lit jusqu'à deux octets d'en-tête, puis les remet en amont.
        PushbackInputStream amont = new PushbackInputStream(brut, 2);
        byte[] entete = new byte[2];
        int lus = 0;
        // read may return fewer bytes than asked for, so the loop continues until two bytes are
        // read or the stream ends.
        while (lus < 2) {
            int n = amont.read(entete, lus, 2 - lus);
            if (n < 0) break;
            lus += n;
        }
        // Pushing the bytes back makes the returned stream start at its first byte; the pushback
        // capacity of 2 matches the most that can be put back.
        if (lus > 0) amont.unread(entete, 0, lus);

        // Fewer than two bytes, including an empty stream, count as not compressed; the masks turn
        // signed bytes into values from 0 to 255.
        boolean compressee = lus == 2 && RegleCompression.INSTANCE.compresse(
                entete[0] & 0xFF, entete[1] & 0xFF);
        // The gzip reader pulls from amont, so it also sees the bytes that were pushed back.
        InputStream flux = compressee ? new GZIPInputStream(amont, 65536) : amont;
        return new Ouverte(flux, compressee);
    }
}
