/*
 * Builds the SQL that joins links to raw programmes for guide display. marques produces "?"
 * markers for IN clauses. finsLot, programmesLot and lireSource wrap those markers with fixed
 * text, so callers bind the leading parameters first and then the n stream or channel ids.
 */
package com.quavolix.app.epgcore.internal;

import unnamed.CollectionUtils;
import unnamed.FunctionWrapper;
import kotlin.ranges.IntRange;
import unnamed.ThemeColors;

/**
 * SQL du croisement lien × brut pour l'affichage du guide : fenêtres
 * temporelles et marqueurs de clause IN.
 */
public final class RequetesGuide {
    /** Condition : ne garder que le lien de meilleur rang (le plus petit) de chaque chaîne. */
    public static final String MEILLEURE = " AND m.rang=(SELECT MIN(m2.rang) FROM epg_lien m2 WHERE m2.provider_key=m.provider_key AND m2.stream_id=m.stream_id)";

    /**
     * Joins through m.brut rather than m.provider_key, so a link can read another provider's raw
     * rows.
     */
    public static final String GUIDE = "epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal";

    public static final int MAX_VARIABLES = 900;

    /**
     * Neither deletion filters on provider_key, so the start bound applies to every provider's
     * rows.
     */
    public static final String TAILLER_RECUS = "DELETE FROM epg_program WHERE start_ms>=?";

    public static final String TAILLER_AFFICHES = "DELETE FROM epg_brut WHERE start_ms>=?";

    public static final String APRES_LA_FENETRE = "start_ms>=?";

    public static final RequetesGuide INSTANCE = new RequetesGuide();

    /** Un marqueur « ? » de la clause IN. */
    public static CharSequence marque(int i) {
        return placeholder(i);
    }

    /**
     * The index is ignored; every marker is the same "?".
     */
    private static CharSequence placeholder(int i) {
        return "?";
    }

    /** Marqueurs pour une clause IN (chaque appelant a ses variables autour). */
    public final String marques(int n) {
        // Example: n = 3 gives "?,?,?".
        return CollectionUtils.joinToString(new IntRange(1, n), ",", null, null, new FunctionWrapper((byte) 28), 30);
    }

    /** Dernière fin de programme (MAX stop_ms) de chacune des n chaînes. */
    public final String finsLot(int n) {
        return ThemeColors.concat("SELECT m.stream_id,MAX(g.stop_ms) FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal WHERE m.provider_key=? AND m.stream_id IN (", marques(n), ") GROUP BY m.stream_id");
    }

    public final String programmesLot(int n) {
        // Parameters: provider, window start, window end, then n ids. The overlap test keeps
        // programmes that straddle either edge. Every linked rank is returned with m.rang, so the
        // caller picks the winner.
        return ThemeColors.concat("SELECT m.stream_id,g.title,g.description,g.start_ms,g.stop_ms,g.source_key,m.rang,COALESCE(g.genre,'') FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal WHERE m.provider_key=? AND g.stop_ms>? AND g.start_ms<? AND m.stream_id IN (", marques(n), ") ORDER BY m.stream_id,g.start_ms");
    }

    /**
     * Programmes d'une source et d'une génération de {@code epg_program},
     * dans une fenêtre, pour n chaînes.
     */
    public final String lireSource(int n) {
        // Parameters: provider, source, generation, window start, window end, then n channel ids.
        // Sorting down to stop_ms and title gives a stable order when several programmes share a
        // start.
        return ThemeColors.concat("SELECT channel_id,start_ms,stop_ms,title,description,genre FROM epg_program WHERE provider_key=? AND source_key=? AND generation=? AND stop_ms>? AND start_ms<? AND channel_id IN (", marques(n), ") ORDER BY channel_id,start_ms,stop_ms,title");
    }

    private RequetesGuide() {
    }
}
