/*
 * Film surveillance profile: a singleton whose Profil getters return fixed values, plus extra
 * public timing and count constants that callers read directly.
 */
package com.quavolix.app.surveillance;

import unnamed.ArrayUtilsBase;

/** Profil de surveillance de la lecture des films. */
public final class ProfilFilm implements Profil {

    public static final ProfilFilm INSTANCE = new ProfilFilm();

    private ProfilFilm() {
    }

    private static final String nom = "film";

    /**
     * Four wait steps grow from 2 s to 20 s; attente(3) gives 20000 and attente(4) gives null.
     */
    public static final long[] attentesMs = {2_000L, 5_000L, 10_000L, 20_000L};

    private static final long sainMs = 30_000L;

    /**
     * Low reserve and byte silence are both zero here, unlike the replay profile's 8000 and 7000.
     */
    private static final long reserveBasseMs = 0L;

    private static final long silenceOctetsMs = 0L;

    public static final long SANS_IMAGE_MS = 12_000L;

    public static final int COUPURES_NOMBRE = 3;

    public static final long COUPURES_FENETRE_MS = 120_000L;

    public static final long ATTENTE_LONGUE_MS = 15_000L;

    @Override
    public Long attente(int index) {
        return ArrayUtilsBase.longOrNull(getAttentesMs(), index);
    }

    @Override
    public long[] getAttentesMs() {
        return attentesMs;
    }

    @Override
    public String getNom() {
        return nom;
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
