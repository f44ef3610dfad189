/*
 * Holds the SQL for raw per-provider programmes (epg_brut) and for links (epg_lien) that tie a
 * stream to a source's raw rows. A link's brut column names the provider whose raw rows it reads,
 * so links can point at another provider's data. The rang column orders links per stream, with 0
 * reserved for an explicit choice and 1000 for unranked sources.
 */
package com.quavolix.app.epgcore.internal;

import unnamed.SqlClauses;
import unnamed.ThemeColors;

/**
 * SQL de la table {@code epg_brut} (brut par fournisseur) et de la relation
 * {@code epg_lien} (un lien par chaîne × provider).
 */
public final class RequetesBrut {
    /**
     * INSERT OR REPLACE overwrites a row that conflicts on a unique constraint instead of failing;
     * parameters bind in column order, eight values.
     */
    public static final String AJOUTER =
            "INSERT OR REPLACE INTO epg_brut(provider_key,source_key,canal,start_ms,stop_ms,title,description,genre) VALUES(?,?,?,?,?,?,?,?)";

    public static final String AJOUTER_AVEC_IMAGE =
            "INSERT OR REPLACE INTO epg_brut(provider_key,source_key,canal,start_ms,stop_ms,title,description,genre,image) VALUES(?,?,?,?,?,?,?,?,?)";

    /** Nombre de chaînes liées dont le brut contient au moins un programme. */
    public static final String CHAINES_PRETES =
            "SELECT COUNT(DISTINCT m.stream_id) FROM epg_lien m WHERE m.provider_key=? AND EXISTS (SELECT 1 FROM epg_brut g WHERE g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal)";

    /**
     * Parameters: target provider, target stream, then source provider and source stream; rang,
     * brut, source_key and canal are copied as they are.
     */
    public static final String COPIER_LIENS =
            "INSERT OR REPLACE INTO epg_lien(provider_key,stream_id,rang,brut,source_key,canal) SELECT ?,?,rang,brut,source_key,canal FROM epg_lien WHERE provider_key=? AND stream_id=?";

    /**
     * Both parameters are the same provider key; this drops links whose stream is no longer among
     * that provider's channels.
     */
    public static final String CHAINES_DISPARUES =
            "DELETE FROM epg_lien WHERE provider_key=? AND stream_id NOT IN (SELECT external_id FROM channels WHERE provider_key=?)";

    public static final String LIER =
            "INSERT OR REPLACE INTO epg_lien(provider_key,stream_id,rang,brut,source_key,canal) VALUES(?,?,?,?,?,?)";

    /**
     * rang>0 spares the rank-0 choice links, which EFFACER_CHOIX_SOURCE removes separately.
     */
    public static final String EFFACER_LIENS_SOURCE =
            "DELETE FROM epg_lien WHERE provider_key=? AND source_key=? AND rang>0";

    /** Efface le lien de choix d'une source (rang 0, brut du fournisseur lui-même). */
    public static final String EFFACER_CHOIX_SOURCE =
            "DELETE FROM epg_lien WHERE provider_key=? AND source_key=? AND rang=0 AND brut=provider_key";

    public static final String DELIER_CHAINE =
            "DELETE FROM epg_lien WHERE provider_key=? AND stream_id=?";

    /** Mise à jour des rangs par source, avec un couple (source, rang) par WHEN. */
    public final String reclasser(int nombre) {
        // Binding order: the source and rank of each of the nombre pairs, then the provider key;
        // e.g. nombre 2 binds s1,1,s2,2,provider. Sources not listed fall to 1000, and rank-0 rows
        // are never touched.
        return ThemeColors.concat("UPDATE epg_lien SET rang=CASE source_key ", SqlClauses.whenThen(nombre, "WHEN ? THEN ? "), "ELSE 1000 END WHERE provider_key=? AND rang>0");
    }

    public static final RequetesBrut INSTANCE = new RequetesBrut();

    private RequetesBrut() {
    }
}
