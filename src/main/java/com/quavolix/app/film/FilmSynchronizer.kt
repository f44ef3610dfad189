/*
 * Loads a provider's movie catalog into the local SQLite database, either from Xtream player_api
 * responses or from list files already on disk, and fetches single movie sheets, their reported
 * video size and actor photos. Every request goes through open(), which first takes an API permit
 * from ProviderNetworkGate, records the connection so cancel() can cut it from another thread, and
 * gives the permit back through close(). A catalog load reads categories, then streams the title
 * array through a JsonReader and writes each title as a timestamp touch, a full update or an
 * insert. Titles left untouched are then removed when the list looks complete. While depuis is
 * set, withJsonReader reads local files instead of the network; the per-call flags are reset at
 * the start of each operation and read by callers afterwards.
 */
package com.quavolix.app.film

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteStatement
import android.util.JsonReader
import android.util.JsonToken
import com.quavolix.app.actors.ActorImageCache
import com.quavolix.app.actors.PhotoPersonne
import com.quavolix.app.actors.PhotosPersonnes
import com.quavolix.app.catalog.CatalogFilter
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.RegleEnregistrementCatalogue
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.data.ActeursOrphelins
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.LotEnAttente
import com.quavolix.app.data.commencerMesure
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.data.remettreIndexFilms
import com.quavolix.app.data.retirerIndexFilms
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.maintenance.MesureDemandeFiche
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.metadata.WikidataClient
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.net.ListDownload
import com.quavolix.app.net.ListeCompressee
import com.quavolix.app.net.RegleCompression
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.RetryAfter
import com.quavolix.app.recherche.TravailIndex
import com.quavolix.app.tv.ImageSet
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.quavolix.app.film.FilmSynchronizerActeursKt.actorImage
import com.quavolix.app.film.FilmSynchronizerActeursKt.fillEmpty
import com.quavolix.app.film.FilmSynchronizerActeursKt.parseMovie
import com.quavolix.app.film.FilmSynchronizerActeursKt.storeMovie
import com.quavolix.app.film.FilmSynchronizerActeursKt.syncActors
import com.quavolix.app.film.FilmSynchronizerActeursKt.upsertActor
import com.quavolix.app.film.FilmSynchronizerTmdbKt.appliquerTmdbFilm
import com.quavolix.app.film.FilmSynchronizerTmdbKt.retirerTmdbFilm

class FilmSynchronizer(context: Context, private val demandeCatalogue: String = DEMANDE_CATALOGUE, private val dossier: String = "films") {
    /**
     * Timings of the most recent request: open writes the permit wait for every request, and
     * fetchOne adds its download, database wait and write times after calling mesure.remettre().
     */
    val mesure = MesureDemandeFiche()

    private companion object {
        // Request kind handed to the gate for catalog and list downloads, as opposed to
        // DEMANDE_FICHE, which is used only for single sheets in fetchOne.
        const val DEMANDE_CATALOGUE = "films_catalogue"
        const val DEMANDE_FICHE = "films_fiche"

        // removeStale deletes at most 200 ids per statement, so each IN list binds 201 values once
        // the provider key is counted.
        const val CLEAN_CHUNK = 200
        // A title refused with 401 or 403 is not requested again for five minutes (300000 ms).
        const val REFUSED_PAUSE_MS = 5 * 60_000L

        // Held in the companion, so every instance sees the same pauses; the key is
        // "providerKey|vodId" and the value is the epoch millisecond until which that title is
        // skipped.
        val refusedUntil = ConcurrentHashMap<String, Long>()
    }

/**
 * Non-null only while enregistrerDepuis runs; withJsonReader then reads files, and syncCatalog
 * takes its timestamp and first-fill flag from it.
 */
@Volatile internal var depuis: Depuis? = null
    /**
     * categories and titres are the downloaded list files, repere becomes updated_at for every row
     * written, premier marks a first load, and partiel means the list is partial, so no title is
     * removed.
     */
    class Depuis(
        val categories: File,
        val titres: File,
        val repere: Long,
        val premier: Boolean,
        val partiel: Boolean,
    )

    internal val db = AppDatabase.getInstance(context.applicationContext)
    private val appContextForNew = context.applicationContext
    internal val wikidata = WikidataClient()
    /**
     * Each phase sets this back to false at its start, so a cancel from an earlier run does not
     * stop a new one; cancel() sets it and checkCancelled reads it.
     */
    internal val cancelled = AtomicBoolean(false)
    /**
     * The connection currently waiting on a response, kept so cancel() on another thread can
     * disconnect it and unblock the read.
     */
    @Volatile private var activeConnection: HttpURLConnection? = null
    // Jeton d'accès API de chaque connexion ouverte.
    private val permits = ConcurrentHashMap<HttpURLConnection, ProviderNetworkGate.ApiPermit>()
    // Vérification faite une seule fois par open() juste avant l'envoi de la requête.
    @Volatile internal var avantEnvoi: (() -> Boolean)? = null
    /**
     * Set when the avantEnvoi check refuses to send; fetchOne uses it to turn the resulting
     * Cancelled into NOT_SENT rather than SKIPPED.
     */
    @Volatile internal var pasEnvoyee = false

    // Vrai si la lecture a pris la place du fournisseur (annulation ou refus du
    // passage).
    @Volatile var coupeeParLecture: Boolean = false

    /**
     * Clears the active connection, takes its permit out of the map, disconnects, and only then
     * returns the permit, so a permit is released once, by whoever removes it from the map.
     */
    private fun close(connection: HttpURLConnection) {
        activeConnection = null
        val jeton = permits.remove(connection)
        // A failing disconnect must not prevent the permit from being returned.
        runCatching { connection.disconnect() }
        if (jeton != null) {
            ProviderNetworkGate.releaseApiPermit(jeton, connection)
        }
    }

    /**
     * Waits for a permit, runs the one-shot avantEnvoi check, opens the connection, binds it to
     * the permit and sends the request. Only a 2xx connection is returned, and that connection
     * still owns its permit until close(). Any failure closes the connection and returns the
     * permit before rethrowing.
     */
    private fun open(
        url: String,
        profile: QuavoLixHttp.Profile = QuavoLixHttp.FILM_SERIES,
        demande: String = DEMANDE_CATALOGUE,
    ): HttpURLConnection {
        checkCancelled()
        val debut = System.nanoTime()
        val gate = ProviderNetworkGate
        val permit = gate.acquireApiPermit(demande)
        // No permit means no request is made; when playback holds the reservation,
        // coupeeParLecture tells callers that playback took the slot.
        if (permit == null) {
            if (gate.isPlaybackReserved()) {
                coupeeParLecture = true
            }
            throw Cancelled()
        }
        // Permit wait in ms; fetchOne subtracts it from its total so the download time excludes
        // the queueing.
        mesure.permisMs = (System.nanoTime() - debut) / 1_000_000L
        var connection: HttpURLConnection? = null
        try {
            checkCancelled()
            // The check is cleared before it runs, so later opens in the same operation do not
            // repeat it, even when it throws.
            val avant = avantEnvoi
            if (avant != null) {
                avantEnvoi = null
                if (!avant()) {
                    pasEnvoyee = true
                    throw Cancelled()
                }
            }
            connection = QuavoLixHttp.open(url, profile)
            // The gate can refuse to attach once the permit has been preempted, in which case the
            // request is abandoned before it is sent.
            if (!gate.attachConnection(permit, connection)) {
                if (gate.wasPreempted(permit)) {
                    coupeeParLecture = true
                }
                throw Cancelled()
            }
            connection.setRequestProperty("X-QuavoLix-Permit", permit.hashCode().toString())
            // From here on close() owns the permit's release, which the catch block relies on.
            permits[connection] = permit
            activeConnection = connection
            // Reading responseCode sends the request and blocks until the status line arrives;
            // cancel() can interrupt this by disconnecting activeConnection.
            val code = connection.responseCode
            if (code in 200..299) return connection
            // The Retry-After value is passed to the gate so other requests back off; a 429 itself
            // does not pause the title.
            if (code == 429) {
                gate.reportRateLimit(RetryAfter.millis(connection.getHeaderField("Retry-After")))
            }
            // Other non-2xx codes become an IllegalStateException, for example 500 gives "HTTP
            // 500", while 401, 403 and 429 become ProviderRefused so callers can tell refusals
            // apart.
            if (code != 401 && code != 403 && code != 429) error("HTTP $code")
            throw ProviderRefused(code)
        } catch (e: Throwable) {
            // Une connexion déjà enregistrée rend son jeton à la fermeture.
            val attached = connection != null && permits.containsKey(connection)
            if (connection != null) close(connection)
            // A permit not yet in the map was never seen by close(), so it is returned here; an
            // attached one was already released by close().
            if (!attached) ProviderNetworkGate.releaseApiPermit(permit, connection)
            throw e
        }
    }

    /**
     * The permit is read before the body because close() removes it from the map, and it is needed
     * afterwards to tell a preemption from an ordinary read error.
     */
    internal fun httpGet(url: String, demande: String = DEMANDE_CATALOGUE, profile: QuavoLixHttp.Profile = QuavoLixHttp.FILM_SERIES): String {
        val connection = open(url, profile, demande)
        val permit = permits[connection]
        try {
            return QuavoLixHttp.lireTexte(connection)
        } catch (e: IOException) {
            // A read that fails because playback preempted the permit is reported as a
            // cancellation, not as a network error.
            if (permit != null && ProviderNetworkGate.wasPreempted(permit)) {
                coupeeParLecture = true
                throw Cancelled()
            }
            throw e
        } finally {
            close(connection)
        }
    }

    /**
     * Encodes one query value in UTF-8 form encoding, so a space becomes '+' and '&' becomes %26,
     * keeping credentials from breaking the query string.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Charge le catalogue Films.
     */
    fun syncCatalogPhase(
        profile: ConnectionProfile, clearExisting: Boolean = true, onProgress: (Progress) -> Unit = {},
    ): Result {
        // Non-Xtream profiles have no movie list, which counts as success with zero titles.
        if (profile.type != ConnectionType.XTREAM) return Result(true, 0, Tr.t("Aucun catalogue Films pour ce type de fournisseur"))
        val server = profile.serverUrl?.trimEnd('/') ?: return Result(false, 0, Tr.t("Serveur fournisseur manquant"))
        val username = profile.username ?: return Result(false, 0, Tr.t("Identifiant fournisseur manquant"))
        val password = profile.password ?: return Result(false, 0, Tr.t("Mot de passe fournisseur manquant"))
        val providerKey = FilmRepository.providerKeyOf(profile)
        // Credentials are encoded once here; each call adds its own action parameter.
        val apiUrl = "$server/player_api.php?username=${enc(username)}&password=${enc(password)}"
        cancelled.set(false)
        return try {
            checkCancelled()
            // Clearing happens before any download, so a failure afterwards leaves only what this
            // run managed to write, which the count in the error Result reflects.
            if (clearExisting) {
                onProgress(Progress("Films", message = Tr.t("Nettoyage Films...")))
                clearProvider(providerKey)
            }
            syncCategories("$apiUrl&action=get_vod_categories", providerKey, onProgress)
            // The catalog is written inside TravailIndex.pendantMiseAJour, whose result is the
            // number of titles stored.
            val count = TravailIndex.pendantMiseAJour(db.writableDatabase, providerKey) {
                syncCatalog("$apiUrl&action=get_vod_streams", providerKey, onProgress)
            }
            onProgress(Progress("Films", count, count, Tr.f("Catalogue Films pret : %1\$d", count)))
            Result(true, count, Tr.t("Catalogue Films charge"))
        } catch (_: Cancelled) {
            // On cancel or error, the count reports the rows actually present in the database, not
            // the number parsed.
            Result(false, count(providerKey), Tr.t("Films annules"))
        } catch (exc: Exception) {
            Result(false, count(providerKey), ListDownload.describe(exc))
        }
    }

    /**
     * Enregistre le catalogue Films à partir de listes déjà téléchargées.
     */
    fun enregistrerDepuis(
        profile: ConnectionProfile,
        categories: File,
        titres: File,
        repere: Long,
        premier: Boolean,
        partiel: Boolean,
        onProgress: (Progress) -> Unit = {},
    ): Result {
        val providerKey = FilmRepository.providerKeyOf(profile)
        cancelled.set(false)
        // Set before both reads so withJsonReader ignores the empty URLs and reads the category
        // and title files.
        depuis = Depuis(categories, titres, repere, premier, partiel)
        return try {
            syncCategories("", providerKey, onProgress)
            val count = TravailIndex.pendantMiseAJour(db.writableDatabase, providerKey) {
                syncCatalog("", providerKey, onProgress)
            }
            Result(true, count, Tr.t("Catalogue Films charge"))
        } catch (_: Cancelled) {
            Result(false, count(providerKey), Tr.t("Films annules"))
        } catch (e: Exception) {
            Result(false, count(providerKey), ListDownload.describe(e))
        } finally {
            // Cleared in finally so later network phases on this instance go back to HTTP.
            depuis = null
        }
    }

    /**
     * Récupère et enregistre les détails d'une seule fiche film.
     */
    fun fetchOne(profile: ConnectionProfile, vodId: String, avantEnvoi: () -> Boolean = { true }): FetchOutcome {
        // Without Xtream credentials, no request is made and nothing is written.
        if (profile.type != ConnectionType.XTREAM) return FetchOutcome.SKIPPED
        val server = profile.serverUrl?.trimEnd('/') ?: return FetchOutcome.SKIPPED
        val username = profile.username ?: return FetchOutcome.SKIPPED
        val password = profile.password ?: return FetchOutcome.SKIPPED
        // Per-call flags and timings are reset, because callers read them after this call returns.
        coupeeParLecture = false
        pasEnvoyee = false
        mesure.remettre()
        // While playback holds the reservation, the fetch is skipped and flagged as displaced by
        // playback.
        if (ProviderNetworkGate.isPlaybackReserved()) {
            coupeeParLecture = true
            return FetchOutcome.SKIPPED
        }
        val providerKey = FilmRepository.providerKeyOf(profile)
        // The movie must already be in the catalog; its name and year are passed to parseMovie
        // alongside the sheet.
        val item = db.readableDatabase.rawQuery(
            "SELECT name,year FROM movies WHERE provider_key=? AND external_id=?",
            arrayOf(providerKey, vodId),
        ).use { if (it.moveToFirst()) it.getString(0) to (if (it.isNull(1)) null else it.getString(1)) else null } ?: return FetchOutcome.SKIPPED
        val refusalKey = "$providerKey|$vodId"
        // A title still inside its refusal pause is skipped without any request.
        if ((refusedUntil[refusalKey] ?: 0L) > System.currentTimeMillis()) return FetchOutcome.SKIPPED
        val depart = System.nanoTime()
        // Handed to open(), which runs it once just before sending.
        this.avantEnvoi = avantEnvoi
        val body = try {
            httpGet("$server/player_api.php?username=${enc(username)}&password=${enc(password)}&action=get_vod_info&vod_id=${enc(vodId)}", DEMANDE_FICHE)
        } catch (_: Cancelled) {
            // NOT_SENT only when the avantEnvoi check said no; a refused permit or a preemption
            // gives SKIPPED.
            return if (pasEnvoyee) FetchOutcome.NOT_SENT else FetchOutcome.SKIPPED
        } catch (refused: ProviderRefused) {
            // Un refus pour excès de requêtes n'impose pas la pause.
            if (refused.code != 429) {
                // A 401 or 403 pauses this title until now plus five minutes.
                refusedUntil[refusalKey] = System.currentTimeMillis() + REFUSED_PAUSE_MS
            }
            return FetchOutcome.SKIPPED
        } catch (_: IOException) {
            return FetchOutcome.SKIPPED
        } catch (_: IllegalStateException) {
            return FetchOutcome.SKIPPED
        } finally {
            // A check that open() never reached is dropped, so it cannot run on a later request.
            this.avantEnvoi = null
        }
        // Download time excludes the permit wait; for example, 900 ms since depart with a 200 ms
        // permit wait records 700 ms.
        mesure.telechargementMs = (System.nanoTime() - depart) / 1_000_000L - mesure.permisMs
        val text = body.trim()
        // An empty body or a JSON array means the provider has no sheet; the title is still marked
        // checked and the outcome is EMPTY.
        val json = if (text.startsWith("[") || text.isEmpty()) null
        else try { JSONObject(text) } catch (_: JSONException) { return FetchOutcome.SKIPPED }
        // The audio summary is logged at most once per title per day.
        if (json != null &&
            JournalAudioAnnonce(appContextForNew).premiereFoisAujourdhui(providerKey, vodId)) {
            noterAudioAnnonce(json)
        }
        // Runs even when json is null, which records that no size was reported.
        noterTailleAnnoncee(providerKey, vodId, json)
        val ecriture = db.writableDatabase
        val debutEcriture = System.nanoTime()
        val mesureEcriture = ecriture.commencerMesure("Fiche film : écriture")
        val attente = System.nanoTime()
        // Time spent in commencerMesure before writing could start.
        mesure.attenteBaseMs = (attente - debutEcriture) / 1_000_000L
        return try {
            val updated = if (json != null) {
                storeMovie(this, providerKey, vodId, parseMovie(this, json, item.first, item.second))
            } else false
            // Marked checked even when nothing was stored, so an empty sheet is not refetched as
            // if it were new.
            DetailCheckStore.markChecked(ecriture, providerKey, "MOVIE", vodId)
            ecriture.execSQL(
                "UPDATE movies SET details_loaded=1 WHERE provider_key=? AND external_id=?",
                arrayOf(providerKey, vodId),
            )
            ecriture.setTransactionSuccessful()
            // STORED only when storeMovie reported a change; a null sheet or an unchanged one
            // gives EMPTY.
            if (updated) FetchOutcome.STORED else FetchOutcome.EMPTY
        } finally {
            // terminer runs in finally so the measurement is closed even when a write throws.
            mesureEcriture.terminer()
            mesure.ecritureMs = (System.nanoTime() - attente) / 1_000_000L
        }
    }

    /**
     * Lit la taille vidéo annoncée par la fiche d'un film.
     */
    fun fetchVideoSize(
        profile: ConnectionProfile,
        vodId: String,
        avantEnvoi: () -> Boolean,
    ): VideoSize {
        // Same preconditions as fetchOne, but nothing is written and the per-call flags are not
        // reset.
        if (profile.type != ConnectionType.XTREAM) return VideoSize.Skipped
        val server = profile.serverUrl?.trimEnd('/') ?: return VideoSize.Skipped
        val username = profile.username ?: return VideoSize.Skipped
        val password = profile.password ?: return VideoSize.Skipped
        if (ProviderNetworkGate.isPlaybackReserved()) return VideoSize.Skipped
        val providerKey = FilmRepository.providerKeyOf(profile)
        val refusalKey = "$providerKey|$vodId"
        // Shares the refusal pauses with fetchOne, because both request get_vod_info for the same
        // key.
        if ((refusedUntil[refusalKey] ?: 0L) > System.currentTimeMillis()) {
            return VideoSize.Skipped
        }
        this.avantEnvoi = avantEnvoi
        val text = try {
            // Sent under the catalog request kind, not DEMANDE_FICHE.
            httpGet(
                "$server/player_api.php?username=${enc(username)}" +
                    "&password=${enc(password)}" +
                    "&action=get_vod_info&vod_id=${enc(vodId)}",
            )
        } catch (_: Cancelled) {
            return VideoSize.Skipped
        } catch (refused: ProviderRefused) {
            if (refused.code != 429) {
                refusedUntil[refusalKey] =
                    System.currentTimeMillis() + REFUSED_PAUSE_MS
            }
            return VideoSize.Skipped
        } catch (_: IOException) {
            return VideoSize.Skipped
        } catch (_: IllegalStateException) {
            return VideoSize.Skipped
        } finally {
            this.avantEnvoi = null
        }
        val body = text.trim()
        // An empty or array body is a real answer with no size (Absent), while unparseable text is
        // treated as unknown (Skipped).
        if (body.isEmpty() || body.startsWith("[")) return VideoSize.Absent
        val json = try {
            JSONObject(body)
        } catch (_: JSONException) {
            return VideoSize.Skipped
        }
        return tailleAnnoncee(json)
    }

    /**
     * Logs a summary of the sheet's info object built by AudioAnnonce.resume.
     */
    private fun noterAudioAnnonce(body: JSONObject) {
        ActivityLog(appContextForNew).record(
            ActivityLog.Event.VOD_AUDIO_ANNONCE,
            AudioAnnonce.INSTANCE.resume(body.optJSONObject("info")),
        )
    }

    /**
     * tailleAnnoncee yields only Reported or Absent, so the Skipped branch just completes the
     * when.
     */
    private fun noterTailleAnnoncee(providerKey: String, vodId: String, json: JSONObject?) {
        when (val size = tailleAnnoncee(json)) {
            is VideoSize.Reported ->
                RealQualityStore(appContextForNew)
                    .recordReported(providerKey, vodId, size.width, size.height)
            VideoSize.Absent ->
                RealQualityStore(appContextForNew).recordNone(providerKey, vodId)
            VideoSize.Skipped -> Unit
        }
    }

    /**
     * Reads info.video as an object or as the first element of an array; a missing info or video
     * object, or no usable size from RegleSondeQualite.taille, gives Absent.
     */
    private fun tailleAnnoncee(json: JSONObject?): VideoSize {
        val info = json?.optJSONObject("info") ?: return VideoSize.Absent
        val video = info.optJSONObject("video")
            ?: info.optJSONArray("video")?.optJSONObject(0)
        if (video == null) return VideoSize.Absent
        // Width and height are passed as text together with their coded_ variants, and the first
        // and second values of the returned pair become width and height.
        val size = RegleSondeQualite.INSTANCE.taille(
            video.optString("width"),
            video.optString("coded_width"),
            video.optString("height"),
            video.optString("coded_height"),
        ) ?: return VideoSize.Absent
        return VideoSize.Reported(size.first, size.second)
    }

    /**
     * Returns the number of movies stored for the provider, whatever the outcome of syncActors.
     */
    fun syncActorsPhase(profile: ConnectionProfile, onProgress: (Progress) -> Unit = {}): Result {
        if (profile.type != ConnectionType.XTREAM) return Result(true, 0, Tr.t("Aucun acteur Films pour ce type de fournisseur"))
        val providerKey = FilmRepository.providerKeyOf(profile)
        cancelled.set(false)
        return try {
            checkCancelled()
            syncActors(this, providerKey, onProgress)
            Result(true, count(providerKey), Tr.t("Acteurs Films termines"))
        } catch (_: Cancelled) {
            Result(false, count(providerKey), Tr.t("Acteurs Films annules"))
        } catch (e: Exception) {
            // Falls back to a generic message when the exception has none.
            Result(false, count(providerKey), e.message ?: Tr.t("Erreur acteurs Films"))
        }
    }

    /**
     * Sets the flag, stops Wikidata lookups and disconnects the waiting connection; the thread
     * blocked on it then fails and releases the permit through close().
     */
    fun cancel() {
        cancelled.set(true)
        wikidata.cancel()
        runCatching { activeConnection?.disconnect() }
        activeConnection = null
    }

    /**
     * Interruption of the current thread counts as a cancellation too, so both ways of stopping
     * end in Cancelled.
     */
    internal fun checkCancelled() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw Cancelled()
    }

    fun isEmpty(profile: ConnectionProfile): Boolean = count(FilmRepository.providerKeyOf(profile)) == 0

    fun clear(profile: ConnectionProfile) { clearProvider(FilmRepository.providerKeyOf(profile)) }

    private fun clearProvider(providerKey: String) {
        db.effacerFilmsDuFournisseur(providerKey)
    }

    /**
     * Counts this provider's rows; 0 when the cursor is empty.
     */
    private fun count(providerKey: String): Int =
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM movies WHERE provider_key=?", arrayOf(providerKey))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * True if the movie already has at least one linked actor.
     */
    private fun hasActors(providerKey: String, vodId: String): Boolean =
        db.readableDatabase.rawQuery(
            "SELECT 1 FROM media_actors WHERE provider_key=? AND media_kind='MOVIE' AND media_id=? LIMIT 1",
            arrayOf(providerKey, vodId),
        ).use { it.moveToFirst() }

    /**
     * source_order follows the provider's order; an entry without an id or name is dropped without
     * using an index, so the stored orders stay 0, 1, 2 and so on.
     */
    internal fun syncCategories(url: String, providerKey: String, onProgress: (Progress) -> Unit, table: String = "movie_categories") {
        var index = 0
        onProgress(Progress("Films", message = Tr.t("Catégories Films…")))
        withJsonReader(url) { reader ->
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return@withJsonReader
            // INSERT OR REPLACE means a repeated category_id keeps the name and order of its last
            // occurrence.
            reader.beginArray(); val statement = db.writableDatabase.compileStatement("INSERT OR REPLACE INTO $table(provider_key,external_id,name,source_order) VALUES(?,?,?,?)")
            try { while (reader.hasNext()) { checkCancelled(); reader.beginObject(); var id: String? = null; var name: String? = null
                while (reader.hasNext()) when (reader.nextName()) { "category_id" -> id = nextString(reader); "category_name" -> name = nextString(reader); else -> reader.skipValue() }
                reader.endObject(); if (id.isNullOrBlank() || name.isNullOrBlank()) continue
                // For three valid entries in a row the orders bound are 0, 1 and 2, since index
                // only advances after a successful bind.
                statement.clearBindings(); statement.bindString(1, providerKey); statement.bindString(2, id); statement.bindString(3, name); statement.bindLong(4, index++.toLong()); statement.executeInsert() }
                // The compiled statement is closed in finally even when the read is cancelled
                // midway.
                reader.endArray() } finally { statement.close() } } }

    /**
     * Returns the number of titles queued for writing. communicated also counts hidden titles and
     * is used only to judge completeness.
     */
    private fun syncCatalog(url: String, providerKey: String, onProgress: (Progress) -> Unit): Int {
        onProgress(Progress("Films", message = Tr.t("Catalogue Films…")))
        var total = 0; var complete = false; var communicated = 0
        // Previous row count for the provider, forced to 0 for a first load from files; it feeds
        // looksComplete and decides whether new titles form a list.
        val previous = if (depuis?.premier == true) 0 else count(providerKey)
        // Every row written in this pass gets this value as updated_at, which is how removeStale
        // finds rows that were not touched.
        val repere = depuis?.repere ?: System.currentTimeMillis()
        DetailCheckStore.ensureTables(db.writableDatabase)
        withJsonReader(url,
            downloadProgress = { totalBytes ->
                onProgress(Progress("Films", 0, 0,
                    Tr.f("Téléchargement de la liste des films : %1\$s", ListDownload.megabytes(totalBytes))))
            },
            sizeMark = "Liste Films",
        ) { reader ->
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return@withJsonReader
            reader.beginArray()
            // Ids of categories the user chose to hide; their titles are skipped but still counted
            // in communicated.
            val hidden = CatalogFilter.skipped(appContextForNew, providerKey, CatalogKind.MOVIE, CatalogFilter.categoryIds(db.readableDatabase, "movie_categories", providerKey))
            val database = db.writableDatabase
            // Indexes are restored at the start; only a first fill drops them again below.
            remettreIndexFilms(database)
            val source = depuis
            // Un premier remplissage écrit sans index, puis les reconstruit.
            val premierVide = if (source != null) source.premier && !source.partiel
                else RegleEnregistrementCatalogue.INSTANCE.premierRemplissage(
                    DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM (SELECT 1 FROM movies LIMIT 1)", null),
                )
            if (premierVide) retirerIndexFilms(database)
            // Matches only when the provider sent a non-empty last_modified equal to the stored
            // one and name, category, added, stream and extension are all equal; then only
            // updated_at and source_order change.
            val unchanged = database.compileStatement("UPDATE movies SET updated_at=?,source_order=? WHERE provider_key=? AND external_id=? AND ?<>'' AND COALESCE(last_modified,'')=? AND name=? AND COALESCE(category_external_id,'')=COALESCE(?,'') AND COALESCE(added,'')=COALESCE(?,'') AND COALESCE(stream_url,'')=COALESCE(?,'') AND COALESCE(container_extension,'')=COALESCE(?,'')")
            // When a TMDB id is linked, rating is kept and a TMDB image is kept as the first line,
            // with the provider image after a newline; for example "…image.tmdb.org/a.jpg\nold"
            // with ?5 = "p.jpg" becomes "…image.tmdb.org/a.jpg\np.jpg". details_loaded drops to 0
            // when last_modified changes.
            val update = database.compileStatement("UPDATE movies SET category_external_id=?,name=?,sort_name=?,source_order=?,image_url=CASE WHEN EXISTS(SELECT 1 FROM media_metadata_flags f WHERE f.provider_key=movies.provider_key AND f.media_kind='MOVIE' AND f.media_id=movies.external_id AND f.tmdb_id IS NOT NULL) THEN CASE WHEN ?5 IS NULL THEN image_url WHEN (CASE WHEN INSTR(image_url,char(10))>0 THEN SUBSTR(image_url,1,INSTR(image_url,char(10))-1) ELSE image_url END) LIKE '%image.tmdb.org%' THEN (CASE WHEN INSTR(image_url,char(10))>0 THEN SUBSTR(image_url,1,INSTR(image_url,char(10))-1) ELSE image_url END)||char(10)||?5 ELSE ?5 END ELSE COALESCE(?5,image_url) END,stream_url=?,container_extension=?,\n                   year=COALESCE(?,year),\n                   rating=CASE WHEN EXISTS(SELECT 1 FROM media_metadata_flags f WHERE f.provider_key=movies.provider_key AND f.media_kind='MOVIE' AND f.media_id=movies.external_id AND f.tmdb_id IS NOT NULL) THEN rating ELSE COALESCE(?,rating) END,added=?,\n                   details_loaded=CASE WHEN COALESCE(last_modified,'')=COALESCE(?,'') THEN details_loaded ELSE 0 END,\n                   last_modified=?,updated_at=?\n                   WHERE provider_key=? AND external_id=?")
            // A new row starts with details_loaded 0 and first_seen_at set to when the entry was
            // read; OR IGNORE leaves an existing key untouched.
            val insert = database.compileStatement("INSERT OR IGNORE INTO movies(provider_key,external_id,category_external_id,name,sort_name,source_order,image_url,stream_url,container_extension,year,rating,added,last_modified,details_loaded,updated_at,first_seen_at)\n                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?)")
            // Cast from the list only fills an empty cast_names, so names already stored are kept.
            val cast = database.compileStatement("UPDATE movies SET cast_names=? WHERE provider_key=? AND external_id=? AND (cast_names IS NULL OR trim(cast_names)='')")
            // Writes one title: tries the cheap touch, then the full update, then an insert, and
            // finally fills an empty cast.
            fun ecrire(lu: FilmLu) {
                // Une ligne inchangée ne reçoit que son horodatage et son rang.
                var verifie = false
                // On a first fill there is no row to match, so the touch is not attempted.
                if (!premierVide && RegleEnregistrementCatalogue.INSTANCE.verifiableSansReecrire(lu.last)) {
                    unchanged.clearBindings()
                    unchanged.bindLong(1, repere)
                    unchanged.bindLong(2, lu.sourceOrder)
                    unchanged.bindString(3, providerKey)
                    unchanged.bindString(4, lu.id)
                    // The same last_modified is bound twice, once for the non-empty test and once
                    // for the equality test.
                    unchanged.bindString(5, lu.last ?: "")
                    unchanged.bindString(6, lu.last ?: "")
                    unchanged.bindString(7, lu.name)
                    bindOrNull(unchanged, 8, lu.category)
                    bindOrNull(unchanged, 9, lu.added)
                    bindOrNull(unchanged, 10, lu.stream)
                    bindOrNull(unchanged, 11, lu.ext)
                    // A changed row count means the stored row matched exactly and was only
                    // touched.
                    if (unchanged.executeUpdateDelete() > 0) verifie = true
                }
                if (!verifie) update.clearBindings()
                bindOrNull(update, 1, lu.category)
                update.bindString(2, lu.name)
                update.bindString(3, lu.name.lowercase(Locale.ROOT))
                update.bindLong(4, lu.sourceOrder)
                bindOrNull(update, 5, lu.image)
                bindOrNull(update, 6, lu.stream)
                bindOrNull(update, 7, lu.ext)
                bindOrNull(update, 8, lu.year)
                bindOrNull(update, 9, lu.rating)
                bindOrNull(update, 10, lu.added)
                bindOrNull(update, 11, lu.last)
                bindOrNull(update, 12, lu.last)
                update.bindLong(13, repere)
                update.bindString(14, providerKey)
                update.bindString(15, lu.id)
                // Because of short-circuiting, the update runs only when the touch failed and this
                // is not a first fill; a first fill inserts directly, and an update that matched
                // no row falls through to the insert.
                if (!verifie && (premierVide || update.executeUpdateDelete() == 0)) {
                    insert.clearBindings()
                    insert.bindString(1, providerKey)
                    insert.bindString(2, lu.id)
                    bindOrNull(insert, 3, lu.category)
                    insert.bindString(4, lu.name)
                    insert.bindString(5, lu.name.lowercase(Locale.ROOT))
                    insert.bindLong(6, lu.sourceOrder)
                    bindOrNull(insert, 7, lu.image)
                    bindOrNull(insert, 8, lu.stream)
                    bindOrNull(insert, 9, lu.ext)
                    bindOrNull(insert, 10, lu.year)
                    bindOrNull(insert, 11, lu.rating)
                    bindOrNull(insert, 12, lu.added)
                    bindOrNull(insert, 13, lu.last)
                    insert.bindLong(14, repere)
                    insert.bindLong(15, lu.vuA)
                    insert.executeInsert()
                }
                // Runs on every path, including a touched row.
                val castValue = lu.cast
                if (castValue != null) {
                    cast.clearBindings()
                    cast.bindString(1, castValue)
                    cast.bindString(2, providerKey)
                    cast.bindString(3, lu.id)
                    cast.executeUpdateDelete()
                }
            }
            // Titles are queued and written through ecrire in batches; vider after the array
            // flushes what remains.
            val attente = LotEnAttente<FilmLu>(db, "Catalogue films : écriture") { ecrire(it) }
            var order = 0
            try { while (reader.hasNext()) {
                checkCancelled()
                reader.beginObject()
                var nom: String? = null; var container: String? = null; var category: String? = null; var rawId: String? = null
                var year: String? = null; var releaseDate: String? = null; var rating: String? = null
                var icon: String? = null; var cover: String? = null; var listOrder: Long? = null; var added: String? = null
                var last: String? = null; var actors: String? = null; var direct: String? = null
                // Several field names map to the same value; for rating and cover the first
                // non-blank one read wins.
                while (reader.hasNext()) when (reader.nextName()) {
                    "name", "title" -> nom = nextString(reader); "year" -> year = nextString(reader)
                    "release_date", "releaseDate", "releasedate" -> releaseDate = nextString(reader)
                    "rating", "rating_5based" -> nextString(reader).also { if (rating.isNullOrBlank()) rating = it }
                    "stream_icon" -> icon = nextString(reader); "movie_image", "cover", "cover_big" -> nextString(reader).also { if (clean(cover) == null) cover = it }; "container_extension" -> container = nextString(reader)
                    "category_id" -> category = nextString(reader); "direct_source" -> direct = nextString(reader); "stream_id" -> rawId = nextString(reader)
                    "_ordre_liste" -> listOrder = nextString(reader)?.toLongOrNull()
                    "added" -> added = nextString(reader); "last_modified" -> last = nextString(reader); "actors", "cast" -> actors = nextString(reader); else -> reader.skipValue()
                }
                reader.endObject()
                // release_date stands in for a missing year, and a cover image for a missing
                // stream_icon.
                if (clean(year) == null) year = releaseDate
                if (clean(icon) == null) icon = cover
                val id = rawId
                val title = nom
                // Entries without an id or title are dropped before being counted anywhere.
                if (id.isNullOrBlank() || title.isNullOrBlank()) continue
                communicated++
                val categoryId = category
                // Hidden titles are counted as communicated but neither ordered nor stored.
                if (hidden.isNotEmpty() && categoryId != null && hidden.contains(categoryId)) continue
                // A provider-supplied _ordre_liste overrides the position; order only advances for
                // titles that are kept.
                val sourceOrder = listOrder ?: order.toLong()
                order++
                attente.ajouter(FilmLu(id, categoryId, title, clean(icon), clean(direct), clean(container), clean(year), clean(rating), clean(added), clean(last), listCast(actors), sourceOrder, System.currentTimeMillis()))
                total++
                if (total % 500 == 0) onProgress(Progress("Films", total, 0, Tr.f("Catalogue Films : %1\$d", total)))
            }; reader.endArray(); attente.vider(); complete = true } finally {
                // All four statements are closed whether the loop ends, fails or is cancelled.
                update.close(); insert.close(); cast.close(); unchanged.close()
                // Index rebuild failures are logged rather than thrown, so they do not hide the
                // outcome of the load.
                if (premierVide) runCatching { remettreIndexFilms(database) }.onFailure { Erreurs.noter("film", "construire les index des films", it) }
            }
        }
        // A partial list returns before removal, seen-count saving and the new-titles list.
        if (depuis?.partiel == true) return total
        // Les films absents ne sont retirés que si la liste reçue semble complète.
        if (complete && total > 0 && CatalogFilter.INSTANCE.looksComplete(
                communicated,
                previous,
                CatalogFilter.INSTANCE.lastSeen(appContextForNew, providerKey, "MOVIE"),
            )
        ) removeStale(providerKey, repere, total, onProgress)
        // The number of titles received is saved, and later runs pass it to looksComplete as the
        // last count seen.
        if (complete && communicated > 0) CatalogFilter.INSTANCE.saveSeen(appContextForNew, providerKey, "MOVIE", communicated)
        if (complete && total > 0) {
            // Rows first seen at or after repere are the titles added by this pass.
            val nouveaux = db.readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM movies WHERE provider_key=? AND first_seen_at>=?",
                arrayOf(providerKey, repere.toString()),
            ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            // Enregistrer son premier fournisseur n'est pas une mise à jour.
            if (previous > 0 && nouveaux > 0) FilmNewList.INSTANCE.save(appContextForNew, providerKey, repere)
            else FilmNewList.INSTANCE.clear(appContextForNew, providerKey)
        }
        return total
    }

    /**
     * Rows whose updated_at is older than repere were not in this list; their actor links, detail
     * checks and the rows themselves are deleted, followed by orphaned actors.
     */
    private fun removeStale(providerKey: String, repere: Long, total: Int, onProgress: (Progress) -> Unit) {
        val database = db.writableDatabase
        val ids = ArrayList<String>()
        database.rawQuery(
            "SELECT external_id FROM movies WHERE provider_key=? AND updated_at<?",
            arrayOf(providerKey, repere.toString()),
        ).use { while (it.moveToNext()) ids.add(it.getString(0)) }
        if (ids.isEmpty()) return
        var done = 0
        // Chunks keep each statement small; 450 ids give chunks of 200, 200 and 50, with progress
        // reported after each.
        for (chunk in ids.chunked(CLEAN_CHUNK)) {
            checkCancelled()
            val placeholders = chunk.joinToString(",") { "?" }
            val chunkArgs = chunk.toTypedArray<Any?>()
            // The movie and link deletes need the provider key before the ids, while clearMedia
            // takes the provider separately and binds only the ids.
            val withProvider = (listOf(providerKey) + chunk).toTypedArray<Any?>()
            db.ecrireMesure("Catalogue films : films retirés") { base ->
                base.execSQL("DELETE FROM media_actors WHERE provider_key=? AND media_kind='MOVIE' AND media_id IN ($placeholders)", withProvider)
                DetailCheckStore.clearMedia(base, providerKey, "MOVIE", placeholders, chunkArgs)
                base.execSQL("DELETE FROM movies WHERE provider_key=? AND external_id IN ($placeholders)", withProvider)
            }
            done += chunk.size
            onProgress(Progress("Films", total, 0, Tr.f("Nettoyage des films retirés : %1\$d / %2\$d", done, ids.size)))
        }
        // Actor cleanup runs once after all chunks, with the same cancellation check and its own
        // progress.
        ActeursOrphelins.supprimer(
            database,
            providerKey,
            { checkCancelled() },
            db.journalBaseOccupee,
            { current, count ->
                onProgress(Progress("Films", total, 0, Tr.f("Nettoyage des acteurs : %1\$d / %2\$d", current, count)))
            },
        )
    }

    /**
     * Opens the list and hands a lenient JsonReader to block. sizeMark also selects the titles
     * file when reading from depuis, and turns on the compression log line after a network read.
     */
    internal fun withJsonReader(
        url: String,
        downloadProgress: (Long) -> Unit = {},
        sizeMark: String? = null,
        block: (JsonReader) -> Unit,
    ) {
        val source = depuis
        if (source != null) {
            // Local lists are read through ListeCompressee.ouvrir's flux, with a 64 KiB buffer.
            BufferedInputStream(FileInputStream(if (sizeMark == null) source.categories else source.titres), 65536).use { input ->
                JsonReader(InputStreamReader(ListeCompressee.ouvrir(input).flux, StandardCharsets.UTF_8)).use { reader ->
                    reader.isLenient = true
                    block(reader)
                }
            }
            return
        }
        val download = ListDownload
        // The download goes to a temp file first, so the connection and its permit are freed
        // before the slower parse starts.
        val file = download.tempFile(appContextForNew.cacheDir, dossier)
        try {
            val debut = System.nanoTime()
            val connection = open(url, QuavoLixHttp.FILM_SERIES_LIST, demandeCatalogue)
            val copied = try {
                // Copying stops when cancel() runs or the thread is interrupted; its result is the
                // byte count later written to the log.
                download.copy(connection.inputStream, file, { cancelled.get() || Thread.currentThread().isInterrupted }, downloadProgress)
            } catch (_: InterruptedException) {
                // An interrupted copy is reported as a cancellation, not as a download error.
                throw Cancelled()
            } finally {
                close(connection)
            }
            val telechargementMs = (System.nanoTime() - debut) / 1_000_000L
            val debutLecture = System.nanoTime()
            val ouverte = ListeCompressee.ouvrir(BufferedInputStream(FileInputStream(file), 65536))
            JsonReader(InputStreamReader(ouverte.flux, StandardCharsets.UTF_8)).use { reader ->
                reader.isLenient = true
                block(reader)
            }
            if (sizeMark != null) {
                ActivityLog(appContextForNew).record(
                    ActivityLog.Event.CATALOG_OK,
                    RegleCompression.ligne(
                        RegleCompression.Mesure(
                            sizeMark,
                            copied,
                            ouverte.compressee,
                            telechargementMs,
                            (System.nanoTime() - debutLecture) / 1_000_000L,
                        ),
                    ),
                )
            }
        } finally {
            // The temp file is deleted on every path, including cancellation and parse errors.
            file.delete()
        }
    }

    /**
     * Reads a scalar as text: a number 123 gives "123", a boolean gives "true" or "false", and
     * null, arrays or objects give null after being consumed.
     */
    internal fun nextString(reader: JsonReader): String? = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            null
        }
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        else -> {
            reader.skipValue()
            null
        }
    }

    internal fun bindOrNull(statement: SQLiteStatement, index: Int, value: String?) {
        if (value == null) {
            statement.bindNull(index)
            return
        }
        statement.bindString(index, value)
    }

    /**
     * Puts the cleaned value only when it is not null, so a blank input leaves the key absent.
     */
    private fun putIf(values: ContentValues, key: String, value: String?) {
        val cleaned = clean(value)
        if (cleaned != null) values.put(key, cleaned)
    }

    /**
     * Splits on commas, semicolons or bars, cleans, removes duplicates, keeps 20 and joins with
     * "|"; "A, B;A|" gives "A|B", and input with no usable name gives null.
     */
    internal fun listCast(value: String?): String? {
        if (value == null) return null
        return value.split(Regex("[,;|]"))
            .mapNotNull { clean(it) }
            .distinct()
            .take(20)
            .takeIf { it.isNotEmpty() }
            ?.joinToString("|")
    }

    /**
     * Trims and rejects blank text and the literal "null" in any case, so " NULL " gives null and
     * " Tom " gives "Tom".
     */
    internal fun clean(value: String?): String? {
        val trimmed = value?.trim() ?: return null
        return trimmed.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * Returns the first value that survives clean, or null if none does.
     */
    internal fun first(vararg values: String?): String? {
        for (value in values) {
            val cleaned = clean(value)
            if (cleaned != null) return cleaned
        }
        return null
    }

    /**
     * Takes the first element of a JSON array or a plain string and cleans it; an empty array or
     * any other type gives null.
     */
    internal fun firstFromArray(value: Any?): String? {
        val text = when (value) {
            is JSONArray -> if (value.length() > 0) value.optString(0) else return null
            is String -> value
            else -> return null
        }
        return clean(text)
    }

    /**
     * Keeps the first 19xx or 20xx run of digits, so "Released 2014-05-01" gives "2014" and "1850"
     * gives null.
     */
    internal fun normalizeYear(value: String?): String? {
        val cleaned = clean(value) ?: return null
        return Regex("(19|20)\\d{2}").find(cleaned)?.value
    }

    internal fun imageValue(providerKey: String, vodId: String): String? =
        db.readableDatabase.rawQuery(
            "SELECT image_url FROM movies WHERE provider_key=? AND external_id=?",
            arrayOf(providerKey, vodId),
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }

    /**
     * Merges the new image through ImageSet.withFallback and writes only when the merged value
     * differs, so a repeated value causes no write.
     */
    internal fun addImage(providerKey: String, vodId: String, value: String?) {
        val add = clean(value) ?: return
        val current = imageValue(providerKey, vodId)
        val merged = ImageSet.withFallback(current, add).takeIf { it != current } ?: return
        db.writableDatabase.execSQL("UPDATE movies SET image_url=? WHERE provider_key=? AND external_id=?", arrayOf(merged, providerKey, vodId))
    }

    /**
     * Sends the overview to fillEmpty under the overview column and returns its result.
     */
    fun applyOverviewFallback(profile: ConnectionProfile, vodId: String, overview: String?): Boolean {
        val providerKey = FilmRepository.providerKeyOf(profile)
        return fillEmpty(this, providerKey, vodId, mapOf("overview" to overview))
    }

    fun applyTmdb(profile: ConnectionProfile, vodId: String, details: TmdbClient.Details) {
        appliquerTmdbFilm(this, profile, vodId, details)
    }

    fun retirerTmdb(profile: ConnectionProfile, vodId: String, tmdbId: String? = null) {
        retirerTmdbFilm(this, profile, vodId, tmdbId)
    }

    /**
     * Only actors whose image starts with "http" are kept for linking; the other fields go to
     * fillEmpty, and cast_names is joined with "|".
     */
    fun applyWikidata(profile: ConnectionProfile, vodId: String, metadata: WikidataClient.Metadata): Boolean {
        val providerKey = FilmRepository.providerKeyOf(profile)
        val withImages = metadata.actors.mapNotNull { actor ->
            actor.imageUrl?.takeIf { it.startsWith("http") }?.let { actor.name to it }
        }
        val filled = fillEmpty(this,
            providerKey,
            vodId,
            mapOf(
                "genre" to metadata.genre,
                "year" to metadata.year,
                "release_date" to metadata.releaseDate,
                "country" to metadata.country,
                "director" to metadata.director,
                "image_url" to metadata.imageUrl,
                "cast_names" to metadata.actors.map { it.name }.takeIf { it.isNotEmpty() }?.joinToString("|"),
            ),
        )
        // Actors are linked only when the movie has none yet; true is returned then, even if
        // fillEmpty changed nothing.
        if (withImages.isNotEmpty() && !hasActors(providerKey, vodId)) {
            replaceActors(providerKey, vodId, withImages)
            return true
        }
        return filled
    }

    /**
     * An empty list returns before the delete, so existing links are kept. actor_order is the
     * position in the input, so a skipped actor leaves a gap in the numbering.
     */
    internal fun replaceActors(providerKey: String, vodId: String, actors: List<Pair<String, String>>) {
        if (actors.isEmpty()) return
        db.writableDatabase.delete(
            "media_actors",
            "provider_key=? AND media_kind='MOVIE' AND media_id=?",
            arrayOf(providerKey, vodId),
        )
        actors.forEachIndexed { index, (name, image) ->
            val actorId = upsertActor(this, providerKey, name, image) ?: return@forEachIndexed
            db.writableDatabase.execSQL(
                "INSERT OR REPLACE INTO media_actors(provider_key,media_kind,media_id,actor_id,actor_order) VALUES(?,?,?,?,?)",
                arrayOf<Any>(providerKey, "MOVIE", vodId, actorId, index),
            )
        }
    }

    /**
     * Links photos for up to the first eight cast names that PhotosPersonnes still has to look up.
     * At most four of them may need a Wikidata search per call. Returns whether at least one actor
     * was linked, also when cancelled midway.
     */
    fun linkActorsFor(
        profile: ConnectionProfile,
        vodId: String,
        continuer: () -> Boolean = { true },
        table: String = "movies",
        kind: String = "MOVIE",
        onLinked: () -> Unit = {},
    ): Boolean {
        val providerKey = FilmRepository.providerKeyOf(profile)
        val names = db.readableDatabase.rawQuery(
            "SELECT cast_names FROM $table WHERE provider_key=? AND external_id=?",
            arrayOf(providerKey, vodId),
        ).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                // Names keep their cast order, and that index becomes actor_order.
                cursor.getString(0).split('|').mapNotNull { clean(it) }.distinct().take(8)
            } else {
                emptyList()
            }
        }
        if (names.isEmpty()) return false
        val now = System.currentTimeMillis()
        val aChercher = PhotosPersonnes.aChercher(db.writableDatabase, providerKey, kind, vodId, names, now).toSet()
        var linked = false
        // Au plus quatre recherches Wikidata par film.
        var wikidataLookups = 0
        try {
            names.forEachIndexed { index, name ->
                if (!aChercher.contains(name)) return@forEachIndexed
                checkCancelled()
                if (!continuer()) throw Cancelled()
                // Only names whose cache action is a Wikidata search count toward the cap of four;
                // names served by the cache are not limited.
                if (ActorImageCache.action(db.writableDatabase, name, now) == PhotoPersonne.Action.CHERCHER_WIKIDATA) {
                    if (wikidataLookups >= 4) return@forEachIndexed
                    wikidataLookups++
                }
                // Names with no image or no actor id are skipped without a link.
                val image = actorImage(this, providerKey, name, now) ?: return@forEachIndexed
                val actorId = upsertActor(this, providerKey, name, image) ?: return@forEachIndexed
                db.writableDatabase.execSQL(
                    "INSERT OR REPLACE INTO media_actors(provider_key,media_kind,media_id,actor_id,actor_order) VALUES(?,?,?,?,?)",
                    arrayOf<Any>(providerKey, kind, vodId, actorId, index),
                )
                linked = true
                // Called after each link, so callers can react before the loop ends.
                onLinked()
            }
        } catch (_: Cancelled) {
            // A cancel or a false from continuer stops the loop but keeps the links already
            // written.
            return linked
        }
        return linked
    }

    /**
     * Thrown to stop a request or a phase; public phases turn it into a failed Result or an
     * outcome and never let it escape.
     */
    class Cancelled : RuntimeException()

    /**
     * Carries a 401, 403 or 429 status so callers can decide whether to pause the title.
     */
    class ProviderRefused(val code: Int) : RuntimeException("Fournisseur : HTTP $code")

    /**
     * STORED: details written; EMPTY: checked with nothing new; SKIPPED: nothing sent or written;
     * NOT_SENT: the pre-send check declined.
     */
    enum class FetchOutcome { STORED, EMPTY, SKIPPED, NOT_SENT }

    data class MediaData(
        val title: String?,
        val year: String?,
        val genre: String?,
        val duration: String?,
        val rating: String?,
        val overview: String?,
        val image: String?,
        val backdrop: String?,
        val director: String?,
        val country: String?,
        val releaseDate: String?,
        val cast: List<String>,
    )

    /**
     * Absent: the provider answered without a usable size; Reported: width and height found;
     * Skipped: no answer could be used.
     */
    sealed class VideoSize {
        object Absent : VideoSize()
        data class Reported(val width: Int, val height: Int) : VideoSize()
        object Skipped : VideoSize()
    }

    /**
     * count is the number of rows for the provider, or the number loaded on catalog success.
     */
    data class Result(val success: Boolean, val count: Int, val message: String)
    /**
     * message defaults to the stage name when no text is given.
     */
    data class Progress(val stage: String, val current: Int = 0, val total: Int = 0, val message: String = stage)

}
