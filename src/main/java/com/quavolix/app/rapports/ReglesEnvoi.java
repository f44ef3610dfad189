/*
 * Turns a server response into a Verdict telling the sender what to do next, and holds the backoff
 * tables. verdict dispatches on the HTTP status, calling delaiEchec or delai429 with the attempt
 * number for the wait and cause for a readable reason. The caller supplies the count of
 * consecutive 400 refusals and any Retry-After value.
 */
package com.quavolix.app.rapports;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;
import unnamed.MathUtils;
import unnamed.StringUtils;
import unnamed.ThemeColors;

public final class ReglesEnvoi {
    public static final ReglesEnvoi INSTANCE = new ReglesEnvoi();
    public static final long PAUSE_TYPE_MS = 3_600_000;
    public static final long PAUSE_CLE_MS = 3_600_000;
    public static final int REFUS_AVANT_PAUSE = 3;
    public static final long DELAI_SANS_RESEAU_MS = 30_000;
    /**
     * Indexed by attempt number; attempts past the end reuse the last entry.
     */
    private static final long[] DELAIS_ECHEC_MS = new long[]{30_000, 60_000, 120_000, 300_000, 600_000};
    private static final long[] DELAIS_429_MS = new long[]{300_000, 600_000, 1_800_000, 3_600_000};
    private static final long RETRY_MIN_MS = 60_000;
    private static final long RETRY_MAX_MS = 7_200_000;

    private ReglesEnvoi() {
    }

    public static final long delaiEchec(int tentative) {
        // Example: attempt 7 clamps to index 4 and gives 600000 ms, while a negative attempt gives
        // 30000 ms.
        return DELAIS_ECHEC_MS[MathUtils.clamp(tentative, 0, DELAIS_ECHEC_MS.length - 1)];
    }

    /**
     * A positive server-supplied delay wins but is kept within 60000..7200000 ms, so 5000 becomes
     * 60000. Otherwise the 429 table applies by attempt.
     */
    public static final long delai429(int tentative, Long retryAfterMs) {
        Long it = retryAfterMs;
        if (it != null) {
            Long positif = it.longValue() > 0 ? Long.valueOf(it.longValue()) : null;
            if (positif != null) {
                return MathUtils.clamp(positif, RETRY_MIN_MS, RETRY_MAX_MS);
            }
        }
        return DELAIS_429_MS[MathUtils.clamp(tentative, 0, DELAIS_429_MS.length - 1)];
    }

    /**
     * 2xx gives ENVOYE with zero delay and an empty cause. A 400 gives JETER when
     * refus400Consecutifs is 1 or less, and SEPARER above that. 401 and 403 wait PAUSE_CLE_MS. A
     * 404 whose body contains unknown_device gives VERIFIER_APPAREIL. 429 uses delai429, and 0
     * waits 30 s. Anything else, including 5xx and a plain 404, follows delaiEchec.
     */
    public static final Verdict verdict(int code, String corpsErreur, Long retryAfterMs, int refus400Consecutifs, int tentative) {
        if (code >= 200 && code < 300) {
            return new Verdict(Suite.ENVOYE, 0, null, 6, null);
        } else if (code == 400) {
            return new Verdict(refus400Consecutifs > 1 ? Suite.SEPARER : Suite.JETER, 0, ReglesEnvoi.cause(code), 2, null);
        } else if (code != 401 && code != 403) {
            if (code == 404 && StringUtils.contains(corpsErreur, "unknown_device", false)) {
                return new Verdict(Suite.VERIFIER_APPAREIL, 0, ReglesEnvoi.cause(code), 2, null);
            } else if (code == 429) {
                return new Verdict(Suite.ATTENDRE, ReglesEnvoi.delai429(tentative, retryAfterMs), ReglesEnvoi.cause(code));
            } else {
                if (code == 0) {
                    return new Verdict(Suite.ATTENDRE, DELAI_SANS_RESEAU_MS, ReglesEnvoi.cause(code));
                } else {
                    return new Verdict(Suite.ATTENDRE, ReglesEnvoi.delaiEchec(tentative), ReglesEnvoi.cause(code));
                }
            }
        } else {
            return new Verdict(Suite.ATTENDRE, PAUSE_CLE_MS, ReglesEnvoi.cause(code));
        }
    }

    /**
     * Specific codes are tested before the >= 500 range, and 401 and 403 share one wording.
     */
    public static final String cause(int code) {
        String texte;
        if (code == 0) {
            texte = "pas de réseau ou serveur injoignable";
        } else if (code == 400) {
            texte = "rapport refusé (400)";
        } else if (code == 401) {
            texte = ThemeColors.concat("clé refusée (", code, ")");
        } else if (code == 403) {
            texte = ThemeColors.concat("clé refusée (", code, ")");
        } else if (code == 404) {
            texte = "appareil inconnu du serveur (404)";
        } else if (code == 429) {
            texte = "trop de demandes (429)";
        } else if (code >= 500) {
            texte = ThemeColors.concat("serveur en erreur (", code, ")");
        } else {
            texte = ThemeColors.concat("réponse inattendue (", code, ")");
        }
        return texte;
    }

    public static final class Verdict {
        private final Suite suite;
        private final long delaiMs;
        private final String cause;

        public Verdict(Suite suite, long delaiMs, String cause) {
            this.suite = suite;
            this.delaiMs = delaiMs;
            this.cause = cause;
        }

        public final Suite getSuite() {
            return this.suite;
        }

        public final long getDelaiMs() {
            return this.delaiMs;
        }

        public final String getCause() {
            return this.cause;
        }

        /**
         * Mask bit 2 forces the delay to 0 and bit 4 forces the cause to empty text; for example,
         * mask 6 in the 2xx case drops both.
         */
        public Verdict(Suite suite, long delaiMs, String cause, int mask, DefaultConstructorMarker marker) {
            this(suite, (mask & 2) != 0 ? 0L : delaiMs, (mask & 4) != 0 ? "" : cause);
        }
    }

    public enum Suite {
        ENVOYE,
        ATTENDRE,
        SEPARER,
        JETER,
        VERIFIER_APPAREIL;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
