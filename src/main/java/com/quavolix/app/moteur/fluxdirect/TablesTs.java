/*
 * Parses PAT and PMT sections that fit in one 188-byte TS packet. debutSection finds the section
 * after the pointer field, and finSection bounds it by its length and stops before the trailing
 * 4-byte CRC. lirePat returns the PMT PID of the first non-network program. lirePmt returns the
 * PCR PID and maps each elementary PID to a genre, in table order. Anything that does not fit, or
 * has the wrong table id, yields null rather than an exception; the CRC is not checked.
 */
package com.quavolix.app.moteur.fluxdirect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import unnamed.SetOps;

/**
 * Lecture de la table des programmes (PAT) et de la table de l'émission (PMT) d'un flux
 * MPEG‑TS. Seules les sections qui tiennent dans un seul paquet sont lues.
 */
public final class TablesTs {

    private TablesTs() {
    }

    public static final TablesTs INSTANCE = new TablesTs();
    @NonNull private static final Set<Integer> IMAGE = SetOps.setOf(
            new Integer[]{1, 2, 16, 27, 36, 51, 66, 234}
    );
    @NonNull private static final Set<Integer> SON = SetOps.setOf(
            new Integer[]{3, 4, 15, 17, 129, 130, 131, 132, 133, 134, 135}
    );
    @NonNull private static final Set<Integer> DESCRIPTEURS_SON = SetOps.setOf(
            new Integer[]{106, 122, 123, 124, 127}
    );

    @Nullable
    private final Integer debutSection(byte[] paquet, int decalage) {
        // A section can only start in a packet with the unit-start flag set.
        if ((paquet[decalage + 1] & 64) == 0) return null;
        int charge = HorlogeTs.INSTANCE.debutCharge(paquet, decalage);
        if (charge < 0 || charge >= decalage + 188) return null;
        // The first payload byte is the pointer field, the count of bytes to skip; for example, a
        // payload at 4 with pointer 0 puts the section at 5.
        int section = (charge + 1) + (paquet[charge] & 255);
        // The table id and the two length bytes must fit.
        if (section + 3 > decalage + 188) return null;
        return section;
    }

    @Nullable
    private final Integer finSection(byte[] paquet, int decalage, int section) {
        // The 12-bit length counts the bytes after the length field, CRC included. The minimum of
        // 9 covers the 5 header bytes plus the CRC. For example, a section at 5 with length 13
        // gives fin 21, and 17 is returned.
        int longueur = ((paquet[section + 1] & 15) << 8) | (paquet[section + 2] & 255);
        int fin = (section + 3) + longueur;
        if (longueur < 9 || fin > decalage + 188) return null;
        return Integer.valueOf(fin - 4);
    }

    @Nullable
    public final Integer lirePat(@NonNull byte[] paquet, int decalage) {
        Integer tmp = debutSection(paquet, decalage);
        if (tmp == null) return null;
        int i = tmp.intValue();
        // Table id 0 marks a PAT.
        if (paquet[i] != 0) return null;
        Integer tmp2 = finSection(paquet, decalage, i);
        if (tmp2 == null) return null;
        int fin = tmp2.intValue();
        // Entries start after the 8-byte section header; each entry is 4 bytes: program number,
        // then a 13-bit PID.
        int p = i + 8;
        while (true) {
            if (p + 4 > fin) break;
            int programme = ((paquet[p] & 255) << 8) | (paquet[p + 1] & 255);
            int pid = ((paquet[p + 2] & 31) << 8) | (paquet[p + 3] & 255);
            // Le programme 0 désigne le réseau, pas une émission.
            if (programme != 0) return Integer.valueOf(pid);
            p += 4;
        }
        return null;
    }

    @Nullable
    private final Genre genre(int type, byte[] paquet, int debut, int fin) {
        // The stream type is looked up in the IMAGE set first, then the SON set.
        if (IMAGE.contains(type)) return Genre.IMAGE;
        if (SON.contains(type)) return Genre.SON;
        if (type != 6) return Genre.AUTRE;
        // Type 6 : données privées, dont le genre se lit dans les descripteurs.
        int p = debut;
        // Descriptors are a tag, a length, then the body, so each step skips length + 2.
        while (p + 2 <= fin) {
            int descripteur = paquet[p] & 255;
            int longueur = paquet[p + 1] & 255;
            if (DESCRIPTEURS_SON.contains(descripteur)) return Genre.SON;
            p += longueur + 2;
        }
        return Genre.AUTRE;
    }

    @Nullable
    public final Pmt lirePmt(@NonNull byte[] paquet, int decalage) {
        Integer tmp = debutSection(paquet, decalage);
        if (tmp == null) return null;
        int i = tmp.intValue();
        // Table id 2 marks a PMT.
        if (paquet[i] != 2) return null;
        Integer tmp2 = finSection(paquet, decalage, i);
        if (tmp2 == null) return null;
        int fin = tmp2.intValue();
        // Entries start after 12 bytes: the 8-byte header, the PCR PID and the program-info
        // length, whose descriptors are then skipped.
        int p = i + 12;
        if (p > fin) return null;
        int pidPcr = ((paquet[i + 8] & 31) << 8) | (paquet[i + 9] & 255);
        int tailleInfosProgramme = ((paquet[i + 10] & 15) << 8) | (paquet[i + 11] & 255);
        p += tailleInfosProgramme;
        // LinkedHashMap keeps PMT order; a repeated PID keeps its first position but takes the
        // later genre.
        Map pistes = new LinkedHashMap();
        while (p + 5 <= fin) {
            int type = paquet[p] & 255;
            int pid = ((paquet[p + 1] & 31) << 8) | (paquet[p + 2] & 255);
            int tailleInfosEs = ((paquet[p + 3] & 15) << 8) | (paquet[p + 4] & 255);
            // An entry whose descriptors overrun the section ends the loop, and earlier entries
            // are kept.
            if (p + 5 + tailleInfosEs > fin) break;
            pistes.put(Integer.valueOf(pid), genre(type, paquet, p + 5, (p + 5) + tailleInfosEs));
            p = (p + 5) + tailleInfosEs;
        }
        // The map may be empty when the section lists no streams.
        return new Pmt(pidPcr, pistes);
    }

    public enum Genre { SON, IMAGE, AUTRE }

    public static final class Pmt {

        public Pmt(int pidPcr, @NonNull Map<Integer, ? extends Genre> pistes) {
            this.pidPcr = pidPcr;
            this.pistes = (Map<Integer, Genre>) pistes;
        }
        private final int pidPcr;
        @NonNull private final Map<Integer, Genre> pistes;

        public final int getPidPcr() {
            return pidPcr;
        }

        @NonNull
        public final Map<Integer, Genre> getPistes() {
            return pistes;
        }
    }
}
