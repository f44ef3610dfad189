/*
 * Holds the SQL text used to store guide programmes per provider: epg_prog rows are grouped under
 * a key cle, and epg_guide_chaine links each stream_id of a provider to one such key, so several
 * channels can share one set of programmes. EFFACER_SI_ORPHELINE deletes a key's programmes only
 * when no link row still names that key, so it has an effect only after DELIER or RELIER has moved
 * the channel away from it. EFFACER_SI_ORPHELINE binds provider_key and cle twice, four parameters
 * in all, while CLES_ORPHELINES and CHAINES_DISPARUES bind provider_key twice. CHAINES_DISPARUES
 * matches stream_id against channels.external_id.
 */
package com.quavolix.app.epgcore.internal;

/** Les requêtes du rangement, écrites en dur. */
public final class RequetesRangement {

    /** Ajouter ou remplacer un programme. */
    public static final String AJOUTER =
        "INSERT OR REPLACE INTO epg_prog(provider_key,cle,start_ms,stop_ms,title," +
                "description,source_key,rang,genre) VALUES(?,?,?,?,?,?,?,?,?)";

    /** La clé déjà rangée pour cette chaîne, s'il y en a une. */
    public static final String CLE_DE =
        "SELECT cle FROM epg_guide_chaine WHERE provider_key=? AND stream_id=?";

    /** Effacer la somme si plus aucune chaîne ne la pointe. */
    public static final String EFFACER_SI_ORPHELINE =
        "DELETE FROM epg_prog WHERE provider_key=? AND cle=? AND " +
                "NOT EXISTS (SELECT 1 FROM epg_guide_chaine WHERE provider_key=? AND cle=?)";

    /** Effacer la somme sans condition. */
    public static final String EFFACER_CLE =
        "DELETE FROM epg_prog WHERE provider_key=? AND cle=?";

    /** Le lien entre une chaîne et sa somme. */
    public static final String RELIER =
        "INSERT OR REPLACE INTO epg_guide_chaine(provider_key,stream_id,cle) VALUES(?,?,?)";

    /** Détacher une chaîne de sa somme. */
    public static final String DELIER =
        "DELETE FROM epg_guide_chaine WHERE provider_key=? AND stream_id=?";

    /** Effacer les sommes qu'aucune chaîne ne pointe plus. */
    public static final String CLES_ORPHELINES =
        "DELETE FROM epg_prog WHERE provider_key=? AND cle NOT IN " +
                "(SELECT cle FROM epg_guide_chaine WHERE provider_key=?)";

    /** Effacer les liens des chaînes disparues du fournisseur. */
    public static final String CHAINES_DISPARUES =
        "DELETE FROM epg_guide_chaine WHERE provider_key=? AND stream_id NOT IN " +
                "(SELECT external_id FROM channels WHERE provider_key=?)";

    /**
     * The class holds only static constants, so this instance carries no state.
     */
    public static final RequetesRangement INSTANCE = new RequetesRangement();

    private RequetesRangement() {}
}
