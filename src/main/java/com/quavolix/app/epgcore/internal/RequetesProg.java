/*
 * Holds the SQL for grouped programmes (epg_prog), keyed by a programme key rather than a stream,
 * and for epg_guide_chaine, which maps catalogue streams to those keys. Each row carries the rank
 * of its source, so PRIORITAIRE and EFFACER_MOINS_PRIORITAIRES split a time slot between
 * better-or-equal and worse sources. reclasser re-ranks rows as in RequetesBrut.
 */
package com.quavolix.app.epgcore.internal;

import unnamed.SqlClauses;
import unnamed.ThemeColors;

/**
 * SQL de la couche groupée {@code epg_prog} (clé-prog × provider) et de la table
 * de liaison {@code epg_guide_chaine} (stream du catalogue ↔ clé).
 */
public final class RequetesProg {
    /** Marge de 12 h, en millisecondes. */
    public static final long MARGE_MS = 43200000;

    /**
     * Nine parameters in column order; a conflicting row is replaced.
     */
    public static final String AJOUTER =
            "INSERT OR REPLACE INTO epg_prog(provider_key,cle,start_ms,stop_ms,rang,source_key,title,description,genre) VALUES(?,?,?,?,?,?,?,?,?)";

    public static final String CLES_DE_LA_SOURCE =
            "SELECT DISTINCT cle FROM epg_prog WHERE provider_key=? AND source_key=?";

    /**
     * Existence d'un programme de rang au moins aussi prioritaire sur le
     * créneau : au plus une ligne comptée.
     */
    public static final String PRIORITAIRE =
            "SELECT COUNT(*) FROM (SELECT 1 FROM epg_prog WHERE provider_key=? AND cle=? AND start_ms>? AND start_ms<? AND stop_ms>? AND rang<=? LIMIT 1)";

    /**
     * Both parameters are the provider key; keys with no stream left in epg_guide_chaine lose
     * their programmes.
     */
    public static final String CLES_ORPHELINES =
            "DELETE FROM epg_prog WHERE provider_key=? AND cle NOT IN (SELECT cle FROM epg_guide_chaine WHERE provider_key=?)";

    public static final String EFFACER_CLE_DE_LA_SOURCE =
            "DELETE FROM epg_prog WHERE provider_key=? AND cle=? AND source_key=?";

    /**
     * Same bounds as PRIORITAIRE with rang>? instead. Given the same parameters, the two
     * conditions split every row of the slot between them.
     */
    public static final String EFFACER_MOINS_PRIORITAIRES =
            "DELETE FROM epg_prog WHERE provider_key=? AND cle=? AND start_ms>? AND start_ms<? AND stop_ms>? AND rang>?";

    public static final String EFFACER_CLE =
            "DELETE FROM epg_prog WHERE provider_key=? AND cle=?";

    /**
     * Counts mapping rows rather than distinct streams, unlike the epg_lien version, with one row
     * counted per mapped key that has programmes.
     */
    public static final String CHAINES_PRETES = "SELECT COUNT(*) FROM epg_guide_chaine m WHERE m.provider_key=? AND EXISTS (SELECT 1 FROM epg_prog g WHERE g.provider_key=m.provider_key AND g.cle=m.cle)";

    /** Mise à jour des rangs par source, avec un couple (source, rang) par WHEN. */
    public final String reclasser(int nombre) {
        // Binding order: (source, rank) pairs, then the provider key; unlisted sources become 1000
        // and rank-0 rows stay as they are.
        return ThemeColors.concat("UPDATE epg_prog SET rang=CASE source_key ", SqlClauses.whenThen(nombre, "WHEN ? THEN ? "), "ELSE 1000 END WHERE provider_key=? AND rang>0");
    }

    public static final RequetesProg INSTANCE = new RequetesProg();

    private RequetesProg() {
    }
}
