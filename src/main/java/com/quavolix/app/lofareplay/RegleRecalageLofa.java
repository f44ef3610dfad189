/*
 * Decides when a player stuck loading should be realigned on data already on disk, without opening
 * a new connection, and builds the log line for that action.
 */
package com.quavolix.app.lofareplay;

import unnamed.ThemeColors;

public final class RegleRecalageLofa {

    public static final RegleRecalageLofa INSTANCE = new RegleRecalageLofa();

    public static final long ATTENTE_MS = 3000;

    public static final long DISQUE_MINI_OCTETS = 1048576L;

    public static final long GARDE_MAX_MS = 5000L;

    public static final long RESERVE_BRUTE_SAUT_MS = -2000L;

    private RegleRecalageLofa() {
    }

    public final boolean recaler(boolean chargement, long depuisChargementMs, long disqueNonLuOctets, int sauts, long residuBrutMs, boolean lecteurReel) {
        // Every condition must hold. Example: 4000 ms of loading, 2 MiB unread, no jumps and a raw
        // reserve of -2500 give true. A reserve of -1999 with no jumps gives false.
        return !lecteurReel && chargement && depuisChargementMs >= ATTENTE_MS && disqueNonLuOctets >= DISQUE_MINI_OCTETS && sautHorlogeConstate(sauts, residuBrutMs);
    }

    public final boolean sautHorlogeConstate(int sauts, long residuBrutMs) {
        return sauts > 0 || residuBrutMs <= RESERVE_BRUTE_SAUT_MS;
    }

    public final String ligne(long chargeDepuisMs, long encaisseOctets, int sauts, long brutMs) {
        long jSec = chargeDepuisMs / 1000;
        // Bytes are turned into whole MiB, truncated, so anything under 1048576 bytes shows as 0
        // Mo.
        long cDepuis = encaisseOctets / 1048576L;
        long jBrut = brutMs / 1000;
        return ThemeColors.append(ThemeColors.append(new StringBuilder(), "RECALAGE : lecteur en chargement depuis ", jSec, " s avec ").append(cDepuis).append(" Mo non lus sur le disque · sauts d'horloge ").append(sauts), " · réserve brute ", jBrut, " s : lecteur recalé sur les données du disque, sans nouvelle connexion").toString();
    }
}
