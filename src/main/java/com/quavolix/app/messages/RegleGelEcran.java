/*
 * Pure rules for reporting a frozen screen. bloque tests elapsed time against SEUIL_MS.
 * releverMaintenant allows a single report per freeze using a flag the caller keeps. suffixe and
 * page build the text fragments placed after and before the message.
 */
package com.quavolix.app.messages;

import unnamed.StringUtils;

/**
 * LA RÈGLE « L'ÉCRAN SE BLOQUE » — les chiffres et les mots, sans Android.
 */
public final class RegleGelEcran {

    public static final RegleGelEcran INSTANCE = new RegleGelEcran();

    private RegleGelEcran() {
    }

    /** Durée à partir de laquelle l'écran est considéré comme bloqué. */
    public static final long SEUIL_MS = 3_000L;

    public static final long PAS_MS = 1_000L;

    /**
     * Vrai quand l'écran est figé depuis au moins [SEUIL_MS].
     */
    public static final boolean bloque(long debutMs, long maintenantMs) {
        long age = maintenantMs - debutMs;
        // The threshold is inclusive: exactly 3 000 ms after debutMs already counts as blocked.
        return age >= SEUIL_MS;
    }

    /**
     * Ne relever le blocage qu'une seule fois : vrai s'il est bloqué et pas encore relevé.
     */
    public static final boolean releverMaintenant(boolean bloqueCourant, boolean deja) {
        return bloqueCourant && !deja;
    }

    /**
     * La durée du blocage, en secondes, à ajouter au message.
     */
    public static final String suffixe(long duree) {
        // Integer division drops the remainder, so 3 999 ms reads as 3 s.
        return " · écran bloqué depuis " + (duree / 1000) + " s";
    }

    /** La page concernée en préfixe, ou rien si elle est inconnue. */
    public static final String page(String ou) {
        // The prefix ends with the same separator that suffixe starts with, so both can wrap the
        // message directly.
        return (ou == null || StringUtils.isBlank(ou)) ? "" : "Page : " + ou + " · ";
    }
}
