/*
 * Reads the video frame rate from H.264 or HEVC codec configuration buffers. lire splits each
 * buffer into NAL units with unites and picks the first sequence parameter set. It strips
 * emulation-prevention bytes with sansEchappement and passes the result to h264 or hevc. Those
 * parsers step through the SPS field by field until they reach the VUI timing values, then turn
 * the two 32-bit timing numbers into frames per second through cadence. A missing VUI or timing
 * block, or any exception while parsing, gives null instead of a guess; the class holds no state
 * and is used through INSTANCE.
 */
package com.quavolix.app.lecturecommune.cadence;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ArrayUtils;
import unnamed.ErreurImpossible;
import kotlin.collections.ArraysKt;
import unnamed.SetOps;
import unnamed.IterableUtils;

/**
 * SPS H264/HEVC → cadence de la vidéo
 */
public final class CadenceSps {

    /**
     * The codec decides how the NAL type is read from the header byte and which parser runs.
     */
    public enum Video { H264, HEVC }

    public static final CadenceSps INSTANCE = new CadenceSps();

    private CadenceSps() {}

    /** img/s utilisées dans le fichier <b>ou null si la cadence n'est pas claire</b> */
    public Float lire(Video video, List<byte[]> enetetes) {
        // Only the first SPS found across all buffers counts: both codec branches return as soon
        // as one is seen, even when it yields null.
        Iterator<byte[]> iterator = enetetes.iterator();
        while (iterator.hasNext()) {
            byte[] configuration = iterator.next();
            for (byte[] unite : unites(configuration)) {
                // An empty unit has no header byte to take the type from.
                if (unite.length == 0) {
                    continue;
                }
                switch (video) {
                    case H264: {
                        // The low five bits of the one-byte H.264 NAL header are the unit type,
                        // and 7 is the SPS; for example header 0x67 & 0x1F = 7.
                        int type = unite[0] & 0x1F;
                        if (type == 7) {
                            try {
                                // Any Throwable from parsing becomes null, so a malformed SPS ends
                                // the search without a rate.
                                return h264(sansEchappement(unite));
                            } catch (Throwable e) {
                                return null;
                            }
                        }
                        continue;
                    }
                    case HEVC: {
                        // HEVC keeps the type in bits 1 to 6 of the first header byte, and 33 is
                        // the SPS; for example 0x42 >> 1 = 33.
                        int type = unite[0] >> 1 & 0x3F;
                        if (type == 33) {
                            try {
                                return hevc(sansEchappement(unite));
                            } catch (Throwable e) {
                                return null;
                            }
                        }
                        continue;
                    }
                    default: {
                        ErreurImpossible.throwNoBranch();
                        return null;
                    }
                }
            }
        }
        // Reached when no buffer holds an SPS of the requested codec, including an empty list.
        return null;
    }

    /** img/s utilisées dans le sps H264 */
    private Float h264(byte[] sps) {
        // 8 is the length in bits of the one-byte H.264 NAL header at the start of sps.
        Bits donnees = new Bits(sps, 8);
        // profile_idc decides whether chroma and scaling fields follow; the next 16 bits are
        // constraint flags and level, then the SPS id.
        int profil = (int) donnees.u(8);
        donnees.u(16);
        donnees.ue();
        // Only these profiles carry chroma format, bit depths and scaling matrices; other profiles
        // go straight to the frame-number field.
        Integer[] reduits = {
            100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135
        };
        if (SetOps.setOf(reduits).contains(profil)) {
            long fmt = donnees.ue();
            // Chroma format 3 adds a separate-colour-plane flag and raises the scaling list count
            // from 8 to 12.
            if (fmt == 3) {
                donnees.u(1);
            }
            donnees.ue();
            donnees.ue();
            donnees.u(1);
            if (donnees.drapeau()) {
                int nb = fmt != 3 ? 8 : 12;
                for (int i = 0; i < nb; ++i) {
                    if (donnees.drapeau()) {
                        // The first six lists have 16 coefficients and the rest 64.
                        listeEchelle(donnees, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        donnees.ue();
        // Type 0 adds one value, type 1 a flag, two signed offsets and a counted list of signed
        // offsets, and type 2 adds nothing.
        long typePoc = donnees.ue();
        if (typePoc == 0) {
            donnees.ue();
        } else if (typePoc == 1) {
            donnees.u(1);
            donnees.se();
            donnees.se();
            int aSauter = (int) donnees.ue();
            for (int i = 0; i < aSauter; ++i) {
                donnees.se();
            }
        }
        donnees.ue();
        donnees.u(1);
        donnees.ue();
        donnees.ue();
        // When the frame-only flag is clear, an extra adaptive frame/field flag follows.
        if (!donnees.drapeau()) {
            donnees.u(1);
        }
        donnees.u(1);
        if (donnees.drapeau()) {
            donnees.ue();
            donnees.ue();
            donnees.ue();
            donnees.ue();
        }
        // Without VUI parameters there is no timing, so the rate is unknown.
        if (!donnees.drapeau()) {
            return null;
        }
        if (donnees.drapeau()) {
            long ratio = donnees.u(8);
            // Aspect ratio index 255 means two explicit 16-bit sample aspect values follow.
            if (ratio == 255) {
                donnees.u(32);
            }
        }
        if (donnees.drapeau()) {
            donnees.u(1);
        }
        if (donnees.drapeau()) {
            donnees.u(4);
            if (donnees.drapeau()) {
                donnees.u(24);
            }
        }
        if (donnees.drapeau()) {
            donnees.ue();
            donnees.ue();
        }
        // Timing info absent gives null.
        if (!donnees.drapeau()) {
            return null;
        }
        long diviseur = donnees.u(32);
        long trames = donnees.u(32);
        // The factor 2 halves the tick rate: 1001 and 60000 give 60000 / (1001 × 2) ≈ 29.97.
        return cadence(diviseur, trames, 2);
    }

    /** img/s utilisées dans le sps HEVC */
    private Float hevc(byte[] sps) {
        // 16 is the length in bits of the two-byte HEVC NAL header.
        Bits donnees = new Bits(sps, 16);
        donnees.u(4);
        int nbCouches = (int) donnees.u(3);
        donnees.u(1);
        // 88 bits of general profile fields, then the 8-bit general level.
        donnees.saute(88);
        donnees.u(8);
        // All sub-layer presence flags come before any sub-layer data, so they are kept to know
        // what to skip next.
        boolean[] profils = new boolean[nbCouches];
        boolean[] niveaux = new boolean[nbCouches];
        for (int i = 0; i < nbCouches; ++i) {
            profils[i] = donnees.drapeau();
            niveaux[i] = donnees.drapeau();
        }
        // With at least one sub-layer the flag pairs are padded to eight with 2-bit fields;
        // nbCouches 2 gives six pads, 12 bits.
        if (nbCouches > 0) {
            for (int i = nbCouches; i < 8; ++i) {
                donnees.u(2);
            }
        }
        for (int i = 0; i < nbCouches; ++i) {
            if (profils[i]) {
                donnees.saute(88);
            }
            if (niveaux[i]) {
                donnees.u(8);
            }
        }
        donnees.ue();
        if (donnees.ue() == 3) {
            donnees.u(1);
        }
        donnees.ue();
        donnees.ue();
        if (donnees.drapeau()) {
            donnees.ue();
            donnees.ue();
            donnees.ue();
            donnees.ue();
        }
        donnees.ue();
        donnees.ue();
        // The field holds the width minus four; the real width is needed to skip long-term entries
        // below.
        int bitsMsbPoc = (int) donnees.ue() + 4;
        boolean superposition = donnees.drapeau();
        // toutes les sous-couches si le drapeau est mis, sinon seulement la dernière
        int premiere = superposition ? 0 : nbCouches;
        // With nbCouches 2, a set flag reads three triples and a clear flag reads one.
        for (int couche = premiere; couche <= nbCouches; ++couche) {
            donnees.ue();
            donnees.ue();
            donnees.ue();
        }
        for (int i = 0; i < 6; ++i) {
            donnees.ue();
        }
        // The data-present flag is read only when scaling lists are enabled, through short-circuit
        // evaluation.
        if (donnees.drapeau() && donnees.drapeau()) {
            donneesEchelle(donnees);
        }
        donnees.u(1);
        donnees.u(1);
        if (donnees.drapeau()) {
            donnees.u(4);
            donnees.u(4);
            donnees.ue();
            donnees.ue();
            donnees.u(1);
        }
        // Sets after the first may be predicted from the previous one, so each set's count is kept
        // for ensembleCourt.
        int nbRs = (int) donnees.ue();
        int[] reduites = new int[nbRs];
        for (int i = 0; i < nbRs; ++i) {
            reduites[i] = ensembleCourt(donnees, i, reduites);
        }
        if (donnees.drapeau()) {
            int nbLt = (int) donnees.ue();
            for (int i = 0; i < nbLt; ++i) {
                // Each long-term entry is bitsMsbPoc bits followed by a one-bit flag.
                donnees.u(bitsMsbPoc);
                donnees.u(1);
            }
        }
        donnees.u(1);
        donnees.u(1);
        // No VUI means no timing, so null.
        if (!donnees.drapeau()) {
            return null;
        }
        if (donnees.drapeau()) {
            long ratio = donnees.u(8);
            if (ratio == 255) {
                donnees.u(32);
            }
        }
        if (donnees.drapeau()) {
            donnees.u(1);
        }
        if (donnees.drapeau()) {
            donnees.u(4);
            if (donnees.drapeau()) {
                donnees.u(24);
            }
        }
        if (donnees.drapeau()) {
            donnees.ue();
            donnees.ue();
        }
        donnees.u(1);
        // This flag chooses the divisor factor: 2 when set, 1 when clear.
        boolean trameParTrame = donnees.drapeau();
        donnees.u(1);
        if (donnees.drapeau()) {
            donnees.ue();
            donnees.ue();
            donnees.ue();
            donnees.ue();
        }
        if (!donnees.drapeau()) {
            return null;
        }
        long diviseur = donnees.u(32);
        long trames = donnees.u(32);
        // With 1000 and 50000, a set flag gives 50000 / 2000 = 25 and a clear flag 50000 / 1000 =
        // 50.
        return cadence(diviseur, trames, trameParTrame ? 2 : 1);
    }

    /** saute les listes d'échelle du sps HEVC */
    private void donneesEchelle(Bits donnees) {
        // Four size classes; for the largest the index steps by 3, so only entries 0 and 3 are
        // read.
        for (int i0 = 0; i0 < 4; ++i0) {
            for (int i1 = 0; i1 < 6; i1 += i0 == 3 ? 3 : 1) {
                if (donnees.drapeau()) {
                    if (i0 > 1) {
                        donnees.se();
                    }
                    // Coefficient count is min(64, 1 << (2·i0 + 4)): 16 for i0 0, 64 from i0 1
                    // upward.
                    int n = Math.min(64, 1 << (i0 << 1) + 4);
                    for (int i = 0; i < n; ++i) {
                        donnees.se();
                    }
                } else {
                    // Without the flag, only a single delta value is read.
                    donnees.ue();
                }
            }
        }
    }

    /** saute un ensemble court d'images de référence et rend le nombre d'images qu'il compte */
    private int ensembleCourt(Bits donnees, int index, int[] utilise) {
        // The first set is never predicted, so its prediction flag is not read; the two counts are
        // summed and each entry is skipped.
        if (index == 0 || !donnees.drapeau()) {
            int n = (int) donnees.ue() + (int) donnees.ue();
            for (int i = 0; i < n; ++i) {
                donnees.ue();
                donnees.u(1);
            }
            return n;
        }
        donnees.u(1);
        donnees.ue();
        // A predicted set walks one more entry than the previous set had: previous count 2 reads 3
        // entries.
        int n = utilise[index - 1];
        if (n < 0) {
            return 0;
        }
        int reduites = 0;
        for (int i = 0; i <= n; ++i) {
            // An entry counts when either of its flags is set; the second flag is read only when
            // the first is clear.
            if (!donnees.drapeau() && !donnees.drapeau()) {
                continue;
            }
            ++reduites;
        }
        return reduites;
    }

    /**
     * Returns trames / (diviseur × trameParTrame) in float, or null when either value is zero or
     * negative.
     */
    private Float cadence(long diviseur, long trames, int trameParTrame) {
        if (diviseur <= 0 || trames <= 0) {
            return null;
        }
        return (float) trames / (diviseur * trameParTrame);
    }

    private void listeEchelle(Bits donnees, int nb) {
        long derniere = 8;
        long prochaine = 8;
        for (int i = 0; i < nb; ++i) {
            // Once a delta drives next to 0, no more deltas are read: last 8 and delta −8 give (8
            // − 8 + 256) % 256 = 0.
            if (prochaine != 0) {
                prochaine = (derniere + donnees.se() + 256) % 256;
            }
            derniere = prochaine == 0 ? derniere : prochaine;
        }
    }

    /** SPS : retire l'octet d'échappement 03 qui suit 00 00 */
    public byte[] sansEchappement(byte[] entree) {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream(entree.length);
        int nuls = 0;
        for (byte c : entree) {
            int c0 = c & 0xFF;
            // 00 00 03 01 becomes 00 00 01; resetting the counter lets 00 00 03 00 00 03 drop both
            // 03 bytes.
            if (nuls >= 2 && c0 == 3) {
                nuls = 0;
                continue;
            }
            sortie.write(c0);
            nuls = c0 == 0 ? nuls + 1 : 0;
        }
        return sortie.toByteArray();
    }

    /** unités NAL débarassés de leur '00 00 01' (si Annex B) */
    public List<byte[]> unites(byte[] entree) {
        List<Integer> debuts = new ArrayList<>();
        // The bound keeps i + 2 inside the array; i += 2 below skips the matched start code.
        for (int i = 0; i + 2 < entree.length; ++i) {
            if (entree[i] == 0 && entree[i + 1] == 0 && entree[i + 2] == 1) {
                debuts.add(i + 3);
                i += 2;
            }
        }
        // Without any start code the input is handed whole to ArrayUtils.listOf instead of being split.
        if (debuts.isEmpty()) {
            return ArrayUtils.listOf(entree);
        }
        List<byte[]> unites = new ArrayList<>(IterableUtils.collectionSizeOrDefault(debuts, 10));
        int i = 0;
        for (Object r : debuts) {
            if (i < 0) {
                ArrayUtils.throwIndexOverflow();
                throw null;
            }
            i++;
            int debut = (int) r;
            // Each unit ends before the next start code, and the last runs to the end of the
            // input.
            int fin = i < debuts.size() ? (int) debuts.get(i) - 3 : entree.length;
            // Trailing zeros are trimmed, which drops the extra leading zero of a four-byte 00 00
            // 00 01 start code.
            while (fin > debut && entree[fin - 1] == 0) {
                --fin;
            }
            unites.add(ArraysKt.copyOfRange(entree, debut, fin));
        }
        return unites;
    }

}
