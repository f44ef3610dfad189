/*
 * Loads a provider's series catalog into the local SQLite database, either from Xtream player_api
 * responses or from list files already on disk, and fetches single series sheets with their
 * seasons and episodes. Its requests, list reads, category sync, actor links and cancellation are
 * those of a FilmSynchronizer (reseau) run with the series request kind, temp file, tables and
 * media kind, so they take their API permits from ProviderNetworkGate in the same way. A catalog
 * load reads categories, then streams the series array through a JsonReader and writes each series
 * as an update or an insert; series left untouched are removed when the list looks complete. A sheet fetch fills the empty
 * columns of the series row and rewrites its seasons and episodes in one measured transaction.
 * TMDB and Wikidata records are merged into the series row, and cast names are linked to actors.
 */
package com.quavolix.app.series

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.JsonReader
import android.util.JsonToken
import com.quavolix.app.actors.PhotosPersonnes
import com.quavolix.app.catalog.CatalogFilter
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.RegleEnregistrementCatalogue
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.data.ActeursOrphelins
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.commencerMesure
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.data.remettreIndexSeries
import com.quavolix.app.data.retirerIndexSeries
import com.quavolix.app.film.FilmSynchronizer
import com.quavolix.app.film.FilmSynchronizer.Cancelled
import com.quavolix.app.film.FilmSynchronizer.ProviderRefused
import com.quavolix.app.film.FilmSynchronizerActeursKt.actorImage
import com.quavolix.app.film.FilmSynchronizerActeursKt.parseCast
import com.quavolix.app.film.FilmSynchronizerActeursKt.upsertActor
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.maintenance.ReglesFichesMedias
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.metadata.WikidataClient
import com.quavolix.app.net.ListDownload
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.recherche.TravailIndex
import com.quavolix.app.tv.ImageSet
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each entry point resets the state it needs on the shared FilmSynchronizer before starting: the
 * cancel flag, the list-file source, the pre-send check, the refusal markers and the timings.
 * Calls that overlap on one instance therefore share and overwrite that state.
 */
class SeriesSynchronizer(context: Context) {
    // Fait les requêtes, la lecture des listes et l'annulation, comme pour les films.
    private val reseau = FilmSynchronizer(context, DEMANDE_CATALOGUE, "series")

    /**
     * Timings of the most recent request: open writes the permit wait, and fetchOne adds its
     * download, database wait and write times after calling mesure.remettre().
     */
    val mesure = reseau.mesure

    /** Pourquoi la dernière fiche n'a rien apporté ; vide quand rien n'est à signaler. */
    @Volatile var derniereCause: String = ""

    // Vrai si la lecture a pris la place du fournisseur (annulation ou refus du passage).
    var coupeeParLecture: Boolean
        get() = reseau.coupeeParLecture
        set(value) { reseau.coupeeParLecture = value }

    /**
     * Every query here goes through this database. It is internal, so code in the same module can
     * use the same handle.
     */
    internal val db = AppDatabase.getInstance(context.applicationContext)
    private val appContext = context.applicationContext

    /**
     * Form-encodes a query value as UTF-8, so a credential such as "a&b c" becomes "a%26b+c" and
     * cannot split or end a URL parameter.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Charge le catalogue Séries.
     */
    fun syncCatalogPhase(
        profile: ConnectionProfile, clearExisting: Boolean = true,
        onProgress: (Progress) -> Unit = { publierProgression(it) },
    ): Result {
        // A provider that is not Xtream has no series catalog, so it returns success with zero
        // series. A missing server or credential is reported as a failure with its own message.
        if (profile.type != ConnectionType.XTREAM) return Result(true, 0, Tr.t("Aucun catalogue Séries pour ce type de fournisseur"))
        val server = profile.serverUrl?.trimEnd('/') ?: return Result(false, 0, Tr.t("Serveur fournisseur manquant"))
        val username = profile.username ?: return Result(false, 0, Tr.t("Identifiant fournisseur manquant"))
        val password = profile.password ?: return Result(false, 0, Tr.t("Mot de passe fournisseur manquant"))
        val providerKey = SeriesRepository.providerKeyOf(profile)
        // The shared request base, with the credentials encoded. Each call adds its own
        // "&action=..." parameter.
        val apiUrl = "$server/player_api.php?username=${enc(username)}&password=${enc(password)}"
        // Clears a cancel left over from an earlier run. A cancel() that arrives after this point
        // stops the run at its next checkCancelled.
        reseau.cancelled.set(false)
        return try {
            checkCancelled()
            // With clearExisting, the provider's series are wiped before any download. Only a
            // later count reflects the new list, and a failure after this point leaves the table
            // empty or partly filled.
            if (clearExisting) {
                onProgress(Progress("Séries", message = Tr.t("Nettoyage Séries...")))
                clearProvider(providerKey)
            }
            // Categories are stored before the list is read, because syncCatalog builds its
            // hidden-category set from series_categories.
            syncCategories("$apiUrl&action=get_series_categories", providerKey, onProgress)
            // The catalog write runs inside TravailIndex.pendantMiseAJour for this provider, and
            // the value it returns is the number of series written by syncCatalog.
            val count = TravailIndex.pendantMiseAJour(db.writableDatabase, providerKey) {
                syncCatalog("$apiUrl&action=get_series", providerKey, onProgress)
            }
            onProgress(Progress("Séries", count, count, Tr.f("Catalogue Séries prêt : %1\$d", count)))
            Result(true, count, Tr.t("Catalogue Séries chargé"))
        } catch (_: Cancelled) {
            // On cancel or error, the reported count is what the table holds now. After a partial
            // load that can be fewer series than the provider lists.
            Result(false, count(providerKey), Tr.t("Séries annulées"))
        } catch (exc: Exception) {
            Result(false, count(providerKey), ListDownload.describe(exc))
        }
    }

    /**
     * Enregistre le catalogue Séries à partir de listes déjà téléchargées : [categories] et
     * [titres] sont les fichiers des listes, [repere] l'horodatage des lignes écrites, [premier]
     * un premier remplissage et [partiel] une liste incomplète, dont rien n'est retiré.
     */
    fun enregistrerDepuis(
        profile: ConnectionProfile,
        categories: File,
        titres: File,
        repere: Long,
        premier: Boolean,
        partiel: Boolean,
        onProgress: (Progress) -> Unit = { suivreEtape(it) },
    ): Result {
        // The profile type and credentials are never checked here, because the lists come from
        // files, not from the network.
        val providerKey = SeriesRepository.providerKeyOf(profile)
        reseau.cancelled.set(false)
        // Setting depuis makes reseau read the given files instead of downloading. The empty URLs
        // passed below are therefore not fetched.
        reseau.depuis = FilmSynchronizer.Depuis(categories, titres, repere, premier, partiel)
        return try {
            syncCategories("", providerKey, onProgress)
            val count = TravailIndex.pendantMiseAJour(db.writableDatabase, providerKey) {
                syncCatalog("", providerKey, onProgress)
            }
            Result(true, count, Tr.t("Catalogue Séries chargé"))
        } catch (_: Cancelled) {
            Result(false, count(providerKey), Tr.t("Séries annulées"))
        } catch (e: Exception) {
            Result(false, count(providerKey), ListDownload.describe(e))
        } finally {
            // Cleared in finally on every outcome, so a later network sync never reads these
            // files.
            reseau.depuis = null
        }
    }

    /**
     * Récupère et enregistre la fiche d'une série : ses détails, ses saisons et ses épisodes.
     */
    fun fetchOne(profile: ConnectionProfile, seriesId: String, avantEnvoi: () -> Boolean = { alwaysAllow() }): FetchOutcome {
        // Without an Xtream profile and full credentials the fetch is skipped before any state is
        // touched, so derniereCause and the timings still describe the previous fetch.
        if (profile.type != ConnectionType.XTREAM) return FetchOutcome.SKIPPED
        val server = profile.serverUrl?.trimEnd('/') ?: return FetchOutcome.SKIPPED
        val username = profile.username ?: return FetchOutcome.SKIPPED
        val password = profile.password ?: return FetchOutcome.SKIPPED
        // The per-request state is reset before the playback check, so no marker, cause or timing
        // from an earlier fetch is reported for this one.
        coupeeParLecture = false
        reseau.pasEnvoyee = false
        derniereCause = ""
        mesure.remettre()
        // While playback holds the provider connection, no request is made. The skip is flagged as
        // taken by playback.
        if (ProviderNetworkGate.isPlaybackReserved()) {
            coupeeParLecture = true
            derniereCause = Tr.t("lecture en cours")
            return FetchOutcome.SKIPPED
        }
        val providerKey = SeriesRepository.providerKeyOf(profile)
        // The series must already be in the catalog; its name is the context for episode titles.
        val nom = db.readableDatabase.rawQuery(
            "SELECT name FROM series WHERE provider_key=? AND external_id=?",
            arrayOf(providerKey, seriesId),
        ).use { if (it.moveToFirst()) it.getString(0) else null } ?: return FetchOutcome.SKIPPED
        // The refusal key joins provider and series id. refusedUntil lives in the companion, so a
        // pause set by one instance also holds for every other instance.
        val refusalKey = "$providerKey|$seriesId"
        // A series with no entry reads 0 and is never paused. An entry blocks only until its
        // stored time has passed.
        if ((refusedUntil[refusalKey] ?: 0L) > System.currentTimeMillis()) {
            derniereCause = Tr.t("fournisseur en pause pour cette série")
            return FetchOutcome.SKIPPED
        }
        // The start time is taken before httpGet, so the elapsed time includes the permit wait.
        // The wait is subtracted again when the download time is stored.
        val depart = System.nanoTime()
        // reseau runs this check before sending. When the check declines, httpGet throws Cancelled
        // with pasEnvoyee set, which maps to NOT_SENT.
        reseau.avantEnvoi = avantEnvoi
        val body = try {
            reseau.httpGet(
                "$server/player_api.php?username=${enc(username)}&password=${enc(password)}&action=get_series_info&series_id=${enc(seriesId)}",
                DEMANDE_FICHE, QuavoLixHttp.FILM_SERIES_INFO,
            )
        } catch (_: Cancelled) {
            // A Cancelled thrown after the request left is reported as SKIPPED, and one thrown
            // before sending as NOT_SENT.
            return if (reseau.pasEnvoyee) FetchOutcome.NOT_SENT else FetchOutcome.SKIPPED
        } catch (refused: ProviderRefused) {
            // Un refus pour excès de requêtes n'impose pas la pause.
            if (refused.code != 429) refusedUntil[refusalKey] = System.currentTimeMillis() + REFUSED_PAUSE_MS
            // Other codes, such as 401 or 403, pause this series for REFUSED_PAUSE_MS. The
            // provider's refusal message becomes the reported cause.
            derniereCause = refused.message.orEmpty()
            return FetchOutcome.SKIPPED
        } catch (e: IOException) {
            derniereCause = ListDownload.describe(e)
            return FetchOutcome.SKIPPED
        } catch (e: IllegalStateException) {
            derniereCause = e.message.orEmpty()
            return FetchOutcome.SKIPPED
        } finally {
            // A check that open() never reached is dropped, so it cannot run on a later request.
            reseau.avantEnvoi = null
        }
        // Download time equals the elapsed time minus the permit wait: with 1,200 ms elapsed and
        // permisMs at 300, telechargementMs is 900.
        mesure.telechargementMs = (System.nanoTime() - depart) / 1_000_000L - mesure.permisMs
        val text = body.trim()
        // An empty body or a JSON array means the provider has no sheet.
        val json = if (text.startsWith("[") || text.isEmpty()) null
        else try { JSONObject(text) } catch (_: JSONException) {
            // An unparsable object body stops here, before any write, so the series is not marked
            // as checked.
            derniereCause = Tr.t("réponse illisible")
            return FetchOutcome.SKIPPED
        }
        // An empty or array body still goes on to the writes below. The series is marked checked
        // and loaded, and the outcome is EMPTY.
        if (json == null) derniereCause = Tr.t("fiche vide")
        val ecriture = db.writableDatabase
        // attenteBaseMs measures only the time spent inside commencerMesure, for example waiting
        // for the database. ecritureMs runs from the end of that wait until the finally block.
        val debutEcriture = System.nanoTime()
        val mesureEcriture = ecriture.commencerMesure("Fiche série : écriture")
        val attente = System.nanoTime()
        mesure.attenteBaseMs = (attente - debutEcriture) / 1_000_000L
        return try {
            var updated = false
            if (json != null) {
                // This is true only when the sheet held an overview, a genre or cast names. Its
                // image or year alone does not count.
                updated = storeSeries(providerKey, seriesId, parseSeries(json))
                val saisons = parseSeasons(json.optJSONArray("seasons"))
                val episodes = parseEpisodes(json.opt("episodes"), nom)
                // An episode whose season is missing from the seasons list gets a placeholder
                // season with no id or image. For example, episodes of season 3 with seasons
                // listed only for 1 and 2 add "Saison 3".
                episodes.forEach { saisons.getOrPut(it.season) { Saison(null, Tr.f("Saison %1\$d", it.season), null) } }
                if (episodes.isNotEmpty()) {
                    // Seasons and episodes are rewritten only when the sheet lists episodes, so a
                    // sheet without episodes leaves the stored ones in place.
                    rewriteEpisodesAndSeasons(providerKey, seriesId, saisons, episodes, this, ecriture)
                    updated = true
                } else if (derniereCause.isEmpty()) {
                    derniereCause = Tr.t("aucun épisode annoncé")
                }
            }
            // Written even when the sheet was empty. details_loaded stays 1 until a catalog update
            // sees a different last_modified and resets it to 0.
            DetailCheckStore.markChecked(ecriture, providerKey, "SERIES", seriesId)
            ecriture.execSQL(
                "UPDATE series SET details_loaded=1 WHERE provider_key=? AND external_id=?",
                arrayOf(providerKey, seriesId),
            )
            // valider is reached only if every write above succeeded. terminer in finally ends the
            // measured write in both cases.
            mesureEcriture.valider()
            if (updated) FetchOutcome.STORED else FetchOutcome.EMPTY
        } finally {
            mesureEcriture.terminer()
            // Write time counts from the end of the wait, so it covers parsing the sheet as well
            // as the SQL.
            mesure.ecritureMs = (System.nanoTime() - attente) / 1_000_000L
        }
    }

    /** Une saison lue : identifiant chez le fournisseur, nom et image. */
    class Saison(val providerId: String?, val name: String, val image: String?)

    /** Un épisode lu dans la fiche. */
    class EpisodeLu(
        val id: String,
        val season: Int,
        val number: Int,
        val title: String,
        val extension: String?,
        val image: String?,
        val duration: String?,
        val overview: String?,
        val rating: String?,
        val airDate: String?,
    )

    /**
     * Returns the seasons keyed by number, in the order they appear. Entries that are not objects
     * or lack a numeric season_number are dropped, and a repeated number keeps its last entry.
     */
    private fun parseSeasons(array: JSONArray?): LinkedHashMap<Int, Saison> {
        val saisons = LinkedHashMap<Int, Saison>()
        if (array == null) return saisons
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val numero = clean(o.optString("season_number"))?.toIntOrNull() ?: continue
            saisons[numero] = Saison(
                clean(o.optString("id")),
                first(o.optString("name")) ?: Tr.f("Saison %1\$d", numero),
                first(o.optString("cover_big"), o.optString("cover")),
            )
        }
        return saisons
    }

    /**
     * Each pair from AnalyseEpisodes.aplatir is read as (the season key as Int, the episode
     * JSONObject). Entries without an id are dropped.
     */
    private fun parseEpisodes(raw: Any?, nomSerie: String): ArrayList<EpisodeLu> {
        val episodes = ArrayList<EpisodeLu>()
        for (paire in AnalyseEpisodes.INSTANCE.aplatir(raw)) {
            val o = paire.second as JSONObject
            val id = clean(o.optString("id")) ?: continue
            val info = o.optJSONObject("info") ?: JSONObject()
            // The season of the entry wins over the key it was filed under.
            val saison = clean(o.optString("season"))?.toIntOrNull() ?: (paire.first as Int)
            // A missing or non-numeric episode_num becomes 0, and so does the number shown in the
            // fallback title.
            val numero = clean(o.optString("episode_num"))?.toIntOrNull() ?: 0
            // premierTitre gets the episode title and info.name, with the series name as context.
            // If it gives nothing, the raw title is used, and then "Épisode N".
            val titre = TexteEpisodeFournisseur.premierTitre(listOf(o.optString("title"), info.optString("name")), nomSerie)
                ?: first(o.optString("title")) ?: Tr.f("Épisode %1\$d", numero)
            episodes += EpisodeLu(
                id, saison, numero, titre,
                clean(o.optString("container_extension")),
                first(info.optString("movie_image"), info.optString("cover_big")),
                first(info.optString("duration"), info.optString("duration_secs")),
                first(info.optString("plot"), info.optString("description")),
                first(info.optString("rating")),
                first(info.optString("air_date"), info.optString("releasedate"), info.optString("release_date")),
            )
        }
        return episodes
    }

    /**
     * Maps the sheet's info object to MediaData. Each field takes the first usable value of its
     * listed keys, in order, and year goes through normalizeYear.
     */
    private fun parseSeries(root: JSONObject): MediaData {
        val info = root.optJSONObject("info") ?: JSONObject()
        return MediaData(
            year = normalizeYear(first(info.optString("year"), info.optString("releaseDate"), info.optString("release_date"))),
            genre = first(info.optString("genre")),
            rating = first(info.optString("rating"), info.optString("rating_5based")),
            overview = first(info.optString("plot"), info.optString("description")),
            image = first(info.optString("cover"), info.optString("cover_big")),
            backdrop = firstFromArray(info.opt("backdrop_path")),
            cast = parseCast(reseau, info),
        )
    }

    /** Remplit les colonnes vides de la série ; vrai si la fiche apportait quelque chose. */
    private fun storeSeries(providerKey: String, seriesId: String, media: MediaData): Boolean {
        // A sheet without an overview, a genre or cast names changes nothing, not even the image,
        // and counts as not adding anything.
        if (media.overview == null && media.genre == null && media.cast.isEmpty()) return false
        // Cast names are deduplicated and capped at 12, then joined with "|". syncActors splits on
        // the same separator.
        val cast = media.cast.distinct().take(12)
        fillEmpty(
            providerKey, seriesId,
            mapOf(
                "year" to media.year,
                "genre" to media.genre,
                "rating" to media.rating,
                "overview" to media.overview,
                "backdrop_url" to media.backdrop,
                "cast_names" to cast.takeIf { it.isNotEmpty() }?.joinToString("|"),
            ),
        )
        // The sheet image is merged with the stored one through ImageSet.withFallback rather than
        // replacing it.
        addImage(providerKey, seriesId, media.image)
        return true
    }

    /**
     * Non-Xtream profiles succeed with 0. On any outcome the count reported is the provider's
     * number of series, not the number of actors linked.
     */
    fun syncActorsPhase(profile: ConnectionProfile, onProgress: (Progress) -> Unit = { terminerEtape(it) }): Result {
        if (profile.type != ConnectionType.XTREAM) return Result(true, 0, Tr.t("Aucun acteur Séries pour ce type de fournisseur"))
        val providerKey = SeriesRepository.providerKeyOf(profile)
        reseau.cancelled.set(false)
        return try {
            checkCancelled()
            syncActors(providerKey, onProgress)
            Result(true, count(providerKey), Tr.t("Acteurs Séries terminés"))
        } catch (_: Cancelled) {
            Result(false, count(providerKey), Tr.t("Acteurs Séries annulés"))
        } catch (e: Exception) {
            Result(false, count(providerKey), e.message ?: Tr.t("Erreur acteurs Séries"))
        }
    }

    /** Relie les acteurs des séries qui ont des noms mais aucun lien, dans l'ordre du fournisseur. */
    private fun syncActors(providerKey: String, onProgress: (Progress) -> Unit) {
        // Tasks are read in full before any network lookup, so the cursor is closed before the
        // link writes start.
        val taches = ArrayList<Pair<String, List<String>>>()
        db.readableDatabase.rawQuery(
            "SELECT s.external_id,s.cast_names FROM series s WHERE s.provider_key=? AND s.cast_names IS NOT NULL AND s.cast_names<>'' " +
                "AND NOT EXISTS (SELECT 1 FROM media_actors ma WHERE ma.provider_key=s.provider_key AND ma.media_kind='SERIES' AND ma.media_id=s.external_id) " +
                "ORDER BY s.source_order",
            arrayOf(providerKey),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Stored names are split on "|", cleaned and deduplicated, and at most 8 are kept
                // per series.
                taches += cursor.getString(0) to cursor.getString(1).split('|').mapNotNull { clean(it) }.distinct().take(8)
            }
        }
        // Cancellation is checked once per series. Progress reports the series index out of the
        // number of series found.
        taches.forEachIndexed { index, (id, noms) ->
            checkCancelled()
            onProgress(Progress("Séries acteurs", index + 1, taches.size, Tr.f("Acteurs Séries : %1\$d / %2\$d", index + 1, taches.size)))
            // A name without an image or an actor id is skipped, but its index is still used as
            // actor_order. If the second of three names is skipped, the links get orders 0 and 2.
            noms.forEachIndexed { ordre, nom ->
                val image = actorImage(reseau, providerKey, nom, null) ?: return@forEachIndexed
                val actorId = upsertActor(reseau, providerKey, nom, image) ?: return@forEachIndexed
                db.writableDatabase.execSQL(
                    "INSERT OR REPLACE INTO media_actors(provider_key,media_kind,media_id,actor_id,actor_order) VALUES(?,?,?,?,?)",
                    arrayOf<Any>(providerKey, "SERIES", id, actorId, ordre),
                )
            }
        }
    }

    /**
     * Sets the shared cancel flag. Running loops stop at their next checkCancelled, which throws
     * Cancelled.
     */
    fun cancel() = reseau.cancel()

    internal fun checkCancelled() = reseau.checkCancelled()

    /**
     * A provider is empty when it has no series row, whatever seasons or actors remain.
     */
    fun isEmpty(profile: ConnectionProfile): Boolean = count(SeriesRepository.providerKeyOf(profile)) == 0

    fun clear(profile: ConnectionProfile) { clearProvider(SeriesRepository.providerKeyOf(profile)) }

    /**
     * Deletion is done by effacerSeriesDuFournisseur for this provider key.
     */
    private fun clearProvider(providerKey: String) {
        effacerSeriesDuFournisseur(db, providerKey)
    }

    private fun count(providerKey: String): Int =
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM series WHERE provider_key=?", arrayOf(providerKey))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Used by applyWikidata, so Wikidata actors never replace links that already exist.
     */
    private fun hasActors(providerKey: String, seriesId: String): Boolean =
        db.readableDatabase.rawQuery(
            "SELECT 1 FROM media_actors WHERE provider_key=? AND media_kind='SERIES' AND media_id=? LIMIT 1",
            arrayOf(providerKey, seriesId),
        ).use { it.moveToFirst() }

    private fun syncCategories(url: String, providerKey: String, onProgress: (Progress) -> Unit) {
        onProgress(Progress("Séries", message = Tr.t("Catégories Séries…")))
        // The progress callback given to reseau is a no-op. Only the stage message above reaches
        // onProgress.
        reseau.syncCategories(url, providerKey, {}, "series_categories")
    }

    /** Une série lue dans la liste. */
    private class SerieLue(
        val id: String, val category: String?, val name: String, val image: String?, val year: String?,
        val rating: String?, val genre: String?, val overview: String?, val backdrop: String?,
        val last: String?, val cast: String?, val sourceOrder: Long, val vuA: Long,
    )

    /**
     * Streams the list array and writes each kept series. Afterwards it may remove stale series
     * and update the seen count and the new-series marker. It returns the number of series
     * written.
     */
    private fun syncCatalog(url: String, providerKey: String, onProgress: (Progress) -> Unit): Int {
        onProgress(Progress("Séries", message = Tr.t("Catalogue Séries…")))
        var total = 0
        var complete = false
        var communicated = 0
        /**
         * The count before the load is 0 for a first fill from files. It feeds looksComplete and
         * decides whether new series count as an update.
         */
        val previous = if (reseau.depuis?.premier == true) 0 else count(providerKey)
        /**
         * Every row written in this run gets this mark as updated_at. Afterwards, any row of the
         * provider with an older updated_at was not in the list.
         */
        val repere = reseau.depuis?.repere ?: System.currentTimeMillis()
        DetailCheckStore.ensureTables(db.writableDatabase)
        reseau.withJsonReader(url,
            downloadProgress = { totalBytes ->
                onProgress(Progress("Séries", 0, 0,
                    Tr.f("Téléchargement de la liste des séries : %1\$s", ListDownload.megabytes(totalBytes))))
            },
            sizeMark = "Liste Séries",
        ) { reader ->
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return@withJsonReader
            // A body that does not start with an array returns above with nothing written and
            // complete still false, so nothing is removed.
            reader.beginArray()
            // Ids of categories the user chose to skip. Their series are counted as listed but not
            // written.
            val hidden = CatalogFilter.skipped(appContext, providerKey, CatalogKind.SERIES, CatalogFilter.categoryIds(db.readableDatabase, "series_categories", providerKey))
            val database = db.writableDatabase
            // The series indexes are restored first. A first fill below may drop them again.
            remettreIndexSeries(database)
            val source = reseau.depuis
            // Un premier remplissage écrit sans index, puis les reconstruit.
            val premierVide = if (source != null) source.premier && !source.partiel
                else RegleEnregistrementCatalogue.INSTANCE.premierRemplissage(
                    DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM (SELECT 1 FROM series LIMIT 1)", null),
                )
            // Without indexes, each row goes straight to the insert. The per-row update lookup is
            // skipped.
            if (premierVide) retirerIndexSeries(database)
            // A series whose last_modified changed must have its sheet read again.
            val update = database.compileStatement(
                "UPDATE series SET category_external_id=?,name=?,sort_name=?,source_order=?,image_url=COALESCE(?,image_url)," +
                    "year=COALESCE(?,year),rating=COALESCE(?,rating),genre=COALESCE(genre,?),overview=COALESCE(overview,?)," +
                    "backdrop_url=COALESCE(backdrop_url,?)," +
                    "details_loaded=CASE WHEN COALESCE(last_modified,'')=COALESCE(?,'') THEN details_loaded ELSE 0 END," +
                    "last_modified=?,updated_at=? WHERE provider_key=? AND external_id=?",
            )
            // OR IGNORE keeps the first row for a repeated id. On the insert-only path a later
            // duplicate in the list is dropped, while on the update path it overwrites the earlier
            // one.
            val insert = database.compileStatement(
                "INSERT OR IGNORE INTO series(provider_key,external_id,category_external_id,name,sort_name,source_order,image_url,year,rating,genre,overview,backdrop_url,last_modified,details_loaded,updated_at,first_seen_at) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?)",
            )
            // The list's cast only fills an empty cast_names, so names from a sheet or TMDB are
            // kept.
            val cast = database.compileStatement(
                "UPDATE series SET cast_names=? WHERE provider_key=? AND external_id=? AND (cast_names IS NULL OR trim(cast_names)='')",
            )
            // Tries the update first and inserts only when no row matched, or always on the
            // first-fill path.
            fun ecrire(lu: SerieLue) {
                update.clearBindings()
                bindOrNull(update, 1, lu.category)
                update.bindString(2, lu.name)
                // sort_name is the name lowercased with Locale.ROOT, so the sort key does not
                // depend on the device language.
                update.bindString(3, lu.name.lowercase(Locale.ROOT))
                update.bindLong(4, lu.sourceOrder)
                bindOrNull(update, 5, lu.image)
                bindOrNull(update, 6, lu.year)
                bindOrNull(update, 7, lu.rating)
                bindOrNull(update, 8, lu.genre)
                bindOrNull(update, 9, lu.overview)
                bindOrNull(update, 10, lu.backdrop)
                // last_modified is bound twice: once for the CASE test and once as the new value.
                // If "100" is stored and the list says "100", details_loaded is kept; if the list
                // says "200", it drops to 0.
                bindOrNull(update, 11, lu.last)
                bindOrNull(update, 12, lu.last)
                update.bindLong(13, repere)
                update.bindString(14, providerKey)
                update.bindString(15, lu.id)
                // executeUpdateDelete returns the number of rows changed, so 0 means the series is
                // new for this provider.
                if (premierVide || update.executeUpdateDelete() == 0) {
                    insert.clearBindings()
                    insert.bindString(1, providerKey)
                    insert.bindString(2, lu.id)
                    bindOrNull(insert, 3, lu.category)
                    insert.bindString(4, lu.name)
                    insert.bindString(5, lu.name.lowercase(Locale.ROOT))
                    insert.bindLong(6, lu.sourceOrder)
                    bindOrNull(insert, 7, lu.image)
                    bindOrNull(insert, 8, lu.year)
                    bindOrNull(insert, 9, lu.rating)
                    bindOrNull(insert, 10, lu.genre)
                    bindOrNull(insert, 11, lu.overview)
                    bindOrNull(insert, 12, lu.backdrop)
                    bindOrNull(insert, 13, lu.last)
                    insert.bindLong(14, repere)
                    // The update never touches first_seen_at, so when repere is not later than the
                    // read time, only rows inserted in this run have first_seen_at >= repere.
                    insert.bindLong(15, lu.vuA)
                    insert.executeInsert()
                }
                val castValue = lu.cast
                // Cast is written only when the list gave some, and then only into an empty
                // column.
                if (castValue != null) {
                    cast.clearBindings()
                    cast.bindString(1, castValue)
                    cast.bindString(2, providerKey)
                    cast.bindString(3, lu.id)
                    cast.executeUpdateDelete()
                }
            }
            // LotEnAttente collects the SerieLue records and runs ecrire on each under the
            // labelled write. vider writes whatever is still queued.
            val attente = com.quavolix.app.data.LotEnAttente<SerieLue>(db, "Catalogue séries : écriture") { ecrire(it) }
            // Only series that are written move this counter forward, so hidden or invalid entries
            // take no position.
            var order = 0
            try {
                while (reader.hasNext()) {
                    // Checked before each object, so a cancel stops the stream between series.
                    checkCancelled()
                    reader.beginObject()
                    var nom: String? = null; var category: String? = null; var rawId: String? = null
                    var year: String? = null; var releaseDate: String? = null; var rating: String? = null
                    var cover: String? = null; var listOrder: Long? = null; var genre: String? = null
                    var plot: String? = null; var backdrop: String? = null; var last: String? = null; var actors: String? = null
                    // When a key appears twice, cover/cover_big and rating/rating_5based keep the
                    // first non-blank value. Other fields keep the last value read.
                    while (reader.hasNext()) when (reader.nextName()) {
                        "name", "title" -> nom = nextString(reader)
                        "series_id" -> rawId = nextString(reader)
                        "category_id" -> category = nextString(reader)
                        "cover", "cover_big" -> nextString(reader).also { if (clean(cover) == null) cover = it }
                        "year" -> year = nextString(reader)
                        "releaseDate", "release_date", "releasedate" -> releaseDate = nextString(reader)
                        "rating", "rating_5based" -> nextString(reader).also { if (rating.isNullOrBlank()) rating = it }
                        "genre" -> genre = nextString(reader)
                        "plot" -> plot = nextString(reader)
                        "backdrop_path" -> if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            // An array of backdrops keeps its first non-blank entry. Every entry
                            // is still consumed so the reader stays in step.
                            reader.beginArray()
                            while (reader.hasNext()) nextString(reader).also { if (clean(backdrop) == null) backdrop = it }
                            reader.endArray()
                        } else backdrop = nextString(reader)
                        "last_modified" -> last = nextString(reader)
                        "cast", "actors" -> actors = nextString(reader)
                        "_ordre_liste" -> listOrder = nextString(reader)?.toLongOrNull()
                        else -> reader.skipValue()
                    }
                    reader.endObject()
                    // A blank year falls back to any release date read, which normalizeYear then
                    // reduces.
                    if (clean(year) == null) year = releaseDate
                    val id = rawId
                    val title = nom
                    // Entries without an id or a name are skipped and not counted as communicated.
                    if (id.isNullOrBlank() || title.isNullOrBlank()) continue
                    // communicated counts every valid entry, hidden ones included. total counts
                    // only the series written.
                    communicated++
                    val categoryId = category
                    if (hidden.isNotEmpty() && categoryId != null && hidden.contains(categoryId)) continue
                    // For example, three kept series without _ordre_liste get 0, 1 and 2, and a
                    // hidden one between them takes no number.
                    val sourceOrder = listOrder ?: order.toLong()
                    order++
                    attente.ajouter(
                        SerieLue(
                            id, categoryId, title, clean(cover), normalizeYear(year), clean(rating), clean(genre),
                            clean(plot), clean(backdrop), clean(last), listCast(actors), sourceOrder, System.currentTimeMillis(),
                        ),
                    )
                    // Progress is reported every 500 series written.
                    total++
                    if (total % 500 == 0) onProgress(Progress("Séries", total, 0, Tr.f("Catalogue Séries : %1\$d", total)))
                }
                // complete is set only after the array closes and the queue is flushed. A cancel
                // or error leaves it false, so no stale series are removed.
                reader.endArray()
                attente.vider()
                complete = true
            } finally {
                // Statements are closed on every outcome. A failed index rebuild is logged, not
                // rethrown, so the stream's own result or exception stands.
                update.close(); insert.close(); cast.close()
                if (premierVide) runCatching { remettreIndexSeries(database) }.onFailure { Erreurs.noter("series", "construire les index des séries", it) }
            }
        }
        /**
         * A partial file list stops here. No series is removed, and neither the seen count nor the
         * new-series marker changes.
         */
        if (reseau.depuis?.partiel == true) return total
        // Les séries absentes ne sont retirées que si la liste reçue semble complète.
        if (complete && total > 0 && CatalogFilter.INSTANCE.looksComplete(
                communicated, previous, CatalogFilter.INSTANCE.lastSeen(appContext, providerKey, "SERIES"),
            )
        ) removeStale(providerKey, repere, total, onProgress)
        /**
         * Stores how many valid entries the list announced. The next run passes it to
         * looksComplete.
         */
        if (complete && communicated > 0) CatalogFilter.INSTANCE.saveSeen(appContext, providerKey, "SERIES", communicated)
        if (complete && total > 0) {
            // New series are rows first seen at or after repere.
            val nouveaux = db.readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM series WHERE provider_key=? AND first_seen_at>=?",
                arrayOf(providerKey, repere.toString()),
            ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            // Enregistrer son premier fournisseur n'est pas une mise à jour.
            if (previous > 0 && nouveaux > 0) SeriesNewList.INSTANCE.save(appContext, providerKey, repere)
            else SeriesNewList.INSTANCE.clear(appContext, providerKey)
        }
        /**
         * A cancel or error inside the stream throws out of syncCatalog, so this return is reached
         * only after a finished or empty read.
         */
        return total
    }

    /** Retire les séries que la liste n'a plus annoncées, avec leurs saisons, épisodes et liens. */
    private fun removeStale(providerKey: String, repere: Long, total: Int, onProgress: (Progress) -> Unit) {
        // Rows not written in this run count as stale. That includes series in hidden categories,
        // which are never written and so keep their old updated_at.
        val database = db.writableDatabase
        val ids = ArrayList<String>()
        database.rawQuery(
            "SELECT external_id FROM series WHERE provider_key=? AND updated_at<?",
            arrayOf(providerKey, repere.toString()),
        ).use { while (it.moveToNext()) ids.add(it.getString(0)) }
        if (ids.isEmpty()) return
        var done = 0
        // Ids go in chunks of CLEAN_CHUNK, which bounds the number of bound parameters: 450 ids
        // give chunks of 200, 200 and 50.
        for (chunk in ids.chunked(CLEAN_CHUNK)) {
            checkCancelled()
            val placeholders = chunk.joinToString(",") { "?" }
            val chunkArgs = chunk.toTypedArray<Any?>()
            // The arguments put providerKey first and then the chunk ids, to match "provider_key=?
            // AND ... IN (?,?,...)".
            val withProvider = (listOf(providerKey) + chunk).toTypedArray<Any?>()
            // Each chunk is its own measured write. Links and checks go first, then episodes and
            // seasons, and the series rows last.
            database.ecrireMesure("Catalogue séries : séries retirées") { base ->
                base.execSQL("DELETE FROM media_actors WHERE provider_key=? AND media_kind='SERIES' AND media_id IN ($placeholders)", withProvider)
                // clearMedia takes the provider key on its own and gets only the chunk ids for the
                // placeholders.
                DetailCheckStore.clearMedia(base, providerKey, "SERIES", placeholders, chunkArgs)
                base.execSQL("DELETE FROM episodes WHERE provider_key=? AND series_id IN ($placeholders)", withProvider)
                base.execSQL("DELETE FROM seasons WHERE provider_key=? AND series_id IN ($placeholders)", withProvider)
                base.execSQL("DELETE FROM series WHERE provider_key=? AND external_id IN ($placeholders)", withProvider)
            }
            done += chunk.size
            onProgress(Progress("Séries", total, 0, Tr.f("Nettoyage des séries retirées : %1\$d / %2\$d", done, ids.size)))
        }
        // Actors left without any link are removed after every chunk, with cancel checks and
        // progress reported for each actor.
        ActeursOrphelins.supprimer(
            database,
            providerKey,
            { checkCancelled() },
            db.journalBaseOccupee,
            { current, count ->
                onProgress(Progress("Séries", total, 0, Tr.f("Nettoyage des acteurs : %1\$d / %2\$d", current, count)))
            },
        )
    }

    private fun nextString(reader: JsonReader) = reseau.nextString(reader)

    private fun bindOrNull(statement: SQLiteStatement, index: Int, value: String?) = reseau.bindOrNull(statement, index, value)

    private fun listCast(value: String?) = reseau.listCast(value)

    internal fun clean(value: String?) = reseau.clean(value)

    internal fun first(vararg values: String?) = reseau.first(*values)

    internal fun firstFromArray(value: Any?) = reseau.firstFromArray(value)

    internal fun normalizeYear(value: String?) = reseau.normalizeYear(value)

    internal fun imageValue(providerKey: String, seriesId: String): String? =
        db.readableDatabase.rawQuery(
            "SELECT image_url FROM series WHERE provider_key=? AND external_id=?",
            arrayOf(providerKey, seriesId),
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }

    /**
     * Does nothing for a blank value, or when merging leaves the stored image unchanged.
     */
    internal fun addImage(providerKey: String, seriesId: String, value: String?) {
        val add = clean(value) ?: return
        val current = imageValue(providerKey, seriesId)
        // ImageSet.withFallback combines the stored image with the new one. The row is written
        // only when the result differs from what is stored.
        val merged = ImageSet.withFallback(current, add).takeIf { it != current } ?: return
        db.writableDatabase.execSQL("UPDATE series SET image_url=? WHERE provider_key=? AND external_id=?", arrayOf(merged, providerKey, seriesId))
    }

    /** Écrit chaque valeur nettoyée dans sa colonne si elle est vide ; vrai si une colonne a changé. */
    private fun fillEmpty(providerKey: String, seriesId: String, values: Map<String, String?>): Boolean {
        // A column is written only if it is NULL or blank. A value that is blank after cleaning is
        // skipped. The result is true if any row changed.
        var changed = false
        for ((field, raw) in values) {
            val value = clean(raw) ?: continue
            // A statement is compiled per column because the column name is part of the SQL. The
            // names come from the fixed maps in this class.
            val update = db.writableDatabase.compileStatement(
                "UPDATE series SET $field=? WHERE provider_key=? AND external_id=? AND ($field IS NULL OR TRIM($field)='')",
            )
            try {
                update.bindString(1, value)
                update.bindString(2, providerKey)
                update.bindString(3, seriesId)
                if (update.executeUpdateDelete() > 0) changed = true
            } finally {
                update.close()
            }
        }
        return changed
    }

    /**
     * The overview fallback fills the column only when it is still empty, and reports whether it
     * did.
     */
    fun applyOverviewFallback(profile: ConnectionProfile, seriesId: String, overview: String?): Boolean =
        fillEmpty(SeriesRepository.providerKeyOf(profile), seriesId, mapOf("overview" to overview))

    /**
     * Fusionne la fiche TMDB dans la série : les champs déjà apportés par TMDB sont remplacés,
     * les autres seulement complétés ; l'apport, les acteurs et le titre original sont notés.
     */
    fun applyTmdb(profile: ConnectionProfile, seriesId: String, details: TmdbClient.Details) {
        // The stored fields are read before any write, so later steps that use actuel, such as the
        // saved provider synopsis and the cast names, see the values from before TMDB.
        val providerKey = SeriesRepository.providerKeyOf(profile)
        val actuel = champsSerie(providerKey, seriesId)
        val flags = DetailCheckStore.flags(db.readableDatabase, providerKey, "SERIES", seriesId)
        // The recorded TMDB contribution for this series, or null if none has been recorded.
        val apport = DetailCheckStore.apportTmdb(db.writableDatabase, providerKey, "SERIES", seriesId)
        val tmdb = mapOf(
            "overview" to details.overview,
            "genre" to details.genres,
            "rating" to details.rating,
            "backdrop_url" to details.backdropUrl,
            "cast_names" to details.castNames.takeIf { it.isNotEmpty() }?.joinToString("|"),
        )
        // Without a recorded contribution, a known TMDB id means every TMDB field came from TMDB.
        val champs = apport?.champs ?: if (flags.tmdbId != null) CHAMPS_TMDB else emptyList()
        // ReglesFichesMedias.fusionTmdb picks the columns to write from the current values, the
        // TMDB values and the fields TMDB already owns.
        val fusion = ReglesFichesMedias.fusionTmdb(actuel, tmdb, champs)
        val values = ContentValues()
        for ((cle, valeur) in fusion) values.put(cle, valeur)
        // The TMDB poster is merged into the stored image set, not written over it.
        ImageSet.withFallback(imageValue(providerKey, seriesId), details.posterUrl)?.let { values.put("image_url", it) }
        if (values.size() > 0) {
            db.writableDatabase.update("series", values, "provider_key=? AND external_id=?", arrayOf(providerKey, seriesId))
        }
        // Year is only filled when empty and is not recorded as a TMDB field. retirerTmdb removes
        // it separately by value.
        fillEmpty(providerKey, seriesId, mapOf("year" to details.year))
        // For a series with a TMDB id but no recorded contribution, every TMDB field is recorded
        // as owned.
        val anciens = if (apport == null && flags.tmdbId != null) CHAMPS_TMDB else emptyList()
        // Le synopsis du fournisseur est gardé au premier apport, pour pouvoir revenir en arrière.
        val synopsisFournisseur = if (apport == null && flags.tmdbId == null && "overview" in fusion)
            // The synopsis is saved only on the first contribution, when the series has no TMDB id
            // and TMDB writes an overview over a non-blank one.
            actuel["overview"]?.takeIf { it.isNotBlank() } else null
        // The owned fields are those already owned plus those written now, so a later undo clears
        // them all.
        DetailCheckStore.noterApportTmdb(db.writableDatabase, providerKey, "SERIES", seriesId, anciens + fusion.keys, synopsisFournisseur)
        // The provider's cast names come from before the update, and acteursFiche combines them
        // with the TMDB cast and photos.
        val noms = actuel["cast_names"].orEmpty().split('|').mapNotNull { clean(it) }.distinct()
        val acteurs = ReglesFichesMedias.acteursFiche(noms, details.cast.map { Pair(it.name, it.photoUrl) })
        replaceActors(providerKey, seriesId, acteurs.map { it.first as String to it.second as String })
        PhotosPersonnes.retenirTmdb(db.writableDatabase, providerKey, details.cast.map { it.name to it.photoUrl })
        DetailCheckStore.noterTitreOriginal(db.writableDatabase, providerKey, "SERIES", seriesId, details.originalTitle)
    }

    /** Les colonnes que TMDB peut apporter, lues telles quelles ; vide sans ligne. */
    private fun champsSerie(providerKey: String, seriesId: String): Map<String, String?> =
        db.readableDatabase.rawQuery(
            "SELECT ${CHAMPS_TMDB.joinToString(",")} FROM series WHERE provider_key=? AND external_id=?",
            arrayOf(providerKey, seriesId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) emptyMap()
            else CHAMPS_TMDB.withIndex().associate { (i, champ) -> champ to (if (cursor.isNull(i)) null else cursor.getString(i)) }
        }

    /**
     * Défait applyTmdb : les champs apportés par TMDB sont vidés, le synopsis du fournisseur remis,
     * les liens d'acteurs et l'apport effacés ; [year] est l'année TMDB, retirée si elle est restée.
     */
    fun retirerTmdb(profile: ConnectionProfile, seriesId: String, year: String? = null) {
        // Reverses applyTmdb using the recorded contribution. With no record, every TMDB column is
        // cleared.
        val providerKey = SeriesRepository.providerKeyOf(profile)
        val apport = DetailCheckStore.apportTmdb(db.writableDatabase, providerKey, "SERIES", seriesId)
        val champs = apport?.champs ?: CHAMPS_TMDB
        val values = ContentValues()
        // Owned columns are set to NULL. If a provider synopsis was saved, it puts the overview
        // back.
        CHAMPS_TMDB.filter { it in champs }.forEach { values.putNull(it) }
        apport?.synopsisFournisseur?.let { values.put("overview", it) }
        // Removes only the TMDB part of the image set and keeps the rest.
        values.put("image_url", ImageSet.withoutTmdb(imageValue(providerKey, seriesId)))
        db.writableDatabase.update("series", values, "provider_key=? AND external_id=?", arrayOf(providerKey, seriesId))
        db.writableDatabase.delete("media_actors", "provider_key=? AND media_kind='SERIES' AND media_id=?", arrayOf(providerKey, seriesId))
        DetailCheckStore.effacerApportTmdb(db.writableDatabase, providerKey, "SERIES", seriesId)
        DetailCheckStore.noterTitreOriginal(db.writableDatabase, providerKey, "SERIES", seriesId, null)
        // The year is cleared only if it still equals the TMDB year given, so a year changed since
        // then is kept.
        if (!year.isNullOrBlank()) {
            db.writableDatabase.execSQL(
                "UPDATE series SET year=NULL WHERE provider_key=? AND external_id=? AND year=?",
                arrayOf(providerKey, seriesId, year),
            )
        }
    }

    /**
     * Returns true when a column was filled or actors were linked.
     */
    fun applyWikidata(profile: ConnectionProfile, seriesId: String, metadata: WikidataClient.Metadata): Boolean {
        val providerKey = SeriesRepository.providerKeyOf(profile)
        // Only actors whose image URL starts with "http" are candidates for links.
        val withImages = metadata.actors.mapNotNull { actor ->
            actor.imageUrl?.takeIf { it.startsWith("http") }?.let { actor.name to it }
        }
        val filled = fillEmpty(
            providerKey, seriesId,
            mapOf(
                "genre" to metadata.genre,
                "year" to metadata.year,
                "image_url" to metadata.imageUrl,
                "cast_names" to metadata.actors.map { it.name }.takeIf { it.isNotEmpty() }?.joinToString("|"),
            ),
        )
        // Wikidata actors are linked only when the series has no actor link yet. That path returns
        // true even if no column was filled.
        if (withImages.isNotEmpty() && !hasActors(providerKey, seriesId)) {
            replaceActors(providerKey, seriesId, withImages)
            return true
        }
        return filled
    }

    /**
     * An empty list keeps the existing links. Otherwise every link is replaced, and an actor whose
     * upsert gives no id leaves a gap in actor_order.
     */
    internal fun replaceActors(providerKey: String, seriesId: String, actors: List<Pair<String, String>>) {
        if (actors.isEmpty()) return
        db.writableDatabase.delete(
            "media_actors",
            "provider_key=? AND media_kind='SERIES' AND media_id=?",
            arrayOf(providerKey, seriesId),
        )
        actors.forEachIndexed { index, (name, image) ->
            val actorId = upsertActor(reseau, providerKey, name, image) ?: return@forEachIndexed
            db.writableDatabase.execSQL(
                "INSERT OR REPLACE INTO media_actors(provider_key,media_kind,media_id,actor_id,actor_order) VALUES(?,?,?,?,?)",
                arrayOf<Any>(providerKey, "SERIES", seriesId, actorId, index),
            )
        }
    }

    /**
     * Relie une photo aux huit premiers noms du casting que PhotosPersonnes doit encore chercher,
     * avec au plus quatre recherches Wikidata ; vrai si au moins un acteur a été relié.
     */
    fun linkActorsFor(
        profile: ConnectionProfile,
        seriesId: String,
        continuer: () -> Boolean = { alwaysProceed() },
        onLinked: () -> Unit = { noOpUnit() },
    ): Boolean = reseau.linkActorsFor(profile, seriesId, continuer, "series", "SERIES", onLinked)

    /**
     * STORED: details written; EMPTY: checked with nothing new; SKIPPED: nothing sent or written;
     * NOT_SENT: the pre-send check declined.
     */
    enum class FetchOutcome { STORED, EMPTY, SKIPPED, NOT_SENT }

    internal data class MediaData(
        val year: String?,
        val genre: String?,
        val rating: String?,
        val overview: String?,
        val image: String?,
        val backdrop: String?,
        val cast: List<String>,
    )

    data class Result(val success: Boolean, val count: Int, val message: String)

    /**
     * message defaults to the stage name, so Progress("Séries") shows "Séries".
     */
    data class Progress(val stage: String, val current: Int = 0, val total: Int = 0, val message: String = stage)

    companion object {
        /**
         * Request kinds passed to reseau: the catalog kind at construction, and the sheet kind for
         * each fetchOne request.
         */
        private const val DEMANDE_CATALOGUE = "series_catalogue"
        private const val DEMANDE_FICHE = "series_fiche"
        /**
         * Number of series ids deleted per chunk by removeStale.
         */
        private const val CLEAN_CHUNK = 200
        // A series refused with 401 or 403 is not requested again for five minutes.
        private const val REFUSED_PAUSE_MS = 5 * 60_000L
        /**
         * Refusal pause end times by "provider|series". They are shared by every instance in the
         * process and never pruned here.
         */
        private val refusedUntil = ConcurrentHashMap<String, Long>()

        /** Les colonnes de la série que TMDB peut apporter. */
        @JvmField
        val CHAMPS_TMDB: List<String> = listOf("overview", "genre", "rating", "backdrop_url", "cast_names")

        /**
         * Remplace les saisons et les épisodes d'une série par ceux de sa fiche, dans la
         * transaction de [base].
         */
        @JvmStatic
        fun rewriteEpisodesAndSeasons(
            providerKey: String,
            seriesId: String,
            saisons: LinkedHashMap<Int, Saison>,
            episodes: ArrayList<EpisodeLu>,
            sync: SeriesSynchronizer,
            base: SQLiteDatabase,
        ): Any {
            // Deletes come first, so seasons or episodes the sheet no longer lists do not stay.
            // Everything runs in the caller's transaction on base.
            base.execSQL("DELETE FROM episodes WHERE provider_key=? AND series_id=?", arrayOf(providerKey, seriesId))
            base.execSQL("DELETE FROM seasons WHERE provider_key=? AND series_id=?", arrayOf(providerKey, seriesId))
            for ((numero, saison) in saisons) {
                // A cancel between seasons throws Cancelled out of the rewrite, and fetchOne then
                // ends its measured write without valider.
                sync.checkCancelled()
                base.execSQL(
                    "INSERT OR REPLACE INTO seasons(provider_key,series_id,season_number,provider_season_id,name,image_url) VALUES(?,?,?,?,?,?)",
                    arrayOf<Any?>(providerKey, seriesId, numero, saison.providerId, saison.name, saison.image),
                )
            }
            // Episodes are inserted in the order read. A repeated episode id replaces the earlier
            // row through INSERT OR REPLACE.
            for (e in episodes) {
                base.execSQL(
                    "INSERT OR REPLACE INTO episodes(provider_key,series_id,episode_id,season_number,episode_number,title,container_extension,image_url,duration,overview,rating,air_date) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                    arrayOf<Any?>(providerKey, seriesId, e.id, e.season, e.number, e.title, e.extension, e.image, e.duration, e.overview, e.rating, e.airDate),
                )
            }
            // Returns Unit as the declared Any.
            return Unit
        }

        /** Avancement ignoré, par défaut, des acteurs. */
        @JvmStatic
        fun terminerEtape(progress: Progress): Any = Unit

        /** Avancement ignoré, par défaut, d'un enregistrement depuis des fichiers. */
        @JvmStatic
        fun suivreEtape(progress: Progress): Any = Unit

        /** Avancement ignoré, par défaut, du catalogue. */
        @JvmStatic
        fun publierProgression(progress: Progress): Any = Unit

        /**
         * Returns Unit and ignores the line.
         */
        @JvmStatic
        fun journaliser(ligne: String): Any = Unit

        /**
         * Returns Unit and ignores the time.
         */
        @JvmStatic
        fun horodater(ms: Long): Any = Unit

        /** La vérification avant envoi par défaut : toujours envoyer. */
        @JvmStatic
        fun alwaysAllow(): Boolean = true

        /** Par défaut, la liaison des acteurs continue. */
        @JvmStatic
        fun alwaysProceed(): Boolean = true

        /**
         * Returns Unit. It is the default onLinked for linkActorsFor.
         */
        @JvmStatic
        fun noOpUnit(): Any = Unit
    }
}
