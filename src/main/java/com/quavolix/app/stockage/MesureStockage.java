/*
 * Measures how much storage the application takes and returns it as a Resultat with two tables and
 * a few figures. mesurer is the only entry point. It reports three progress steps and sizes the
 * database file and its journals. It then sizes the files, cache and no-backup directories and any
 * other folder in the app data directory, then reads free-page and per-table figures from the app
 * database. If dbstat cannot be read, table byte sizes are replaced by row counts. The helpers all
 * return lists of TableauStockage.Ligne, using taille as the shared recursive sizer and nombre as
 * the shared entry counter.
 */
package com.quavolix.app.stockage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.quavolix.app.data.AppDatabase;
import com.quavolix.app.epgcore.internal.EpgSchema;
import com.quavolix.app.epgcore.internal.EpgStore;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

/**
 * Calcule, fichier par fichier, ce qui occupe de la place.
 *
 * <p>Pour les fichiers, le chiffre n'est rien d'autre que leur taille sur le disque.
 */
public final class MesureStockage {
    /**
     * Database name passed to getDatabasePath; the -wal and -shm journals are found by appending
     * to the resulting path.
     */
    public static final String BASE = "quavolix.db";
    public static final String DOSSIER_PHOTOS = "quavolix-remote-images-v1";
    /**
     * Total handed to every progress call; it must stay equal to the number of progression.invoke
     * calls in mesurer, which pass 1, 2 and 3.
     */
    public static final int ETAPES = 3;
    public static final String FICHES_EN_ATTENTE = "pending_sheets.gz";
    public static final String PREFIXE_LISTES = "quavolix-list-";
    public static final String PREFIXE_TAMPON_REPLAY = "replay_tampon_";
    public static final String RAPPORTS = "rapports.json";
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }

    /**
     * Immutable result of one measurement. The tables list holds sizes in bytes when
     * tablesEnOctets is true, otherwise rows with size -1 and a row-count text.
     */
    public static final class Resultat {
        private final TableauStockage.Tableau parties;
        private final TableauStockage.Tableau tables;
        /** Vrai si les tables sont mesurées en octets ; sinon le tableau compte des lignes. */
        private final boolean tablesEnOctets;
        private final long libreDansBase;
        /**
         * This value and the next two come unchanged from EpgSchema.EtatRangement.getDernier,
         * getAvant and getApres.
         */
        private final long dernierRangement;
        private final long rangementAvant;
        private final long rangementApres;
        /**
         * Row for the backups kept in the public Documents folder; null when that folder cannot be
         * listed.
         */
        private final TableauStockage.Ligne horsAppli;

        public Resultat(TableauStockage.Tableau parties, TableauStockage.Tableau tables,
                        boolean tablesEnOctets, long libreDansBase, long dernierRangement,
                        long rangementAvant, long rangementApres,
                        TableauStockage.Ligne horsAppli) {
            this.parties = parties;
            this.tables = tables;
            this.tablesEnOctets = tablesEnOctets;
            this.libreDansBase = libreDansBase;
            this.dernierRangement = dernierRangement;
            this.rangementAvant = rangementAvant;
            this.rangementApres = rangementApres;
            this.horsAppli = horsAppli;
        }

        public final long getDernierRangement() {
            return dernierRangement;
        }

        public final TableauStockage.Ligne getHorsAppli() {
            return horsAppli;
        }

        public final long getLibreDansBase() {
            return libreDansBase;
        }

        public final TableauStockage.Tableau getParties() {
            return parties;
        }

        public final long getRangementApres() {
            return rangementApres;
        }

        public final long getRangementAvant() {
            return rangementAvant;
        }

        public final TableauStockage.Tableau getTables() {
            return tables;
        }

        public final boolean getTablesEnOctets() {
            return tablesEnOctets;
        }
    }

    private final Context app;

    public MesureStockage(Context context) {
        // Only the application context is kept, so a short-lived context passed in is not
        // retained.
        this.app = context.getApplicationContext();
    }

    /**
     * Runs on the calling thread and does blocking file and database reads. getCanonicalPath can
     * throw IOException, which leaves this method without a result.
     */
    public Resultat mesurer(Function3 progression) throws IOException {
        List<TableauStockage.Ligne> regroupements = new ArrayList<>();

        progression.invoke(1, ETAPES, Tr.INSTANCE.t("Fichiers"));
        // length() returns 0 for a missing file, so a database not yet created shows as a 0-byte
        // row rather than failing.
        File base = app.getDatabasePath(BASE);
        regroupements.add(new TableauStockage.Ligne(
                Tr.INSTANCE.t("Base de l’appli"), base.length(), null));

        // The journals are always listed, even when absent, in which case they show 0 bytes.
        regroupements.add(new TableauStockage.Ligne(Tr.INSTANCE.t("Journal de la base (-wal)"),
                new File(base.getPath() + "-wal").length(), null));
        regroupements.add(new TableauStockage.Ligne(Tr.INSTANCE.t("Journal de la base (-shm)"),
                new File(base.getPath() + "-shm").length(), null));

        // Les fichiers annexes de la base : on les compte, on n'en devine pas l'usage
        File dossierBase = base.getParentFile();
        // Any other file in the database directory gets its own row. The main file and its -wal,
        // -shm and -journal companions are skipped because they are already counted or have no row
        // of their own.
        if (dossierBase != null) {
            File[] annexes = dossierBase.listFiles();
            if (annexes != null) {
                for (File f : annexes) {
                    if (!f.getName().equals(BASE) && !f.getName().equals("quavolix.db-wal")
                            && !f.getName().equals("quavolix.db-shm") && !f.getName().equals("quavolix.db-journal")) {
                        regroupements.add(new TableauStockage.Ligne(
                                Tr.INSTANCE.f("Autre base : %1$s", f.getName()), taille(f), null));
                    }
                }
            }
        }

        // Le dossier des fichiers, puis le cache
        regroupements.addAll(fichiersDe(app.getFilesDir()));
        regroupements.addAll(cacheDe(app.getCacheDir()));

        regroupements.add(new TableauStockage.Ligne(Tr.INSTANCE.t("Fichiers sans sauvegarde"),
                taille(app.getNoBackupFilesDir()), null));

        // Les autres dossiers de l'appli, non comptés plus haut ; les dossiers déjà comptés
        // sont reconnus par leur chemin canonique.
        Set<String> connus = new HashSet<>();
        // Canonical paths of the directories already measured above, so the scan of the app data
        // directory below does not count them twice.
        for (File f : new File[]{app.getFilesDir(), app.getCacheDir(), app.getNoBackupFilesDir(),
                base.getParentFile()}) {
            // The null check only covers the database directory's parent, which may be null; the
            // other three getters are used as they are.
            String chemin = f != null ? f.getCanonicalPath() : null;
            if (chemin != null) {
                connus.add(chemin);
            }
        }
        // The parent of the files directory is the app data directory. Each entry not already
        // measured becomes its own row, except code_cache and lib, which are left out.
        File dossierAppli = app.getFilesDir().getParentFile();
        if (dossierAppli != null) {
            File[] entrees = dossierAppli.listFiles();
            if (entrees != null) {
                for (File f : entrees) {
                    // The comparison uses canonical paths, so an entry reached through a link to a
                    // counted directory is still recognized.
                    if (!connus.contains(f.getCanonicalPath()) && !f.getName().equals("code_cache")
                            && !f.getName().equals("lib")) {
                        regroupements.add(new TableauStockage.Ligne(
                                Tr.INSTANCE.f("Dossier de l’appli : %1$s", f.getName()), taille(f), null));
                    }
                }
            }
        }

        // ── La base elle-même, deux points de vue ──────────────────────────────────
        // Taille du fichier (au-dessus : « Base de l’appli ») et ce que les tables occupent
        // sur les pages — la place prise dans le fichier, pas forcément celle des données.
        progression.invoke(2, ETAPES, Tr.INSTANCE.t("Base"));
        // Uses the shared database instance; the cursors opened below are closed, but the database
        // itself is left open.
        SQLiteDatabase db = AppDatabase.Companion.getInstance(app).getReadableDatabase();
        // Example: 25 free pages with a page size of 4096 give 102400 bytes free inside the file.
        long libre = pragma(db, "freelist_count") * pragma(db, "page_size");

        // The three values of this state go into Resultat unchanged.
        EpgSchema.EtatRangement rangement = new EpgStore(Objects.requireNonNull(app)).etatRangement();

        progression.invoke(3, ETAPES, Tr.INSTANCE.t("Tables"));
        // Returns null when dbstat is unusable or empty. Only then is enOctets false and the
        // row-count fallback used.
        List<TableauStockage.Ligne> parTable = tablesParDbstat(db);
        boolean enOctets = parTable != null;
        if (parTable == null) {
            parTable = tablesParLignes(db);
        }

        // horsAppli() runs last and its null result is passed through as it is.
        return new Resultat(
                TableauStockage.INSTANCE.construire(regroupements),
                TableauStockage.INSTANCE.construire(parTable),
                enOctets,
                libre,
                rangement.getDernier(),
                rangement.getAvant(),
                rangement.getApres(),
                horsAppli());
    }

    /** Ce que l'application a rangé dans le dossier des fichiers. */
    private List<TableauStockage.Ligne> fichiersDe(File filesDir) {
        List<TableauStockage.Ligne> regroupements = new ArrayList<>();
        // An unreadable directory lists as null and is treated as empty, so the method then
        // returns an empty list.
        File[] fichiers = filesDir.listFiles();
        if (fichiers == null) {
            fichiers = new File[0];
        }

        // Files with either replay prefix are gathered into one row whose size is the sum of their
        // sizes.
        List<File> replay = new ArrayList<>();
        for (File f : fichiers) {
            if (f.getName().startsWith("replay_archive_")
                    || f.getName().startsWith("replay_clock_")) {
                replay.add(f);
            }
        }

        // Fichiers connus, avec leur libellé
        Map<String, String> atendues = new LinkedHashMap<>();
        // The LinkedHashMap keeps this insertion order, so known entries appear in this order
        // whatever the directory listing order.
        atendues.put("restore_points", Tr.INSTANCE.t("Sauvegardes internes"));
        atendues.put("online_subtitles", Tr.INSTANCE.t("Sous-titres téléchargés"));
        atendues.put("guides.json", Tr.INSTANCE.t("Liste des guides"));
        atendues.put(RAPPORTS, Tr.INSTANCE.t("Rapports d’erreurs en attente"));
        atendues.put(FICHES_EN_ATTENTE, Tr.INSTANCE.t("Fiches en attente"));
        for (Map.Entry<String, String> entree : atendues.entrySet()) {
            File f = null;
            // Linear search by exact name. A known name that is absent produces no row at all,
            // unlike the database journals.
            for (File candidat : fichiers) {
                if (candidat.getName().equals(entree.getKey())) {
                    f = candidat;
                    break;
                }
            }
            if (f != null) {
                regroupements.add(new TableauStockage.Ligne(entree.getValue(), taille(f), nombre(f)));
            }
        }

        // The count text says how many replay files were grouped; the row is skipped when there
        // are none.
        if (!replay.isEmpty()) {
            long total = 0;
            for (File f : replay) {
                total += taille(f);
            }
            regroupements.add(new TableauStockage.Ligne(Tr.INSTANCE.t("Liste du replay"), total,
                    Tr.INSTANCE.f("%1$d fichiers", replay.size())));
        }

        // Whatever is neither a known name nor a replay file gets a row of its own. The replay
        // check relies on File equality of the same array elements.
        List<File> reste = new ArrayList<>();
        for (File f : fichiers) {
            if (!atendues.containsKey(f.getName()) && !replay.contains(f)) {
                reste.add(f);
            }
        }
        for (File f : reste) {
            regroupements.add(new TableauStockage.Ligne(Tr.INSTANCE.f("Fichier : %1$s", f.getName()), taille(f), nombre(f)));
        }
        return regroupements;
    }

    /** Le contenu du dossier cache, regroupé par sorte. */
    private List<TableauStockage.Ligne> cacheDe(File cacheDir) {
        List<TableauStockage.Ligne> regroupements = new ArrayList<>();
        // Same layout as fichiersDe, with different prefixes and known names for the cache
        // directory.
        File[] fichiers = cacheDir.listFiles();
        if (fichiers == null) {
            fichiers = new File[0];
        }
        // Replay buffer files and downloaded temporary lists are two separate groups, each summed
        // into one row with a file count.
        List<File> replay = new ArrayList<>();
        for (File f : fichiers) {
            if (f.getName().startsWith(PREFIXE_TAMPON_REPLAY)) {
                replay.add(f);
            }
        }

        List<File> telechargees = new ArrayList<>();
        for (File f : fichiers) {
            if (f.getName().startsWith(PREFIXE_LISTES)) {
                telechargees.add(f);
            }
        }

        // Dossiers connus, avec leur libellé
        Map<String, String> atendues = new LinkedHashMap<>();
        // Known cache folders; nombre gives their count of direct entries, not a recursive count.
        atendues.put(DOSSIER_PHOTOS, Tr.INSTANCE.t("Photos (cache)"));
        atendues.put("guides", Tr.INSTANCE.t("Fichiers de guide téléchargés"));
        for (Map.Entry<String, String> entree : atendues.entrySet()) {
            File f = null;
            for (File candidat : fichiers) {
                if (candidat.getName().equals(entree.getKey())) {
                    f = candidat;
                    break;
                }
            }
            if (f != null) {
                regroupements.add(new TableauStockage.Ligne(entree.getValue(), taille(f), nombre(f)));
            }
        }

        // Group rows are added after the known folders and before the leftovers, which fixes the
        // display order.
        if (!replay.isEmpty()) {
            long total = 0;
            for (File f : replay) {
                total += taille(f);
            }
            regroupements.add(new TableauStockage.Ligne(Tr.INSTANCE.t("Tampon du replay"), total,
                    Tr.INSTANCE.f("%1$d fichiers", replay.size())));
        }

        if (!telechargees.isEmpty()) {
            long total = 0;
            for (File f : telechargees) {
                total += taille(f);
            }
            regroupements.add(new TableauStockage.Ligne(Tr.INSTANCE.t("Listes téléchargées (temporaires)"), total,
                    Tr.INSTANCE.f("%1$d fichiers", telechargees.size())));
        }

        List<File> reste = new ArrayList<>();
        for (File f : fichiers) {
            // An entry is left over only if it belongs to none of the three groups, so every cache
            // entry is counted exactly once.
            if (!atendues.containsKey(f.getName()) && !replay.contains(f) && !telechargees.contains(f)) {
                reste.add(f);
            }
        }
        for (File f : reste) {
            regroupements.add(new TableauStockage.Ligne(Tr.INSTANCE.f("Cache : %1$s", f.getName()), taille(f), nombre(f)));
        }
        return regroupements;
    }

    /**
     * Text for the third column. For a directory it is the number of direct children (0 if
     * unreadable); for a plain file it is null.
     */
    private String nombre(File f) {
        if (f.isDirectory()) {
            File[] fichiers = f.listFiles();
            return Tr.INSTANCE.f("%1$d fichiers", fichiers != null ? fichiers.length : 0);
        }
        return null;
    }

    /** Les sauvegardes rangées dans « Documents », hors de l'appli ; null si le dossier ne se lit pas. */
    private TableauStockage.Ligne horsAppli() {
        try {
            // Only direct entries of this Documents subfolder are summed, by their own length(),
            // without going into subfolders.
            File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "TvZapeo");
            File[] fichiers = documents.listFiles();
            if (fichiers == null) {
                return null;
            }
            String libelle = Tr.INSTANCE.t("Sauvegardes dans Documents");
            long total = 0;
            for (File f : fichiers) {
                total += f.length();
            }
            return new TableauStockage.Ligne(libelle, total, Tr.INSTANCE.f("%1$d fichiers", fichiers.length));
        } catch (Throwable e) {
            return null;
        }
    }

    /** Une lecture de pragma qui ne casse jamais la mesure : tant pis si le chiffre manque. */
    private long pragma(SQLiteDatabase db, String instruction) {
        try {
            Cursor c = db.rawQuery("PRAGMA " + instruction, null);
            try {
                return c.moveToFirst() ? c.getLong(0) : 0L;
            } finally {
                c.close();
            }
        } catch (Throwable e) {
            // The error is recorded before returning 0, so a missing figure leaves a trace without
            // stopping the measurement.
            Erreurs.INSTANCE.noter("stockage", "lire la base", e);
            return 0L;
        }
    }

    /**
     * dbstat donne la taille exacte de chaque table en octets, les index compris, mais il n'est
     * pas compilé partout : on revient alors au comptage de lignes.
     */
    private List<TableauStockage.Ligne> tablesParDbstat(SQLiteDatabase db) throws IOException {
        Map<String, String> appartenance = new HashMap<>();
        // Maps every table and index name to its owning table (tbl_name). An error here is not
        // caught and leaves mesurer.
        Cursor c = db.rawQuery("SELECT name, tbl_name FROM sqlite_master WHERE type IN ('table','index')", null);
        try {
            while (c.moveToNext()) {
                appartenance.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }

        Map<String, Long> octetsParTable = new HashMap<>();
        boolean lu;
        try {
            // This query is the test for dbstat: if the virtual table is missing, rawQuery throws
            // and lu stays false.
            Cursor stats = db.rawQuery("SELECT name, SUM(pgsize) FROM dbstat GROUP BY name", null);
            try {
                while (stats.moveToNext()) {
                    // Index pages are credited to their table. Example: 8192 bytes for a table
                    // plus 4096 for one of its indexes give 12288 for the table. Names unknown to
                    // sqlite_master keep their own name as key.
                    String parent = appartenance.get(stats.getString(0));
                    String cle = (parent != null) ? parent : stats.getString(0);
                    Long precedent = octetsParTable.get(cle);
                    octetsParTable.put(cle, ((precedent != null) ? precedent : 0L) + stats.getLong(1));
                }
            } finally {
                stats.close();
            }
            lu = true;
        } catch (Throwable e) {
            lu = false;
        }
        // An empty result is treated like a failure, so the caller falls back to row counts.
        if (!lu || octetsParTable.isEmpty()) {
            return null;
        }

        List<TableauStockage.Ligne> regroupements = new ArrayList<>();
        // One row per entry of TABLES, in list order. A listed table with no pages still gets a
        // 0-byte row.
        for (Pair connue : MesureStockage.TABLES) {
            String nom = (String) connue.getFirst();
            String legende = (String) ((Function0) connue.getSecond()).invoke();
            // remove, not get, so that after this loop the map holds only the tables missing from
            // TABLES.
            Long o = octetsParTable.remove(nom);
            regroupements.add(new TableauStockage.Ligne(legende, o != null ? o : 0L, null));
        }
        // Ce qui reste appartient à des tables non listées
        String autres = Tr.INSTANCE.t("Autres tables");
        // The final row always exists, at 0 when every measured table is listed.
        long reliquat = 0;
        for (long octets : octetsParTable.values()) {
            reliquat += octets;
        }
        regroupements.add(new TableauStockage.Ligne(autres, reliquat, null));
        return regroupements;
    }

    /** Repli quand dbstat manque : on le dit, les octets laissent place aux lignes. */
    private List<TableauStockage.Ligne> tablesParLignes(SQLiteDatabase db) {
        List<TableauStockage.Ligne> regroupements = new ArrayList<>();
        for (Pair connue : MesureStockage.TABLES) {
            String nom = (String) connue.getFirst();
            Function0 libelle = (Function0) connue.getSecond();
            Long lignes;
            try {
                // The table name comes only from the fixed TABLES list and is put directly into
                // the SQL.
                Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + nom, null);
                try {
                    lignes = c.moveToFirst() ? c.getLong(0) : 0L;
                } finally {
                    c.close();
                }
            } catch (Throwable e) {
                Erreurs.INSTANCE.noter("stockage", "compter les lignes d'une table", e);
                // null marks a failed count, such as a missing table, and is shown as absente
                // instead of a number.
                lignes = null;
            }
            String legende = (String) libelle.invoke();
            // La table peut manquer : on l'écrit
            String texte = (lignes == null)
                    ? Tr.INSTANCE.t("absente")
                    : Tr.INSTANCE.f("%1$s lignes", NumberFormat.getIntegerInstance(Tr.INSTANCE.locale()).format(lignes.longValue()));
            // Size -1 marks a row with no byte figure. The row count, formatted for the current
            // locale, goes in the text column, e.g. 12345 becomes "12 345 lignes" in French.
            regroupements.add(new TableauStockage.Ligne(legende, -1L, texte));
        }
        return regroupements;
    }

    /** La taille d'un fichier, ou la somme de celles du contenu d'un dossier. */
    private long taille(File f) {
        // Null or missing paths weigh 0, so callers can pass optional directories without checks.
        if (f == null || !f.exists()) {
            return 0;
        }
        // Directories are summed recursively over all their descendants; only plain files
        // contribute bytes.
        if (f.isDirectory()) {
            long total = 0;
            File[] enfants = f.listFiles();
            // An unreadable directory counts as empty, not as an error.
            if (enfants == null) {
                enfants = new File[0];
            }
            for (File enfant : enfants) {
                total += taille(enfant);
            }
            return total;
        }
        // For a plain file, the result is its byte length as reported by the file system.
        return f.length();
    }

    /** Les tables que l'appli connaît, avec leur libellé. */
    private static final List<Pair> TABLES = Arrays.asList(
            new Pair("epg_guide", (Function0) () -> Tr.INSTANCE.t("Guide : programmes affichés")),
            new Pair("epg_guide_chaine", (Function0) () -> Tr.INSTANCE.t("Guide : chaînes")),
            new Pair("epg_program", (Function0) () -> Tr.INSTANCE.t("Guide : programmes reçus")),
            new Pair("epg_xml_map", (Function0) () -> Tr.INSTANCE.t("Guide : liens des guides")),
            new Pair("catalog_item", (Function0) () -> Tr.INSTANCE.t("Liste TV : copie de travail")),
            new Pair("channels", (Function0) () -> Tr.INSTANCE.t("Chaînes TV")),
            new Pair("movies", (Function0) () -> Tr.INSTANCE.t("Films")),
            new Pair("series", (Function0) () -> Tr.INSTANCE.t("Séries")),
            new Pair("seasons", (Function0) () -> Tr.INSTANCE.t("Saisons")),
            new Pair("episodes", (Function0) () -> Tr.INSTANCE.t("Épisodes")),
            new Pair("episodes_tmdb", (Function0) () -> Tr.INSTANCE.t("Épisodes (TMDB)")),
            new Pair("actors", (Function0) () -> Tr.INSTANCE.t("Acteurs")),
            new Pair("media_actors", (Function0) () -> Tr.INSTANCE.t("Acteurs des films et séries")),
            new Pair("actor_image_cache", (Function0) () -> Tr.INSTANCE.t("Photos des acteurs (adresses)")));
}
