/*
 * Reads series, their seasons, episodes, actors, categories, years and languages from the local
 * database, and builds Xtream episode stream addresses, without any network call. Every query is
 * scoped by a provider key, a truncated SHA-256 of the connection identity from providerKeyOf.
 * categoryFilter combines the chosen category with the parental lock, hidden categories and the
 * adult filter into one clause with a single argument; queryItems, years, seriesCount and
 * signatureDerniers all build on it. details walks from the series row to its seasons and then to
 * each season's episodes, enriched with TMDb data. languages keeps its counts in memory and in
 * shared preferences, keyed by a signature of the table.
 */
package com.quavolix.app.series

import android.content.Context
import android.database.Cursor
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogSort
import com.quavolix.app.catalog.DirectList
import com.quavolix.app.catalog.LangueCatalogue
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.connection.IdentitesFournisseurs
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TitresRepares
import com.quavolix.app.organisation.ModeOrganisation
import com.quavolix.app.organisation.OrganisationMoteur
import com.quavolix.app.organisation.Taxonomie
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.tv.TvOrganizationStore
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Lecture locale des séries, de leurs saisons et de leurs épisodes :
 * tout vient de la base, sans appel réseau.
 */
class SeriesRepository(context: Context) {
    /**
     * IdentitesFournisseurs is initialised before any other field is built, so providerKeyOf can
     * resolve identities as soon as the repository exists.
     */
    private val appContext = context.also { IdentitesFournisseurs.init(it) }.applicationContext

    private val db = AppDatabase.getInstance(appContext)
    /**
     * The store receives a function that returns the readable database, not the database itself.
     */
    private val episodesTmdb = EpisodesTmdbStore { db.readableDatabase }
    /**
     * Organisation settings are scoped to "SERIES". They decide the category mode, category order,
     * hidden categories and item order.
     */
    private val organization = TvOrganizationStore(appContext, "SERIES")

    /**
     * id is the provider's episode id; streamUrl uses it directly as the stream id.
     */
    data class Episode(
        val id: String,
        val seasonNumber: Int,
        val episodeNumber: Int,
        val title: String,
        /** Extension annoncée par le serveur, si elle l'est. */
        val containerExtension: String?,
        /** Miniature de l'épisode. */
        val imageUrl: String?,
        val duration: String?,
        val overview: String?,
        val rating: String?,
        /** Titre officiel TMDb, quand cet épisode a bien été retrouvé là-bas. */
        val tmdbTitle: String? = null
    )

    /**
     * episodes are already sorted by episode number, then by title.
     */
    data class Season(
        val number: Int,
        val name: String,
        val episodes: List<Episode>
    )

    data class Actor(val name: String, val imageUrl: String?)

    /**
     * details always fills actors with an empty list; actors() reads them separately.
     */
    data class SeriesDetails(
        val title: String,
        val year: String?,
        val genre: String?,
        val rating: String?,
        val overview: String?,
        val imageUrl: String?,
        val addedDate: String?,
        val updatedDate: String?,
        val actors: List<Actor>,
        val seasons: List<Season>
    )

    /** Détails locaux d'une série, saisons et épisodes compris. */
    fun details(profile: ConnectionProfile, item: CatalogItem, fetchRemote: Boolean = false): SeriesDetails {
        // The same key scopes the series row and every season and episode query below, so all the
        // data belongs to one provider.
        val providerKey = providerKey(profile)
        var title = displayTitle(item)
        var year = item.year
        var genre: String? = null
        var rating = item.rating
        var overview: String? = null
        var imageUrl = item.imageUrl
        var addedDate = formatCatalogDate(item.added)
        var updatedDate = formatCatalogDate(item.lastModified)

        // Les valeurs en base remplacent celles de l'élément de liste.
        db.readableDatabase.rawQuery(
            "SELECT name,year,genre,rating,overview,image_url,added,last_modified FROM series WHERE provider_key=? AND external_id=? LIMIT 1",
            arrayOf(providerKey, item.externalId)
        ).use { stored ->
            if (stored.moveToFirst()) {
                // A stored row overrides every list value, even with null. A blank year in the
                // base turns an item year into null. If no row exists, the list values stay, and
                // genre and overview stay null.
                title = stored.getString(0)
                year = stored.nonBlankString(1)
                genre = stored.nonBlankString(2)
                rating = stored.nonBlankString(3)
                overview = stored.nonBlankString(4)
                imageUrl = stored.nonBlankString(5)
                addedDate = formatCatalogDate(stored.nonBlankString(6))
                updatedDate = formatCatalogDate(stored.nonBlankString(7))
            }
        }
        // The resolved title is passed down as the providerName argument of loadEpisodes, where it
        // reaches TexteEpisodeFournisseur.resume.
        val seasons = loadSeasons(providerKey, item.externalId, title)
        return SeriesDetails(title, year, genre, rating, overview, imageUrl, addedDate, updatedDate, emptyList(), seasons)
    }

    /** Texte de la colonne, rogné, ou null s'il est absent ou vide. */
    private fun Cursor.nonBlankString(index: Int): String? {
        // For example, "  " gives null and " 8.1 " gives "8.1".
        if (isNull(index)) return null
        return getString(index)?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Date du catalogue en jj/mm/aaaa : horodatage (secondes ou millisecondes)
     * ou date écrite dans un format connu ; le texte tel quel sinon.
     */
    fun formatCatalogDate(value: String?): String? {
        // The literal text "null" in any letter case is treated as missing, the same as blank.
        val text = value?.trim()?.takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) } ?: return null
        text.toLongOrNull()?.let { number ->
            val millis = if (number < 10000000000L) number * 1000L else number
            return SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(millis))
        }
        // Everything from 'T' on is dropped, so an ISO date-time keeps only its date part.
        val datePart = text.substringBefore('T').trim()
        for (pattern in listOf("yyyy-MM-dd", "yyyy/MM/dd", "dd-MM-yyyy", "dd/MM/yyyy")) {
            val date = runCatching {
                // Strict parsing rejects impossible values such as month 13, so the next pattern
                // is tried. The first pattern that parses wins.
                SimpleDateFormat(pattern, Locale.FRANCE).apply { isLenient = false }.parse(datePart)
            }.getOrNull()
            if (date != null) return SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(date)
        }
        // Text that no pattern matches is returned unchanged, trimmed, instead of null.
        return text
    }

    /**
     * URLEncoder writes spaces as '+', which a path segment does not accept. They become %20, so
     * "a b" gives "a%20b". A literal '+' was already encoded as %2B, so only spaces are affected.
     */
    private fun String?.encPath(): String = URLEncoder.encode(orEmpty(), Charsets.UTF_8.name()).replace("+", "%20")

    private fun Cursor.nullableString(index: Int): String? = if (isNull(index)) null else getString(index)

    private fun loadEpisodes(profileKey: String, seriesId: String, season: Int, providerName: String): List<Episode> {
        val episodes = mutableListOf<Episode>()
        // TMDb episodes for the whole season are read once. Each row is then matched to them by
        // its episode number.
        val tmdb = episodesTmdb.episodes(profileKey, seriesId, season)
        db.readableDatabase.rawQuery(
            "SELECT episode_id,episode_number,title,container_extension,image_url,duration,overview,rating\n" +
                "FROM episodes WHERE provider_key=? AND series_id=? AND season_number=?\n" +
                "ORDER BY episode_number,title",
            arrayOf(profileKey, seriesId, season.toString())
        ).use { episodesRows ->
        while (episodesRows.moveToNext()) {
            // enrich is null when ReglesEpisodesTmdb finds no match. The image, summary and
            // tmdbTitle then fall back to the provider values.
            val enrich = ReglesEpisodesTmdb.correspondance(tmdb, season, episodesRows.getInt(1))
            episodes += Episode(
                id = episodesRows.getString(0),
                seasonNumber = season,
                episodeNumber = episodesRows.getInt(1),
                title = episodesRows.getString(2),
                containerExtension = episodesRows.nullableString(3),
                imageUrl = ReglesEpisodesTmdb.image(episodesRows.nullableString(4), enrich?.imageUrl),
                duration = episodesRows.nullableString(5),
                overview = ReglesEpisodesTmdb.resume(
                    TexteEpisodeFournisseur.resume(episodesRows.nullableString(6), providerName),
                    enrich?.resume
                ),
                rating = episodesRows.nullableString(7),
                tmdbTitle = enrich?.titre
            )
        }
        }
        return episodes
    }

    /**
     * One episode query runs per season row, while the seasons cursor is still open.
     */
    private fun loadSeasons(profileKey: String, seriesId: String, providerName: String): List<Season> {
        val result = mutableListOf<Season>()
        db.readableDatabase.rawQuery(
            "SELECT season_number,name FROM seasons WHERE provider_key=? AND series_id=? ORDER BY season_number",
            arrayOf(profileKey, seriesId)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val seasonNumber = cursor.getInt(0)
                result += Season(seasonNumber, cursor.getString(1), loadEpisodes(profileKey, seriesId, seasonNumber, providerName))
            }
        }
        return result
    }

    /**
     * Actors come from the join table for media kind 'SERIES', in their stored order, with the
     * name breaking ties.
     */
    fun actors(profile: ConnectionProfile, seriesId: String): List<Actor> {
        val actors = mutableListOf<Actor>()
        db.readableDatabase.rawQuery(
            "SELECT a.name,a.image_url FROM media_actors ma\n" +
                "JOIN actors a ON a.id=ma.actor_id\n" +
                "WHERE ma.provider_key=? AND ma.media_kind='SERIES' AND ma.media_id=?\n" +
                "ORDER BY ma.actor_order,a.name",
            arrayOf(providerKey(profile), seriesId)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                actors += Actor(cursor.getString(0), cursor.getString(1))
            }
        }
        return actors
    }

    /** Sans effet. */
    fun cancelPendingRequests() = Unit

    /** Adresse du flux Xtream d'un épisode. */
    fun streamUrl(profile: ConnectionProfile, episode: Episode): String? {
        // Xtream seulement.
        if (profile.type != ConnectionType.XTREAM) return null
        // A missing server, user or password gives null rather than a partial address. A trailing
        // slash on the server is removed so the path has no double slash.
        val root = profile.serverUrl?.trimEnd('/') ?: return null
        val user = profile.username?.encPath() ?: return null
        val password = profile.password?.encPath() ?: return null
        // Extension annoncée, sans ce qui précède le dernier point ; "mp4" à défaut.
        val extension = episode.containerExtension
            ?.trim()
            ?.substringAfterLast('.')
            ?.takeIf { it.isNotBlank() }
            ?: "mp4"
        // Example: id "42" with extension "video.mkv" gives ".../series/user/pass/42.mkv", and a
        // null extension gives "42.mp4".
        val streamId = episode.id
        return "$root/series/$user/$password/$streamId.$extension"
    }

    // Condition sur la langue du catalogue, quand une langue est choisie.
    private fun conditionLangue(profile: ConnectionProfile, code: String?) =
        if (code.isNullOrBlank()) null
        else LangueCatalogue.condition(code, nomsCategories(providerKey(profile)))

    @Throws(IOException::class)
    fun categories(profile: ConnectionProfile): List<CatalogCategory> {
        // Both branches put the "__new__" entry first. categoryFilter maps that id to the
        // recent-additions clause.
        val key = providerKey(profile)
        // En mode intelligent, les catégories viennent du moteur d'organisation.
        if (organization.mode() == ModeOrganisation.INTELLIGENTE) {
            // A null result from the organisation engine falls through to the stored categories
            // below, even in intelligent mode.
            OrganisationMoteur.categories(
                appContext,
                key,
                CatalogKind.SERIES
            )?.let {
                return listOf(CatalogCategory("__new__", Tr.t("Les nouvelles séries"))) +
                    organization.categories(key, it)
            }
        }
        // Categories with a non-negative source_order come first, in that order. The rest follow
        // by name, ignoring case.
        val result = mutableListOf<CatalogCategory>()
        db.readableDatabase.rawQuery(
            "SELECT external_id,name FROM series_categories WHERE provider_key=? " +
                "ORDER BY CASE WHEN source_order>=0 THEN 0 ELSE 1 END,source_order,name COLLATE NOCASE",
            arrayOf(key)
        ).use { cursor ->
            while (cursor.moveToNext()) result += CatalogCategory(cursor.getString(0), cursor.getString(1))
        }
        return organization.categories(key, result).let {
            listOf(CatalogCategory("__new__", Tr.t("Les nouvelles séries"))) + it
        }
    }

    /**
     * Item order and grouping are delegated to the organisation store for this provider.
     */
    fun organize(profile: ConnectionProfile, items: List<CatalogItem>): List<CatalogItem> =
        organization.channels(providerKey(profile), items)

    fun providerKey(profile: ConnectionProfile): String = providerKeyOf(profile)

    /**
     * Inner runs of whitespace collapse to one space, so "  A \t B " becomes "A B".
     */
    fun displayTitle(item: CatalogItem): String =
        item.name.trim().replace(Regex("\\s+"), " ")

    /** Signature locale des dernières séries : nombre, dernier ajout et filtre appliqué. */
    fun signatureDerniers(profile: ConnectionProfile): String {
        // With a null category the filter holds only the lock, hidden and adult conditions.
        // Changing any of them changes the signature, as does a new row count or latest
        // first_seen_at.
        val key = providerKey(profile)
        val filter = categoryFilter(key, null)
        // With no filter the result ends in "|null|null". An empty table still gives "0|0".
        return db.readableDatabase.rawQuery(
            "SELECT COUNT(*),COALESCE(MAX(first_seen_at),0) FROM series WHERE provider_key=?",
            arrayOf(key)
        ).use { cursor -> if (cursor.moveToFirst()) "${cursor.getLong(0)}|${cursor.getLong(1)}" else "" }
            .let { base -> "$base|${filter?.clause}|${filter?.args}" }
    }
    /**
     * Only checks that a stored row exists; the category filter is not applied.
     */
    fun hasLocalDetails(profile: ConnectionProfile, item: CatalogItem): Boolean = db.readableDatabase.rawQuery(
        "SELECT 1 FROM series WHERE provider_key=? AND external_id=? LIMIT 1",
        arrayOf(providerKey(profile), item.externalId)
    ).use { it.moveToFirst() }
    /**
     * Runs through queryItems, so a series that is locked, hidden or excluded as adult content
     * gives null, even when its id exists.
     */
    fun findByExternalId(profile: ConnectionProfile, externalId: String): CatalogItem? =
        queryItems(
            providerKey(profile),
            category = null,
            limit = 1,
            offset = 0,
            selection = "external_id=?",
            args = arrayOf(externalId),
            byYear = false
        ).firstOrNull()

    /**
     * year holds the four-digit text computed by YEAR_EXPR.
     */
    data class YearCount(val year: String, val count: Int)

    companion object {
        // The year comes from the year column when it starts with four digits beginning with 1 or
        // 2, taking those four. Otherwise it comes from the end of the name, after trailing
        // spaces, ')' and ']' are stripped, when a non-digit precedes four digits between 1900 and
        // next year. Otherwise it is NULL. With a null year, "Show (2019)" gives "2019".
        private const val YEAR_EXPR = "(CASE WHEN trim(COALESCE(year,'')) GLOB '[12][0-9][0-9][0-9]*' THEN substr(trim(year),1,4) " +
            "WHEN rtrim(trim(name),' )]') GLOB '*[^0-9][12][0-9][0-9][0-9]' " +
            "AND CAST(substr(rtrim(trim(name),' )]'),-4) AS INTEGER) BETWEEN 1900 AND CAST(strftime('%Y','now') AS INTEGER)+1 " +
            "THEN substr(rtrim(trim(name),' )]'),-4) ELSE NULL END)"
        // Égalité paramétrée sur l'année calculée.
        private const val YEAR_FILTER = "(CASE WHEN trim(COALESCE(year,'')) GLOB '[12][0-9][0-9][0-9]*' THEN substr(trim(year),1,4) " +
            "WHEN rtrim(trim(name),' )]') GLOB '*[^0-9][12][0-9][0-9][0-9]' " +
            "AND CAST(substr(rtrim(trim(name),' )]'),-4) AS INTEGER) BETWEEN 1900 AND CAST(strftime('%Y','now') AS INTEGER)+1 " +
            "THEN substr(rtrim(trim(name),' )]'),-4) ELSE NULL END)=?"
        private const val NAME_END = "rtrim(trim(name),' )]')"
        // The date is added when that is non-blank, else last_modified, else 0, as an integer. An
        // empty added with last_modified "1700000000" gives 1700000000.
        private const val SERIES_DATE =
            "CAST(COALESCE(NULLIF(trim(added),''),last_modified,'0') AS INTEGER)"
        // Rows with a positive date come first, newest first. Undated rows follow, with sort_name
        // as the tie-breaker.
        private const val ADDED_ORDER =
            "CASE WHEN " + SERIES_DATE + ">0 THEN 0 ELSE 1 END, $SERIES_DATE DESC, sort_name"

        /** Empreinte SHA-256 (32 premiers caractères hexadécimaux) de l'identité du fournisseur. */
        fun providerKeyOf(profile: ConnectionProfile): String {
            // The when covers both connection types. Xtream identity ignores the password and a
            // trailing slash, so changing either keeps the same key.
            val source = when (profile.type) {
                ConnectionType.XTREAM -> "XTREAM|" + (profile.serverUrl ?: "").trimEnd('/') + "|" + (profile.username ?: "")
                ConnectionType.M3U -> "M3U|" + (profile.playlistUrl ?: "")
            }
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(IdentitesFournisseurs.resoudre(source).toByteArray(Charsets.UTF_8))
            // Masking with 0xff turns signed bytes into two-digit hex. Taking 32 characters keeps
            // the first 16 bytes of the digest.
            return digest.joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 0xff) }.take(32)
        }
    }

    /**
     * These read a filter Pair as clause and argument. clause also accepts the language pair,
     * whose second value is a collection.
     */
    private val Pair<String, *>.clause: String get() = first
    private val Pair<String, String>.args: String get() = second

    /**
     * Conditions d'une requête de séries : catégorie, verrou parental,
     * catégories masquées et contenus pour adultes.
     */
    private fun categoryFilter(profileKey: String, category: String?): Pair<String, String>? {
        // "__new__" compares against a cutoff computed from the current time. A known genre code
        // goes to the organisation engine, and a direct-list id matches one external_id.
        val base: Pair<String, String>? = when (category) {
            null -> null
            "__new__" -> Pair(
                RecentAdditions.INSTANCE.clause("series"),
                RecentAdditions.INSTANCE.cutoffMs(System.currentTimeMillis()).toString()
            )
            else -> {
                val genre = Taxonomie.codeDe(CatalogKind.SERIES, category)
                when {
                    genre != null -> OrganisationMoteur.conditionGenre(profileKey, CatalogKind.SERIES, genre)
                    DirectList.INSTANCE.isDirect(category) -> Pair("external_id=?", DirectList.INSTANCE.externalId(category))
                    else -> Pair("category_external_id=?", category)
                }
            }
        }
        val locked = ParentalLock.excludeLiteral(appContext, profileKey, "SERIES")
        // A failure to read hidden categories is logged and treated as none hidden, so the query
        // still runs.
        val hidden = runCatching { organization.hiddenCategories(profileKey) }
            .onFailure { Erreurs.noter("series", "lire les catégories masquées", it) }
            .getOrDefault(emptySet())
        val visibility = if (hidden.isEmpty()) null else ParentalLock.literalClause("category_external_id", hidden)
        val safe = OrganisationMoteur.exclureAdultes(appContext, profileKey, CatalogKind.SERIES, category)
        val fenetre = listOfNotNull(locked, visibility, safe)
        // With no extra conditions the base is returned unchanged, or null when there is no
        // category.
        if (fenetre.isEmpty()) return base
        val clause = fenetre.joinToString(" AND ")
        // The pair always carries exactly one argument. Without a base, provider_key=? is added so
        // the pair still has a placeholder for its single argument.
        return if (base == null) Pair("$clause AND provider_key=?", profileKey)
        else Pair("${base.clause} AND $clause", base.args)
    }

    private fun queryItems(
        profileKey: String,
        category: String?,
        limit: Int,
        offset: Int,
        selection: String?,
        args: Array<String>,
        byYear: Boolean,
        byAdded: Boolean = false,
        byTitle: Boolean = false
    ): List<CatalogItem> {
        val filter = categoryFilter(profileKey, category)
        // The argument order matches the clause order: provider key, filter argument, then the
        // caller's arguments.
        val clauses = mutableListOf("provider_key=?")
        if (filter != null) clauses += filter.clause
        if (!selection.isNullOrBlank()) clauses += selection
        val allArgs = mutableListOf<Any>(profileKey).also {
            if (filter != null) it += filter.args
        } + args
        // Sort flags take priority in order: added date, then title, then year, then source order.
        val order = when {
            byAdded -> ADDED_ORDER
            byTitle -> "sort_name"
            byYear -> "CAST(COALESCE(year,'0') AS INTEGER) DESC,sort_name"
            else -> "CASE WHEN source_order>=0 THEN 0 ELSE 1 END,source_order,sort_name"
        }
        val result = mutableListOf<CatalogItem>()
        // limit is clamped to 1..1000 and offset to at least 0. A limit of 0 fetches 1 row and
        // 5000 fetches 1000.
        db.readableDatabase.rawQuery(
            "SELECT external_id,category_external_id,name,image_url,year,rating,added,last_modified FROM series WHERE ${clauses.joinToString(" AND ")} ORDER BY $order LIMIT ${limit.coerceIn(1, 1000)} OFFSET ${offset.coerceAtLeast(0)}",
            allArgs.map { it.toString() }.toTypedArray()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The displayed name goes through TitresRepares for this provider and external id.
                result += CatalogItem(CatalogKind.SERIES, cursor.getString(0), cursor.nullableString(1), TitresRepares.INSTANCE.nom(appContext, profileKey, "SERIES", cursor.getString(0), cursor.getString(2)), cursor.nullableString(3), null, null, null, cursor.nullableString(4), cursor.nullableString(5), cursor.nullableString(6), cursor.nullableString(7))
            }
        }
        return result
    }

    /**
     * The in-memory copy is keyed by the same signature as the on-disk copy.
     */
    private var languesGardees: Pair<String, List<LangueCatalogue.Compte>>? = null

    /** Les langues réellement présentes pour cette liste. */
    @Throws(IOException::class)
    fun languages(profile: ConnectionProfile): List<LangueCatalogue.Compte> {
        val key = providerKey(profile)
        // The signature is key:count:latest first_seen_at. Any change in row count or in the
        // latest first_seen_at forces a recount.
        val signature = db.readableDatabase.rawQuery(
            "SELECT COUNT(*),COALESCE(MAX(first_seen_at),0) FROM series WHERE provider_key=?", arrayOf(key)
        ).use { c -> if (c.moveToFirst()) "$key:${c.getLong(0)}:${c.getLong(1)}" else key }
        languesGardees?.let { if (it.first == signature) return it.second }
        // Gardé sur disque pour qu'un redémarrage n'efface pas le calcul.
        val stock = appContext.getSharedPreferences("quavolix_langues_catalogue", 0)
        // The stored value is "signature#encoded". A value written for another signature is
        // ignored, and so is a value the decoder rejects.
        LangueCatalogue.decoder(
            stock.getString("SERIES|$key", null)
                ?.takeIf { it.startsWith("$signature#") }
                ?.substringAfter('#')
        )?.let { memoire ->
            languesGardees = signature to memoire
            return memoire
        }
        // Each title is paired with its category name, or null when its category is unknown.
        val genres = nomsCategories(key)
        val titres = mutableListOf<Pair<String, String?>>()
        db.readableDatabase.rawQuery(
            "SELECT name,category_external_id FROM series WHERE provider_key=?", arrayOf(key)
        ).use { c -> while (c.moveToNext()) titres += (c.getString(0) ?: "") to genres[c.getString(1)] }
        // The fresh counts are written both to disk and to memory under the current signature.
        val comptes = LangueCatalogue.compter(titres.asSequence())
        stock.edit().putString("SERIES|$key", "$signature#${LangueCatalogue.encoder(comptes)}").apply()
        languesGardees = signature to comptes
        return comptes
    }

    /**
     * A null category name is stored as an empty string.
     */
    private fun nomsCategories(profileKey: String): Map<String, String> {
        val noms = HashMap<String, String>()
        db.readableDatabase.rawQuery(
            "SELECT external_id,name FROM series_categories WHERE provider_key=?", arrayOf(profileKey)
        ).use { c -> while (c.moveToNext()) noms[c.getString(0)] = c.getString(1) ?: "" }
        return noms
    }

    /**
     * Only a query that is exactly a plausible year filters the rows; other query text adds no
     * condition. Year arguments come before language arguments, matching the clause order.
     */
    fun seriesBatchLatest(profile: ConnectionProfile, category: String?, query: String?, limit: Int, offset: Int, sort: CatalogSort = CatalogSort.RECENT, langue: String? = null): List<CatalogItem> {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<Any>()
        if (!query.isNullOrBlank() && query.matches(YEAR_FORMAT)) {
            conditions += YEAR_FILTER
            args += query
        }
        conditionLangue(profile, langue)?.let {
            conditions += it.clause
            args.addAll(it.second)
        }
        val key = providerKey(profile)
        val items = queryItems(
            key, category, limit, offset,
            conditions.takeIf { it.isNotEmpty() }?.joinToString(" AND "),
            args.map { it.toString() }.toTypedArray(),
            byYear = sort == CatalogSort.YEAR, byAdded = sort == CatalogSort.RECENT,
            byTitle = sort == CatalogSort.TITLE
        )
        // The page of rows is reordered by the organisation store after the SQL limit and offset.
        return organize(profile, items)
    }
    /**
     * Years with a NULL computed value are dropped. Four-digit text sorts the same as numbers, so
     * y DESC gives the most recent first.
     */
    fun years(profile: ConnectionProfile, category: String?): List<YearCount> {
        val key = providerKey(profile)
        val filter = categoryFilter(key, category)
        val cond = buildString {
            append("provider_key=?")
            if (filter != null) append(" AND ${filter.clause}")
        }
        val args = buildList { add(key); filter?.let { add(it.args) } }
        val result = mutableListOf<YearCount>()
        // Années présentes et leur nombre de séries, les plus récentes d'abord.
        db.readableDatabase.rawQuery(
            """
            SELECT y, COUNT(*) FROM (SELECT $YEAR_EXPR AS y, sort_name FROM series WHERE $cond)
            WHERE y IS NOT NULL GROUP BY y ORDER BY y DESC
            """.trimIndent(),
            args.map { it.toString() }.toTypedArray()
        ).use { cursor ->
            while (cursor.moveToNext()) result += YearCount(cursor.getString(0), cursor.getInt(1))
        }
        return result
    }

    /**
     * Builds the same category, year and language conditions in the same order as
     * seriesBatchLatest, so the count matches the rows it pages through.
     */
    @Throws(IOException::class)
    fun seriesCount(profile: ConnectionProfile, category: String?, query: String?, langue: String? = null): Int {
        val key = providerKey(profile)
        val filter = categoryFilter(key, category)
        val clauses = mutableListOf("provider_key=?")
        if (filter != null) clauses += filter.clause
        val args = mutableListOf<Any>(key)
        filter?.let { args += it.args }
        if (!query.isNullOrBlank() && query.matches(YEAR_FORMAT)) { clauses += YEAR_FILTER; args += query }
        conditionLangue(profile, langue)?.let { clauses += it.clause; args.addAll(it.second) }
        return db.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM series WHERE ${clauses.joinToString(" AND ")}",
            args.map { it.toString() }.toTypedArray()
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
    }
}

/**
 * Matches the whole string only: "2019" matches, while "20190" and "3019" do not.
 */
private val YEAR_FORMAT = Regex("[12][0-9]{3}")
