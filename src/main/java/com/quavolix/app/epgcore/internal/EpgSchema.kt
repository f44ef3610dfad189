/*
 * Builds and tracks the programme guide's SQLite schema inside the app database, migrating it on
 * first need from a worker thread and keeping readiness in companion flags shared by every
 * instance. assurer guards the public operations and calls migrer under VERROU, which runs
 * ExecuteurMigrations and records either readiness or the failing migration. evaluer measures file
 * size and free pages and asks CompactageBase whether to compact. compacter then runs either
 * incremental or full vacuum and stores the sizes before and after in SharedPreferences.
 * purgerRetention, taillerGuide and reinitialiser change guide content; reinitialiser drops the
 * tables and clears both preference files before migrating again.
 */
package com.quavolix.app.epgcore.internal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.SystemClock
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.data.mesurerBaseTenue
import com.quavolix.app.messages.Erreurs
import java.io.File

/** Établit le schéma du guide À LA DEMANDE, jamais depuis le fil principal.

• [assurer] migre le schéma la première fois qu’on en a besoin ; une fois prêt, il n’est plus revérifié dans ce processus.
• [migrer] est l’unique chemin qui modifie le schéma (le contenu de la base est celui des migrations, [MigrationsGuide]).
• Un échec ne se bloque pas à vie : [assurer] retente au bout de [ATTENTE_ESSAI_MS], [reessayer] et [reinitialiser] aussitôt. Chaque échec est noté dans `Erreurs` et exposé par [echec].
• Les migrations et la réinitialisation passent par [VERROU]. */
class EpgSchema(
    context: Context,
    private val generationsEnCours: () -> Set<Long>,
) {
    /**
     * Companion state belongs to the process, not the instance, so readiness or a failure found
     * through one EpgSchema holds for all of them.
     */
    private companion object {
        /** Délai avant qu’[assurer] retente une migration échouée. */
        const val ATTENTE_ESSAI_MS = 300000L

        /** Valeur de `PRAGMA auto_vacuum` en mode incrémental. */
        const val AUTO_VACUUM_PAR_MORCEAUX = 2L

        /**
         * Keys into statePrefs: the housekeeping version and attempt time come from noterMenage,
         * the last compaction time and its sizes come from compacter, and the last retention pass
         * comes from purgerRetention.
         */
        const val CLE_MENAGE_VERSION = "menage_version"
        const val CLE_RANGEMENT = "rangement_dernier_passage"
        const val CLE_RANGEMENT_APRES = "rangement_apres"
        const val CLE_RANGEMENT_AVANT = "rangement_avant"
        const val CLE_RANGEMENT_ESSAI = "rangement_dernier_essai"
        const val CLE_RETENTION = "retention_dernier_passage"

        /** Verrou des migrations, des nouveaux essais et de la réinitialisation du schéma. */
        val VERROU = Any()

        /** Schéma migré et prêt pour ce processus. */
        @Volatile var pret = false

        /** Table du guide vue présente par [guideLisible]. Éteint par la réinitialisation, au même titre que [pret]. */
        @Volatile var rangementVu = false

        /** Dernier échec de migration : tant qu’il date de moins de [ATTENTE_ESSAI_MS], [assurer] ne retente pas. */
        @Volatile var echecActuel: EchecSchema? = null
        /**
         * Wall-clock time of the last migrer call, set even when it succeeds; assurer reads it
         * only while echecActuel is set.
         */
        @Volatile var dernierEssai = 0L

        /** Vrai pendant [compacter]. */
        @Volatile var rangementEnCours = false
    }

    /**
     * Every query here goes through this helper, but tailleBaseOctets measures the file named in
     * chemin, not whatever the helper reports.
     */
    private val helper = AppDatabase.getInstance(context.applicationContext)

    /** État du ménage, du rangement et de la rétention du guide. */
    private val statePrefs = context.applicationContext.getSharedPreferences(
        "epg_state", Context.MODE_PRIVATE,
    )

    /** Genres déjà connus du guide, effacés à la réinitialisation. */
    private val genrePrefs = context.applicationContext
        .getSharedPreferences("epg_genres_known", Context.MODE_PRIVATE)


    /** Migration du guide qui a échoué : son numéro et son nom. */
    class EchecSchema(val numero: Int, val nom: String)

    /**
     * Adapts the writable database to the BaseRetention interface used by RetentionGuide. Writes
     * go through ecrireMesure under the given label, and reads return each row as a list of column
     * strings, so callers never handle a cursor. The database is fetched once, when the adapter is
     * built.
     */
    private fun baseRetention(travail: String): BaseRetention {
        val db = helper.writableDatabase
        return object : BaseRetention {
            override fun executer(sql: String, valeurs: List<Any?>) {
                db.ecrireMesure(travail) { database -> database.execSQL(sql, valeurs.toTypedArray()) }
            }

            override fun lire(sql: String, valeurs: List<String>): List<List<String?>> {
                val lignes = mutableListOf<List<String?>>()
                db.rawQuery(sql, valeurs.toTypedArray()).use { curseur ->
                    while (curseur.moveToNext()) {
                        // Every column is read as a string whatever its stored type, and SQL NULL
                        // is kept as null rather than turned into text.
                        lignes.add((0 until curseur.columnCount).map { index ->
                            if (curseur.isNull(index)) null else curseur.getString(index)
                        })
                    }
                }
                return lignes
            }
        }
    }

    /** Bâtit (ou mène à la version du code) le schéma du guide, sous le verrou. Vrai si le fichier est prêt ; faux laisse un échec traçable. */
    private fun migrer(): Boolean {
        // Set before running, so the back-off in assurer counts from the start of a failed
        // attempt.
        dernierEssai = System.currentTimeMillis()
        // A null echec in the executor's result means every pending migration ran; otherwise it
        // names the failing migration and its cause.
        val echec = ExecuteurMigrations(BaseGuideSqlite(helper.writableDatabase)).migrer().echec
        return if (echec == null) {
            echecActuel = null
            pret = true
            true
        } else {
            // pret is not touched here, because every caller reaches migrer with pret already
            // false.
            echecActuel = EchecSchema(echec.migration.numero, echec.migration.nom)
            Erreurs.noter("epgcore", "migration ${echec.migration.numero} du guide (${echec.migration.nom})", echec.cause)
            false
        }
    }

    private fun pragma(database: SQLiteDatabase, autre: String): Long =
        database.rawQuery("PRAGMA $autre", null).use { curseur ->
            if (curseur.moveToFirst()) curseur.getLong(0) else 0L
        }

    /** S’assure que le schéma existe. Vrai quand le fichier a son schéma — immédiat s’il y est déjà. Faux sur le fil principal, faux sans attendre si l’échec date de moins de [ATTENTE_ESSAI_MS], faux si la migration vient d’échouer. */
    fun assurer(): Boolean {
        // Lock-free fast path; since pret is volatile, a true set by another thread is seen here.
        if (pret) return true
        // The main thread never migrates or waits on the lock, so its callers get false and must
        // retry from a worker.
        if (Looper.myLooper() == Looper.getMainLooper()) return false
        synchronized(VERROU) {
            // Checks again after taking the lock, because another thread may have finished
            // migrating while this one waited.
            if (pret) return true
            // Example: a failure at t=0 makes a call at t=120000 ms return false at once; from
            // t=300000 ms on, migrer runs again.
            if (echecActuel != null && System.currentTimeMillis() - dernierEssai < ATTENTE_ESSAI_MS) {
                return false
            }
            return migrer()
        }
    }

    /** Dernier échec de migration, ou null. */
    fun echec(): EchecSchema? = echecActuel

    /** Mesure la base et décide s’il faut la ranger ; null si le schéma n’est pas prêt. */
    fun evaluer(budgetOctets: Long, maximumOctets: Long, forcer: Boolean = false, maintenant: Long = System.currentTimeMillis()): Evaluation? {
        if (!assurer()) return null
        val db = helper.writableDatabase
        val tailleFichier = tailleBaseOctets()
        val autoVacuum = pragma(db, "auto_vacuum")
        val parMorceaux = autoVacuum == AUTO_VACUUM_PAR_MORCEAUX
        // The stored housekeeping version must equal this fixed value for earlier pass times to
        // count; a missing key reads as 0 and so never matches.
        val maitrisee = statePrefs.getLong(CLE_MENAGE_VERSION, 0L) == 1000379L

        // Un rangement noté sous une autre version du ménage, ou un rangement forcé, ne tient pas compte du dernier passage.
        val dernierEssai = (!forcer && maitrisee).let { bail ->
            if (!bail) 0L
            else maxOf(
                statePrefs.getLong(CLE_RANGEMENT, 0L),
                statePrefs.getLong(CLE_RANGEMENT_ESSAI, 0L),
            )
        }
        // Free bytes are freelist pages times page size, e.g. 500 pages of 4096 bytes give
        // 2048000. The decision also receives the budget, the ceiling, the mode and the last-pass
        // time, which is the later of the last compaction and housekeeping attempt, or 0.
        return Evaluation(
            decision = CompactageBase.INSTANCE.decider(
                tailleFichier,
                pragma(db, "freelist_count") * pragma(db, "page_size"),
                budgetOctets,
                maximumOctets,
                parMorceaux,
                dernierEssai,
                maintenant,
            ),
            avant = tailleFichier,
            parMorceaux = parMorceaux,
        )
    }

    /**
     * Returns the size on disk after compaction, or null after noting any failure. In incremental
     * mode it frees pages in batches while CompactageBase.encoreLeTemps allows; otherwise it
     * switches the mode and runs a full VACUUM. It does not call assurer.
     */
    fun compacter(evaluation: Evaluation, progression: (Float) -> Unit, maintenant: Long = System.currentTimeMillis()): Long? {
        val db = helper.writableDatabase
        // Read by etatRangement from other threads; the finally clause clears it even when
        // compaction throws.
        rangementEnCours = true
        try {
            return runCatching {
                if (evaluation.parMorceaux) {
                    val debut = SystemClock.elapsedRealtime()
                    // Keeping total at least 1 avoids division by zero. Example: 400 free pages
                    // with 100 left after one batch report 0.75.
                    val total = pragma(db, "freelist_count").coerceAtLeast(1L)
                    var restant = total
                    // Stops when the freelist is empty or when encoreLeTemps, given the start and
                    // current elapsed time, refuses; a large freelist may be left partly in place.
                    while (restant > 0L && CompactageBase.INSTANCE.encoreLeTemps(debut, SystemClock.elapsedRealtime())) {
                        mesurerBaseTenue("Guide : rangement de la base") {
                            db.rawQuery("PRAGMA incremental_vacuum(2000)", null).use { while (it.moveToNext()) Unit }
                        }
                        restant = pragma(db, "freelist_count")
                        progression(1f - restant.toFloat() / total)
                    }
                } else {
                    // Le mode incrémental ne prend effet qu’au VACUUM qui suit.
                    db.execSQL("PRAGMA auto_vacuum=INCREMENTAL")
                    mesurerBaseTenue("Guide : rangement de la base") {
                        db.execSQL("VACUUM")
                    }
                }
                // Vide le journal WAL avant de mesurer la taille obtenue.
                db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { while (it.moveToNext()) Unit }
                // The evaluated size before and the measured size after are stored with the time,
                // which evaluer later reads back as the last pass.
                tailleBaseOctets().also { apres ->
                    statePrefs.edit()
                        .putLong(CLE_RANGEMENT, maintenant)
                        .putLong(CLE_RANGEMENT_AVANT, evaluation.avant)
                        .putLong(CLE_RANGEMENT_APRES, apres)
                        .apply()
                }
            }.onFailure { Erreurs.noter("epgcore", "ranger la base", it) }.getOrNull()
        } finally {
            rangementEnCours = false
        }
    }

    /** État du dernier rangement de la base. */
    fun etatRangement(): EtatRangement = EtatRangement(
        enCours = rangementEnCours,
        dernier = statePrefs.getLong(CLE_RANGEMENT, 0L),
        avant = statePrefs.getLong(CLE_RANGEMENT_AVANT, 0L),
        apres = statePrefs.getLong(CLE_RANGEMENT_APRES, 0L),
    )

    /** Note l’essai de ménage et la version qui l’a fait. */
    fun noterMenage(version: Long, maintenant: Long = System.currentTimeMillis()) {
        // commit writes synchronously, unlike the apply calls elsewhere, so evaluer sees both
        // values as soon as this returns.
        statePrefs.edit()
            .putLong(CLE_RANGEMENT_ESSAI, maintenant)
            .putLong(CLE_MENAGE_VERSION, version)
            .commit()
    }

    /** Vrai si ce guide a déjà son schéma sur le disque, sans lancer de migration. */
    fun guideLisible(): Boolean {
        // Either flag answers without touching disk; reinitialiser clears both.
        if (pret || rangementVu) return true
        // A read error counts as "not readable" and is noted instead of thrown.
        val vu = runCatching {
            helper.readableDatabase.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name='epg_lien'", null,
            ).use { it.moveToFirst() }
        }.onFailure { Erreurs.noter("epgcore", "lire le schéma du guide", it) }
            .getOrDefault(false)
        // Only a positive answer is cached, so a missing table is checked again on the next call.
        if (vu) rangementVu = true
        return vu
    }

    /** Purge les programmes périmés du guide quand [RetentionGuide] le juge à faire, ou toujours si [forcer]. */
    fun purgerRetention(forcer: Boolean = false, maintenant: Long = System.currentTimeMillis()) {
        // The last retention time reads as 0 when never stored, and RetentionGuide.aFaire decides
        // from it and the current time.
        if (assurer() && (forcer || RetentionGuide.aFaire(statePrefs.getLong(CLE_RETENTION, 0L), maintenant))) {
            runCatching {
                // The purge gets the adapter, the time, the generations reported by the
                // constructor callback, and a stop check tied to thread interruption.
                RetentionGuide.purger(
                    baseRetention("Guide : ménage du jour"), maintenant, generationsEnCours(),
                ) { Thread.currentThread().isInterrupted }
            }.onFailure {
                // Une interruption remonte à l’appelant au lieu d’être notée.
                if (it is InterruptedException) throw it
                Erreurs.noter("epgcore", "nettoyer le guide", it)
            }.onSuccess {
                // Stored only after success, so a failed purge is attempted again on the next
                // call.
                statePrefs.edit().putLong(CLE_RETENTION, maintenant).apply()
            }
        }
    }

    /** Relance la migration sans attendre la fin de [ATTENTE_ESSAI_MS]. */
    fun reessayer(): Boolean = synchronized(VERROU) {
        // Bypasses the back-off check in assurer; concurrent assurer calls now miss the fast path
        // and wait on the lock.
        pret = false
        migrer()
    }

    /** Vide ce guide et remonte son schéma. */
    fun reinitialiser(): Boolean = synchronized(VERROU) {
        pret = false
        rangementVu = false
        // Supprime les tables du guide, puis efface son état avant de remigrer.
        try {
            // On error migrer is not called, pret stays false and the preferences are kept, so
            // assurer will migrate again later.
            helper.ecrireMesure("Guide : réinitialisation") { database ->
                MigrationsGuide.INSTANCE.suppressions().forEach(database::execSQL)
            }
        } catch (e: Exception) {
            Erreurs.noter("epgcore", "réinitialiser le guide", e)
            return@synchronized false
        }
        // Clearing the housekeeping version makes the next evaluer ignore earlier pass times.
        statePrefs.edit().clear().apply()
        genrePrefs.edit().clear().apply()
        migrer()
    }

    /** Taille sur le disque du fichier de la base et de son journal WAL. */
    fun tailleBaseOctets(): Long {
        // Sums the main file and its "-wal" journal; File.length gives 0 for a missing file, so an
        // absent journal adds nothing.
        var taille = 0L
        for (suffixe in listOf("", "-wal")) {
            taille += File(chemin + suffixe).length()
        }
        return taille
    }

    /** Efface les programmes qui commencent à partir de [fenetreDebut]. */
    fun taillerGuide(fenetreDebut: Long) {
        if (!assurer()) return
        runCatching {
            // Programmes are deleted first, then RetentionGuide.effacerParCanaux runs with the
            // same condition; a failure in either step is noted, and the steps after it are
            // skipped.
            helper.ecrireMesure("Guide : taille à la fenêtre") { database ->
                database.execSQL("DELETE FROM epg_program WHERE start_ms>=?", arrayOf<Any>(fenetreDebut))
            }
            RetentionGuide.effacerParCanaux(
                baseRetention("Guide : taille à la fenêtre"), "start_ms>=?", listOf(fenetreDebut),
            )
        }.onFailure { Erreurs.noter("epgcore", "tailler le guide à sa fenêtre", it) }
    }

    /** Reporte le journal WAL dans la base et le tronque. */
    fun viderJournal() {
        runCatching {
            // The cursor is drained for the same reason as in compacter, and errors are noted
            // instead of thrown.
            helper.writableDatabase.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use {
                while (it.moveToNext()) Unit
            }
        }.onFailure { Erreurs.noter("epgcore", "vider le journal de la base", it) }
    }

    /**
     * Resolved once at construction, before any method can run, so tailleBaseOctets can always use
     * it.
     */
    private val chemin = context.applicationContext.getDatabasePath("quavolix.db").path

    /**
     * Snapshot returned by etatRangement; its times and sizes are 0 when nothing has been
     * recorded.
     */
    class EtatRangement(
        val enCours: Boolean,
        val dernier: Long,
        val avant: Long,
        val apres: Long,
    )

    /**
     * Returned by evaluer and passed back to compacter, where avant is stored as the size before
     * and parMorceaux picks the vacuum path.
     */
    class Evaluation(
        val decision: CompactageBase.Decision,
        val avant: Long,
        val parMorceaux: Boolean,
    )

}
