/*
 * Replay surveillance profile: a singleton implementing Profil with fixed values, plus public
 * constants for cache sizes, live-proximity thresholds and reserve waits that callers use
 * directly. Durations are milliseconds, long except the CACHE values, which are int; the names
 * ending in _S are double seconds.
 */
package com.quavolix.app.surveillance;

import unnamed.ArrayUtilsBase;

public final class ProfilReplay implements Profil {

    public static final ProfilReplay INSTANCE = new ProfilReplay();

    private ProfilReplay() {
    }

    private static final String nom = "replay";

    /**
     * The first step is zero, so the first wait is immediate; attente(4) returns null.
     */
    private static final long[] attentesMs = {0L, 2_500L, 6_000L, 12_000L};

    private static final long sainMs = 20_000L;

    public static final long reserveBasseMs = 8_000L;

    public static final long silenceOctetsMs = 7_000L;

    /**
     * Holds the same 20000 that getSainMs returns from sainMs.
     */
    public static final long SAIN_MS_CONST = 20_000L;

    public static final double PRES_DIRECT_URGENCE_S = 15.0;

    public static final double PRES_DIRECT_NOUVEAU_MIN_S = 10.0;

    public static final double PRES_DIRECT_ROUVRIR_SOUS_S = 60.0;

    public static final long PRES_DIRECT_ATTENTE_MIN_MS = 30_000L;

    public static final int CACHE_MIN_MS = 30_000;
    public static final int CACHE_MAX_MS = 60_000;
    public static final int CACHE_DEPART_MS = 5_000;

    public static final int CACHE_DEPART_PETITE_BOX_MS = 6_000;

    public static final int CACHE_APRES_ARRET_MS = 12_000;

    public static final long TAMPON_LIBERATION_MS = 3_500L;

    public static final double RESERVE_SEUIL_S = 20.0;

    public static final long[] RESERVE_ATTENTES_MS = {15_000L, 30_000L, 60_000L};

    @Override
    public Long attente(int index) {
        return ArrayUtilsBase.longOrNull(getAttentesMs(), index);
    }

    @Override
    public long[] getAttentesMs() {
        // Returns the shared array itself, as getRESERVE_ATTENTES_MS does; writing into it changes
        // the profile for every caller.
        return attentesMs;
    }

    @Override
    public String getNom() {
        return nom;
    }

    public final long[] getRESERVE_ATTENTES_MS() {
        return RESERVE_ATTENTES_MS;
    }

    @Override
    public long getReserveBasseMs() {
        return reserveBasseMs;
    }

    @Override
    public long getSainMs() {
        return sainMs;
    }

    @Override
    public long getSilenceOctetsMs() {
        return silenceOctetsMs;
    }
}
