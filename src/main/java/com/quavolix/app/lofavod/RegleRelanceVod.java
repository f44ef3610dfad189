/*
 * Holds the retry policy after a playback failure. It decides whether a failure is worth retrying,
 * with a network cut or HTTP 503 counting. It also sets how long to wait on each attempt, using
 * the fixed table DELAIS_MS, which a Retry-After can lengthen up to a ceiling. finProche tells
 * whether the position is within the last 30 seconds of the duration.
 */
package com.quavolix.app.lofavod;

import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.MathUtils;

/**
 * Règle de relance d'un film après un échec de lecture.
 */
public final class RegleRelanceVod {
    public static final long RETRY_AFTER_MAX_MS = 10_000L;
    public static final long FIN_PROCHE_MS = 30_000L;

    private RegleRelanceVod() {
    }

    public final boolean refusRelance(Integer codeHttp) {
        return codeHttp != null && codeHttp == STATUT_OCCUPE;
    }

    /**
     * Vrai si l'échec mérite une relance automatique : coupure réseau, ou refus
     * 503 du fournisseur.
     */
    public final boolean coupure(Integer codeHttp, int tentative) {
        // A 503 makes the failure retryable whatever coupureReseau answers.
        return DecisionVod.INSTANCE.coupureReseau(codeHttp, tentative) || refusRelance(codeHttp);
    }

    public final Type type(boolean enCours) {
        return enCours ? Type.COUPURE : Type.DEMARRAGE_REFUSE;
    }

    public final boolean relancePossible(int tentative) {
        // With three delays, attempts 0, 1 and 2 are allowed, while −1 and 3 are not.
        return tentative >= 0 && tentative < DELAIS_MS.length;
    }

    /**
     * Délai avant la prochaine tentative, ou {@code null} quand les tentatives sont épuisées.
     * Un {@code Retry-After} rallonge l'attente, jamais au-delà de {@link #RETRY_AFTER_MAX_MS}.
     */
    public final Long delai(int tentative, Long retryAfterMs) {
        // Out-of-range attempts return null, which marks the end of retries.
        Long base = ArraysKt.getOrNull(DELAIS_MS, tentative);
        if (base != null) {
            long longValue = base.longValue();
            long h = 0;
            Long clampedRetryAfter = null;
            if (retryAfterMs != null) {
                clampedRetryAfter = MathUtils.clamp(retryAfterMs.longValue(), h, RETRY_AFTER_MAX_MS);
            }
            // Retry-After is clamped between 0 and 10,000 ms and can only lengthen the wait. For
            // example, at attempt 1 a Retry-After of 15,000 gives max(4000, 10000) = 10,000, while
            // a Retry-After of 1,000 gives 4,000.
            return Math.max(longValue, clampedRetryAfter != null ? clampedRetryAfter.longValue() : h);
        }
        return null;
    }

    public final boolean finProche(long positionMs, long dureeMs) {
        // An unknown duration of 0 or less is never near its end. For example, with a duration of
        // 100,000 ms, positions from 70,000 ms onward count as near.
        return dureeMs > 0 && positionMs >= 0
            && positionMs >= dureeMs - FIN_PROCHE_MS;
    }

    public enum Type {
        DEMARRAGE_REFUSE("démarrage refusé"),
        COUPURE("coupure en cours");

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        public final String getTexte() {
            return texte;
        }

        private final String texte;

        private Type(String texte) {
            this.texte = texte;
        }
    }

    public static final int STATUT_OCCUPE = 503;

    public static final RegleRelanceVod INSTANCE = new RegleRelanceVod();

    /**
     * Each attempt doubles the wait. The array's length also caps the number of attempts at three.
     */
    public static final long[] DELAIS_MS = {2000, 4000, 8000};

    public final long[] getDELAIS_MS() {
        return DELAIS_MS;
    }
}
