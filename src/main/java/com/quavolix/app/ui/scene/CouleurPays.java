/*
 * Turns a country code into an ARGB color: a fixed color for the codes in CONNUS, otherwise a
 * color picked from AUTRES by a deterministic hash.
 */
package com.quavolix.app.ui.scene;

import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Couleur stable à partir du code pays : couleur fixe pour les pays connus,
 * sinon choisie dans une palette par un hash déterministe du code.
 */
public final class CouleurPays {

    public static final CouleurPays INSTANCE = new CouleurPays();

    private static final Map<String, Long> CONNUS = Ranges.mapOf(
            new Pair("BE", 0xFF2563EBL), new Pair("FR", 0xFFBE185DL),
            new Pair("NL", 0xFFC2410CL), new Pair("IT", 0xFF15803DL),
            new Pair("ES", 0xFFA16207L));

    private static final long[] AUTRES = new long[]{0xFF7C3AEDL, 0xFF0E7490L,
            0xFFB91C1CL, 0xFF4D7C0FL, 0xFF9D174DL, 0xFF1D4ED8L, 0xFFC2410CL, 0xFF0F766EL};

    private CouleurPays() {}

    public final int pour(String pays) {
        // Uppercasing with Locale.ROOT lets "fr" match "FR" whatever the device locale.
        CharSequence cle = pays.toUpperCase(Locale.ROOT);
        Long connu = CONNUS.get(cle);
        long couleur;
        if (connu != null) {
            couleur = connu;
        } else {
            // Hash gardé positif à chaque étape.
            int hash = 0;
            for (int i = 0; i < cle.length(); i++) {
                // Addition binds before &, so each step masks the sum to a non-negative value and
                // the modulo index stays in range; for "DE" this gives 68, then 68 * 31 + 69 =
                // 2177, and 2177 % 8 = 1.
                hash = hash * 31 + cle.charAt(i) & 0x7fffffff;
            }
            couleur = AUTRES[hash % AUTRES.length];
        }
        // The narrowing keeps the low 32 bits, which hold the packed ARGB int.
        return (int) couleur;
    }
}
