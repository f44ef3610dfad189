/*
 * Fingerprints each picture of one elementary stream. When a packet starts a new unit, the
 * previous unit is closed, and a CRC-32 is started over the payload that follows the PES header.
 * The CRC is then continued over the following packets until 4096 bytes are hashed or the next
 * unit starts. Each finished fingerprint is appended to an ordered history, which is trimmed to 60
 * seconds of PTS before the newest entry. chercher returns every stored picture with a given CRC.
 * The per-unit state is mutable, so packets must be fed in stream order.
 */
package com.quavolix.app.moteur.fluxdirect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.ArrayDeque;

/**
 * Empreintes des images d'un flux MPEG‑TS : le CRC‑32 des premiers octets de charge de
 * chaque image, avec son PTS, gardé soixante secondes d'horloge pour être retrouvé.
 */
public final class EmpreintesImage {

    public EmpreintesImage() {
    }

    @Deprecated
    public static final int OCTETS_EMPREINTE = 4096;
    /**
     * 60 seconds counted in 90 kHz ticks.
     */
    @Deprecated
    public static final long SOIXANTE_SECONDES = 60 * 90000L;
    private static final Companion COMPANION = new Companion(null);
    private final CRC32 crc = new CRC32();
    private boolean enCours = false;
    private long ptsEnCours = -1L;
    private int octets = 0;
    @NonNull private final ArrayDeque<Image> historique = new ArrayDeque<>();

    private final void ajouter(byte[] paquet, int decalage) {
        if (decalage >= 188) return;
        // Takes the rest of the 188-byte packet, capped by the hashing budget left; for example,
        // offset 30 with 4000 bytes already hashed takes min(158, 96) = 96.
        int prise = Math.min(188 - decalage, OCTETS_EMPREINTE - octets);
        if (prise <= 0) return;
        crc.update(paquet, decalage, prise);
        octets += prise;
    }

    @Nullable
    private final Image terminer() {
        if (!enCours) return null;
        enCours = false;
        // A unit with no hashed byte yields nothing and is not stored.
        if (octets == 0) return null;
        Image result = new Image(crc.getValue(), ptsEnCours);
        historique.addLast(result);
        // Drops the oldest entries while the newest PTS is more than 60 seconds after them; ecart
        // keeps this right across the 33-bit wraparound.
        while (!historique.isEmpty() && (HorlogeTs.INSTANCE.ecart(result.getPts(), historique.first().getPts()) > SOIXANTE_SECONDES)) {
            historique.removeFirst();
        }
        return result;
    }

    @NonNull
    public final List<Image> chercher(long empreinte) {
        Iterable images = historique;
        ArrayList<Image> trouvees = new ArrayList<>();
        for (Object element : images) {
            if (((Image) element).getEmpreinte() == empreinte) trouvees.add((Image) element);
        }
        return trouvees;
    }

    @Nullable
    public final Image paquet(@NonNull byte[] paquet, int decalageCharge, long pts) {
        Image image = null;
        // Bit 64 of byte 1 is the TS payload-unit-start flag.
        boolean debutNouvelleImage = (paquet[1] & 64) != 0;
        if (debutNouvelleImage) {
            image = terminer();
            // With a negative payload offset, the previous unit is still returned, but no new unit
            // opens, so later packets are ignored until the next start.
            if (decalageCharge < 0) return image;
            enCours = true;
            ptsEnCours = pts;
            crc.reset();
            octets = 0;
            // The hash skips the 9 fixed PES header bytes plus the header-data length read at byte
            // 8.
            ajouter(paquet, decalageCharge + 9 + (paquet[decalageCharge + 8] & 255));
        } else {
            if (!enCours) return null;
            // Continuation packets are read from offset 0 of the array.
            int charge = HorlogeTs.INSTANCE.debutCharge(paquet, 0);
            if (charge < 0) return null;
            ajouter(paquet, charge);
        }
        // Closing at the byte budget clears enCours, so the rest of that unit is ignored until the
        // next start packet.
        if (enCours && octets >= OCTETS_EMPREINTE) image = terminer();
        return image;
    }

    public static final class Image {

        public Image(long empreinte, long pts) {
            this.empreinte = empreinte;
            this.pts = pts;
        }
        private final long empreinte;
        private final long pts;

        public final long getEmpreinte() {
            return empreinte;
        }

        public final long getPts() {
            return pts;
        }
    }

    public static final class Companion {

        private Companion() {}
        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }
    }
}
