/*
 * Looks up film and series metadata and free-licensed actor photos on Wikidata, and reads author
 * and licence for those photos from Wikimedia Commons. Every request goes through httpGet, which
 * turns a cancelled or failed call into the text "{}", so callers parse an empty object and return
 * their own empty result. lookupMedia tries up to four search hits and keeps the first that passes
 * the work and year filters. It then fetches labels for genres, directors and countries in one
 * batch and actors in a second. actorImage compares up to three hits through
 * ReglePhotoWikidata.choisir and needs attribution from Commons. cancel sets a flag that every
 * method checks, and nothing shown resets it.
 */
package com.quavolix.app.metadata

import com.quavolix.app.messages.Erreurs
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.math.abs
import org.json.JSONObject

/** Client Wikidata + Wikimedia Commons (attribution des photos incluse). */
class WikidataClient {
    /**
     * url is a Special:Redirect link, auteur is the Artist text with tags stripped, and licence is
     * the short name; actorImage never builds one with an empty author or licence.
     */
    data class PhotoActeur(val url: String, val auteur: String, val licence: String)

    /**
     * imageUrl is nullable, but actorsFor only builds actors that have a P18 photo.
     */
    data class Actor(val name: String, val imageUrl: String?)

    /**
     * Fields stay null, or the list stays empty, when Wikidata has nothing; genre, director and
     * country hold comma-joined labels.
     */
    data class Metadata(
        val year: String? = null,
        val genre: String? = null,
        val overview: String? = null,
        val imageUrl: String? = null,
        val director: String? = null,
        val country: String? = null,
        val releaseDate: String? = null,
        val actors: List<Actor> = emptyList(),
    )

    /**
     * Counts requests that gave no usable body, such as a non-2xx code or a null response; a
     * request skipped because the client was already cancelled is not counted.
     */
    @Volatile var failures: Int = 0
        private set

    /**
     * Passed to MetadataHttp.get as a lambda rather than a value, so each read sees the current
     * flag.
     */
    @Volatile private var cancelled: Boolean = false

    /**
     * Set through the callback given to MetadataHttp.get, so cancel can disconnect the connection
     * in use from another thread.
     */
    @Volatile private var activeConnection: HttpURLConnection? = null

    /** Vrai si l'entité porte au moins une date ou un crédit (P577, P580, P57, P161). */
    private fun hasCreditsClaims(e: JSONObject): Boolean {
        val claims = e.optJSONObject("claims") ?: return false
        // A property counts when it has at least one statement; a missing array counts as length
        // 0.
        return listOf("P577", "P580", "P57", "P161").any { (claims.optJSONArray(it)?.length() ?: 0) > 0 }
    }

    /** L'entité est-elle une œuvre (classes P31, sinon présence de crédits) ? */
    private fun isWork(e: JSONObject): Boolean = isWorkEntity(claimEntityIds(e, "P31"), hasCreditsClaims(e))

    /**
     * Returns the body only for a 2xx response that has one; otherwise it returns "{}", so parsing
     * in callers still succeeds. source is a label for MetadataHttp.get, and auteurEtLicence
     * passes "commons".
     */
    private fun httpGet(
        url: String,
        source: String = "wikidata",
    ): String {
        if (cancelled) return "{}"
        val r = MetadataHttp.get(source, url, mapOf("User-Agent" to USER_AGENT), { cancelled }, { activeConnection = it })
        return if (r != null && r.code in 200..299 && r.body != null) {
            r.body
        } else {
            failures++
            "{}"
        }
    }

    /** Interrompt les requêtes en cours et à venir. */
    fun cancel() {
        // The flag is set before disconnecting, so any request that starts afterwards returns "{}"
        // without a network call.
        cancelled = true
        // Errors from disconnect are ignored, so cancel itself never throws.
        try {
            activeConnection?.disconnect()
        } catch (e: Throwable) {
            // déconnexion au mieux
        }
        activeConnection = null
    }

    /**
     * Trims the text and maps an empty string or the word "null" in any case to null; a JSON null
     * turned into text reads "null", so it counts as absent.
     */
    private fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    /**
     * Form encoding for query parameters, where a space becomes '+'.
     */
    private fun enc(f: String): String = URLEncoder.encode(f, StandardCharsets.UTF_8.name())

    /** Encodage pour un titre de page URL : remplace '+' par %20. */
    private fun encPath(f: String): String = URLEncoder.encode(f, StandardCharsets.UTF_8.name()).replace("+", "%20")

    /** URL directe vers le média d'un titre Commons (via Special:Redirect). */
    private fun commonsUrl(file: String?): String? {
        // For example "My file.jpg" gives .../Special:Redirect/file/My%20file.jpg.
        val f = clean(file) ?: return null
        return "https://commons.wikimedia.org/wiki/Special:Redirect/file/${encPath(f)}"
    }

    /** Valeur brute (en texte) du premier claim d'une propriété. */
    private fun claimString(
        e: JSONObject,
        prop: String,
    ): String? {
        val claims = e.optJSONObject("claims")?.optJSONArray(prop) ?: return null
        // The value may be a string, a number or an object, and toString gives its text, so this
        // suits string values such as P18 file names.
        val v = claims.optJSONObject(0)?.optJSONObject("mainsnak")?.optJSONObject("datavalue")?.opt("value")
        return clean(v?.toString())
    }

    /**
     * Collects the "id" of every statement whose value is an entity; other kinds of value give an
     * empty id, and clean drops it.
     */
    private fun claimEntityIds(
        e: JSONObject,
        prop: String,
    ): List<String> {
        val claims = e.optJSONObject("claims")?.optJSONArray(prop) ?: return emptyList()
        return (0 until claims.length()).mapNotNull { i ->
            val v = claims.optJSONObject(i)?.optJSONObject("mainsnak")?.optJSONObject("datavalue")?.optJSONObject("value")?.optString("id")
            clean(v)
        }
    }

    private fun claimTime(
        e: JSONObject,
        prop: String,
    ): String? {
        // "+2001-04-03T00:00:00Z" → "2001-04-03"
        val t = clean(e.optJSONObject("claims")?.optJSONArray(prop)?.optJSONObject(0)
            ?.optJSONObject("mainsnak")?.optJSONObject("datavalue")?.optJSONObject("value")?.optString("time"))
            ?.removePrefix("+") ?: return null
        // Only the first statement is read, and the time part after 'T' is dropped.
        val date = t.substringBefore('T')
        // A date shorter than four characters cannot give a year, so it counts as missing.
        return if (date.length >= 4) date else null
    }

    /** Libellés d'entités (fr, repli en). */
    private fun labelsFor(ids: List<String>): Map<String, String> {
        // An empty list returns at once, with no request.
        if (ids.isEmpty()) return emptyMap()
        val json =
            run {
                // Any exception from the request or the parse is reported through Erreurs.noter
                // and treated as no result.
                val r = runCatching { JSONObject(httpGet(labelsUrl(ids))) }
                r.exceptionOrNull()?.let { Erreurs.noter("metadata", "interroger Wikidata", it) }
                r.getOrNull()
            } ?: return emptyMap()
        val entities = json.optJSONObject("entities") ?: return emptyMap()
        // Keeps only ids that have a French or English label, and French wins; an id with no label
        // later drops out of its joined field.
        return ids.mapNotNull { id ->
            val labels = entities.optJSONObject(id)?.optJSONObject("labels") ?: return@mapNotNull null
            val label = clean(labels.optJSONObject("fr")?.optString("value")) ?: clean(labels.optJSONObject("en")?.optString("value")) ?: return@mapNotNull null
            id to label
        }.toMap()
    }

    /** Acteurs : nom + photo (P18) via une 2e requête multi-ids ; ceux sans photo sont ignorés. */
    private fun actorsFor(ids: List<String>): List<Actor> {
        if (ids.isEmpty()) return emptyList()
        val json =
            run {
                val r = runCatching { JSONObject(httpGet(actorsUrl(ids))) }
                r.exceptionOrNull()?.let { Erreurs.noter("metadata", "interroger Wikidata", it) }
                r.getOrNull()
            } ?: return emptyList()
        val entities = json.optJSONObject("entities") ?: return emptyList()
        // Actors with no label or no P18 file are dropped, so fewer than eight may come back, in
        // the order of actorIds.
        return ids.mapNotNull { id ->
            val e = entities.optJSONObject(id) ?: return@mapNotNull null
            val labels = e.optJSONObject("labels")
            val name = clean(labels?.optJSONObject("fr")?.optString("value")) ?: clean(labels?.optJSONObject("en")?.optString("value")) ?: return@mapNotNull null
            val image = commonsUrl(claimString(e, "P18")) ?: return@mapNotNull null
            Actor(name, image)
        }
    }

    private fun metadataFromEntity(
        e: JSONObject,
        description: String?,
    ): Metadata {
        // The publication date falls back to P580 when P577 is missing.
        val date = claimTime(e, "P577") ?: claimTime(e, "P580")
        // The caps limit how much is fetched: 3 genres, 2 directors, 2 countries and 8 actors.
        val genreIds = claimEntityIds(e, "P136").take(3)
        val directorIds = claimEntityIds(e, "P57").take(2)
        val countryIds = claimEntityIds(e, "P495").take(2)
        val actorIds = claimEntityIds(e, "P161").take(8)
        // Une seule requête de libellés pour les trois familles d'ids.
        val labels = labelsFor((genreIds + directorIds + countryIds).distinct())
        val actors = actorsFor(actorIds)
        // ifBlank turns an empty join into null; year is the first four characters of the date,
        // for example "2001-04-03" gives "2001".
        return Metadata(
            year = date?.take(4),
            genre = genreIds.mapNotNull { labels[it] }.joinToString(", ").ifBlank { null },
            overview = clean(description),
            imageUrl = commonsUrl(claimString(e, "P18")),
            director = directorIds.mapNotNull { labels[it] }.joinToString(", ").ifBlank { null },
            country = countryIds.mapNotNull { labels[it] }.joinToString(", ").ifBlank { null },
            releaseDate = date,
            actors = actors,
        )
    }

    /**
     * Métadonnées d'un film/série : recherche l'entité Wikidata puis ses
     * claims (date, genres, réalisateur, pays, affiche) et sa description.
     * Entités écartées : celles qui ne sont pas une œuvre (classes P31, sinon
     * présence de crédits), et, si une année est passée en paramètre, celles
     * sans année ou dont l'année s'en éloigne de plus d'un an.
     */
    fun lookupMedia(
        title: String,
        year: String?,
    ): Metadata? {
        // Returns null without any request when the title is blank or the client is cancelled.
        if (cancelled || title.isBlank()) return null
        val items = searchItems(title).take(4)
        if (items.isEmpty()) return null
        // "2001-04-03" gives 2001; a non-numeric value gives null and turns the year filter off.
        val targetYear = year?.take(4)?.toIntOrNull()
        for ((id, description) in items) {
            val e = entityData(id) ?: continue
            if (!isWork(e)) continue
            val entityYear = (claimTime(e, "P577") ?: claimTime(e, "P580"))?.take(4)?.toIntOrNull()
            // With a target of 2001, an entity from 2002 is kept, one from 2003 is skipped, and
            // one with no date is skipped only because a target is given.
            if (targetYear != null && (entityYear == null || abs(entityYear - targetYear) > 1)) continue
            // The first hit that passes wins, so search order decides between matches.
            return metadataFromEntity(e, description)
        }
        return null
    }

    /** Photo d'acteur libre de droits + auteur/licence (attribution Commons). */
    fun actorImage(name: String): PhotoActeur? {
        if (cancelled || name.isBlank()) return null
        // Choisir parmi plusieurs candidats homonymes (ReglePhotoWikidata.choisir)
        // plutôt que le premier résultat venu.
        val candidats =
            searchItems(name)
                .take(3)
                .mapNotNull { (id, _) -> entityData(id)?.let { personne(id, it) } }
        val elu = ReglePhotoWikidata.choisir(name, candidats) ?: return null
        // When the chosen candidate has no photo, the result is null; no other candidate is tried.
        val file = elu.photo ?: return null
        val url = commonsUrl(file) ?: return null
        // A photo without both author and licence is discarded, so every result carries
        // attribution.
        val (auteur, licence) = auteurEtLicence(file) ?: return null
        return PhotoActeur(url, auteur, licence)
    }

    /** Auteur et licence courte d'un fichier Commons. */
    private fun auteurEtLicence(file: String): Pair<String, String>? {
        val json =
            run {
                val r = runCatching { JSONObject(httpGet(commonsInfoUrl(file), "commons")) }
                r.exceptionOrNull()?.let { Erreurs.noter("metadata", "interroger Wikimedia Commons", it) }
                r.getOrNull()
            } ?: return null
        // Parsing uses the companion overload, which takes the JSON response and needs no client
        // state.
        return Companion.auteurEtLicence(json)
    }

    /** Entités Wikidata correspondant à un nom (max 5). */
    private fun searchItems(title: String): List<Pair<String, String?>> {
        val url =
            "https://www.wikidata.org/w/api.php?action=wbsearchentities&search=${enc(title.trim())}" + "&language=fr&uselang=fr&format=json&limit=5&type=item&origin=*"
        val json =
            run {
                val r = runCatching { JSONObject(httpGet(url)) }
                r.exceptionOrNull()?.let { Erreurs.noter("metadata", "interroger Wikidata", it) }
                r.getOrNull()
            } ?: return emptyList()
        // Hits without an id are dropped; the description may be null and is later used as the
        // overview.
        val arr = json.optJSONArray("search") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = clean(o.optString("id")) ?: return@mapNotNull null
            id to clean(o.optString("description"))
        }
    }

    /** Fiche Wikidata complète d'une entité (claims + étiquettes). */
    private fun entityData(id: String): JSONObject? {
        val url = "https://www.wikidata.org/wiki/Special:EntityData/${encPath(id)}.json"
        val json =
            run {
                val r = runCatching { JSONObject(httpGet(url)) }
                r.exceptionOrNull()?.let { Erreurs.noter("metadata", "interroger Wikidata", it) }
                r.getOrNull()
            } ?: return null
        // A response without an entry under the requested id yields null.
        return json.optJSONObject("entities")?.optJSONObject(id)
    }

    /**
     * Lit une fiche d'entité en candidat pour ReglePhotoWikidata : id,
     * libellés et alias, humain (P31), occupations (P106), photo (P18).
     */
    private fun personne(
        id: String,
        e: JSONObject,
    ): ReglePhotoWikidata.Personne {
        // Names come from labels and then aliases, language by language in LANGUES_NOMS order, and
        // duplicates are kept.
        val names = mutableListOf<String>()
        for (lang in LANGUES_NOMS) {
            clean(e.optJSONObject("labels")?.optJSONObject(lang)?.optString("value"))?.let(names::add)
            e.optJSONObject("aliases")?.optJSONArray(lang)?.let { arr ->
                for (i in 0 until arr.length()) clean(arr.optJSONObject(i)?.optString("value"))?.let(names::add)
            }
        }
        // The human flag is true when any P31 class equals "Q5", the value of HUMAN.
        return ReglePhotoWikidata.Personne(id, names, claimEntityIds(e, "P31").contains("Q5"), claimEntityIds(e, "P106"), claimString(e, "P18"))
    }

    /**
     * URL builders and parsers that need no client state.
     */
    companion object {
        // User-Agent envoyé avec chaque requête.
        val USER_AGENT = "MediaApp/0.0.379 (https://media-app.example)"

        const val HUMAN = "Q5"
        val LANGUES_NOMS = listOf("fr", "en", "es", "it", "nl", "de")

        // Classes Wikidata (P31) reconnues comme œuvres, ou excluant une œuvre.
        private val WORK_CLASSES =
            setOf("Q11424", "Q5398426", "Q24856", "Q202866", "Q93204", "Q24862", "Q506240", "Q1261214", "Q226730", "Q21191270", "Q63952888")
        /**
         * isWorkEntity checks these first, so a match here outweighs both WORK_CLASSES and
         * credits.
         */
        private val NOT_WORK_CLASSES = setOf("Q482994", "Q134556", "Q7366", "Q571", "Q7889", "Q5", "Q486972", "Q515", "Q6256")

        /**
         * Matches any HTML tag, and is used to strip markup from the Artist field.
         */
        private val BALISES = Regex("<[^>]+>")

        private fun encode(f: String): String = URLEncoder.encode(f, StandardCharsets.UTF_8.name())
        /**
         * The ids are joined with '|' and then encoded, so the separator reaches the API as %7C;
         * only fr and en labels are requested.
         */
        fun labelsUrl(ids: List<String>) = "https://www.wikidata.org/w/api.php?action=wbgetentities&ids=${encode(ids.joinToString("|"))}&props=labels&languages=fr%7Cen&format=json&origin=*"

        fun isWorkEntity(
            classes: List<String>,
            hasCredits: Boolean,
        ): Boolean {
            // Traces: [Q5] gives false; [] with credits gives true; an unlisted class with no
            // credits gives false, and with credits gives true.
            if (classes.any { it in NOT_WORK_CLASSES }) return false
            if (classes.isEmpty()) return hasCredits
            return classes.any { it in WORK_CLASSES } || hasCredits
        }

        /** Champ Artist + licence courte depuis une réponse imageinfo Commons. */
        fun auteurEtLicence(json: JSONObject): Pair<String, String>? {
            val pages = json.optJSONObject("query")?.optJSONObject("pages") ?: return null
            // Only the first page key is read, because commonsInfoUrl asks for a single title.
            val key = pages.keys().asSequence().firstOrNull() ?: return null
            val page = pages.optJSONObject(key) ?: return null
            val imageInfo = page.optJSONArray("imageinfo")?.optJSONObject(0) ?: return null
            val meta = imageInfo.optJSONObject("extmetadata") ?: return null
            // Tags are removed and runs of whitespace collapsed, so "<a>Some  Name</a>" becomes
            // "Some Name"; an empty result makes the whole function return null.
            val auteur =
                meta.optJSONObject("Artist")?.optString("value").orEmpty().replace(BALISES, "").replace(Regex("\\s+"), " ").trim()
                    .ifEmpty { return null }
            val licence = meta.optJSONObject("LicenseShortName")?.optString("value").orEmpty().trim().ifEmpty { return null }
            return auteur to licence
        }

        /**
         * Asks for claims as well as labels, so each actor's P18 file comes back in the same
         * response.
         */
        fun actorsUrl(ids: List<String>) =
            "https://www.wikidata.org/w/api.php?action=wbgetentities&ids=" +
                "${encode(ids.joinToString("|"))}&props=labels%7Cclaims&languages=fr%7Cen&format=json&origin=*"

        /**
         * Adds the "File:" prefix itself and limits extmetadata to Artist and LicenseShortName.
         */
        fun commonsInfoUrl(file: String): String = "https://commons.wikimedia.org/w/api.php?action=query" + "&titles=${encode("File:$file")}&prop=imageinfo&iiprop=extmetadata" + "&iiextmetadatafilter=Artist%7CLicenseShortName&format=json&origin=*"
    }
}
