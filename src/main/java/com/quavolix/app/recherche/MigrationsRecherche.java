/*
 * Holds the SQL for the search schema. recherche_lignes keeps one row per provider, kind and
 * external id, and an external-content FTS4 table indexes its titre, acteurs and annee, kept in
 * step by triggers. Other triggers on movies, series and media_actors queue changed items in
 * recherche_a_refaire, unless recherche_etat marks a bulk update for that provider. CREER must run
 * in list order, and the movies, series and media_actors tables must already exist for its last
 * triggers to be created.
 */
package com.quavolix.app.recherche;

import java.util.List;

import unnamed.ArrayUtils;

// Le schema SQL de la recherche : tables, index plein texte FTS4 et
// declencheurs qui le tiennent a jour.
public final class MigrationsRecherche {
    public static final String A_REFAIRE = "recherche_a_refaire";
    /**
     * Starts a bulk update: maj=1 silences the queuing triggers for this provider, pret drops to 0
     * and changements is bumped.
     */
    public static final String DEBUT_MAJ = "UPDATE recherche_etat SET pret=0, maj=1, changements=changements+1 WHERE provider_key=?";
    public static final String ETAT = "recherche_etat";
    /**
     * OR IGNORE leaves an existing state row untouched, so this can run every time.
     */
    public static final String ETAT_CREER = "INSERT OR IGNORE INTO recherche_etat(provider_key, pret, maj, changements, titres) VALUES(?, 0, 0, 0, 0)";
    /**
     * Ends the bulk update: the queuing triggers fire again, while pret stays 0.
     */
    public static final String FIN_MAJ = "UPDATE recherche_etat SET pret=0, maj=0, changements=changements+1 WHERE provider_key=?";
    public static final String FTS = "recherche_fts";

    public static final MigrationsRecherche INSTANCE = new MigrationsRecherche();
    public static final String LIGNES = "recherche_lignes";
    /**
     * Drop statements for the search_* tables, kept apart from CREER.
     */
    public static final List<String> ANCIENNES = ArrayUtils.listOf(new String[]{"DROP TABLE IF EXISTS search_fts", "DROP TABLE IF EXISTS search_meta", "DROP TABLE IF EXISTS search_actor"});
    /**
     * The BEFORE triggers remove the old docid and the AFTER triggers insert the new values, so
     * each update or delete of a row first clears its old FTS entry. Queuing conditions use IS
     * NOT, so changes to or from NULL count, and a provider without a state row still queues.
     * INSERT OR REPLACE on the unique key keeps one queued entry per item, giving it a fresh no.
     */
    public static final List<String> CREER = ArrayUtils.listOf(new String[]{"CREATE TABLE IF NOT EXISTS recherche_lignes (id INTEGER PRIMARY KEY, provider_key TEXT NOT NULL, kind TEXT NOT NULL, external_id TEXT NOT NULL, titre TEXT NOT NULL, acteurs TEXT NOT NULL, annee TEXT NOT NULL, UNIQUE(provider_key, kind, external_id))", "CREATE VIRTUAL TABLE IF NOT EXISTS recherche_fts USING fts4(content=\"recherche_lignes\", titre, acteurs, annee, tokenize=simple)", "CREATE TRIGGER IF NOT EXISTS recherche_lignes_ai AFTER INSERT ON recherche_lignes BEGIN INSERT INTO recherche_fts(docid, titre, acteurs, annee) VALUES(new.id, new.titre, new.acteurs, new.annee); END", "CREATE TRIGGER IF NOT EXISTS recherche_lignes_bu BEFORE UPDATE ON recherche_lignes BEGIN DELETE FROM recherche_fts WHERE docid=old.id; END", "CREATE TRIGGER IF NOT EXISTS recherche_lignes_au AFTER UPDATE ON recherche_lignes BEGIN INSERT INTO recherche_fts(docid, titre, acteurs, annee) VALUES(new.id, new.titre, new.acteurs, new.annee); END", "CREATE TRIGGER IF NOT EXISTS recherche_lignes_bd BEFORE DELETE ON recherche_lignes BEGIN DELETE FROM recherche_fts WHERE docid=old.id; END", "CREATE TABLE IF NOT EXISTS recherche_a_refaire (no INTEGER PRIMARY KEY, provider_key TEXT NOT NULL, kind TEXT NOT NULL, external_id TEXT NOT NULL, UNIQUE(provider_key, kind, external_id))", "CREATE TABLE IF NOT EXISTS recherche_etat (provider_key TEXT NOT NULL PRIMARY KEY, pret INTEGER NOT NULL DEFAULT 0, maj INTEGER NOT NULL DEFAULT 0, changements INTEGER NOT NULL DEFAULT 0, titres INTEGER NOT NULL DEFAULT 0) WITHOUT ROWID", "CREATE TRIGGER IF NOT EXISTS recherche_maj_movies AFTER UPDATE OF name, year, cast_names ON movies WHEN (old.name IS NOT new.name OR old.year IS NOT new.year OR old.cast_names IS NOT new.cast_names) AND (SELECT maj FROM recherche_etat WHERE provider_key=new.provider_key) IS NOT 1 BEGIN INSERT OR REPLACE INTO recherche_a_refaire(provider_key, kind, external_id) VALUES(new.provider_key, 'MOVIE', new.external_id); END", "CREATE TRIGGER IF NOT EXISTS recherche_maj_series AFTER UPDATE OF name, year, cast_names ON series WHEN (old.name IS NOT new.name OR old.year IS NOT new.year OR old.cast_names IS NOT new.cast_names) AND (SELECT maj FROM recherche_etat WHERE provider_key=new.provider_key) IS NOT 1 BEGIN INSERT OR REPLACE INTO recherche_a_refaire(provider_key, kind, external_id) VALUES(new.provider_key, 'SERIES', new.external_id); END", "CREATE TRIGGER IF NOT EXISTS recherche_acteur_relie AFTER INSERT ON media_actors WHEN new.media_kind IN ('MOVIE','SERIES') AND (SELECT maj FROM recherche_etat WHERE provider_key=new.provider_key) IS NOT 1 BEGIN INSERT OR REPLACE INTO recherche_a_refaire(provider_key, kind, external_id) VALUES(new.provider_key, new.media_kind, new.media_id); END"});

    private MigrationsRecherche() {
    }

    public final List<String> getANCIENNES() {
        return ANCIENNES;
    }

    public final List<String> getCREER() {
        return CREER;
    }
}
