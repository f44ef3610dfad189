/*
 * Rate-limits reports of long database holds, keyed by SQL text. decider returns either a report
 * or null. It counts suppressed repeats for each key and adds that count to the next report, which
 * the companion's texte formats. The method is synchronized, so both maps stay consistent across
 * threads.
 */
package com.quavolix.app.data;

import java.util.HashMap;
import java.util.Locale;

import unnamed.ThemeColors;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Décide quand signaler une base tenue trop longtemps : les durées sous le seuil sont ignorées
 * et les répétitions d'une même clé dans l'intervalle sont comptées puis regroupées.
 */
public final class RegleBaseOccupee {
    public static final long SEUIL_MS = 2_000L;
    public static final long INTERVALLE_MS = 60_000L;
    public static final Companion Companion = new Companion(null);

    private final long seuilMs;
    private final long intervalleMs;
    /**
     * These maps are keyed by SQL text: the time of the last report, and how many over-threshold
     * calls were dropped since then. derniereLigne only ever grows.
     */
    private final HashMap<String, Long> derniereLigne;
    private final HashMap<String, Integer> tues;

    public RegleBaseOccupee(final long seuilMs, final long intervalleMs) {
        this.seuilMs = seuilMs;
        this.intervalleMs = intervalleMs;
        this.derniereLigne = new HashMap<>();
        this.tues = new HashMap<>();
    }

    /**
     * With the defaults, a 1500 ms or exactly 2000 ms hold returns null. A 2500 ms hold at time 0
     * reports, while a 3000 ms hold at 30000 is counted and returns null. A 2100 ms hold at 70000
     * reports with 1 other and restarts the interval.
     */
    public final synchronized String decider(
            final String sql,
            final long elapsedMs,
            final long nowMs
    ) {
        sql.getClass();
        if (elapsedMs <= seuilMs) return null;
        final Long derniere = derniereLigne.get(sql);
        if (derniere != null && nowMs - derniere < intervalleMs) {
            tues.put(sql, tues.getOrDefault(sql, 0) + 1);
            return null;
        }
        derniereLigne.put(sql, nowMs);
        final Integer retires = tues.remove(sql);
        final int autres = retires != null ? retires : 0;
        return Companion.texte(sql, elapsedMs, autres);
    }

    public RegleBaseOccupee() {
        this(SEUIL_MS, INTERVALLE_MS);
    }

    /** Bits de {@code masque} : 1 = seuil par défaut, 2 = intervalle par défaut. */
    public RegleBaseOccupee(final long seuilMs, final long intervalleMs, final int masque, final DefaultConstructorMarker marker) {
        this((masque & 1) != 0 ? SEUIL_MS : seuilMs, (masque & 2) != 0 ? INTERVALLE_MS : intervalleMs);
    }

    public static final class Companion {
        public Companion(final DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Locale.FRANCE prints 2100 ms as 2,1. The suffix is added only when autres is above zero.
         */
        public final String texte(final String sql, final long elapsedMs, final int autres) {
            sql.getClass();
            return ThemeColors.concat(sql, " — base tenue ", String.format(
                    Locale.FRANCE,
                    "%.1f",
                    new Object[]{ Double.valueOf(((double) elapsedMs) / 1_000.0d) }
            ), " s", autres > 0 ? ThemeColors.concat(" (+", autres, " autres depuis la dernière ligne)") : "");
        }

        private Companion() {}
    }
}
