/*
 * Connects a background engine that erases one provider's data to the phone's SQLite database, a
 * queue file on disk and the shared background-turn scheduler. `demarrer` starts a daemon thread
 * that first scans the catalogue tables for provider keys and queues those that `RegleEffacement`
 * selects. It then lets `EffaceurFournisseur` erase batch by batch, with each batch gated by
 * `LotsDeFond.suivant`. The volatile `arret` flag is shared between callers and the worker threads
 * and is read only between batches. `BaseAndroid` deletes rows one key at a time. `ListeFichier`
 * serializes every read-modify-write of the queue file.
 */
package com.quavolix.app.fournisseur

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.os.SystemClock
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Issue
import com.quavolix.app.arriereplan.Travail
import com.quavolix.app.data.ActeursOrphelins
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import java.io.File

/**
 * Câblage réel de [EffaceurFournisseur] sur la base du téléphone.
 *
 * La mécanique d'effacement vit dans [EffaceurFournisseur] ; cette classe ne fait
 * que la relier à [AppDatabase] (les requêtes sont dans [BaseAndroid]), à la file
 * d'attente disque ([ListeFichier]), au tour des travaux de fond ([ArrierePlan]) et
 * au journal d'activité.
 */
class EffaceurAndroid(context: Context) {

    private val app = context.applicationContext
    private val db = AppDatabase.getInstance(app)
    /**
     * This queue file is shared by the erasure engine and by `noterCataloguesSansAbonnement`,
     * which both add keys to it.
     */
    private val liste = ListeFichier(File(app.filesDir, "effacement/a_effacer.txt"))
    /**
     * Each line holds a key, a tab and an instant in milliseconds. `lireVus` reads it and
     * `noterCataloguesSansAbonnement` rewrites it.
     */
    private val vusFichier = File(app.filesDir, "effacement/sans_abonnement.txt")
    /**
     * The engine gets the SQL base, the queue, a callback that logs its summary as a GUIDE_RANGE
     * event, and a monotonic clock that ignores wall-clock changes.
     */
    private val effaceur = EffaceurFournisseur(
        BaseAndroid(db),
        liste,
        { resume ->
            ActivityLog(app).record(ActivityLog.Event.GUIDE_RANGE, resume)
        },
        SystemClock::elapsedRealtime,
    )

    /** Fil de fond de l'effacement en cours, s'il y en a un. */
    @Volatile private var fil: Thread? = null
    /**
     * `arreter` sets this flag and `demarrer` clears it. It is volatile so worker threads see it
     * without locking, and both `LotsDeFond.suivant` and `effacerMaintenant` read it.
     */
    @Volatile private var arret = false

    /** Suit le tour à chaque lot, comme les autres travaux de fond. */
    inner class LotsDeFond {
        private val travail = Travail.EFFACEMENT_ABONNEMENT
        /**
         * The start of the open batch in elapsedRealtime milliseconds, or -1 when no batch is
         * open.
         */
        private var debutLot = -1L

        /**
         * Clôt la mesure du lot précédent puis attend le tour du suivant.
         * `false` si le tour n'est pas accordé ou si l'arrêt est demandé.
         */
        fun suivant(): Boolean {
            // If a batch started at 10000 ms and this runs at 10250 ms, 250 ms is reported. On the
            // first call `debutLot` is -1, so nothing is reported.
            if (debutLot >= 0) ArrierePlan.lotFini(travail, SystemClock.elapsedRealtime() - debutLot)
            debutLot = -1L
            // The wait receives a predicate that reads `arret`. A null result means the turn was
            // not granted. The second test catches a stop requested after the turn was granted.
            // Returning false leaves `debutLot` at -1.
            if (ArrierePlan.attendreSonTour(travail) { arret } == null || arret) return false
            debutLot = SystemClock.elapsedRealtime()
            return true
        }

        /**
         * Called once after the whole run. It reports the open batch's elapsed time with the
         * outcome, or 0 if no batch was open.
         */
        fun fin(issue: Issue) {
            ArrierePlan.lotFini(
                travail,
                if (debutLot >= 0) SystemClock.elapsedRealtime() - debutLot else 0L,
                issue,
            )
        }
    }

    /** Lance [travail] dans un fil démon, à la priorité donnée. */
    private fun lancer(priorite: Int, travail: () -> Unit): Thread =
        Thread(travail, "quavolix-effaceur-fournisseur").apply {
            isDaemon = true          // ne bloque jamais l'arrêt du processus
            priority = priorite
            start()
        }

    /**
     * Ajoute un profil à la liste à effacer. L'effacement lui-même se fera plus tard,
     * en arrière-plan.
     */
    fun ajouter(profil: String) = liste.ajouter(profil)

    /**
     * Relève les fournisseurs présents dans les catalogues (chaînes, films, séries) et
     * met à la liste à effacer ceux que [RegleEffacement.sansAbonnement] désigne parmi
     * ceux qui n'ont plus de profil ni de place dans la liste. Les instants où ils ont été
     * vus sont gardés dans [vusFichier].
     */
    private fun noterCataloguesSansAbonnement() {
        val base = db.readableDatabase
        val vus = HashSet<String>()
        // Only these three catalogue tables are scanned, and a table that does not exist yet is
        // skipped. Null keys are ignored.
        for (table in listOf("channels", "movies", "series")) {
            if (!BaseAndroid.existe(base, table)) continue
            base.rawQuery("SELECT DISTINCT provider_key FROM \"$table\"", null).use { c ->
                while (c.moveToNext()) c.getString(0)?.let(vus::add)
            }
        }
        // Keys derived from every stored profile, plus the keys already queued. The set union
        // collapses duplicates.
        val surveilles =
            ProfileStore(app).list().map { EffacementFournisseur.cle(it.profile) }.toSet() + liste.cles()
        val vusSurDisque = lireVus()
        // The pair holds the keys to queue and the updated map of seen instants, computed against
        // the current wall-clock time.
        val regle = RegleEffacement.sansAbonnement(vus, surveilles, vusSurDisque, System.currentTimeMillis())
        regle.first.forEach(liste::ajouter)
        // The file is rewritten only when the map changed, so a run with nothing new writes
        // nothing.
        if (regle.second != vusSurDisque) {
            EffaceurAndroidKt.ecrireAtomique(vusFichier, regle.second.entries.joinToString("\n") { "${it.key}\t${it.value}" })
        }
    }

    private fun lireVus(): Map<String, Long> {
        if (!vusFichier.exists()) return emptyMap()
        // A line without exactly two tab-separated fields, or with a non-numeric instant, is
        // dropped. If a key appears twice, `toMap` keeps the last value.
        return vusFichier.readLines(Charsets.UTF_8).mapNotNull { ligne ->
            ligne.split('\t').takeIf { it.size == 2 }?.let { (cle, instant) ->
                instant.toLongOrNull()?.let { cle to it }
            }
        }.toMap()
    }

    /**
     * Lance l'effacement des profils en attente en arrière-plan. Sans effet si le fil
     * tourne déjà.
     */
    fun demarrer() {
        // A finished thread is replaced. While one is still alive, the call does nothing.
        if (fil?.isAlive == true) return
        // Clearing the flag stops an earlier `arreter` from halting the new run at its first
        // batch.
        arret = false
        fil = lancer(Thread.NORM_PRIORITY) {
            // Les catalogues sans abonnement rejoignent la liste avant l'effacement.
            runCatching { noterCataloguesSansAbonnement() }.onFailure {
                Erreurs.noter("fournisseur", "repérer les catalogues sans abonnement", it)
            }
            val fond = LotsDeFond()
            // `suivant` is the gate before each batch. A result of true becomes FINI and false
            // becomes INTERROMPU. An exception gives null, which becomes ECHEC.
            val resultat = runCatching { effaceur.toutEffacer { fond.suivant() } }
                .onFailure { Erreurs.noter("fournisseur", "effacer un fournisseur supprimé en arrière-plan", it) }
                .getOrNull()
            fond.fin(
                when (resultat) {
                    true -> Issue.FINI
                    false -> Issue.INTERROMPU
                    null -> Issue.ECHEC
                },
            )
        }
    }

    /** Demande l'arrêt : il est pris en compte entre deux lots. */
    fun arreter() {
        arret = true
    }

    /** `true` tant que ce fournisseur attend encore son effacement. */
    fun enAttente(profil: String): Boolean = effaceur.enAttente(profil)

    /** Lance [travail] dans un fil de fond. */
    fun suppressionEnFond(travail: () -> Unit) {
        // This thread is not stored in `fil`, so `demarrer` and `arreter` do not track it.
        lancer(Thread.NORM_PRIORITY, travail)
    }

    /**
     * Efface tout de suite les données de [profil] dans un fil de fond, puis appelle
     * [enFin] avec le résultat de l'effacement.
     */
    fun effacerMaintenant(profil: String, enFin: (Boolean) -> Unit) {
        lancer(Thread.NORM_PRIORITY) {
            // Unlike `demarrer`, this erases immediately without waiting for a background turn,
            // and it continues while `arret` is false. An exception is logged and answered with
            // false.
            val resultat = runCatching { effaceur.effacer(profil) { !arret } }
                .onFailure {
                    Erreurs.noter(
                        "fournisseur",
                        "effacer d'abord les anciennes données de l'abonnement rajout\u00e9", it,
                    )
                }
                .getOrDefault(false)
            // En cas d'échec, on répond `false`.
            enFin(resultat)
        }
    }

    /** Implantation Android de [EffaceurFournisseur.Base], en SQL direct sur [AppDatabase]. */
    class BaseAndroid(private val db: AppDatabase) : EffaceurFournisseur.Base {

        override fun tablesAvecCle(): List<String> {
            val sql = db.readableDatabase
            // Les tables virtuelles sont écartées d'emblée.
            val tables = mutableListOf<String>()
            // `sqlite_` names are SQLite's internal tables. The `sql` column can be null, hence
            // `orEmpty` below.
            sql.rawQuery(
                "SELECT name, sql FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'",
                null,
            ).use { c ->
                while (c.moveToNext()) {
                    // The prefix test ignores case and leading spaces.
                    if (!c.getString(1).orEmpty().trim().startsWith("CREATE VIRTUAL", true)) {
                        tables += c.getString(0)
                    }
                }
            }
            return tables.filter { "provider_key" in colonnes(sql, it) }
        }

        /**
         * Efface jusqu'à [limite] lignes de [table] appartenant à [profil] : celles désignées
         * par un SELECT limité.
         *
         * `DELETE … LIMIT` n'existe pas en SQLite sans compilation spéciale : on passe donc
         * par la clé primaire, ou par `rowid` quand la table en a un.
         */
        override fun effacerLot(table: String, profil: String, limite: Int): Int {
            // Écriture mesurée, dans une transaction.
            return db.ecrireMesure(TRAVAIL) { sql ->
                val cles = if (sansRowid(sql, table)) clePrimaire(sql, table) else listOf("rowid")
                // For a rowid table with a limit of 500 this gives `SELECT rowid FROM "t" WHERE
                // provider_key=? LIMIT 500`. For a key (a,b) it gives `SELECT "a","b" FROM ...`.
                // The replace strips the quotes that `joinToString` put around rowid.
                val selection = ("SELECT ${cles.joinToString(",") { "\"$it\"" }} FROM \"$table\" " +
                    "WHERE provider_key=? LIMIT $limite")
                    .replace("\"rowid\"", "rowid")
                // Noms entre guillemets doubles pour ne pas heurter un mot-clé ; `rowid` reste nu.
                val efface = sql.compileStatement(
                    "DELETE FROM \"$table\" WHERE " +
                        cles.joinToString(" AND ") { if (it == "rowid") "rowid=?" else "\"$it\"=?" },
                )
                // One prepared DELETE is reused for every selected row and closed at the end.
                efface.use {
                    var total = 0
                    // The selection and the deletes run inside the same transaction opened by
                    // `ecrireMesure`.
                    sql.rawQuery(selection, arrayOf(profil)).use { c ->
                        while (c.moveToNext()) {
                            // Bindings are reset before each row receives its own key values.
                            efface.clearBindings()
                            // Statement parameters start at 1 while cursor columns start at 0, so
                            // cursor column i binds parameter i + 1.
                            for (i in cles.indices) lier(efface, i + 1, c, i)
                            // The sum of rows actually deleted is the count returned to the
                            // caller.
                            total += efface.executeUpdateDelete()
                        }
                    }
                    total
                }
            }
        }

        /** Recopie une colonne du curseur dans la requête préparée, type compris. */
        private fun lier(requete: SQLiteStatement, index: Int, c: Cursor, col: Int) {
            // Binding each value with the type the cursor reports keeps it as it was stored, so
            // the DELETE's equality matches the row that was read.
            when (c.getType(col)) {
                Cursor.FIELD_TYPE_NULL -> requete.bindNull(index)
                Cursor.FIELD_TYPE_INTEGER -> requete.bindLong(index, c.getLong(col))
                Cursor.FIELD_TYPE_FLOAT -> requete.bindDouble(index, c.getDouble(col))
                Cursor.FIELD_TYPE_BLOB -> requete.bindBlob(index, c.getBlob(col))
                else -> requete.bindString(index, c.getString(col))
            }
        }

        /**
         * Returns 0 when the count query yields no row.
         */
        override fun lignes(table: String, profil: String): Long =
            db.readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM \"$table\" WHERE provider_key=?", arrayOf(profil),
            ).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

        /** Nettoie les acteurs laissés orphelins par l'effacement de [profil]. */
        override fun acteursOrphelins(profil: String) {
            val base = db.readableDatabase
            // Sans ces deux tables, il n'y a aucun acteur à ranger.
            if (!existe(base, "actors") || !existe(base, "media_actors")) return
            // Runs against the writable database, with the profile as qualifier and the database's
            // busy-journal hook as the measuring writer.
            ActeursOrphelins.supprimer(
                db.writableDatabase,
                profil,
                journal = db.journalBaseOccupee,
            )
        }

        /** `true` si la table est déclarée `WITHOUT ROWID` (sa clé est alors lue par `PRAGMA table_info`). */
        private fun sansRowid(sql: SQLiteDatabase, table: String): Boolean =
            sql.rawQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table),
            ).use { c -> c.moveToFirst() && c.getString(0).orEmpty().contains("WITHOUT ROWID", true) }

        /**
         * Column 1 of `table_info` is the column name.
         */
        private fun colonnes(sql: SQLiteDatabase, table: String): List<String> =
            sql.rawQuery("PRAGMA table_info(\"$table\")", null).use { c ->
                buildList { while (c.moveToNext()) add(c.getString(1)) }
            }

        /** Colonnes de la clé primaire, dans l'ordre de la déclaration (`pk` donne le rang). */
        private fun clePrimaire(sql: SQLiteDatabase, table: String): List<String> =
            sql.rawQuery("PRAGMA table_info(\"$table\")", null).use { c ->
                buildList<Pair<Int, String>> {
                    // Column 5 (`pk`) is 0 for columns outside the key, otherwise the column's
                    // 1-based position in it. `PRIMARY KEY(b,a)` gives b=1 and a=2, so the result
                    // is [b, a].
                    while (c.moveToNext()) if (c.getInt(5) > 0) add(c.getInt(5) to c.getString(1))
                }.sortedBy { it.first }.map { it.second }
            }

        companion object {
            /**
             * Matches tables only, not views or indexes.
             */
            fun existe(database: SQLiteDatabase, table: String): Boolean =
                database.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table),
                ).use { it.moveToFirst() }
        }
    }

    /** La liste à effacer, un profil par ligne dans un fichier de l'espace privé de l'appli. */
    class ListeFichier(private val fichier: File) : EffaceurFournisseur.ListeAEffacer {

        /**
         * The lock is on this instance and is reentrant, so the nested `cles()` call works. It
         * keeps concurrent adds and removes from overwriting each other's file contents.
         */
        @Synchronized
        override fun ajouter(profil: String) {
            val actuelle = cles()
            // A key already in the list is not added again, and the file is left untouched.
            if (profil in actuelle) return
            EffaceurAndroidKt.ecrireAtomique(fichier, (actuelle + profil).joinToString("\n"))
        }

        @Synchronized
        override fun cles(): List<String> =
            if (!fichier.exists()) {
                emptyList()
            } else {
                // Entries are trimmed, blank lines dropped, and duplicates removed while keeping
                // the first occurrence's order.
                fichier.readLines(Charsets.UTF_8).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            }

        @Synchronized
        override fun retirer(profil: String): Boolean {
            val actuelle = cles()
            // Returns false without writing when the key is absent.
            if (profil !in actuelle) return false
            EffaceurAndroidKt.ecrireAtomique(fichier, (actuelle - profil).joinToString("\n"))
            return true
        }
    }

    private companion object {
        /**
         * The job label that `effacerLot` passes to `ecrireMesure`.
         */
        const val TRAVAIL = "Effacement d'un fournisseur supprim\u00e9"
    }
}
