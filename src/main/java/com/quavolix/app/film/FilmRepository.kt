/*
 * Serves the movie catalogue of one provider from the local SQLite tables and shapes it into
 * browsable categories, counts, pages, detail records and play URLs. Every query is scoped by a
 * hashed provider key from providerKeyOf, and list queries pass through categoryFilter, which adds
 * parental, hidden-category and adult exclusions. queryItems is the single row reader. Its pages
 * go through organize and then groupFilms, which folds releases of the same film into one
 * FilmGroup of quality-ranked versions. Category names and detected languages are cached per
 * provider key in memory, and languages are also cached in SharedPreferences.
 */
package com.quavolix.app.film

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
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

/**
 * Keeps two single-entry caches that are reused only while the provider key or catalogue signature
 * stays the same. The instance is not synchronized, so concurrent callers share these caches
 * unguarded.
 */
class FilmRepository(context: Context) {

    /**
     * Holds the provider key and the category external id to name map built from it. A failed read
     * is cached too, as an empty map.
     */
    private var categoryNamesCache: Pair<String, Map<String, String>>? = null
    /**
     * Holds the catalogue signature built in languages and the language counts computed for it.
     */
    private var languagesCache: Pair<String, List<LanguageCount>>? = null

    /**
     * Initializers and init blocks run in declaration order, so this call happens before
     * appContext, db and the other properties below are set.
     */
    init {
        IdentitesFournisseurs.init(context)
    }

    private val appContext = context.applicationContext
    private val db = AppDatabase.getInstance(appContext)
    private val organization = TvOrganizationStore(appContext, "MOVIE")
    val realQuality = RealQualityStore(appContext)

    /**
     * Holds one film with all its releases; the scalar fields come from the first item that has a
     * clean value, not necessarily from the best version.
     */
    data class FilmGroup(
        val key: String,
        val title: String,
        val year: String?,
        val rating: String?,
        val imageUrl: String?,
        val categoryExternalId: String?,
        val versions: List<FilmVersion>,
    ) {
        // The first version after sorting is the highest-ranked one. groupFilms never builds a
        // group without items, so first() does not throw for groups it returns.
        val representative: CatalogItem get() = versions.first().item
    }

    data class FilmVersion(
        val quality: VideoQuality,
        val item: CatalogItem,
        val language: String? = null,
    )

    /**
     * Only rank decides sort order, with higher rank first; label is the display text.
     */
    enum class VideoQuality(val label: String, val rank: Int) {
        UHD_4K("4K", 4),
        FULL_HD("1080p", 3),
        HD("720p", 2),
        SD("SD", 1),
    }

    @Throws(IOException::class)
    fun categories(profile: ConnectionProfile): List<CatalogCategory> {
        val key = providerKey(profile)
        // In intelligent mode, engine-built categories win when the engine returns a list. A null
        // result falls through to the stored provider categories below.
        if (organization.mode() == ModeOrganisation.INTELLIGENTE) {
            OrganisationMoteur.categories(appContext, key, CatalogKind.MOVIE)?.let {
                return listOf(CatalogCategory("__new__", Tr.t("Les nouveaux films"))) + organization.categories(key, it)
            }
        }
        // Categories with a non-negative source_order come first, in that order; the rest follow
        // alphabetically without regard to case.
        val strategy = mutableListOf<CatalogCategory>()
        db.readableDatabase.rawQuery(
            "SELECT external_id,name FROM movie_categories WHERE provider_key=? ORDER BY CASE WHEN source_order>=0 THEN 0 ELSE 1 END,source_order,name COLLATE NOCASE",
            arrayOf(key),
        ).use { cursor ->
            while (cursor.moveToNext()) strategy += CatalogCategory(cursor.getString(0), cursor.getString(1))
        }
        // The "__new__" entry is always first and is not passed through organization.categories;
        // categoryFilter maps that id to recent additions.
        return listOf(CatalogCategory("__new__", Tr.t("Les nouveaux films"))) + organization.categories(key, strategy)
    }

    @Throws(IOException::class)
    fun filmCount(profile: ConnectionProfile, categoryExternalId: String?, year: String?, language: String? = null): Int {
        val key = providerKey(profile)
        val categoryStrategy = categoryFilter(key, categoryExternalId)
        // Clauses and bind values are appended in step so each "?" lines up with its value: the
        // key first, then the category value, then the year, then the language values.
        val strategy = mutableListOf("provider_key=?")
        categoryStrategy?.let { strategy += it.first }
        val strategy2 = mutableListOf<String?>(key)
        categoryStrategy?.let { strategy2 += it.second }
        // A year that is not four digits starting with 1 or 2 is silently dropped rather than
        // producing an empty result.
        year?.takeIf { YEAR_FORMAT.matches(it) }?.let {
            strategy += YEAR_FILTER
            strategy2 += it
        }
        languageClause(profile, language)?.let {
            strategy += it.first
            strategy2 += it.second
        }
        // COUNT(*) counts rows, so several releases of one film each count here, unlike the
        // DISTINCT count in years.
        val sql = "SELECT COUNT(*) FROM movies WHERE " + strategy.joinToString(" AND ")
        return db.readableDatabase.rawQuery(sql, strategy2.toTypedArray()).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Maps the sort choice onto queryItems flags: YEAR turns on latest, RECENT turns on addedOrder
     * and TITLE turns on alphabetical. Any other value falls back to source order.
     */
    fun filmBatchLatest(profile: ConnectionProfile, categoryExternalId: String?, year: String?, limit: Int, offset: Int, language: String? = null, sort: CatalogSort = CatalogSort.RECENT): List<CatalogItem> {
        val normalizedYear = year?.takeIf { YEAR_FORMAT.matches(it) }
        val language = languageClause(profile, language)
        // Joins the optional year and language clauses into one extra SQL string, or null when
        // neither applies. The bind list below keeps the same order, year before language.
        val strategy = listOfNotNull(normalizedYear?.let { YEAR_FILTER }, language?.first).takeIf { it.isNotEmpty() }?.joinToString(" AND ")
        val strategy2 = listOfNotNull(normalizedYear) + (language?.second ?: emptyList())
        return organize(profile, queryItems(providerKey(profile), categoryExternalId, limit, offset, strategy, strategy2.toTypedArray(), latest = sort == CatalogSort.YEAR, addedOrder = sort == CatalogSort.RECENT, alphabetical = sort == CatalogSort.TITLE))
    }

    @Throws(IOException::class)
    fun years(profile: ConnectionProfile, categoryExternalId: String?, language: String? = null): List<YearCount> {
        val key = providerKey(profile)
        val categoryStrategy = categoryFilter(key, categoryExternalId)
        val language = languageClause(profile, language)
        val strategy = listOfNotNull("provider_key=?", categoryStrategy?.first, language?.first).joinToString(" AND ")
        val strategy2 = mutableListOf<String>(key)
        categoryStrategy?.second?.let { strategy2 += it }
        language?.let { strategy2 += it.second }
        // Counting DISTINCT sort_name makes several releases of one title in the same year count
        // once. Rows whose year cannot be derived are left out.
        val sql = """
            SELECT y, COUNT(DISTINCT sort_name) FROM (SELECT $YEAR_EXPR AS y, sort_name FROM movies WHERE $strategy)
            WHERE y IS NOT NULL GROUP BY y ORDER BY y DESC
            """.trimIndent()
        val result = mutableListOf<YearCount>()
        db.readableDatabase.rawQuery(sql, strategy2.toTypedArray()).use {
            while (it.moveToNext()) result += YearCount(it.getString(0), it.getInt(1))
        }
        return result
    }

    data class Actor(val name: String, val imageUrl: String?)

    /**
     * Actors come back in the stored actor_order, with ties broken by name.
     */
    fun actors(profile: ConnectionProfile, externalId: String): List<Actor> {
        val sql = """
                SELECT a.name,a.image_url
                FROM media_actors ma JOIN actors a ON a.id=ma.actor_id
                WHERE ma.provider_key=? AND ma.media_kind='MOVIE' AND ma.media_id=?
                ORDER BY ma.actor_order,a.name
            """.trimIndent()
        val strategy = mutableListOf<Actor>()
        db.readableDatabase.rawQuery(
            sql,
            arrayOf(providerKey(profile), externalId),
        ).use { while (it.moveToNext()) strategy += Actor(it.getString(0), it.getString(1)) }
        return strategy
    }

    /**
     * Only checks that a row exists for this provider and id; no columns are read.
     */
    fun hasLocalDetails(profile: ConnectionProfile, item: CatalogItem): Boolean = db.readableDatabase.rawQuery(
        "SELECT 1 FROM movies WHERE provider_key=? AND external_id=? LIMIT 1",
        arrayOf(providerKey(profile), item.externalId),
    ).use { it.moveToFirst() }

    data class FilmDetails(
        val title: String,
        val year: String?,
        val genre: String?,
        val duration: String?,
        val rating: String?,
        val overview: String?,
        val imageUrl: String?,
        val director: String? = null,
        val country: String? = null,
        val releaseDate: String? = null,
        val backdropUrl: String? = null,
        val actors: List<Actor> = emptyList(),
    )

    // Filtre de catégorie combiné aux exclusions (contrôle parental, catégories masquées, contenus adultes).
    private fun categoryFilter(key: String, categoryExternalId: String?): Pair<String, String?>? {
        /**
         * Produces a SQL fragment with at most one bind value. A null id means no category,
         * "__new__" means added after the RecentAdditions cutoff, and a taxonomy code becomes a
         * genre condition. A direct-list id matches one external_id, and anything else matches
         * category_external_id.
         */
        val filter = when {
            categoryExternalId == null -> null
            categoryExternalId == "__new__" -> RecentAdditions.INSTANCE.clause("movies") to RecentAdditions.INSTANCE.cutoffMs(System.currentTimeMillis()).toString()
            else -> {
                val code = Taxonomie.codeDe(CatalogKind.MOVIE, categoryExternalId)
                if (code != null) OrganisationMoteur.conditionGenre(key, CatalogKind.MOVIE, code)
                else if (DirectList.INSTANCE.isDirect(categoryExternalId)) "external_id=?" to DirectList.INSTANCE.externalId(categoryExternalId)
                else "category_external_id=?" to categoryExternalId
            }
        }
        /**
         * A failure reading hidden categories is logged and treated as none hidden, so listing
         * still works.
         */
        val exclusion = ParentalLock.excludeLiteral(appContext, key, "MOVIE")
        val hidden = runCatching { organization.hiddenCategories(key) }.getOrElse {
            Erreurs.noter("film", "lire les catégories masquées", it); emptySet()
        }
        val hiddenSql = hidden.takeIf { it.isNotEmpty() }?.let { ParentalLock.literalClause("category_external_id", it) }
        val adultExclusion = OrganisationMoteur.exclureAdultes(appContext, key, CatalogKind.MOVIE, categoryExternalId)
        val exclusionSql = listOfNotNull(exclusion, hiddenSql, adultExclusion).takeIf { it.isNotEmpty() }
            ?.joinToString(" AND ")
        /**
         * When only exclusions exist, provider_key=? is appended with the key so the pair still
         * carries a fragment and its one bind value.
         */
        return when {
            exclusionSql == null -> filter
            filter == null -> "$exclusionSql AND provider_key=?" to key
            else -> (filter.first + " AND " + exclusionSql) to filter.second
        }
    }

    /**
     * Buckets items by group key, with FilmVersionRules.mergedKeys able to redirect several keys
     * onto one alias. Groups keep the order in which their first item appears, because
     * mutableMapOf preserves insertion order.
     */
    fun groupFilms(items: List<CatalogItem>, profile: ConnectionProfile? = null): List<FilmGroup> {
        val names = categoryNames(profile)
        val provider = profile?.let(::providerKey)
        val keyByItem = items.associateWith(::groupKey)
        val alias = FilmVersionRules.mergedKeys(keyByItem.values.toList())
        val groups = mutableMapOf<String, MutableList<CatalogItem>>()
        // An item whose key has no alias is grouped under its own key.
        items.forEach { item -> groups.getOrPut(alias[keyByItem.getValue(item)] ?: keyByItem.getValue(item)) { mutableListOf() }.add(item) }
        return groups.map { (key, values) ->
            val distinctValues = values.distinctBy { it.externalId }
            // Duplicates by externalId are dropped first. A measured quality from realQuality
            // takes precedence over the quality guessed from the name and category name, and it is
            // only looked up when a profile is given.
            val versions = distinctValues.map {
                val language = names[it.categoryExternalId]
                val measured = provider?.let { key -> realQuality.quality(key, it.externalId) }
                FilmVersion(measured ?: qualityOf(it, language), it, FilmVersionRules.language(it.name, language))
            }.sortedWith(compareByDescending<FilmVersion> { it.quality.rank }.thenBy { it.item.name.lowercase() })
            val best = versions.first().item
            // The title comes from the best version with quality words removed. For a name like
            // "1080p" the cleaned title is blank, so the trimmed raw name is used instead.
            FilmGroup(key, cleanTitle(best.name).ifBlank { best.name.trim() }, values.firstNotNullOfOrNull { clean(it.year) }, values.firstNotNullOfOrNull { clean(it.rating) }, values.firstNotNullOfOrNull { clean(it.imageUrl) }, values.firstNotNullOfOrNull { clean(it.categoryExternalId) }, versions)
        }
    }

    fun cancelPendingRequests() = Unit

    /** Complète les versions d’un film via une lecture ciblée sur le mot le plus long de son titre. */
    fun completeVersions(profile: ConnectionProfile, group: FilmGroup): FilmGroup {
        // A title with no letter or digit word yields no marker, and the group is returned
        // unchanged.
        val marker = group.title.longestWord() ?: return group
        // The marker contains only letters and digits, so it carries no LIKE wildcards. The search
        // ignores category and reads at most 1000 rows in source order.
        val candidates = organize(profile, queryItems(providerKey(profile), null, 1000, 0, "name LIKE ?", arrayOf("%$marker%"), false))
            .filter { FilmVersionRules.sameFilm(groupKeyOf(it.name, it.year, it.externalId), group.key) }
        // Only the first group built from the matching candidates is merged in; no matches returns
        // the original group.
        return candidates.takeIf { it.isNotEmpty() }?.let { groupFilms(it, profile).firstOrNull()?.let { fresh -> mergeGroups(group, fresh) } } ?: group
    }

    /** Fusionne les versions de deux groupes, sans doublon d'identifiant. */
    fun mergeGroups(left: FilmGroup, right: FilmGroup): FilmGroup {
        // On duplicate ids the left group's version is kept, because distinctBy keeps the first
        // occurrence.
        val versions = (left.versions + right.versions).distinctBy { it.item.externalId }
            .sortedWith(compareByDescending<FilmVersion> { it.quality.rank }.thenBy { it.item.name.lowercase() })
        // Every scalar field keeps the left value and takes the right one only when the left is
        // blank or null.
        return left.copy(
            title = left.title.ifBlank { right.title },
            year = left.year ?: right.year,
            rating = left.rating ?: right.rating,
            imageUrl = left.imageUrl ?: right.imageUrl,
            categoryExternalId = left.categoryExternalId ?: right.categoryExternalId,
            versions = versions,
        )
    }

    /** Détails lus en base locale, ou ceux de l'élément à défaut. */
    fun details(profile: ConnectionProfile, item: CatalogItem, fetchMissing: Boolean = false): FilmDetails {
        // The name column is read raw; every other column goes through text, so blank strings
        // become null.
        db.readableDatabase.rawQuery(
            "SELECT name,year,genre,duration,rating,overview,image_url,director,country,release_date,backdrop_url\nFROM movies WHERE provider_key=? AND external_id=? LIMIT 1",
            arrayOf(providerKey(profile), item.externalId),
        ).use { c ->
            if (c.moveToFirst()) {
                return FilmDetails(
                    c.getString(0), c.text(1), c.text(2), c.text(3), c.text(4), c.text(5),
                    c.text(6), c.text(7), c.text(8), c.text(9), c.text(10),
                )
            }
        }
        // With no stored row, only the fields the catalogue item carries are filled and the rest
        // stay null.
        return FilmDetails(item.name, item.year, null, null, item.rating, null, item.imageUrl)
    }

    private fun groupKey(item: CatalogItem): String = groupKeyOf(item.name, item.year, item.externalId)
    private fun qualityOf(item: CatalogItem, language: String?): VideoQuality = FilmVersionRules.quality(item.name, language)

    private fun categoryNames(profile: ConnectionProfile?): Map<String, String> {
        val key = profile?.let(::providerKey) ?: return emptyMap()
        // Returns the cached map only when it was built for the same provider key.
        categoryNamesCache?.let { if (it.first == key) return it.second }
        val names = mutableMapOf<String, String>()
        // A failed query is logged and leaves the map empty, and that empty map is still cached
        // for this key.
        runCatching {
            db.readableDatabase.rawQuery(
                "SELECT external_id,name FROM movie_categories WHERE provider_key=?",
                arrayOf(key),
            ).use { while (it.moveToNext()) names[it.getString(0)] = it.getString(1).orEmpty() }
        }.onFailure { Erreurs.noter("film", "lire les noms de catégories", it) }
        categoryNamesCache = Pair(key, names)
        return names
    }

    private fun languageClause(profile: ConnectionProfile, language: String?): Pair<String, List<String>>? =
        LangueCatalogue.condition(language, categoryNames(profile))

    @Throws(IOException::class)
    fun languages(profile: ConnectionProfile): List<LanguageCount> {
        val key = providerKey(profile)
        // The signature is key, row count and newest first_seen_at, for example "abc:120:1700".
        // Any added row changes it and invalidates both caches.
        val signature = db.readableDatabase.rawQuery("SELECT COUNT(*),COALESCE(MAX(first_seen_at),0) FROM movies WHERE provider_key=?", arrayOf(key))
            .use { if (it.moveToFirst()) "$key:${it.getLong(0)}:${it.getLong(1)}" else key }
        languagesCache?.let { if (it.first == signature) return it.second }
        val preferences = appContext.getSharedPreferences(LANGUES_GARDEES, Context.MODE_PRIVATE)
        // Stored entries have the form signature#encoded counts, and they are used only when the
        // signature prefix matches exactly.
        val stored = preferences.getString("MOVIE|$key", null)?.takeIf { it.startsWith("$signature#") }?.substringAfter('#')
        LangueCatalogue.decoder(stored)?.let { saved ->
            return saved.map { LanguageCount(it.code, it.nombre) }.also { languagesCache = Pair(signature, it) }
        }
        // With no usable cache, every movie name is scanned with its category name, and the counts
        // are persisted under the signature for the next call.
        val names = categoryNames(profile)
        val versions = mutableListOf<Pair<String, String?>>()
        db.readableDatabase.rawQuery("SELECT name,category_external_id FROM movies WHERE provider_key=?", arrayOf(key)).use {
            while (it.moveToNext()) versions += Pair(it.getString(0).orEmpty(), names[it.getString(1)])
        }
        val codes = LangueCatalogue.compter(versions.asSequence())
        preferences.edit().putString("MOVIE|$key", "$signature#${LangueCatalogue.encoder(codes)}").apply()
        return codes.map { LanguageCount(it.code, it.nombre) }.also { languagesCache = Pair(signature, it) }
    }

    fun findByExternalId(profile: ConnectionProfile, externalId: String): CatalogItem? = queryItems(providerKey(profile), null, 1, 0, "external_id=?", arrayOf(externalId), false).firstOrNull()

    fun streamUrl(profile: ConnectionProfile, item: CatalogItem): String? {
        // Une source non Xtream sert directement son URL.
        if (profile.type != ConnectionType.XTREAM) {
            return item.streamUrl?.takeIf { it.isNotBlank() }
        }
        // A missing server, username or password gives no URL. A trailing slash is trimmed so the
        // path does not get a double slash.
        val server = profile.serverUrl?.trimEnd('/') ?: return null
        val username = profile.username ?: return null
        val password = profile.password ?: return null
        // Leading dots and spaces are stripped, so ".mkv" becomes "mkv"; a missing or blank
        // extension defaults to mp4.
        val extension = item.containerExtension?.trim()?.trimStart('.')?.takeIf { it.isNotBlank() } ?: "mp4"
        return "$server/movie/${encPath(username)}/${encPath(password)}/${item.externalId}.$extension"
    }

    /**
     * URLEncoder does form encoding, which turns spaces into "+". They are turned back into %20
     * because a "+" in a path segment is read literally.
     */
    private fun encPath(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    /** Applique les qualités mesurées aux versions du groupe. */
    fun withRealQuality(profile: ConnectionProfile, group: FilmGroup): FilmGroup {
        val key = providerKey(profile)
        // A version is copied only when a measured quality exists and differs from the current
        // one.
        val updated = group.versions.map { version ->
            realQuality.quality(key, version.item.externalId)
                ?.takeIf { it != version.quality }
                ?.let { version.copy(quality = it) } ?: version
        }
        // When nothing changed the same instance is returned, so callers can compare by identity.
        // Otherwise versions are sorted again by the usual rank and name order.
        return if (updated == group.versions) group else group.copy(versions = updated.sortedWith(compareByDescending<FilmVersion> { it.quality.rank }.thenBy { it.item.name.lowercase() }))
    }

    fun organize(profile: ConnectionProfile, list: List<CatalogItem>): List<CatalogItem> = organization.channels(providerKey(profile), list)

    fun providerKey(profile: ConnectionProfile): String = providerKeyOf(profile)

    // Signature légère du catalogue : nombre + fraîcheur, suivis du filtre d'exclusion.
    fun signatureDerniers(profile: ConnectionProfile): String {
        val key = providerKey(profile)
        // Pas de filtre de catégorie ici, seulement les exclusions.
        val filter = categoryFilter(key, null)
        val base = db.readableDatabase.rawQuery(
            "SELECT COUNT(*),COALESCE(MAX(first_seen_at),0) FROM movies WHERE provider_key=?", arrayOf(key),
        ).use { if (it.moveToFirst()) "${it.getLong(0)}|${it.getLong(1)}" else "" }
        // Both the exclusion fragment and its value are part of the signature, so a parental or
        // hidden-category change alters it. Absent parts appear as the text "null".
        return base + "|${filter?.first}|${filter?.second}"
    }

    /**
     * Builds its WHERE clause as provider_key, then the category filter, then extraSql. The bind
     * list follows the same order, so extraArgs must match the placeholders in extraSql.
     */
    private fun queryItems(key: String, categoryExternalId: String?, limit: Int, offset: Int, extraSql: String?, extraArgs: Array<String>, latest: Boolean, addedOrder: Boolean = false, alphabetical: Boolean = false): List<CatalogItem> {
        val filter = categoryFilter(key, categoryExternalId)
        val clauses = mutableListOf("provider_key=?")
        filter?.let { clauses += it.first }
        if (!extraSql.isNullOrBlank()) clauses += extraSql
        // Limits below 1 become 1 and above 1000 become 1000, and a negative offset becomes 0.
        // These are inlined into the SQL as integers, not bound.
        val normalizedLimit = limit.coerceIn(1, 1000)
        val normalizedOffset = offset.coerceAtLeast(0)
        // When several flags are set, addedOrder wins, then alphabetical, then latest.
        val orderBy = when {
            addedOrder -> ADDED_ORDER
            alphabetical -> "sort_name"
            latest -> "CAST(COALESCE(year,'0') AS INTEGER) DESC, sort_name"
            else -> "CASE WHEN source_order>=0 THEN 0 ELSE 1 END,source_order,sort_name"
        }
        // The category value may be null and is still added, so its position matches the
        // fragment's placeholder.
        val args = buildList<String?> {
            add(key)
            filter?.let { add(it.second) }
            addAll(extraArgs)
        }
        val items = mutableListOf<CatalogItem>()
        val sql = """
            SELECT external_id,category_external_id,name,image_url,stream_url,container_extension,year,rating,added,last_modified
            FROM movies WHERE ${clauses.joinToString(" AND ")} ORDER BY $orderBy LIMIT $normalizedLimit OFFSET $normalizedOffset
        """.trimIndent()
        db.readableDatabase.rawQuery(
            sql,
            args.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The name goes through TitresRepares.nom, keyed by provider and external id. The
                // eighth argument is always null here.
                items += CatalogItem(
                    CatalogKind.MOVIE,
                    cursor.getString(0),
                    cursor.nullableText(1),
                    TitresRepares.INSTANCE.nom(appContext, key, "MOVIE", cursor.getString(0), cursor.getString(2)),
                    cursor.nullableText(3),
                    cursor.nullableText(4),
                    null,
                    cursor.nullableText(5),
                    cursor.nullableText(6),
                    cursor.nullableText(7),
                    cursor.nullableText(8),
                    cursor.nullableText(9),
                )
            }
        }
        return items
    }

    private fun clean(value: String?): String? = cleanOf(value)

    private fun cleanTitle(value: String): String = cleanTitleOf(value)

    data class YearCount(val year: String, val count: Int)

    data class LanguageCount(val code: String, val count: Int)

    // Texte nettoyé : null si la colonne est nulle ou vide.
    private fun Cursor.text(index: Int): String? = if (isNull(index)) null else getString(index)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Unlike text, this keeps blank and untrimmed strings and turns only SQL NULL into null.
     */
    private fun Cursor.nullableText(index: Int): String? = if (isNull(index)) null else getString(index)

    companion object {
        const val LANGUES_GARDEES = "quavolix_langues_catalogue"
        // Strips surrounding spaces and any trailing ")", "]" or space from the name, so "Heat
        // (1995)" becomes "Heat (1995".
        private const val NAME_END = "rtrim(trim(name),' )]')"
        // Takes the first four characters of year when it starts with a 1xxx or 2xxx number, so
        // "2019-05-01" gives "2019". Otherwise it takes a trailing four-digit year from the name
        // when a non-digit precedes it and it lies between 1900 and next year. "Heat (1995)" gives
        // "1995"; anything else gives NULL.
        private const val YEAR_EXPR = "(CASE WHEN trim(COALESCE(year,'')) GLOB '[12][0-9][0-9][0-9]*' THEN substr(trim(year),1,4) WHEN $NAME_END GLOB '*[^0-9][12][0-9][0-9][0-9]' AND CAST(substr($NAME_END,-4) AS INTEGER) BETWEEN 1900 AND CAST(strftime('%Y','now') AS INTEGER)+1 THEN substr($NAME_END,-4) ELSE NULL END)"
        private const val YEAR_FILTER = "$YEAR_EXPR=?"
        // Rows with a positive added value come first, newest first, and rows without one follow.
        // Ties fall back to sort_name.
        private const val ADDED_ORDER = "CASE WHEN CAST(COALESCE(added,'0') AS INTEGER)>0 THEN 0 ELSE 1 END, CAST(COALESCE(added,'0') AS INTEGER) DESC, sort_name"
        // Matched as whole words only, case-insensitively, so "HD" inside "HDTV" or "Shade" is
        // kept.
        private val QUALITY_WORDS = Regex("(?i)\\b(?:2160p?|1080p?|720p?|4k|uhd|fhd|full[ ._-]?hd|hd|sd|hevc|h265|h264)\\b")
        private val NOT_LETTER_OR_DIGIT = Regex("[^\\p{L}\\p{N}]+")
        private val ACCENTS = Regex("[\\u0300-\\u036f]+")
        private val YEAR_FORMAT = Regex("[12][0-9]{3}")

        // The source string is passed through IdentitesFournisseurs.resoudre before hashing. The
        // hash is lowercase SHA-256 hex cut to 32 characters, the first 16 bytes, so equal
        // profiles always give equal keys.
        fun providerKeyOf(profile: ConnectionProfile): String {
            val source = when (profile.type) {
                ConnectionType.XTREAM ->
                    "XTREAM|${profile.serverUrl.orEmpty().trimEnd('/')}|${profile.username.orEmpty()}"
                ConnectionType.M3U ->
                    "M3U|${profile.playlistUrl.orEmpty()}"
            }

            // The "and 255" turns signed bytes into 0 to 255 before two-digit hex formatting.
            return MessageDigest.getInstance("SHA-256")
                .digest(IdentitesFournisseurs.resoudre(source).toByteArray())
                .joinToString("") { "%02x".format(Locale.US, it.toInt() and 255) }
                .take(32)
        }

        internal fun groupKeyOf(title: String, year: String?, externalId: String): String =
            FilmVersionRules.groupKey(title, year, externalId)

        // Trims the value and treats blank text or the literal word "null", in any case, as
        // absent.
        internal fun cleanOf(value: String?): String? = value?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        // Quality words become spaces, then runs of dots and underscores do too, and whitespace is
        // collapsed. For example "Dune.2021.1080p.HEVC" becomes "Dune 2021".
        internal fun cleanTitleOf(value: String): String = Pattern.compile("[._]+").matcher(value.replace(QUALITY_WORDS, " ")).replaceAll(" ").replace(Regex("\\s+"), " ").trim()
        // Decomposes accents and drops the combining marks, lowercases, then turns runs of
        // non-letters and non-digits into single spaces. For example "Amélie!" becomes "amelie".
        internal fun normalizeKeyOf(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD).replace(ACCENTS, "").lowercase(Locale.ROOT).replace(NOT_LETTER_OR_DIGIT, " ").trim()
        // Works on the cleaned title, so quality words never win. Among words of equal length the
        // first one is returned.
        internal fun String.longestWord(): String? = cleanTitleOf(this).split(NOT_LETTER_OR_DIGIT).filter { it.isNotEmpty() }.maxByOrNull { it.length }
    }
}
