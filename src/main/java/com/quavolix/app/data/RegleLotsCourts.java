/*
 * Decides when a batched write should be committed, and builds DELETE statements capped at a given
 * row count. doitValider closes a batch once either the row count or the elapsed time reaches its
 * limit. The companion's requeteEffacement returns SQL that removes at most lot matching rows each
 * time it runs.
 */
package com.quavolix.app.data;

import unnamed.ThemeColors;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RegleLotsCourts {
    public static final Companion Companion = new Companion(null);
    public static final int TAILLE_LOT = 500;
    public static final long DUREE_MAX_MS = 400L;
    public static final int LOT_EFFACEMENT = 1_000;
    public static final int LOT_EFFACEMENT_PAR_FICHE = 100;
    public static final int LOT_EFFACEMENT_PAR_SERIE = 20;
    public static final int LOT_FILMS_RETIRES = 200;
    public static final int LOT_SERIES_RETIREES = 20;
    public static final int LOT_ACTEURS_ORPHELINS = 1_000;

    private final int tailleLot;
    private final long dureeMaxMs;

    public RegleLotsCourts(final int tailleLot, final long dureeMaxMs) {
        this.tailleLot = tailleLot;
        this.dureeMaxMs = dureeMaxMs;
    }

    /** Bits de {@code masque} : 1 = taille par défaut, 2 = durée par défaut. */
    public RegleLotsCourts(final int tailleLot, final long dureeMaxMs, final int masque, final DefaultConstructorMarker marker) {
        this((masque & 1) != 0 ? TAILLE_LOT : tailleLot, (masque & 2) != 0 ? DUREE_MAX_MS : dureeMaxMs);
    }

    /**
     * Both limits are inclusive. With 500 rows and 400 ms, 499 rows at 120 ms returns false, while
     * 500 rows, or 10 rows at 400 ms, returns true.
     */
    public final boolean doitValider(final int lignesLot, final long dureeLotMs) {
        return lignesLot >= tailleLot || dureeLotMs >= dureeMaxMs;
    }

    public final int getTailleLot() {
        return tailleLot;
    }

    public final long getDureeMaxMs() {
        return dureeMaxMs;
    }

    public RegleLotsCourts() {
        this(TAILLE_LOT, DUREE_MAX_MS);
    }

    public static String requeteEffacement(String table, String cleUnique, String condition, int lot) { return Companion.requeteEffacement(table, cleUnique, condition, lot); }

    public static final class Companion {
        public Companion(final DefaultConstructorMarker marker) {
            this();
        }

        /** Efface au plus {@code lot} lignes de {@code table} répondant à {@code condition}. */
        public final String requeteEffacement(
                final String table,
                final String cleUnique,
                final String condition,
                final int lot
        ) {
            table.getClass();
            cleUnique.getClass();
            condition.getClass();
            final StringBuilder requete = new StringBuilder();
            requete.append("DELETE FROM ");
            requete.append(table);
            ThemeColors.append(requete, " WHERE ", condition, " AND ", cleUnique);
            ThemeColors.append(requete, " IN (SELECT ", cleUnique, " FROM ", table);
            requete.append(" WHERE ");
            requete.append(condition);
            requete.append(" LIMIT ");
            requete.append(lot);
            requete.append(")");
            return requete.toString();
        }

        private Companion() {}
    }
}
