/*
 * Completes the catalogue's sheets from TMDB, a batch at a time, on its own thread. Each pass takes
 * the films and series of the active provider that have no TMDB record yet and whose last search
 * is due again, looks their cleaned title up, and applies what it finds through the film or series
 * synchronizer. Lookups are remembered by title, so the versions of one title cost one search. The
 * work waits while the host says no, pauses when TMDB gives no answer, stops on a refused key, and
 * ends once no sheet is left to search, or after a few passes in a row that changed nothing. In the
 * full mode (plein) it works through one kind until every sheet has been tried; the counts tell the
 * screens how far it went.
 */
package com.quavolix.app.metadata

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmSynchronizer
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.recherche.TravailIndex
import com.quavolix.app.series.SeriesSynchronizer
import com.quavolix.app.settings.SettingsStore

class TmdbCatalogCompleter(
    context: Context,
    private val profil: () -> ConnectionProfile?,
    private val peutTravailler: () -> Boolean,
    private val plein: Plein? = null,
) {
    /** La complétion pleine : toutes les fiches des films ou toutes celles des séries. */
    enum class Plein { FILMS, SERIES }

    /** Les deux genres de fiches, avec leur table et leur genre chez TMDB. */
    enum class Kind(val mediaKind: String, val table: String, val tmdb: TmdbClient.Kind) {
        MOVIE(DetailCheckStore.KIND_MOVIE, "movies", TmdbClient.Kind.MOVIE),
        SERIES(DetailCheckStore.KIND_SERIES, "series", TmdbClient.Kind.TV),
    }

    enum class State(private val texte: String) {
        IDLE("à l'arrêt"),
        RUNNING("en cours"),
        OFFLINE("TMDB ne répond pas, nouvel essai bientôt"),
        INVALID_KEY("clé TMDB refusée"),
        RESTORING("restauration en cours");

        val label: String get() = Tr.t(texte)
    }

    /** L'avancement : fiches, fiches déjà cherchées et fiches trouvées, par genre. */
    data class Progress(
        val films: Int,
        val filmsDone: Int,
        val filmsFound: Int,
        val series: Int,
        val seriesDone: Int,
        val seriesFound: Int,
    )

    private val appContext = context.applicationContext
    private val db: SQLiteDatabase get() = AppDatabase.getInstance(appContext).writableDatabase
    @Volatile private var fil: Thread? = null
    @Volatile private var arrete = true

    /** Vrai quand la tâche s'est terminée d'elle-même ou a été arrêtée. */
    @Volatile var fini = false
        private set

    /** Les recherches récentes par titre (au plus 2000, la moins récente part). */
    private val recent = RecentTmdbLookups()

    fun start() {
        if (fil?.isAlive == true) return
        arrete = false
        fini = false
        fil = Thread({ boucle() }, "quavolix-tmdb").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
        fil?.start()
    }

    /** Vrai quand ce fil doit s'arrêter : arrêt demandé, ou un autre fil a pris la suite. */
    private fun arreteIci(): Boolean = arrete || fil !== Thread.currentThread()

    fun stop() {
        arrete = true
        fil?.interrupt()
        fil = null
    }

    private fun kinds(): List<Kind> = when (plein) {
        Plein.FILMS -> listOf(Kind.MOVIE)
        Plein.SERIES -> listOf(Kind.SERIES)
        null -> Kind.values().toList()
    }

    private fun boucle() {
        var passesVides = 0
        try {
            while (!arreteIci()) {
                if (!peutTravailler() || ProviderNetworkGate.isPlaybackReserved()) {
                    Thread.sleep(ATTENTE_MS)
                    continue
                }
                val profile = profil() ?: break
                val reglages = SettingsStore(appContext)
                val cle = reglages.tmdbApiKey()?.trim()?.takeIf { it.isNotEmpty() } ?: break
                // En fond, la complétion suit le réglage ; la complétion pleine est demandée.
                if (plein == null && !reglages.tmdbBackgroundEnabled()) break
                state = State.RUNNING
                val avant = signature(profile)
                val faits = passe(profile, TmdbClient(cle))
                if (faits < 0) break
                passesVides = if (faits == 0 || signature(profile) == avant) passesVides + 1 else 0
                // Rejoue tant que des fiches restent à chercher ; une passe vide laisse d'abord TMDB au repos.
                val restant = kinds().sumOf { aCompleter(db, FilmRepository.providerKeyOf(profile), it, System.currentTimeMillis()).size }
                if (!RegleCompletionPleine.reessayer(restant, passesVides)) break
                if (passesVides > 0) Thread.sleep(RegleCompletionPleine.PAUSE_ERREURS_MS)
            }
        } catch (_: InterruptedException) {
            // stop() interrompt l'attente ou la recherche en cours.
        } catch (e: Exception) {
            Erreurs.noter("metadata", "compléter les fiches depuis TMDB", e)
        } finally {
            if (fil == null || fil === Thread.currentThread()) {
                fini = true
                if (state == State.RUNNING || state == State.OFFLINE) state = State.IDLE
            }
        }
    }

    /** Les comptes de tous les genres, pour voir si une passe a changé quelque chose. */
    private fun signature(profile: ConnectionProfile): String =
        Kind.values().joinToString("|") { forKind(db, profile, it) }

    /**
     * Une passe : un lot de fiches dues par genre. Rend le nombre de fiches traitées, ou -1 quand
     * la clé est refusée.
     */
    private fun passe(profile: ConnectionProfile, client: TmdbClient): Int {
        val provider = FilmRepository.providerKeyOf(profile)
        var faits = 0
        for (kind in kinds()) {
            for ((id, nom, annee) in aCompleter(db, provider, kind, System.currentTimeMillis())) {
                if (arreteIci()) return faits
                if (!peutTravailler() || ProviderNetworkGate.isPlaybackReserved()) return faits
                val titre = TitleCleaner.clean(nom)
                val annee2 = titre.year ?: annee
                val cleRecente = "${kind.name}|${titre.title.lowercase()}|${annee2.orEmpty()}"
                val trouve = synchronized(recent) { recent[cleRecente] }
                    ?: client.lookup(kind.tmdb, titre.title, annee2).also {
                        if (it !is TmdbClient.Lookup.Unavailable) synchronized(recent) { recent[cleRecente] = it }
                    }
                when (trouve) {
                    is TmdbClient.Lookup.Found -> {
                        if (kind == Kind.MOVIE) FilmSynchronizer(appContext).applyTmdb(profile, id, trouve.details)
                        else SeriesSynchronizer(appContext).applyTmdb(profile, id, trouve.details)
                        DetailCheckStore.markTmdb(
                            db, provider, kind.mediaKind, id, DetailCheckStore.TMDB_FOUND,
                            trouve.details.tmdbId, rules = 2, lang = client.langue,
                        )
                        TravailIndex.ficheChangee(db, provider, kind.mediaKind, id)
                    }
                    is TmdbClient.Lookup.NotFound, is TmdbClient.Lookup.Rejected ->
                        DetailCheckStore.markTmdb(db, provider, kind.mediaKind, id, DetailCheckStore.TMDB_NOT_FOUND, null)
                    is TmdbClient.Lookup.InvalidKey -> {
                        state = State.INVALID_KEY
                        return -1
                    }
                    is TmdbClient.Lookup.Unavailable -> {
                        // Sans réponse, la fiche sera reprise plus tard et TMDB laissé au repos.
                        DetailCheckStore.markTmdb(db, provider, kind.mediaKind, id, DetailCheckStore.TMDB_ERROR, null)
                        state = State.OFFLINE
                        Thread.sleep(RegleCompletionPleine.ATTENTE_REFUS_MS)
                        state = State.RUNNING
                    }
                }
                faits++
            }
        }
        return faits
    }

    companion object {
        /** Attente quand l'hôte ne permet pas de travailler. */
        private const val ATTENTE_MS = 5_000L
        private const val LOT = 50

        /** L'état de la complétion, lu par les écrans et la barre d'état. */
        @Volatile
        var state: State = State.IDLE

        /** Les fiches d'un genre sans fiche TMDB dont la recherche est due : identifiant, nom, année. */
        private fun aCompleter(database: SQLiteDatabase, provider: String, kind: Kind, now: Long): List<Triple<String, String, String?>> {
            DetailCheckStore.ensureTables(database)
            return database.rawQuery(
                "SELECT m.external_id, m.name, m.year FROM ${kind.table} m " +
                    "LEFT JOIN media_metadata_flags f ON f.provider_key=m.provider_key AND f.media_kind=? AND f.media_id=m.external_id " +
                    "WHERE m.provider_key=? AND (f.media_id IS NULL OR (f.tmdb_id IS NULL AND (f.tmdb_checked_at IS NULL " +
                    "OR (f.tmdb_status=? AND f.tmdb_checked_at<?) OR (COALESCE(f.tmdb_status,'')<>? AND f.tmdb_checked_at<?)))) " +
                    "ORDER BY m.source_order LIMIT ?",
                arrayOf(
                    kind.mediaKind, provider,
                    DetailCheckStore.TMDB_NOT_FOUND, (now - DetailCheckStore.TMDB_NOT_FOUND_RETRY_MS).toString(),
                    DetailCheckStore.TMDB_NOT_FOUND, (now - DetailCheckStore.TMDB_ERROR_RETRY_MS).toString(),
                    LOT.toString(),
                ),
            ).use { c ->
                val lignes = ArrayList<Triple<String, String, String?>>()
                while (c.moveToNext()) lignes += Triple(c.getString(0), c.getString(1), if (c.isNull(2)) null else c.getString(2))
                lignes
            }
        }

        /** Fiches, fiches déjà cherchées et fiches trouvées d'un genre. */
        private fun compter(database: SQLiteDatabase, provider: String, kind: Kind): IntArray {
            DetailCheckStore.ensureTables(database)
            return database.rawQuery(
                "SELECT COUNT(*), COUNT(f.tmdb_checked_at), COUNT(f.tmdb_id) FROM ${kind.table} m " +
                    "LEFT JOIN media_metadata_flags f ON f.provider_key=m.provider_key AND f.media_kind=? AND f.media_id=m.external_id " +
                    "WHERE m.provider_key=?",
                arrayOf(kind.mediaKind, provider),
            ).use { c -> if (c.moveToFirst()) intArrayOf(c.getInt(0), c.getInt(1), c.getInt(2)) else IntArray(3) }
        }

        /** Les comptes d'un genre en texte, « fiches/cherchées/trouvées ». */
        @JvmStatic
        fun forKind(database: SQLiteDatabase, profile: ConnectionProfile, kind: Kind): String =
            compter(database, FilmRepository.providerKeyOf(profile), kind).joinToString("/")

        /** Pour la complétion pleine : fiches, fiches déjà cherchées, fiches trouvées. */
        fun comptes(context: Context, profile: ConnectionProfile, plein: Plein): IntArray =
            compter(
                AppDatabase.getInstance(context.applicationContext).writableDatabase,
                FilmRepository.providerKeyOf(profile),
                if (plein == Plein.FILMS) Kind.MOVIE else Kind.SERIES,
            )

        fun progress(context: Context, profile: ConnectionProfile): Progress {
            val database = AppDatabase.getInstance(context.applicationContext).writableDatabase
            val provider = FilmRepository.providerKeyOf(profile)
            val films = compter(database, provider, Kind.MOVIE)
            val series = compter(database, provider, Kind.SERIES)
            return Progress(films[0], films[1], films[2], series[0], series[1], series[2])
        }
    }
}
