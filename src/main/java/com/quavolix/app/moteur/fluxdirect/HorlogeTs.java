/*
 * Helpers for 188-byte MPEG-TS packets located at an offset in a byte array. They cover header
 * fields, the payload start, the discontinuity flag, and reading and writing the 33-bit PCR base
 * and the PES PTS and DTS. Writers reduce values with mod and keep the surrounding marker and
 * reserved bits, so a timestamp can be shifted in place. ecart gives signed differences across
 * wraparound. The offset must point at the packet's sync byte.
 */
package com.quavolix.app.moteur.fluxdirect;

import androidx.annotation.NonNull;

import java.util.Set;

import unnamed.SetOps;

/**
 * Conventions communes du transport MPEG‑TS utilisées par notre flux direct : l'horloge, le
 * délai des horodatages, et les paquets de TS (taille fixe 188 octets).
 *
 * Les horloges se comptent modulo 2^33, ce qui garde juste l'écart entre deux horodatages
 * même lors d'un retour à zéro du comptage. La position de la charge utile dépend du champ
 * d'adaptation qui peut la précéder, et les horodatages sont écrits entre des bits de
 * marquage.
 */
public final class HorlogeTs {

    private HorlogeTs() {
    }

    public static final HorlogeTs INSTANCE = new HorlogeTs();
    public static final byte SYNC = 71;
    public static final int TAILLE = 188;
    public static final long MODULE = 8589934592L;
    public static final long UNE_SECONDE = 90000L;
    private static final Set<Integer> SANS_ENTETE = SetOps.setOf(
            new Integer[]{188, 190, 191, 240, 241, 255, 242, 248}
    );

    public final long mod(long value) {
        // Java % keeps the sign of the dividend, so adding MODULE maps negatives into [0, MODULE);
        // for example, -1 becomes MODULE - 1.
        return ((value % MODULE) + MODULE) % MODULE;
    }

    public final long ecart(long a, long b) {
        long d = mod(a - b);
        // Gaps above half the modulus (2^32) are read as negative; for example, a = 5 and b =
        // MODULE - 5 give 10, while the swapped pair gives -10.
        return (d > 4294967296L) ? d - MODULE : d;
    }

    public final int pid(@NonNull byte[] paquet, int decalage) {
        // 13-bit PID: the low 5 bits of byte 1 followed by byte 2.
        return ((paquet[decalage + 1] & 31) << 8) | (paquet[decalage + 2] & 255);
    }

    public final boolean aCharge(@NonNull byte[] paquet, int decalage) {
        // Bit 0x10 of byte 3 means a payload is present.
        return ((paquet[decalage + 3] >> 4) & 1) != 0;
    }

    public final int debutCharge(@NonNull byte[] paquet, int decalage) {
        if (!aCharge(paquet, decalage)) return -1;
        // Bit 0x20 means an adaptation field precedes the payload. The payload then starts after
        // its length byte and body; for example, length 7 at offset 0 gives 12. A length above 183
        // leaves no room for a payload.
        if (((paquet[decalage + 3] >> 4) & 2) == 0) return decalage + 4;
        int tailleAf = paquet[decalage + 4] & 255;
        return tailleAf > 183 ? -1 : (decalage + 5) + tailleAf;
    }

    public final boolean discontinuite(@NonNull byte[] paquet, int decalage) {
        if (((paquet[decalage + 3] >> 4) & 2) == 0) return false;
        // A zero-length adaptation field has no flags byte to test.
        if ((paquet[decalage + 4] & 255) <= 0) return false;
        return (paquet[decalage + 5] & 128) != 0;
    }

    private final int positionPcr(byte[] paquet, int decalage) {
        if (((paquet[decalage + 3] >> 4) & 2) == 0) return -1;
        int tailleAf = paquet[decalage + 4] & 255;
        // A PCR needs the flags byte plus 6 bytes, so the length must be at least 7; flag 0x10
        // marks its presence.
        if (tailleAf < 7 || tailleAf > 183) return -1;
        if ((paquet[decalage + 5] & 16) == 0) return -1;
        return decalage + 6;
    }

    public final long lirePcr(@NonNull byte[] paquet, int decalage) {
        int p = positionPcr(paquet, decalage);
        if (p < 0) return -1L;
        // The 33-bit base is four full bytes plus the top bit of the fifth byte; the extension is
        // ignored.
        long base4 = (paquet[p + 4] & 255L) >> 7;
        return (((((paquet[p] & 255L) << 25) | ((paquet[p + 1] & 255L) << 17)) | ((paquet[p + 2] & 255L) << 9)) | ((paquet[p + 3] & 255L) << 1)) | base4;
    }

    public final void ecrirePcr(@NonNull byte[] paquet, int decalage, long base) {
        int p = positionPcr(paquet, decalage);
        if (p < 0) return;
        long b = mod(base);
        paquet[p] = (byte) (b >> 25);
        paquet[p + 1] = (byte) (b >> 17);
        paquet[p + 2] = (byte) (b >> 9);
        paquet[p + 3] = (byte) (b >> 1);
        // The low 7 bits of the fifth byte are kept as they were.
        paquet[p + 4] = (byte) (((b & 1) << 7) | (paquet[p + 4] & 127));
    }

    public final int debutPes(@NonNull byte[] paquet, int decalage) {
        if ((paquet[decalage + 1] & 64) == 0) return -1;
        int charge = debutCharge(paquet, decalage);
        // Needs at least 14 bytes: the 9-byte fixed PES header and the 5-byte PTS.
        if (charge < 0 || charge + 14 > decalage + 188) return -1;
        if (paquet[charge] != 0 || paquet[charge + 1] != 0 || paquet[charge + 2] != 1) return -1;
        if (SANS_ENTETE.contains(paquet[charge + 3] & 255)) return -1;
        // The top two bits of byte 6 must be 10, the PTS flag in byte 7 must be set, and the PTS
        // marker bits must be valid.
        if ((paquet[charge + 6] & 192) != 128) return -1;
        if ((paquet[charge + 7] & 128) == 0 || !horlogeValide(paquet, charge + 9)) return -1;
        return charge;
    }

    private final boolean aDts(byte[] paquet, int paquetDecalage, int pesDecalage) {
        // PTS_DTS flags equal to 3 mean both stamps are present; the DTS follows the PTS at +14
        // and must fit inside the packet.
        int ptsDts = (paquet[pesDecalage + 7] >> 6) & 3;
        if (ptsDts != 3) return false;
        if (pesDecalage + 19 > paquetDecalage + 188) return false;
        return horlogeValide(paquet, pesDecalage + 14);
    }

    public final long lireDts(@NonNull byte[] paquet, int paquetDecalage, int pesDecalage) {
        if (!aDts(paquet, paquetDecalage, pesDecalage)) return -1L;
        return lireHorloge(paquet, pesDecalage + 14);
    }

    public final void ecrireDts(@NonNull byte[] paquet, int paquetDecalage, int pesDecalage, long base) {
        if (!aDts(paquet, paquetDecalage, pesDecalage)) return;
        ecrireHorloge(paquet, pesDecalage + 14, base);
    }

    public final long lirePts(@NonNull byte[] paquet, int pesDecalage) {
        return lireHorloge(paquet, pesDecalage + 9);
    }

    public final void ecrirePts(@NonNull byte[] paquet, int pesDecalage, long base) {
        ecrireHorloge(paquet, pesDecalage + 9, base);
    }

    private final long lireHorloge(byte[] paquet, int decalage) {
        // The 33 bits are split 3 + 15 + 15 across five bytes, with marker bits at bit 0 of bytes
        // 0, 2 and 4.
        return ((((long) paquet[decalage] >> 1) & 7L) << 30) | ((paquet[decalage + 1] & 255L) << 22) | (((paquet[decalage + 2] & 255L) >> 1) << 15) | ((paquet[decalage + 3] & 255L) << 7) | ((paquet[decalage + 4] & 255L) >> 1);
    }

    private final void ecrireHorloge(byte[] paquet, int decalage, long base) {
        long b = mod(base);
        // Mask 241 keeps the prefix nibble and the marker bit while replacing the three high clock
        // bits.
        paquet[decalage] = (byte) ((paquet[decalage] & 241) | ((b >> 30) & 7) << 1);
        paquet[decalage + 1] = (byte) (b >> 22);
        // Marker bits are always written as 1.
        paquet[decalage + 2] = (byte) ((((b >> 15) & 127) << 1) | 1);
        paquet[decalage + 3] = (byte) (b >> 7);
        paquet[decalage + 4] = (byte) ((((b & 127) << 1) | 1));
    }

    private final boolean horlogeValide(byte[] paquet, int decalage) {
        return (paquet[decalage] & 1) == 1 && (paquet[decalage + 2] & 1) == 1 && (paquet[decalage + 4] & 1) == 1;
    }
}
