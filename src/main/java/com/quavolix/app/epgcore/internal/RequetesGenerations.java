/*
 * Holds the two SQL statements used to track generations of a source's channel values: read a
 * provider's own current canal, then push a new prefix onto links from other providers that depend
 * on it.
 */
package com.quavolix.app.epgcore.internal;

/**
 * Les deux requêtes du suivi de générations : lire le canal courant d'une
 * source et y greffer le nouveau préfixe (délimité par char(31)) sur les liens
 * qui en dépendent.
 */
public final class RequetesGenerations {
    public static final String COURANTE =
            "SELECT canal FROM epg_lien WHERE provider_key=? AND source_key=? AND brut=provider_key LIMIT 1";

    /**
     * Parameters: new prefix, brut, source. For canal "\x1Fg1\x1Fabc", substr from position 2
     * finds the second char(31) at relative 3, and 3+2 gives position 5, so "abc" is kept and the
     * new prefix is prepended. A canal with no leading char(31) is kept whole.
     */
    public static final String SUIVRE =
            "UPDATE OR REPLACE epg_lien SET canal=? || (CASE WHEN substr(canal,1,1)=char(31) THEN substr(canal,instr(substr(canal,2),char(31))+2) ELSE canal END) WHERE brut=? AND source_key=? AND provider_key<>brut";

    public static final RequetesGenerations INSTANCE = new RequetesGenerations();

    private RequetesGenerations() {
    }
}
