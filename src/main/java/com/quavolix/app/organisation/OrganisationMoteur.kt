/*
 * Sorts a provider's channels, films and series into the app's own category codes on a
 * low-priority background thread, and serves those categories back to the screens. Requests for a
 * provider and kind enter a keyed queue through demander or demanderTout, and a single daemon
 * thread running boucle drains it, calling calculer for each entry. calculer pages through the
 * source table, classifies each row with Classeur, writes the rows to organisation_class and a
 * summary Etat to organisation_state, then refreshes the in-memory caches. The read side
 * (categories, chaines, exclureAdultes, conditionGenre) uses stored results only once an Etat with
 * regles 2 exists; otherwise the provider's own categories stay in place.
 */
package com.quavolix.app.organisation

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.SystemClock
import android.widget.TextView
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Issue
import com.quavolix.app.arriereplan.Travail
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.epgcore.internal.EpgStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.tv.NomsChoisis
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.FenetreDevant
import com.quavolix.app.ui.common.showUnique
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Le moteur de rangement : classe les chaînes, films et séries d'un fournisseur dans
 * les catégories de la taxonomie, sur un thread de fond basse priorité. Tant que le
 * rangement n'est pas fait, le fournisseur garde ses catégories d'origine.
 */
object OrganisationMoteur {

    /**
     * Snapshot of the running pass: rows of one kind written so far, against the row count read
     * from the signature. It is replaced as a whole object, so a reader never sees a kind from one
     * pass paired with counts from another.
     */
    data class Progression(val kind: CatalogKind, val faits: Int, val total: Int)

    /**
     * Volatile so the UI thread reading etatEnDirect sees the worker's latest value. It is null
     * whenever no pass is running, because boucle clears it in a finally block after every task.
     */
    @Volatile
    var progression: Progression? = null
        private set

    /** Nombre de lignes lues et écrites par lot. */
    private const val TAILLE_LOT = 400

    /**
     * Guards file and travail together. Checking whether the worker is alive and enqueuing a
     * request therefore happen as one step, and boucle clears travail under the same lock when it
     * finds the queue empty.
     */
    private val lock = Any()
    /**
     * Pending requests keyed by provider|kind. The insertion order of LinkedHashMap makes boucle
     * take the oldest request first. A second request for the same key updates the existing entry
     * instead of queueing twice.
     */
    private val file = LinkedHashMap<String, Demande>()
    /**
     * The worker thread, or null once boucle has found the queue empty. It is read and written
     * only under lock.
     */
    private var travail: Thread? = null

    // Catalogues que le rangement intelligent remplace par ses propres catégories.
    private val GENRES_RANGES = listOf(
        CatalogKind.MOVIE,
        CatalogKind.SERIES
    )
    /**
     * Held weakly so this object does not keep a finished activity alive. Once the reference is
     * cleared or detached, afficher silently drops its message.
     */
    @Volatile
    private var activite: WeakReference<Activity>? = null
    /**
     * Window during which aJour trusts an earlier positive check without querying. For example, a
     * key verified at elapsed time 100000 ms is reported current without any query until 120000
     * ms.
     */
    private const val VERIFICATION_MS = 20_000L

    // Délai avant de relancer un rangement qui a échoué.
    private const val NOUVEL_ESSAI_MS = 60_000L

    // Délai pendant lequel un changement de la seule somme des genres ne relance pas le rangement.
    private const val GENRES_REFRESH_MS = 600_000L

    /**
     * Set once base has run its CREATE statements. base then skips them, and lecture skips its
     * sqlite_master lookup.
     */
    private val tablesPretes = AtomicBoolean(false)

    // Cache mémoire des états, et instant de la dernière vérification complète de chacun.
    private val etats = HashMap<String, Etat?>()
    /**
     * Elapsed-realtime of the last check that found the stored state still matching the data, per
     * key. Only positive checks are recorded here.
     */
    private val verifiesA = HashMap<String, Long>()
    /**
     * Elapsed-realtime of the last failed pass, per key. demander and demanderTout refuse to
     * requeue that key until NOUVEL_ESSAI_MS has passed. Entries are only ever overwritten here,
     * never removed.
     */
    private val echecsA = HashMap<String, Long>()

    /**
     * One queued request. annoncer is mutable so a later request for the same key can still ask
     * for the start and end messages after the entry is already queued.
     */
    data class Demande(val provider: String, val kind: CatalogKind, var annoncer: Boolean)

    /**
     * Summary of a finished pass, mirroring a row of organisation_state. signature is the data
     * signature taken at the start of the pass, and regles is the value calculer writes (always
     * 2). termineA is the wall-clock finish time and total the number of rows written. comptes
     * holds the number of rows per category code, and dureeMs the elapsed time of the pass.
     */
    data class Etat(
        val signature: String,
        val regles: Int,
        val termineA: Long,
        val total: Int,
        val comptes: Map<String, Int>,
        // Longueur cumulée des genres bruts, mesurée en SQL.
        val sommeGenres: Long,
        val dureeMs: Long
    )

    /**
     * Queue and cache key; for example, provider "p1" with MOVIE gives "p1|MOVIE".
     */
    private fun cle(provider: String, kind: CatalogKind) = "$provider|${kind.name}"

    /**
     * Source table read for each kind, both for the signature and for the paged classification.
     */
    private fun table(kind: CatalogKind): String = when (kind) {
        CatalogKind.LIVE -> "channels"
        CatalogKind.MOVIE -> "movies"
        CatalogKind.SERIES -> "series"
    }

    /**
     * Keeps SQL NULL distinct from text, because getString alone does not make that distinction
     * explicit.
     */
    private fun Cursor.nullableString(columnIndex: Int): String? =
        if (isNull(columnIndex)) null else getString(columnIndex)

    /** Signature des données (taille et dernière mise à jour) et somme de contrôle des genres. */
    private fun signatureDonnees(
        db: SQLiteDatabase,
        provider: String,
        kind: CatalogKind,
        sansTmdb: Boolean = false
    ): Pair<String, Long> {
        // Each query returns a row count, a timestamp maximum and a third value. For channels the
        // third value is the number of rows with a non-empty epg_id. For films and series it is
        // the total genre text length plus the number of TMDB-checked entries, so new genre text
        // or TMDB checks change it without changing the count.
        val sql = when (kind) {
            CatalogKind.LIVE ->
                "SELECT COUNT(*), COALESCE(MAX(updated_at),0), COALESCE(SUM(CASE WHEN COALESCE(epg_id,'')<>'' THEN 1 ELSE 0 END),0) FROM channels WHERE provider_key=?"
            CatalogKind.MOVIE -> "SELECT COUNT(*), COALESCE(MAX(first_seen_at),0), COALESCE(SUM(LENGTH(genre)),0) + (SELECT COUNT(*) FROM media_metadata_flags f WHERE f.provider_key=? AND f.media_kind='MOVIE' AND f.tmdb_checked_at IS NOT NULL) FROM movies WHERE provider_key=?"
            CatalogKind.SERIES -> "SELECT COUNT(*), COALESCE(MAX(first_seen_at),0), COALESCE(SUM(LENGTH(genre)),0) + (SELECT COUNT(*) FROM media_metadata_flags f WHERE f.provider_key=? AND f.media_kind='SERIES' AND f.tmdb_checked_at IS NOT NULL) FROM series WHERE provider_key=?"
        }
        // La requête lit media_metadata_flags : la table doit exister.
        DetailCheckStore.ensureTables(db)
        // The film and series queries have two placeholders, in order: one for the subquery on
        // media_metadata_flags and one for the outer table.
        val args = when (kind) {
            CatalogKind.LIVE -> arrayOf(provider)
            CatalogKind.MOVIE, CatalogKind.SERIES -> arrayOf(provider, provider)
        }
        return db.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) {
                // Only the count and the timestamp form the signature; for example, 1200 rows with
                // a maximum of 1700 give "1200|1700". The third column is returned separately as
                // the genre sum, because aJour compares it more loosely.
                val brut = "${c.getLong(0)}|${c.getLong(1)}"
                // Sans TMDB, la signature change : le rangement est refait quand le réglage bascule.
                val signature = if (sansTmdb && kind != CatalogKind.LIVE) "$brut|sanstmdb" else brut
                Pair(signature, c.getLong(2))
            } else Pair("0|0", 0L)
        }
    }

    /** Verifie si le rangement actuellement mis en memoire correspond toujours aux données reçues. */
    private fun aJour(context: Context, provider: String, kind: CatalogKind): Boolean {
        // Fast path: a key confirmed less than VERIFICATION_MS ago counts as current, with no
        // database access at all.
        val cle = cle(provider, kind)
        val maintenant = android.os.SystemClock.elapsedRealtime()
        synchronized(verifiesA) {
            val verifie = verifiesA[cle]
            if (verifie != null && maintenant - verifie < VERIFICATION_MS) return true
        }
        // A missing state, or one whose regles is not the 2 that calculer writes, means a new pass
        // is needed.
        val e = etat(context, provider, kind) ?: return false
        if (e.regles != 2) return false
        // Si la signature ne peut être calculée, l'état existant est gardé.
        val signatureCourante = runCatching {
            signatureDonnees(base(context), provider, kind, sansTmdb(context))
        }.onFailure { Erreurs.noter("organisation", "calculer la signature des données", it) }
            .getOrElse { return true }
        // Count and timestamp must match exactly, while a changed genre sum is tolerated for
        // GENRES_REFRESH_MS after the pass ended. Example: a stored sum of 5000 against 5300 now
        // is still current four minutes after the pass, but becomes stale after more than ten
        // minutes.
        val signatureStable = signatureCourante.first == e.signature && (
            signatureCourante.second == e.sommeGenres ||
                System.currentTimeMillis() - e.termineA <= GENRES_REFRESH_MS
        )
        if (signatureStable) {
            // Only a positive result is cached. A stale key is therefore re-queried on every call
            // until a new pass stores a fresh state.
            synchronized(verifiesA) { verifiesA[cle] = maintenant }
            return true
        }
        return false
    }


    /** Affiche un message de rangement sur la dernière activité attachée, s'il y en a une. */
    private fun afficher(s: String, i: Int) {
        // The dialog is built on the UI thread of the attached activity. Nothing is shown when no
        // activity is attached or the reference has been collected.
        val act = activite?.get() ?: return
        act.runOnUiThread { afficherQuandLibre(act, i, s) }
    }

    private fun afficherQuandLibre(act: Activity, i: Int, s: String) {
        FenetreDevant.quandLibre(act, { montrerDialogue(act, i, s) })
    }

    private fun montrerDialogue(act: Activity, i: Int, s: String) {
        // The activity may have finished between the post and this run, so nothing is shown on a
        // window that is going away.
        if (act.isFinishing || act.isDestroyed) return
        // i equal to 1 selects the start title; any other value selects the finished title. boucle
        // passes 1 for the announcement and 2 at the end.
        val titre = Tr.t(if (i == 1) "Rangement du catalogue" else "Rangement du catalogue : terminé")
        val dialog = DialogButtons.builder(act)
            .setTitle(titre)
            .setMessage(s)
            .setPositiveButton(Tr.t("OK"), null)
            .create()
        showUnique(dialog)
        FenetreDevant.noter(dialog)
        // Texte sombre sur le fond du dialogue.
        val ink = AppTheme.ink(Color.rgb(17, 28, 55))
        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(ink)
        // The title view of the platform AlertDialog is looked up by resource name. getIdentifier
        // returns 0 when the name is unknown, and the title then keeps its default colour.
        val idTitre = act.resources.getIdentifier("alertTitle", "id", "android")
        if (idTitre != 0) dialog.findViewById<TextView>(idTitre)?.setTextColor(ink)
        // Focus is placed on OK so that the button is selected as soon as the dialog appears.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /**
     * Opens the writable database and, on first use in this process, creates both tables and the
     * index. CREATE ... IF NOT EXISTS makes a repeat harmless if two threads pass the flag check
     * at the same time.
     */
    private fun base(context: Context): SQLiteDatabase {
        val db = AppDatabase.getInstance(context.applicationContext).writableDatabase
        if (!tablesPretes.get()) {
            // One row per classified item: cat is its main category code, and cats is the
            // comma-wrapped list of every code it belongs to.
            db.execSQL("""CREATE TABLE IF NOT EXISTS organisation_class (
    provider_key TEXT NOT NULL,
    kind TEXT NOT NULL,
    external_id TEXT NOT NULL,
    cat TEXT NOT NULL,
    cats TEXT NOT NULL,
    pays TEXT,
    langue TEXT,
    PRIMARY KEY(provider_key, kind, external_id)
) WITHOUT ROWID""")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_organisation_cat " +
                "ON organisation_class(provider_key, kind, cat)")
            // One row per provider and kind, holding the fields of Etat, with comptes stored as
            // JSON text.
            db.execSQL("""CREATE TABLE IF NOT EXISTS organisation_state (
    provider_key TEXT NOT NULL,
    kind TEXT NOT NULL,
    signature TEXT NOT NULL,
    regles INTEGER NOT NULL,
    finished_at INTEGER NOT NULL,
    total INTEGER NOT NULL,
    comptes TEXT NOT NULL,
    genre_sum INTEGER NOT NULL,
    duration_ms INTEGER NOT NULL,
    PRIMARY KEY(provider_key, kind)
) WITHOUT ROWID""")
            tablesPretes.set(true)
        }
        return db
    }

    /**
     * Body of the worker thread. It calls ArrierePlan.attendreSonTour before taking any work,
     * processes the queue one request at a time, then reports the whole run once through lotFini,
     * the activity log and, if asked, a dialog.
     */
    private fun boucle(context: Context) {
        // Le début n'est annoncé qu'une fois ; la fin l'est si une demande le voulait.
        var auvetfait = false
        var annoncerFin = false
        // Set when any task fails. It selects Issue.ECHEC for lotFini and the failure wording in
        // texteFin.
        var relances = false
        val resultats = ArrayList<Pair<CatalogKind, Etat>>()
        ArrierePlan.attendreSonTour(Travail.RANGEMENT_CATALOGUE)
        while (true) {
            // The oldest request is removed under lock. When none is left, travail is cleared
            // under that same lock before the loop ends, so a concurrent demander either has its
            // request picked up here or sees no live worker and starts a new one.
            val tache = synchronized(lock) {
                file.values.firstOrNull().also {
                    if (it == null) travail = null
                    else file.remove(cle(it.provider, it.kind))
                }
            } ?: break
            if (tache.annoncer) {
                if (!auvetfait) {
                    afficher(
                        Tr.t("quavoLix range vos films et vos séries dans ses catégories. Vous pouvez continuer à naviguer : les nouvelles catégories apparaîtront dès que j'aurai fini, et je vous préviendrai."),
                        1
                    )
                    auvetfait = true
                }
                annoncerFin = true
            }
            // Each task is isolated: a failure is recorded and the loop carries on with the next
            // request.
            try {
                resultats += Pair(tache.kind, calculer(context, tache.provider, tache.kind))
            } catch (t: Throwable) {
                // Un échec garde le rangement précédent et espace la prochaine tentative.
                synchronized(echecsA) {
                    // organisation_state is written only at the very end of calculer, so after a
                    // failure the previous Etat is still the one the read side uses.
                    echecsA[cle(tache.provider, tache.kind)] = android.os.SystemClock.elapsedRealtime()
                }
                runCatching {
                    // The message is cut to 160 characters. The logging is wrapped in runCatching
                    // so that a logging error cannot escape the worker loop.
                    ActivityLog(context).record(
                        ActivityLog.Event.ORGANISATION_ERROR,
                        "${tache.kind.name} : ${t.javaClass.simpleName} ${t.message.orEmpty().take(160)}"
                    )
                }
                relances = true
            } finally {
                // Cleared after every task, whether it succeeded or failed, so etatEnDirect stops
                // reporting progress for it.
                progression = null
            }
        }
        ArrierePlan.lotFini(Travail.RANGEMENT_CATALOGUE, 0L, if (relances) Issue.ECHEC else Issue.FINI)
        if (resultats.isNotEmpty()) {
            // One line per successful pass, for example "MOVIE : 1 234 en 2.5 s · autres 40 ·
            // adultes 3", joined into a single log entry.
            val fr = NumberFormat.getIntegerInstance(Tr.locale())
            val texte = resultats.joinToString("\n") { ligneRangement(fr, it) }
            runCatching {
                ActivityLog(context).record(ActivityLog.Event.ORGANISATION_OK, texte)
            }
        }
        // The end dialog is shown whenever some request asked for announcement, even if every pass
        // failed; texteFin then uses the failure wording.
        if (annoncerFin) {
            afficher(texteFin(resultats, relances), 2)
        }

    }

    /**
     * Runs one full pass for a provider and kind, and returns the Etat it stored. Rows are read in
     * pages of TAILLE_LOT ordered by external_id, classified, written with ecrire and counted per
     * code. Rows that have left the source are then deleted, and the summary is saved and cached.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun calculer(context: Context, provider: String, kind: CatalogKind): Etat {
        val db = base(context)
        val debut = android.os.SystemClock.elapsedRealtime()
        // Read once, so the signature and the filled-record flag below agree within the pass.
        val sansTmdb = sansTmdb(context)
        val donnees = signatureDonnees(db, provider, kind, sansTmdb)
        val etat = donnees.first
        val sommeGenres = donnees.second

        // La signature commence par le nombre de lignes du catalogue.
        val totalSource = etat.substringBefore('|').toIntOrNull(10) ?: 0
        // Maps the provider's category id to its name, so Classeur receives a name rather than an
        // id.
        val noms = nomsCategories(context, db, provider, kind)
        // Les chaînes n'ont pas de colonne genre.
        val colonneGenre = if (kind == CatalogKind.LIVE) "NULL" else "genre"
        DetailCheckStore.ensureTables(db)
        val typeTmdb = if (kind == CatalogKind.SERIES) "SERIES" else "MOVIE"
        // When the guide is readable, a channel also counts as filled if an epg_lien row links it
        // to epg_brut data. Otherwise the subquery returns no row, so EXISTS is false.
        val epgExiste = if (kind == CatalogKind.LIVE && EpgStore(context).guideLisible())
            "SELECT 1 FROM epg_lien m JOIN epg_brut g " +
                "ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal " +
                "WHERE m.provider_key=channels.provider_key AND m.stream_id=channels.external_id"
        else
            "SELECT 1 WHERE 0"
        // Indique si la fiche est renseignée (guide pour les chaînes, détails ou TMDB sinon).
        val sourceChamp: String = when {
            // Without TMDB every film and series counts as filled, so the flag passed to Classeur
            // is true for all of them.
            kind != CatalogKind.LIVE && sansTmdb -> "1"
            kind == CatalogKind.LIVE -> "CASE WHEN COALESCE(epg_id,'')<>'' OR EXISTS($epgExiste) THEN 1 ELSE 0 END"
            else -> {
                // The table name is inlined so the subquery can correlate on the current row's
                // provider_key and external_id.
                val table = table(kind)
                "CASE WHEN details_loaded=1 OR EXISTS(SELECT 1 FROM media_metadata_flags f WHERE f.provider_key=$table.provider_key AND f.media_kind='$typeTmdb' AND f.media_id=$table.external_id AND f.tmdb_checked_at IS NOT NULL) THEN 1 ELSE 0 END"
            }
        }
        val comptes = HashMap<String, Int>()
        // Keyset cursor: it holds the last external_id read, and each page asks for ids strictly
        // greater than it, compared as text.
        var phase = ""
        var faits = 0
        // Published before the first page, so the UI shows 0 of the total while the first query
        // runs.
        progression = Progression(kind, 0, totalSource)
        // Parcours par lots, paginé sur external_id.
        while (true) {
            val lot = ArrayList<Array<String?>>(TAILLE_LOT)
            db.rawQuery(
                "SELECT external_id, name, category_external_id, $colonneGenre, $sourceChamp FROM ${table(kind)} " +
                    "WHERE provider_key=? AND external_id>? ORDER BY external_id LIMIT $TAILLE_LOT",
                arrayOf(provider, phase)
            ).use { c ->
                while (c.moveToNext()) {
                    val idx = c.getString(0)
                    phase = idx
                    val nom = c.getString(1).orEmpty()
                    // A category id missing from noms gives null, exactly as a NULL column does.
                    val cat = if (c.isNull(2)) null else noms[c.getString(2)]
                    val genreSource = if (c.isNull(3)) null else c.getString(3)
                    // Fifth column: the filled-record flag built in sourceChamp.
                    val genreTmdb = c.getInt(4) != 0
                    val r = when (kind) {
                        CatalogKind.LIVE -> Classeur.chaine(nom, cat, genreTmdb)
                        CatalogKind.MOVIE -> Classeur.film(nom, cat, genreSource, genreTmdb)
                        CatalogKind.SERIES -> Classeur.serie(nom, cat, genreSource, genreTmdb)
                    }
                    // Entourée de virgules pour la recherche par LIKE '%,code,%'.
                    val cats = "," + r.cats.toList().joinToString(",") + ","
                    // Values are in the placeholder order of the insert in ecrire: provider, kind,
                    // id, cat, cats, pays, langue.
                    lot += arrayOf<String?>(
                        provider, kind.name, idx, r.cat, cats,
                        r.pays, r.langue
                    )
                    // An item counts once in every category it belongs to, so the counts in
                    // comptes can add up to more than total.
                    r.cats.forEach { code -> comptes[code] = (comptes[code] ?: 0) + 1 }
                }
            }
            // An empty page ends the loop. Rows are counted only after their page has been
            // written.
            if (lot.isEmpty()) break
            ecrire(db, lot)
            faits += lot.size
            progression = Progression(kind, faits, totalSource)
            // Interruption is checked between pages. The exception reaches boucle's catch like any
            // other failure: pages already written remain, but no new Etat is stored.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
        }
        // Retire les fiches qui ont disparu du catalogue.
        db.execSQL(
            "DELETE FROM organisation_class WHERE provider_key=? AND kind=? AND external_id NOT IN (SELECT external_id FROM ${table(kind)} WHERE provider_key=?)",
            arrayOf(provider, kind.name, provider)
        )
        // Uses the signature taken at the start, so data that changed during the pass no longer
        // matches it and triggers another pass later.
        val termine = Etat(
            etat, 2, System.currentTimeMillis(),
            faits, comptes, sommeGenres,
            android.os.SystemClock.elapsedRealtime() - debut
        )
        // For example, counts of 40 for autres give {"autres":40}; etat parses this text back into
        // comptes.
        val json = JSONObject(comptes as Map<*, *>).toString()
        db.execSQL(
            "INSERT OR REPLACE INTO organisation_state(provider_key,kind,signature,regles,finished_at,total,comptes,genre_sum,duration_ms) VALUES (?,?,?,?,?,?,?,?,?)",
            arrayOf<Any?>(
                provider, kind.name, termine.signature, termine.regles, termine.termineA,
                termine.total, json, termine.sommeGenres, termine.dureeMs
            )
        )
        // Met le cache à jour et oublie la dernière vérification.
        val cle = cle(provider, kind)
        // The fresh state replaces the cached one, and the last verification is dropped, so the
        // next aJour compares it against the database instead of taking the fast path.
        synchronized(etats) { etats[cle] = termine }
        synchronized(verifiesA) { verifiesA.remove(cle) }
        return termine
    }

    /**
     * True when no TMDB key is set or background TMDB is turned off. If reading the settings
     * throws, the error is noted and false is returned, as if TMDB were available.
     */
    private fun sansTmdb(context: Context): Boolean = runCatching {
        val reglages = SettingsStore(context)
        val cle = reglages.tmdbApiKey()
        cle.isNullOrBlank() || !reglages.tmdbBackgroundEnabled()
    }.onFailure { Erreurs.noter("organisation", "lire le réglage TMDB", it) }.getOrDefault(false)

    /**
     * Builds a map from category id to name for the provider; names stored as NULL become empty
     * strings.
     */
    private fun nomsCategories(
        context: Context,
        db: SQLiteDatabase,
        provider: String,
        kind: CatalogKind
    ): Map<String, String> {
        val noms = HashMap<String, String>()
        when (kind) {
            // Les catégories de chaînes dépendent de la génération active du catalogue.
            CatalogKind.LIVE -> {
                // Without an active generation the map stays empty, so every channel reaches
                // Classeur with a null category name.
                val gen = CatalogStore(context).activeGeneration(provider) ?: return noms
                db.rawQuery(
                    "SELECT external_id,name FROM catalog_category WHERE provider_key=? AND generation=? AND kind='LIVE'",
                    arrayOf(provider, gen)
                ).use { c -> while (c.moveToNext()) noms[c.getString(0)] = c.getString(1).orEmpty() }
            }
            CatalogKind.MOVIE -> db.rawQuery(
                "SELECT external_id,name FROM movie_categories WHERE provider_key=?", arrayOf(provider)
            ).use { c -> while (c.moveToNext()) noms[c.getString(0)] = c.getString(1).orEmpty() }
            CatalogKind.SERIES -> db.rawQuery(
                "SELECT external_id,name FROM series_categories WHERE provider_key=?", arrayOf(provider)
            ).use { c -> while (c.moveToNext()) noms[c.getString(0)] = c.getString(1).orEmpty() }
        }
        return noms
    }

    /**
     * Writes one page inside ecrireMesure with a single compiled statement. Bindings are cleared
     * for each row, and indices start at 1, so each array must hold exactly seven values in column
     * order.
     */
    private fun ecrire(db: SQLiteDatabase, lignes: List<Array<String?>>) {
        db.ecrireMesure("Organisation intelligente : écriture") { base -> insererLignes(lignes, base) }
    }

    /** Insère une page de lignes dans la transaction de [base] ; appelé aussi par un répartiteur partagé. */
    @JvmStatic
    fun insererLignes(lignes: List<Array<String?>>, base: SQLiteDatabase): Any {
        val statement = base.compileStatement(
            "INSERT OR REPLACE INTO organisation_class(provider_key,kind,external_id,cat,cats,pays,langue) VALUES (?,?,?,?,?,?,?)"
        )
        for (ligne in lignes) {
            statement.clearBindings()
            var index = 0
            // null values are bound as SQL NULL rather than as text.
            for (valeur in ligne) {
                index++
                if (valeur == null) statement.bindNull(index) else statement.bindString(index, valeur)
            }
            statement.executeInsert()
        }
        return Unit
    }

    /**
     * Returns the cached Etat, loading it from organisation_state on first request. A key is
     * refreshed only when calculer stores a new state or oublier removes it from the cache.
     */
    private fun etat(context: Context, provider: String, kind: CatalogKind): Etat? {
        val cle = cle(provider, kind)
        synchronized(etats) {
            // Une valeur null en cache signifie « pas encore rangé », pas « absent du cache ».
            if (etats.containsKey(cle)) return etats[cle]
        }
        val resultat = runCatching {
            // A missing state table gives null, which is then cached like any other absent state.
            val db = lecture(context) ?: return@runCatching null
            db.rawQuery(
                "SELECT signature,regles,finished_at,total,comptes,genre_sum,duration_ms FROM organisation_state WHERE provider_key=? AND kind=?",
                arrayOf(provider, kind.name)
            ).use { c ->
                if (!c.moveToFirst()) return@runCatching null
                // Rebuilds comptes from the JSON object written by calculer; each key is a
                // category code and each value its count.
                val j = org.json.JSONObject(c.getString(4))
                Etat(
                    c.getString(0), c.getInt(1), c.getLong(2), c.getInt(3),
                    j.keys().asSequence().associateWith { k -> j.getInt(k) },
                    c.getLong(5), c.getLong(6)
                )
            }
        }.onFailure { Erreurs.noter("organisation", "lire l'état du rangement", it) }.getOrNull()
        // A read failure is cached as null too, so the key reads as not organised until calculer
        // or oublier changes the cache.
        synchronized(etats) { etats[cle] = resultat }
        return resultat
    }

    /** Accès lecture seule : ni création de schéma sous verrou ni écriture sur le chemin affichage. */
    private fun lecture(context: Context): SQLiteDatabase? {
        // While this process has not created the tables, sqlite_master is asked whether the state
        // table exists yet.
        val db = AppDatabase.getInstance(context.applicationContext).readableDatabase
        if (tablesPretes.get()) return db
        // Tant que la table d'état n'existe pas, il n'y a rien à lire.
        val existe = db.rawQuery(
            "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='organisation_state'",
            null
        ).use { it.moveToFirst() && it.getInt(0) > 0 }
        return if (existe) db else null
    }

    /* ----- l'API dont le reste de l'application a besoin : juste de quoi afficher ----- */

    fun attacher(activity: Activity) {
        // Keeps only the latest activity; the one attached before is simply replaced.
        activite = WeakReference(activity)
    }

    fun detacher() {
        // Clears the reference whichever activity attached last.
        activite = null
    }

    /** Identifiants des chaînes rangées dans « adultes ». */
    fun chainesAdultes(context: Context, provider: String): Set<String> {
        // Returns an empty set unless intelligent mode is on and the LIVE state counts at least
        // one "adultes" row, so in the common case no query is run.
        val ctx = context.applicationContext
        if (ModeStore.lire(ctx) != ModeOrganisation.INTELLIGENTE) return emptySet()
        val etat = etat(ctx, provider, CatalogKind.LIVE) ?: return emptySet()
        if ((etat.comptes["adultes"] ?: 0) <= 0) return emptySet()
        val externeIds = HashSet<String>()
        // Matches on the main category cat only, not on the full cats list.
        base(ctx).rawQuery(
            "SELECT external_id FROM organisation_class WHERE provider_key=? AND kind='LIVE' AND cat=?",
            arrayOf(provider, "adultes")
        ).use { c -> while (c.moveToNext()) externeIds += c.getString(0) }
        return externeIds
    }

    private fun libelleGenre(kind: CatalogKind): String = when (kind) {
        CatalogKind.LIVE -> Tr.t("Chaînes")
        CatalogKind.MOVIE -> Tr.t("Films")
        CatalogKind.SERIES -> Tr.t("Séries")
    }

    /**
     * For example, 1234 films give "Films 1 234" with a French number format.
     */
    private fun ligneEtat(formatNombre: NumberFormat, item: Pair<CatalogKind, Etat>): CharSequence {
        val (kind, e) = item
        val n = formatNombre.format(e.total)
        return "${libelleGenre(kind)} $n"
    }

    private fun ligneFin(formatNombre: NumberFormat, item: Pair<CatalogKind, Etat>): CharSequence {
        val (kind, e) = item
        val libelle = when (kind) {
            CatalogKind.LIVE -> Tr.t("Chaînes"); CatalogKind.MOVIE -> Tr.t("Films"); CatalogKind.SERIES -> Tr.t("Séries")
        }
        val autres = e.comptes["autres"] ?: 0
        // For example: "✓ Films : 1 234 rangés (dont 40 dans « Autres »)".
        return "✓ ${Tr.f("%1\$s : %2\$s rangés (dont %3\$s dans « Autres »)", libelle, formatNombre.format(e.total), formatNombre.format(autres))}"
    }

    private fun ligneRangement(fr: NumberFormat, item: Pair<CatalogKind, Etat>): CharSequence {
        val (kind, e) = item
        // Milliseconds to seconds as a decimal; for example, 2500 ms gives 2.5.
        val duree = e.dureeMs / 1000.0
        val autres = e.comptes["autres"] ?: 0
        val adultes = e.comptes["adultes"] ?: 0
        return "${kind.name} : ${fr.format(e.total)} en $duree s · autres $autres · adultes $adultes"
    }

    /** Message affiché à la fin du rangement. */
    private fun texteFin(resultats: List<Pair<CatalogKind, Etat>>, relances: Boolean): String {
        val fr = NumberFormat.getIntegerInstance(Tr.locale())
        val entete: String
        val marque: String
        if (relances) {
            entete = Tr.t("J’ai fini de ranger votre catalogue, mais tout ne s’est pas bien passé.")
            marque = "✗ "
        } else {
            entete = Tr.t("J’ai fini de ranger votre catalogue.")
            marque = "✓ "
        }
        val conclusion = if (relances)
            Tr.t("Les catégories du fournisseur restent affichées là où le rangement n'a pas abouti ; il reprendra tout seul.")
        else
            Tr.f(
                "Ouvrez Films ou Séries pour voir les nouvelles catégories (si vous y êtes déjà, changez de page puis revenez). %1\$s permet de revenir à l'organisation du fournisseur.",
                CheminReglages.ici(DestinationReglage.CATALOGUE)
            )
        // Shortens runs of three newlines to two, which appear when resultats adds nothing between
        // the two blank-line separators.
        return (marque + entete + "\n\n" + resultats.joinToString("\n") { ligneFin(fr, it) } + "\n\n" + conclusion)
            .replace("\n\n\n", "\n\n", false)
    }

    /**
     * Les catégories du rangement intelligent pour ce catalogue ; null tant que le
     * rangement n'est pas disponible, l'écran garde alors la liste du fournisseur.
     */
    fun categories(context: Context, provider: String, kind: CatalogKind): List<CatalogCategory>? {
        // Reading the categories also triggers work. A valid but stale state queues a silent pass
        // for this kind; otherwise every kind is queued, with an announcement only when no state
        // could be read at all.
        val ctx = context.applicationContext
        if (ModeStore.lire(ctx) != ModeOrganisation.INTELLIGENTE) return null
        if (kind !in GENRES_RANGES) return null
        val etat = etat(ctx, provider, kind)
        if (etat?.regles == 2) {
            if (!aJour(ctx, provider, kind)) demander(ctx, provider, kind, annoncer = false)
        } else {
            demanderTout(ctx, provider, annoncer = etat == null)
        }
        // Categories from the existing state are returned even while a refresh is queued. Only a
        // missing state, or one with regles other than 2, returns null.
        val etatVert = etat?.takeIf { it.regles == 2 } ?: return null
        val resultat = ArrayList<CatalogCategory>()
        // Follows Taxonomie's order and skips codes with no rows.
        for (categorie in Taxonomie.categories(kind)) {
            val compte = etatVert.comptes[categorie.code] ?: 0
            if (compte <= 0) continue
            resultat += CatalogCategory(Taxonomie.idDe(kind, categorie.code), categorie.libelle())
        }
        val adultes = etatVert.comptes["adultes"] ?: 0
        // The adult category is listed only when a parental PIN exists, and it is marked protected
        // for this provider and kind before being returned. Without a PIN it is left out of the
        // list.
        if (adultes > 0 && ParentalLock.hasPin(ctx)) {
            val id = Taxonomie.idDe(kind, "adultes")
            if (!ParentalLock.isListProtected(ctx, provider, kind.name, id)) {
                ParentalLock.setListProtected(ctx, provider, kind.name, id, true)
            }
            resultat += CatalogCategory(id, Taxonomie.libelleAdultes())
        }
        // An empty list also returns null, so the screen falls back to the provider's categories.
        if (resultat.isNotEmpty()) return resultat
        return null
    }

    /**
     * Les chaînes rangées dans une catégorie ; « autres » comprend aussi les chaînes
     * pas encore rangées.
     */
    fun chaines(context: Context, provider: String, virtuelleId: String): List<CatalogItem> {
        // For "autres", the LEFT JOIN also keeps channels with no classification row
        // (o.external_id IS NULL). Other ids use an inner join on the main category. Both queries
        // sort channels with a non-negative source_order first, then by source_order, then by
        // sort_name.
        val db = base(context)
        val sql = if (virtuelleId == "autres")
            "SELECT c.external_id, c.category_external_id, c.name, c.image_url, c.stream_url, c.epg_id, c.container_extension, c.added, c.last_modified FROM channels c LEFT JOIN organisation_class o ON o.provider_key=c.provider_key AND o.kind='LIVE' AND o.external_id=c.external_id WHERE c.provider_key=? AND (o.external_id IS NULL OR o.cat=?) ORDER BY CASE WHEN c.source_order>=0 THEN 0 ELSE 1 END, c.source_order, c.sort_name"
        else
            "SELECT c.external_id, c.category_external_id, c.name, c.image_url, c.stream_url, c.epg_id, c.container_extension, c.added, c.last_modified FROM channels c JOIN organisation_class o ON o.provider_key=c.provider_key AND o.kind='LIVE' AND o.external_id=c.external_id WHERE c.provider_key=? AND o.cat=? ORDER BY CASE WHEN c.source_order>=0 THEN 0 ELSE 1 END, c.source_order, c.sort_name"
        val items = ArrayList<CatalogItem>()
        val ctx = context.applicationContext
        // Per-channel values keyed by external_id, passed as the last CatalogItem field.
        val reponses = NomsChoisis.lire(ctx, provider)
        db.rawQuery(sql, arrayOf(provider, virtuelleId)).use { c ->
            while (c.moveToNext()) items += CatalogItem(
                CatalogKind.LIVE, c.getString(0),
                c.nullableString(1), c.getString(2), c.nullableString(3), c.nullableString(4),
                c.nullableString(5), c.nullableString(6), null, null,
                c.nullableString(7), c.nullableString(8),
                reponses[c.getString(0)]
            )
        }
        return items
    }

    /** Condition SQL qui écarte les fiches rangées dans « adultes », ou null s'il n'y en a pas. */
    fun exclureAdultes(context: Context, provider: String, kind: CatalogKind, listeId: String?): String? {
        val ctx = context.applicationContext
        if (ModeStore.lire(ctx) != ModeOrganisation.INTELLIGENTE) return null
        if (Taxonomie.codeDe(kind, listeId) == "adultes") return null
        val etat = etat(ctx, provider, kind) ?: return null
        val adultes = etat.comptes["adultes"] ?: 0
        if (adultes <= 0) return null
        // Single quotes in the provider key are doubled so that it can sit inside a SQL string
        // literal.
        val p = provider.replace("'", "''")
        return "external_id NOT IN (SELECT external_id FROM organisation_class WHERE provider_key='$p' AND kind='${kind.name}' AND cat='adultes')"
    }

    /**
     * Condition SQL et motif LIKE qui sélectionnent les fiches d'une catégorie ;
     * « autres » comprend aussi les fiches pas encore rangées.
     */
    fun conditionGenre(provider: String, kind: CatalogKind, listeId: String): Pair<String, String> {
        val p = provider.replace("'", "''")
        val sous = "SELECT external_id FROM organisation_class WHERE provider_key='$p' AND kind='${kind.name}'"
        val where = "external_id IN ($sous AND cats LIKE ?)"
        val fragment = if (listeId == "autres") "($where OR external_id NOT IN ($sous))" else where
        return Pair(fragment, "%,$listeId,%")
    }

    /** État du rangement en texte, pour l'interface. */
    fun etatEnDirect(context: Context, provider: String): String {
        val ctx = context.applicationContext
        val formatNombre = NumberFormat.getIntegerInstance(Tr.locale())
        val enCours = progression
        if (enCours != null) {
            return Tr.f(
                "Rangement en cours : %1\$s %2\$s / %3\$s",
                libelleGenre(enCours.kind),
                formatNombre.format(enCours.faits),
                formatNombre.format(enCours.total)
            )
        }
        val enAttente = synchronized(lock) { file.isNotEmpty() || travail?.isAlive == true }
        if (enAttente) return Tr.t("Rangement en attente de démarrage…")
        val ranges = GENRES_RANGES.mapNotNull { kind -> etat(ctx, provider, kind)?.let { Pair(kind, it) } }
        if (ranges.isEmpty()) return Tr.t("Aucun rangement pour l'instant.")
        // The date shown is the most recent termineA among the stored states, formatted with the
        // pattern from Tr.
        val dernier = ranges.maxOf { it.second.termineA }
        val date = SimpleDateFormat(Tr.t("dd/MM HH:mm"), Tr.locale()).format(Date(dernier))
        return Tr.f(
            "Catalogue rangé · %1\$s · dernière fois : %2\$s",
            ranges.joinToString(" · ") { ligneEtat(formatNombre, it) },
            date
        )
    }

    /** Met un catalogue en file de rangement s'il n'est pas à jour, et lance le thread de fond au besoin. */
    fun demander(context: Context, provider: String, kind: CatalogKind, annoncer: Boolean = false) {
        val ctx = context.applicationContext
        if (ModeStore.lire(ctx) != ModeOrganisation.INTELLIGENTE) return
        if (kind !in GENRES_RANGES) return
        val cle = cle(provider, kind)
        val reprise = synchronized(echecsA) {
            // Un échec récent attend NOUVEL_ESSAI_MS avant une nouvelle tentative.
            echecsA[cle]?.let {
                android.os.SystemClock.elapsedRealtime() - it < NOUVEL_ESSAI_MS
            } ?: false
        }
        if (reprise) return
        if (aJour(ctx, provider, kind)) return
        synchronized(lock) {
            val existant = file[cle]
            if (existant == null) file[cle] = Demande(provider, kind, annoncer)
            else if (annoncer) existant.annoncer = true
            if (travail?.isAlive != true) {
                // Daemon, so it does not hold the JVM open, and at minimum priority so it yields
                // to foreground threads.
                travail = Thread({ boucle(ctx) }, "quavolix-organisation").apply {
                    isDaemon = true
                    priority = Thread.MIN_PRIORITY
                    start()
                }
            }
        }
    }

    /** Met en file tous les catalogues rangés qui ne sont pas à jour. */
    fun demanderTout(context: Context, provider: String, annoncer: Boolean) {
        val ctx = context.applicationContext
        if (ModeStore.lire(ctx) != ModeOrganisation.INTELLIGENTE) return
        synchronized(lock) {
            GENRES_RANGES.forEach { kind ->
                val cle = cle(provider, kind)
                val en_panne = synchronized(echecsA) {
                    echecsA[cle]?.let { android.os.SystemClock.elapsedRealtime() - it < NOUVEL_ESSAI_MS } ?: false }
                if (en_panne || aJour(ctx, provider, kind)) return@forEach
                val existant = file[cle]
                if (existant == null) file[cle] = Demande(provider, kind, annoncer)
                else if (annoncer) existant.annoncer = true
            }
            // Nothing was queued, so no thread is started.
            if (file.isEmpty()) return
            if (travail?.isAlive != true) {
                travail = Thread({ boucle(ctx) }, "quavolix-organisation").apply {
                    isDaemon = true
                    priority = Thread.MIN_PRIORITY
                    start()
                }
            }
        }
    }

    /** Heure de fin du dernier rangement du catalogue, en texte ; chaîne vide s'il n'y en a pas. */
    fun signatureEtat(context: Context, provider: String, kindName: String): String {
        // An unknown kind name yields an empty string instead of an exception.
        val kind = runCatching { CatalogKind.valueOf(kindName) }.getOrNull() ?: return ""
        val ctx = context.applicationContext
        return etat(ctx, provider, kind)?.termineA?.toString() ?: ""
    }

    /** Oublie les états de rangement du fournisseur. */
    fun oublier(context: Context, provider: String) {
        // Deletes only organisation_state rows; organisation_class rows stay. Both caches drop the
        // provider's keys, so the next etat reads the emptied table, gets null, and categories
        // then returns null until a new pass runs.
        val db = base(context)
        db.execSQL("DELETE FROM organisation_state WHERE provider_key=?", arrayOf(provider))
        synchronized(etats) { CatalogKind.values().forEach { etats.remove(cle(provider, it)) } }
        synchronized(verifiesA) { CatalogKind.values().forEach { verifiesA.remove(cle(provider, it)) } }
    }
}
