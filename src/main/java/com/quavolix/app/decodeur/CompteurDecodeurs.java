/*
 * Counts the video decoders currently open. fabrique wraps a decoder factory so that each video
 * decoder it creates bumps a shared static atomic counter and is returned inside DecodeurCompte.
 * DecodeurCompte's release lowers the counter back, and ouverts() reads it. Every factory wrapped
 * this way shares that single counter.
 */
package com.quavolix.app.decodeur;

import androidx.media3.exoplayer.mediacodec.ForwardingMediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.StringUtils;

public final class CompteurDecodeurs {
    public static final CompteurDecodeurs INSTANCE = new CompteurDecodeurs();
    private static final AtomicInteger ouverts = new AtomicInteger(0);

    private CompteurDecodeurs() {
    }

    public final MediaCodecAdapter.Factory fabrique(final MediaCodecAdapter.Factory fabriqueOrigine) {
        return requete -> fabrique$lambda$0(fabriqueOrigine, requete);
    }

    public final int ouverts() {
        AtomicInteger atomicInteger = ouverts;
        return atomicInteger.get();
    }

    public static final class DecodeurCompte extends ForwardingMediaCodecAdapter {
        /**
         * Starts false and is flipped by the first release only.
         */
        private final AtomicBoolean rendu;

        public DecodeurCompte(MediaCodecAdapter decodeur) {
            super(decodeur);
            this.rendu = new AtomicBoolean(false);
        }

        @Override
        public void release() {
            // The decrement sits in finally, so the count still drops when the inner release
            // throws.
            try {
                super.release();
            } finally {
                // Un décodeur n'est décompté qu'une seule fois, même relâché plusieurs fois.
                if (this.rendu.compareAndSet(false, true)) {
                    AtomicInteger atomicInteger = CompteurDecodeurs.ouverts;
                    atomicInteger.decrementAndGet();
                }
            }
        }
    }

    /**
     * The decoder is created before anything is counted, so a failing creation throws without
     * touching the counter.
     */
    private static final MediaCodecAdapter fabrique$lambda$0(MediaCodecAdapter.Factory fabriqueOrigine, MediaCodecAdapter.Configuration requete) throws IOException {
        MediaCodecAdapter creer = fabriqueOrigine.createAdapter(requete);
        String str = requete.format.sampleMimeType;
        // Seuls les décodeurs vidéo sont comptés.
        if (str == null || !StringUtils.startsWith(str, "video/", false)) {
            return creer;
        }
        // Incremented before wrapping; the matching decrement happens only in
        // DecodeurCompte.release.
        ouverts.incrementAndGet();
        return new DecodeurCompte(creer);
    }
}
