/*
 * Holds the history of the guide database schema as a fixed, numbered list of migrations and a
 * list of tables to drop for a reset. Both lists are built once, during static initialization,
 * through the single INSTANCE. Each Migration carries an ordered list of Etape steps: either a raw
 * SQL statement built through sql(), or a column addition described by table, column and
 * definition. Nothing here executes these steps; callers get them through aExecuter, which filters
 * by a known version so that only newer migrations come back, in list order. suppressions turns
 * the reset list into DROP statements, one per listed object.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.EmptyList;

/**
 * Le guide des modifications de la base du repère : les migrations du schéma,
 * dans l'ordre de leurs numéros, et les objets à supprimer pour remettre le
 * guide à zéro.
 *
 * <p>{@code aExecuter(version)} rend les migrations de numéro strictement
 * supérieur à la version donnée, dans l'ordre. La version courante est le
 * numéro de la dernière migration.
 *
 * <p>{@link Etape.Sql} : du SQL brut. {@link Etape.AjouterColonne} : une
 * colonne à ajouter à une table.
 */
public final class MigrationsGuide {

    /**
     * Name of the version table. No migration in TOUTES creates it or writes to it. Its only use
     * here is as the last entry of the reset list, so a reset drops it after every guide table.
     */
    public static final String TABLE_VERSION = "epg_schema";

    /**
     * Must stay declared above TOUTES. Static fields are initialized in textual order, and TOUTES
     * calls INSTANCE.sql while it is being built. If this line moved below it, INSTANCE would
     * still be null at that moment and class initialization would fail with a
     * NullPointerException.
     */
    public static final MigrationsGuide INSTANCE = new MigrationsGuide();

    /**
     * Private, so INSTANCE is the only object. The class keeps no per-instance state; the object
     * exists only as the receiver for sql().
     */
    private MigrationsGuide() {
    }

    /**
     * Every Sql step in TOUTES is built here, so the stored text is whatever StringsKt.trimIndent returns for the
     * literal, not necessarily the literal as written. A step built directly with new Etape.Sql
     * skips that call.
     */
    private Etape.Sql sql(String texte) {
        return new Etape.Sql(StringsKt.trimIndent(texte));
    }

    /** Ce qu'une migration fait à la base. */
    public abstract static sealed class Etape {
        /** Du SQL brut : crée, copie, jette, recrée. */
        public static final class Sql extends Etape {
            /**
             * Holds one statement per step. Migration 1, for instance, is seven Sql steps, each a
             * single CREATE TABLE or CREATE INDEX.
             */
            private final String texte;

            /**
             * Accepts any string without checks. Etape is sealed and declares no permits clause,
             * so Sql and AjouterColonne, the two subclasses in this file, are the only kinds of
             * step callers can receive.
             */
            public Sql(String texte) {
                super();
                this.texte = texte;
            }

            public String getTexte() {
                return texte;
            }
        }

        /** Une colonne à ajouter à une table. */
        public static final class AjouterColonne extends Etape {
            /**
             * Every table named in an AjouterColonne in TOUTES is created by an earlier step. For
             * example, migration 15 adds image to epg_brut, which migration 11 creates, and
             * migration 2 adds genre to tables from migration 1.
             */
            private final String table;
            private final String colonne;
            /**
             * The type and constraint text given for the new column, such as TEXT for genre or
             * INTEGER NOT NULL DEFAULT 0 for has_grid.
             */
            private final String definition;

            /**
             * Migration 6 builds one of these for provider_channel_map.has_grid right after a
             * CREATE TABLE IF NOT EXISTS that already declares has_grid. On a base where that
             * CREATE made the table, the column this step names is already present when it runs.
             */
            public AjouterColonne(String table, String colonne, String definition) {
                super();
                this.table = table;
                this.colonne = colonne;
                this.definition = definition;
            }

            public String getTable() {
                return table;
            }

            public String getColonne() {
                return colonne;
            }

            public String getDefinition() {
                return definition;
            }
        }
    }

    /**
     * One numbered schema change. Its numero is the only field that aExecuter and
     * getVERSION_COURANTE read; nom only labels it.
     */
    public static final class Migration {
        /**
         * Numbers in TOUTES run from 1 to 15 with no gap or repeat, written in ascending order.
         * aExecuter relies on that order because it filters without sorting, so a new migration
         * belongs at the end with the next number.
         */
        private final int numero;
        /**
         * Label only: no method in this class reads it. The texts mix spaces and underscores, so
         * it cannot serve as a key.
         */
        private final String nom;
        /**
         * Steps in the order they must run. Migration 6 drops epg_guide_vue before its CREATE
         * VIEW, which has no IF NOT EXISTS, so running that migration on a base that already has
         * the view does not fail. Migration 8 drops the view before the tables it selects from.
         */
        private final List<Etape> etapes;

        /**
         * Keeps the caller's list object after an unchecked cast, with no copy. This works because
         * generic types are erased. It means the steps returned by getEtapes are exactly that
         * list, in the order it was given.
         */
        public Migration(int numero, String nom, List<? extends Etape> etapes) {
            this.nom = nom;
            this.etapes = (List<Etape>) etapes;
            this.numero = numero;
        }

        public int getNumero() {
            return numero;
        }

        public String getNom() {
            return nom;
        }

        public List<Etape> getEtapes() {
            return etapes;
        }
    }

    /** Un objet du guide qu'on sait remettre à zéro. */
    public static final class Objet {
        /**
         * The SQL object kind placed right after DROP in suppressions. Every entry in the reset
         * list uses TABLE.
         */
        private final String genre;
        /**
         * Concatenated unquoted into the DROP statement. Only the constant table names listed in
         * this class reach it.
         */
        private final String nom;

        public Objet(String genre, String nom) {
            this.genre = genre;
            this.nom = nom;
        }

        public String getGenre() {
            return genre;
        }

        public String getNom() {
            return nom;
        }
    }

    /** Les migrations dans l'ordre, jusqu'à la version courante. */
    private static final List<Migration> TOUTES =
            ArrayUtils.listOf(
                    new Migration(
                            1,
                            "tables de base du guide",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_meta (
                                                provider_key TEXT NOT NULL,
                                                source_key TEXT NOT NULL,
                                                generation INTEGER NOT NULL,
                                                saved_at INTEGER NOT NULL,
                                                PRIMARY KEY(provider_key, source_key)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_program (
                                                provider_key TEXT NOT NULL,
                                                source_key TEXT NOT NULL,
                                                generation INTEGER NOT NULL,
                                                channel_id TEXT NOT NULL,
                                                start_ms INTEGER NOT NULL,
                                                stop_ms INTEGER NOT NULL,
                                                title TEXT NOT NULL,
                                                description TEXT NOT NULL DEFAULT '',
                                                PRIMARY KEY(provider_key, source_key, generation, channel_id, start_ms, stop_ms, title)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_program_window ON epg_program(provider_key, source_key, generation, channel_id, start_ms, stop_ms)"),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_sync_status (
                                                provider_key TEXT NOT NULL,
                                                source_key TEXT NOT NULL,
                                                state TEXT NOT NULL,
                                                detail TEXT NOT NULL DEFAULT '',
                                                program_count INTEGER NOT NULL DEFAULT 0,
                                                matched_channel_count INTEGER NOT NULL DEFAULT 0,
                                                saved_at INTEGER NOT NULL,
                                                PRIMARY KEY(provider_key, source_key)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_guide (
                                                provider_key TEXT NOT NULL,
                                                stream_id TEXT NOT NULL,
                                                start_ms INTEGER NOT NULL,
                                                stop_ms INTEGER NOT NULL,
                                                title TEXT NOT NULL,
                                                description TEXT NOT NULL DEFAULT '',
                                                source_key TEXT NOT NULL,
                                                updated_at INTEGER NOT NULL,
                                                PRIMARY KEY(provider_key, stream_id, start_ms, stop_ms)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_guide_current ON epg_guide(provider_key, stream_id, start_ms, stop_ms)"),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_guide_source ON epg_guide(provider_key, source_key, updated_at)"))),
                    new Migration(
                            2,
                            "colonne des genres",
                            ArrayUtils.listOf(
                                    new Etape.AjouterColonne(
                                            "epg_program",
                                            "genre",
                                            "TEXT"),
                                    new Etape.AjouterColonne("epg_guide", "genre", "TEXT"))),
                    new Migration(
                            3,
                            "index du programme en cours",
                            ArrayUtils.listOf(
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_guide_start ON epg_guide(provider_key, start_ms)"))),
                    new Migration(
                            4,
                            "anciennes tables retirées",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_cache"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_channel_map"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_channel_link"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_provider_program"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_short_program"),
                                    INSTANCE.sql(
                                            "DELETE FROM epg_guide WHERE source_key IN ('LOCAL_PLACEHOLDER_1083', 'PROVIDER_SHORT_CENTRAL_1084')"))),
                    new Migration(
                            5,
                            "ancien rattachement manuel retiré",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_manual_link"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_guide_channel"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_guide_now"))),
                    new Migration(
                            6,
                            "guide_global_et_vue",
                            ArrayUtils.listOf(
                                    INSTANCE.sql(
                                            "CREATE TABLE IF NOT EXISTS global_channel(id TEXT PRIMARY KEY, canonical_name TEXT, country TEXT, members INTEGER NOT NULL DEFAULT 1)"),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS provider_channel_map(
                                                provider_key TEXT NOT NULL, stream_id TEXT NOT NULL, global_id TEXT NOT NULL, method TEXT NOT NULL,
                                                confidence REAL NOT NULL, locked INTEGER NOT NULL DEFAULT 0, has_grid INTEGER NOT NULL DEFAULT 0,
                                                PRIMARY KEY(provider_key, stream_id)
                                            ) WITHOUT ROWID
                                        """),
                                    new Etape.AjouterColonne(
                                            "provider_channel_map",
                                            "has_grid",
                                            "INTEGER NOT NULL DEFAULT 0"),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_pcm_global ON provider_channel_map(global_id)"),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_source_score(
                                                provider_key TEXT PRIMARY KEY, score REAL NOT NULL, channels INTEGER NOT NULL, channels_with_programs INTEGER NOT NULL,
                                                programs INTEGER NOT NULL, programs_with_description INTEGER NOT NULL, computed_at INTEGER NOT NULL
                                            )
                                        """),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_global(
                                                global_id TEXT NOT NULL, start_ms INTEGER NOT NULL, stop_ms INTEGER NOT NULL, title TEXT NOT NULL,
                                                description TEXT NOT NULL DEFAULT '', source_key TEXT NOT NULL, genre TEXT, updated_at INTEGER NOT NULL,
                                                PRIMARY KEY(global_id, start_ms, stop_ms)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql("DROP VIEW IF EXISTS epg_guide_vue"),
                                    INSTANCE.sql("""
                                            CREATE VIEW epg_guide_vue AS
                                            SELECT m.provider_key AS provider_key, m.stream_id AS stream_id, g.start_ms AS start_ms, g.stop_ms AS stop_ms, g.title AS title, g.description AS description,
                                                g.source_key AS source_key, g.updated_at AS updated_at, g.genre AS genre
                                            FROM provider_channel_map m JOIN epg_global g ON g.global_id=m.global_id WHERE m.has_grid=1
                                            UNION ALL
                                            SELECT e.provider_key, e.stream_id, e.start_ms, e.stop_ms, e.title, e.description, e.source_key, e.updated_at, e.genre FROM epg_guide e
                                            WHERE NOT EXISTS (SELECT 1 FROM provider_channel_map m2 WHERE m2.provider_key=e.provider_key AND m2.stream_id=e.stream_id AND m2.has_grid=1)
                                        """))),
                    new Migration(
                            7,
                            "liens_xmltv",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_xml_map (
                                                provider_key TEXT NOT NULL, source_key TEXT NOT NULL, generation INTEGER NOT NULL,
                                                epg_key TEXT NOT NULL, xml_channel TEXT NOT NULL,
                                                PRIMARY KEY(provider_key, source_key, generation, epg_key, xml_channel)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_xml_map_xml ON epg_xml_map(provider_key, source_key, generation, xml_channel)"))),
                    new Migration(
                            8,
                            "grille_globale_retiree",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("DROP VIEW IF EXISTS epg_guide_vue"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_global"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS provider_channel_map"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS global_channel"),
                                    INSTANCE.sql("DROP TABLE IF EXISTS epg_source_score"),
                                    INSTANCE.sql("DELETE FROM epg_guide WHERE source_key IN ('commun', 'global')"))),
                    new Migration(
                            9,
                            "guide rangé une fois par chaîne",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_guide_chaine (
                                                provider_key TEXT NOT NULL,
                                                stream_id TEXT NOT NULL,
                                                cle TEXT NOT NULL,
                                                PRIMARY KEY(provider_key, stream_id)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_guide_chaine_cle ON epg_guide_chaine(provider_key, cle)"),
                                    INSTANCE.sql(
                                            "INSERT OR IGNORE INTO epg_guide_chaine(provider_key, stream_id, cle) SELECT DISTINCT provider_key, stream_id, stream_id FROM epg_guide"),
                                    INSTANCE.sql("DROP INDEX IF EXISTS idx_epg_guide_current"),
                                    INSTANCE.sql("DROP INDEX IF EXISTS idx_epg_guide_source"),
                                    INSTANCE.sql("DROP INDEX IF EXISTS idx_epg_program_window"))),
                    new Migration(
                            10,
                            "guide en une table",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_prog (
                                              provider_key TEXT NOT NULL,
                                              cle          TEXT NOT NULL,
                                              start_ms     INTEGER NOT NULL,
                                              stop_ms      INTEGER NOT NULL,
                                              rang         INTEGER NOT NULL,
                                              source_key   TEXT NOT NULL,
                                              title        TEXT NOT NULL,
                                              description  TEXT NOT NULL DEFAULT '',
                                              genre        TEXT,
                                              PRIMARY KEY (provider_key, cle, start_ms)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_prog_debut ON epg_prog(provider_key, start_ms)"))),
                    new Migration(
                            11,
                            "guide brut et liens",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_brut (
                                              provider_key TEXT NOT NULL,
                                              source_key   TEXT NOT NULL,
                                              canal        TEXT NOT NULL,
                                              start_ms     INTEGER NOT NULL,
                                              stop_ms      INTEGER NOT NULL,
                                              title        TEXT NOT NULL,
                                              description  TEXT NOT NULL DEFAULT '',
                                              genre        TEXT,
                                              PRIMARY KEY (provider_key, source_key, canal, start_ms)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_lien (
                                              provider_key TEXT NOT NULL,
                                              stream_id    TEXT NOT NULL,
                                              rang         INTEGER NOT NULL,
                                              brut         TEXT NOT NULL,
                                              source_key   TEXT NOT NULL,
                                              canal        TEXT NOT NULL,
                                              PRIMARY KEY (provider_key, stream_id, rang, brut, source_key, canal)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_lien_source ON epg_lien(provider_key, source_key)"))),
                    // un numéro réservé, rien à faire
                    new Migration(12, "numéro réservé, rien à faire", EmptyList.INSTANCE),
                    // idem
                    new Migration(13, "numéro réservé, rien à faire", EmptyList.INSTANCE),
                    new Migration(
                            14,
                            "anciennes tables du guide remises",
                            ArrayUtils.listOf(
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_program (
                                                provider_key TEXT NOT NULL,
                                                source_key TEXT NOT NULL,
                                                generation INTEGER NOT NULL,
                                                channel_id TEXT NOT NULL,
                                                start_ms INTEGER NOT NULL,
                                                stop_ms INTEGER NOT NULL,
                                                title TEXT NOT NULL,
                                                description TEXT NOT NULL DEFAULT '',
                                                genre TEXT,
                                                PRIMARY KEY(provider_key, source_key, generation, channel_id, start_ms, stop_ms, title)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_guide (
                                                provider_key TEXT NOT NULL,
                                                stream_id TEXT NOT NULL,
                                                start_ms INTEGER NOT NULL,
                                                stop_ms INTEGER NOT NULL,
                                                title TEXT NOT NULL,
                                                description TEXT NOT NULL DEFAULT '',
                                                source_key TEXT NOT NULL,
                                                updated_at INTEGER NOT NULL,
                                                genre TEXT,
                                                PRIMARY KEY(provider_key, stream_id, start_ms, stop_ms)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_guide_start ON epg_guide(provider_key, start_ms)"),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_xml_map (
                                                provider_key TEXT NOT NULL, source_key TEXT NOT NULL, generation INTEGER NOT NULL,
                                                epg_key TEXT NOT NULL, xml_channel TEXT NOT NULL,
                                                PRIMARY KEY(provider_key, source_key, generation, epg_key, xml_channel)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_xml_map_xml ON epg_xml_map(provider_key, source_key, generation, xml_channel)"),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_guide_chaine (
                                                provider_key TEXT NOT NULL,
                                                stream_id TEXT NOT NULL,
                                                cle TEXT NOT NULL,
                                                PRIMARY KEY(provider_key, stream_id)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_guide_chaine_cle ON epg_guide_chaine(provider_key, cle)"),
                                    INSTANCE.sql("""
                                            CREATE TABLE IF NOT EXISTS epg_prog (
                                              provider_key TEXT NOT NULL,
                                              cle          TEXT NOT NULL,
                                              start_ms     INTEGER NOT NULL,
                                              stop_ms      INTEGER NOT NULL,
                                              rang         INTEGER NOT NULL,
                                              source_key   TEXT NOT NULL,
                                              title        TEXT NOT NULL,
                                              description  TEXT NOT NULL DEFAULT '',
                                              genre        TEXT,
                                              PRIMARY KEY (provider_key, cle, start_ms)
                                            ) WITHOUT ROWID
                                        """),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_prog_debut ON epg_prog(provider_key, start_ms)"),
                                    INSTANCE.sql(
                                            "CREATE INDEX IF NOT EXISTS idx_epg_lien_source ON epg_lien(provider_key, source_key)"))),
                    new Migration(
                            15,
                            "image des émissions",
                            ArrayUtils.listOf(
                                    new Etape.AjouterColonne(
                                            "epg_brut",
                                            "image",
                                            "TEXT"))));

    /**
     * Les tables du guide, dans l'ordre des suppressions pour remettre la base
     * à zéro ; la table de version en dernier.
     */
    private static final List<Objet> OBJETS_A_REMETTRE_A_ZERO =
            ArrayUtils.listOf(
                    new Objet("TABLE", "epg_program"),
                    new Objet("TABLE", "epg_meta"),
                    new Objet("TABLE", "epg_sync_status"),
                    new Objet("TABLE", "epg_guide"),
                    new Objet("TABLE", "epg_xml_map"),
                    new Objet("TABLE", "epg_guide_chaine"),
                    new Objet("TABLE", "epg_prog"),
                    new Objet("TABLE", "epg_brut"),
                    new Objet("TABLE", "epg_lien"),
                    new Objet("TABLE", TABLE_VERSION));

    /**
     * Les migrations de numéro strictement supérieur à {@code
     * versionConnue}, dans l'ordre.
     */
    public List<Migration> aExecuter(int versionConnue) {
        // Walks TOUTES in its stored order and keeps each migration whose numero is strictly
        // greater than versionConnue. For example, versionConnue 11 gives migrations 12, 13, 14
        // and 15 in that order. A value of 15 or more gives an empty list, and 0 or any negative
        // value gives all fifteen.
        Iterable iterable = TOUTES;
        // A new list on each call, so a caller may change the result without touching TOUTES.
        ArrayList list = new ArrayList();
        // Raw Iterable with casts, so any element type passes at compile time. The cast on the
        // next line needs TOUTES to hold only Migration objects, which it does as written.
        for (Object element : (Iterable<Object>) iterable) {
            Object e = element;
            // The strict comparison leaves out the migration whose number equals the known
            // version. A base already at version 9, for example, does not rerun migration 9's
            // INSERT into epg_guide_chaine.
            if (((Migration) e).getNumero() > versionConnue) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Besides the version table, lists every table that migration 14 recreates, plus epg_meta,
     * epg_sync_status, epg_brut and epg_lien. Indexes are not listed because SQLite drops a
     * table's indexes with the table. No view is listed.
     */
    public List<Objet> getOBJETS_A_REMETTRE_A_ZERO() {
        // Returns the shared static list itself, not a copy.
        return OBJETS_A_REMETTRE_A_ZERO;
    }

    /**
     * Later migrations depend on earlier ones, so a new base must run the list from the start.
     * Migration 14 recreates, with IF NOT EXISTS, the tables and indexes of earlier migrations,
     * but its last step indexes epg_lien, which only migration 11 creates. Migration 9 copies
     * distinct provider_key and stream_id pairs from epg_guide into epg_guide_chaine, using
     * stream_id as cle, with INSERT OR IGNORE skipping pairs already there.
     */
    public List<Migration> getTOUTES() {
        // The same list that aExecuter filters; callers that iterate it see all fifteen
        // migrations, including 12 and 13, whose steps are EmptyList.INSTANCE.
        return TOUTES;
    }

    /** La version que la base atteint après application de toutes les migrations. */
    public int getVERSION_COURANTE() {
        // Returns the numero of the Migration that CollectionUtils.last gives for TOUTES. A base that stores this
        // number as its version then gets from aExecuter only migrations numbered above it.
        return CollectionUtils.last(TOUTES).getNumero();
    }

    /** Les instructions SQL pour remettre le guide à zéro. */
    public List<String> suppressions() {
        // Builds one statement per Objet and keeps the list order, so the reset drops epg_program
        // first and the version table last.
        Iterable iterable = OBJETS_A_REMETTRE_A_ZERO;
        // IterableUtils.collectionSizeOrDefault(iterable, 10) only sets the starting capacity of the ArrayList; the contents come
        // from the loop below.
        ArrayList<String> out = new ArrayList<>(IterableUtils.collectionSizeOrDefault(iterable, 10));
        for (Objet objet : (Iterable<Objet>) iterable) {
            // For the first entry this yields DROP TABLE IF EXISTS epg_program. IF EXISTS lets the
            // reset run on a base that never reached the migration creating a table, such as a
            // base below version 11, which has no epg_brut or epg_lien.
            out.add("DROP " + objet.getGenre() + " IF EXISTS " + objet.getNom());
        }
        // Ten statements, in a new list on each call.
        return out;
    }
}
