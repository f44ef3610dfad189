/*
 * Searches TMDB for films and series, fetches their full records, season episode lists and actor
 * filmographies, and turns the JSON answers into the immutable records declared here. A title
 * lookup runs in stages. If the title holds a number, the whole title is searched first. Then
 * comes the cleaned title with the file's year, the same title without the year, and finally a
 * search on the title's longest words. Each stage turns results into candidates, lets
 * CorrespondanceTmdb pick one, and then makes one detail request that builds the record. Every
 * request goes through get, which adds the credential, stops once cancel or the bound set by
 * limiter says so, and records the live connection so cancel can drop it. Failures come back as
 * sealed results, never as exceptions.
 */
package com.quavolix.app.metadata

import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.abs

/**
 * Minimal, read-only TMDB (The Movie Database) client for film/series
 * metadata.
 *
 * Token handling follows TMDB's own convention:
 *   - a short alphanumeric key goes in the `api_key` query parameter;
 *   - a long JWT ("Read Access Token", always starts with "eyJ") is
 *     sent as an `Authorization: Bearer` header instead.
 */
class TmdbClient @JvmOverloads constructor(
    private val apiKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val imageBaseUrl: String = DEFAULT_IMAGE_BASE_URL,
    /** La langue TMDB des fiches ; par défaut celle de l'interface. */
    val langue: String = LanguesTmdb.INSTANCE.code(Tr.language),
) {
    /**
     * Picks the endpoint and the JSON field names throughout: movies use title, original_title and
     * release_date, series use name, original_name and first_air_date.
     */
    enum class Kind { MOVIE, TV }

    /** L'étape de la recherche qui a mené à la fiche. */
    enum class Etape(val texte: String) {
        /**
         * The texte of a stage is the label written to the search trace. Found defaults to
         * AVEC_ANNEE, which fetchDetails also sets, so lookupTitreComplet must rewrap its result
         * to report TITRE_COMPLET.
         */
        TITRE_COMPLET("titre complet"),
        AVEC_ANNEE("titre avec année"),
        ACTEURS("acteurs"),
    }

    /** La filmographie d'une personne TMDB (combined_credits). */
    data class Filmography(
        val tmdbId: Long,
        val name: String,
        val photoUrl: String?,
        /** Crédits cast bruts (toutes années, films et séries). */
        val credits: List<Credit>,
    )

    /**
     * One cast credit from combined_credits. The id is -1 when the JSON has none, and year is the
     * first four characters of the date without a digit check, so users filter ids and parse the
     * year with toIntOrNull.
     */
    data class Credit(
        val id: Long,
        val kind: Kind,
        val title: String,
        val originalTitle: String?,
        val year: String?,
    )

    /**
     * Outcome of a title lookup or revalidation. NotFound and Rejected mean the service answered,
     * while Unavailable and InvalidKey mean the request itself failed, so callers can tell a true
     * miss from a failure worth retrying.
     */
    sealed class Lookup {
        /**
         * etape reports which search stage produced the record.
         */
        data class Found(val details: Details, val etape: Etape = Etape.AVEC_ANNEE) : Lookup()
        /** The service answered, but nothing acceptable was found. */
        object NotFound : Lookup()
        /** The service answered, but refused this key. */
        object InvalidKey : Lookup()
        /** A record was found but does not hold against the file's title and year. */
        data class Rejected(val tmdbYear: String?) : Lookup()
        /** The request got no usable answer (no response, empty body, error status). */
        object Unavailable : Lookup()
    }

    /** Un épisode d'une saison TMDB. */
    data class EpisodeSaison(
        val saison: Int,
        val numero: Int,
        val titre: String?,
        val resume: String?,
        val imageUrl: String?,
        val date: String?,
    )

    /**
     * Season outcome: Trouvee holds the parsed episodes, Inconnue is a 404, CleRefusee is a 401,
     * and Indisponible covers no answer, other error statuses and an unreadable body.
     */
    sealed class Saison {
        data class Trouvee(val episodes: List<EpisodeSaison>) : Saison()
        object Inconnue : Saison()
        object Indisponible : Saison()
        object CleRefusee : Saison()
    }

    /**
     * Values arrive ready for display. rating has one decimal, duration reads like "2 h 15 min",
     * country and director are joined with ", ", and an empty value becomes null rather than an
     * empty string.
     */
    data class Details(
        val tmdbId: Long,
        val overview: String?,
        val genres: String?,
        val rating: String?,
        val year: String?,
        val releaseDate: String?,
        val duration: String?,
        val country: String?,
        val director: String?,
        val posterUrl: String?,
        val backdropUrl: String?,
        val cast: List<CastMember>,
        val castNames: List<String>,
        /** TMDB's localized title. */
        val title: String? = null,
        /** TMDB's original-language title. */
        val originalTitle: String? = null,
        /** Set when this record came out of the search for a damaged title. */
        val repaired: Boolean = false,
        /** Les vidéos de la fiche — vide si TMDB n'en a pas. */
        val videos: List<VideoTmdb> = emptyList(),
        /** Les recommandations et titres similaires de la fiche. */
        val similaires: List<TitreTmdb> = emptyList(),
    )

    /**
     * Only cast members that have a profile picture become a CastMember, so photoUrl is always a
     * built URL.
     */
    data class CastMember(val name: String, val photoUrl: String)

    /**
     * Element of Details.similaires, built from the recommendations and similar lists that the
     * detail request appends.
     */
    data class TitreTmdb(
        val id: Long,
        val titre: String?,
        val titreOriginal: String?,
        val annee: Int?,
    )

    data class VideoTmdb(
        val cle: String,
        val site: String,
        val type: String,
        val officielle: Boolean,
        val langue: String?,
        val date: String?,
    )

    /**
     * Turns search results into candidates for CorrespondanceTmdb. Only the first 20 entries are
     * read, entries that are not objects or lack a positive id are skipped, and titles pass
     * through clean, so a blank or "null" title becomes null.
     */
    private fun candidats(
        kind: Kind,
        resultats: JSONArray,
    ): List<CorrespondanceTmdb.Candidat> {
        val reponse = mutableListOf<CorrespondanceTmdb.Candidat>()
        for (i in 0 until minOf(resultats.length(), 20)) {
            val result = resultats.optJSONObject(i) ?: continue
            val id = result.optLong("id", -1L)
            if (id <= 0L) continue
            val title = clean(result.optString(if (kind == Kind.MOVIE) "title" else "name"))
            val originalTitle = clean(
                result.optString(if (kind == Kind.MOVIE) "original_title" else "original_name"),
            )
            // Only a numeric four-character prefix gives a year: "1999-03-31" becomes 1999, while
            // an empty date becomes null.
            val year = clean(
                result.optString(if (kind == Kind.MOVIE) "release_date" else "first_air_date"),
            )?.take(4)?.toIntOrNull()
            reponse += CorrespondanceTmdb.Candidat(id, title, originalTitle, year)
        }
        return reponse
    }

    /**
     * Runs one search request and notes in the trace why it gave nothing
     * usable, when it did not.
     */
    private fun chercher(
        path: String,
        query: Map<String, String>,
        trace: TraceRechercheTmdb?,
    ): MetadataHttp.Response? {
        // Failures are only noted in the trace here. The result then goes through reponseEntiere,
        // so a blank 2xx answer becomes null, while 401 and other error statuses still reach the
        // caller with their code.
        val r = get(path, query)
        // Order matters: the null test must come before the branches that read r, and 401 must
        // come before the generic non-2xx branch so a refused key gets its own message.
        when {
            r == null -> trace?.interrompue(
                "pas de réponse de TMDB (fiche plus voulue, temps dépassé, arrêt ou réseau)",
            )
            r.code == 401 -> trace?.interrompue("clé TMDB refusée")
            r.code !in 200..299 -> trace?.interrompue("réponse TMDB ${r.code}")
            r.body.isNullOrBlank() -> trace?.interrompue("réponse vide")
            else -> {}
        }
        return reponseEntiere(r)
    }

    /** A successful answer with a blank body counts as no answer. */
    private fun reponseEntiere(response: MetadataHttp.Response?): MetadataHttp.Response? {
        // Only a 2xx answer with a null or blank body collapses to null. Error answers pass
        // through unchanged so callers can map 401 to a refused key and other codes to
        // unavailability.
        if (response != null && response.code in 200..299) {
            val body = response.body
            return if (body != null && body.isNotBlank()) response else null
        }
        return response
    }

    /**
     * Décide d'un candidat, puis — seulement s'il n'y en a pas — refait
     * l'épreuve en récupérant les autres titres des résultats à compléter.
     * Les autres titres ne sont récupérés qu'une fois par fiche, partagés
     * entre toutes les épreuves d'un même titre.
     */
    private fun choisirAvecAutresTitres(
        kind: Kind,
        titreVoulu: String,
        anneesVoulues: List<Int>,
        candidats: List<CorrespondanceTmdb.Candidat>,
        trace: TraceRechercheTmdb?,
        autresTitres: MutableMap<Long, List<String>>,
    ): CorrespondanceTmdb.Candidat? {
        // The first decision uses the search results as they are. Extra detail requests happen
        // only when this picks nobody.
        val decide = CorrespondanceTmdb.choisir(titreVoulu, anneesVoulues, candidats)
        if (decide != null) return decide

        // aCompleter decides which candidates are worth fetching other titles for; when it returns
        // none, the method gives up without any request.
        val aCompleter = AutresTitresTmdb.INSTANCE.aCompleter(titreVoulu, anneesVoulues, candidats)
        if (aCompleter.isEmpty()) return null

        // Candidate order is kept, and candidates outside the selected set pass through unchanged.
        val enrichis = aCompleter
            .map { it.id }
            .toSet()
            .let { atteints ->
                candidats.map { candidat ->
                    if (candidat.id !in atteints) return@map candidat
                    // autresTitres is the map shared by one lookup call. A candidate seen in both
                    // the whole-title and the year passes is fetched once, and a failed fetch is
                    // cached as an empty list, so it is not retried either.
                    val alternatifs = autresTitres.getOrPut(candidat.id) {
                        this.autresTitres(kind, candidat.id)
                    }
                    candidat.copy(autresTitres = alternatifs)
                }
            }
        val retenu = CorrespondanceTmdb.choisir(titreVoulu, anneesVoulues, enrichis)
        // This extra attempt gets its own trace entry, separate from the one the calling stage
        // writes for its own search.
        trace?.essai(
            "autres titres (${aCompleter.size} candidat(s))",
            titreVoulu,
            null,
            anneesVoulues,
            enrichis,
            retenu,
        )
        return retenu
    }

    /** Les autres titres d'une fiche — jamais d'échec fatal pour elle. */
    private fun autresTitres(kind: Kind, id: Long): List<String> {
        // Asks for the record with alternative titles and translations appended. Any missing
        // answer, error status or blank body gives an empty list, so this enrichment can never
        // turn a lookup into a failure.
        val chemin = if (kind == Kind.MOVIE) "/3/movie/$id" else "/3/tv/$id"
        val query = mapOf("append_to_response" to "alternative_titles,translations")
        val reponse = reponseEntiere(get(chemin, query)) ?: return emptyList()
        if (reponse.code !in 200..299) return emptyList()
        return AutresTitresTmdb.INSTANCE.lire(reponse.body, kind == Kind.MOVIE)
    }

    private fun clean(value: String?): String? {
        val text = value?.trim()
        // Trims, and treats an empty value or the text "null" in any case as missing, so a JSON
        // field holding that text never reaches the records.
        return if (text.isNullOrEmpty() || text.equals("null", ignoreCase = true)) null else text
    }

    /**
     * Two or three letter country codes, turned into readable names in the
     * interface locale through the platform's standard tables.
     */
    private fun countryCodes(array: JSONArray?): List<String> =
        array?.let {
            (0 until it.length()).mapNotNull { index ->
                clean(it.optString(index))?.let { code ->
                    Locale("", code).getDisplayCountry(Tr.locale()).takeIf { name ->
                        name.isNotBlank() && name != code
                    } ?: code
                }
            }.take(2)
        } ?: emptyList()

    /**
     * Country names from TMDB's own ISO code, translated into the interface
     * locale, or TMDB's name when the code gives nothing readable.
     */
    private fun countryNames(array: JSONArray?, codeKey: String): List<String> =
        array?.let {
            (0 until it.length()).mapNotNull { index ->
                val node = it.optJSONObject(index) ?: return@mapNotNull null
                // The code goes through the platform's country tables. When these return a blank
                // name or just echo the code back, TMDB's own name is used instead, and the same
                // happens when the code is missing. For example, FR shown in a French locale
                // becomes "France", while a code the tables do not know falls back to TMDB's name.
                // At most two countries are kept.
                clean(node.optString(codeKey))?.let { code ->
                    Locale("", code).getDisplayCountry(Tr.locale()).takeIf { name ->
                        name.isNotBlank() && name != code
                    } ?: clean(node.optString("name"))
                } ?: clean(node.optString("name"))
            }.take(2)
        } ?: emptyList()

    /** Names from TMDB's raw crew list for one job, without duplicates. */
    private fun crewNames(array: JSONArray?, job: String): List<String> =
        array?.let {
            // Keeps first-seen order, matches the job exactly and case-sensitively, and skips a
            // name that is already listed, so a person credited twice for the same job appears
            // once.
            val result = mutableListOf<String>()
            for (i in 0 until it.length()) {
                val member = it.optJSONObject(i) ?: continue
                if (member.optString("job") == job) {
                    clean(member.optString("name"))?.takeIf { name -> name !in result }
                        ?.let(result::add)
                }
            }
            result
        } ?: emptyList()

    /**
     * Takes every "name" from an array of objects, skipping entries that are not objects and blank
     * names.
     */
    private fun names(array: JSONArray?): List<String> =
        array?.let {
            (0 until it.length()).mapNotNull { index ->
                clean(it.optJSONObject(index)?.optString("name"))
            }
        } ?: emptyList()

    /**
     * Never returns null. A body that is not JSON, or that has no results array, yields an empty
     * array; a parse failure is logged. Such an answer therefore counts as a search with no
     * results, not as unavailability.
     */
    private fun parseResults(body: String?): JSONArray =
        runCatching { JSONObject(body.orEmpty()).optJSONArray("results") }
            .onFailure { Erreurs.noter("metadata", "lire les résultats TMDB", it) }
            .getOrNull() ?: JSONArray()

    // Sans borne tant que limiter n'a pas été appelé.
    @Volatile private var encore: () -> Boolean = { true }
    /**
     * Long.MAX_VALUE means no limit; borner clamps the budget to the Int range before using it as
     * a timeout.
     */
    @Volatile private var restantMs: () -> Long = { Long.MAX_VALUE }

    /**
     * Borne les prochaines requêtes : [encore] dit s'il faut continuer,
     * [restantMs] le délai qu'une requête peut encore dépenser.
     */
    fun limiter(encore: () -> Boolean, restantMs: () -> Long = { Long.MAX_VALUE }) {
        // Every later get reads both lambdas. @Volatile makes a new bound visible to a lookup
        // already running on another thread.
        this.encore = encore
        this.restantMs = restantMs
    }

    /**
     * Set through get's connection callback so that cancel, possibly called from another thread,
     * can disconnect the request in progress.
     */
    @Volatile private var activeConnection: HttpURLConnection? = null
    @Volatile private var cancelled = false

    /** Aborts any in-flight request and suppresses new ones. Terminal. */
    fun cancel() {
        // The flag is set before the disconnect and is never cleared, so every get after this
        // returns null right away: a cancelled client stays unusable.
        cancelled = true
        // Any error raised by the disconnect is swallowed, so cancel itself never throws.
        try { activeConnection?.disconnect() } catch (_: Throwable) {}
    }

    /** Resserre les délais de la connexion sur le budget restant. */
    private fun borner(connection: HttpURLConnection) {
        // The budget is clamped to at least 1 ms, because a timeout of 0 means no timeout for
        // HttpURLConnection. A budget of Long.MAX_VALUE becomes Int.MAX_VALUE.
        val budget = restantMs().coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        // Timeouts are only ever tightened. With a budget of 3000 ms, a 5000 ms timeout drops to
        // 3000, an infinite one (0) becomes 3000, and a 2000 ms timeout stays as it is.
        if (connection.connectTimeout == 0 || connection.connectTimeout > budget) {
            connection.connectTimeout = budget
        }
        if (connection.readTimeout == 0 || connection.readTimeout > budget) {
            connection.readTimeout = budget
        }
    }

    /** Performs one GET. Returns null if the client was cancelled or told
     *  to stop, or when no answer came back. */
    private fun get(path: String, query: Map<String, String>): MetadataHttp.Response? {
        // Checked before anything is built, so a cancelled or stopped client sends nothing and
        // callers see the same null as a network failure.
        if (cancelled || !encore()) return null
        // The key's prefix chooses the mode. In bearer mode the key travels only in the
        // Authorization header and never in the URL.
        val bearer = apiKey.startsWith("eyJ")
        // The caller's map is copied into a LinkedHashMap, so its order is kept, api_key is added
        // last, and the caller's map is never modified.
        val params = if (bearer) query else {
            if (query.isEmpty()) mapOf("api_key" to apiKey)
            else LinkedHashMap<String, String>(query).apply { put("api_key", apiKey) }
        }
        // Keys and values are form-encoded as UTF-8, so a space in a title is sent as "+".
        val qs = params.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        // Evite une double barre entre la base et le chemin.
        val base = baseUrl.trimEnd('/')
        val headers = if (bearer) mapOf("Authorization" to "Bearer $apiKey") else emptyMap()
        // The callback tightens the timeouts on the connection it is given and records it for
        // cancel. The last lambda repeats the stop test of the entry check, so a cancel or stop
        // that arrives during the request is seen too.
        return MetadataHttp.get(
            "tmdb",
            "$base$path" + if (qs.isEmpty()) "" else "?$qs",
            headers,
            { cancelled || !encore() },
            { connection ->
                if (connection != null) borner(connection)
                activeConnection = connection
            },
        )
    }

    /**
     * Validates the credential against a cheap endpoint:
     * true = accepted, false = refused, null = unreachable.
     */
    fun testKey(): Boolean? {
        // The configuration endpoint only checks the credential. 2xx means accepted, 401 means
        // refused, and any other status or no answer counts as unknown (null).
        val r = get("/3/configuration", emptyMap()) ?: return null
        return when (r.code) {
            in 200..299 -> true
            401 -> false
            else -> null
        }
    }

    /**
     * Looks up [title], first as the whole title when it carries a number,
     * then with the year taken from the file.
     */
    fun lookup(
        kind: Kind,
        title: String,
        year: String?,
        trace: TraceRechercheTmdb? = null,
    ): Lookup {
        // Les autres titres d'une fiche ne se récupèrent qu'une fois, même
        // partagés entre la passe du titre complet et la passe avec année.
        val autresTitres = HashMap<Long, List<String>>()
        // The whole-title pass runs only when the title contains a number, and only its NotFound
        // falls through. Found, InvalidKey and Unavailable are returned at once, so a network
        // failure never triggers the year pass.
        if (TitleCleaner.nombreDansLeTitre(title)) {
            val complet = lookupTitreComplet(kind, title, year, trace, autresTitres)
            if (complet != Lookup.NotFound) return complet
        }
        return lookupAvecAnnee(kind, title, year, trace, autresTitres)
    }

    /**
     * Cherche le titre tel qu'il figure dans le nom, nombre compris
     * (Blade Runner 2049). [Lookup.NotFound] laisse la main à la recherche
     * avec année.
     */
    private fun lookupTitreComplet(
        kind: Kind,
        title: String,
        year: String?,
        trace: TraceRechercheTmdb?,
        autresTitres: MutableMap<Long, List<String>>,
    ): Lookup {
        // No year parameter goes to the service in this pass; the wanted years only guide the
        // choice of candidate.
        val cleaned = TitleCleaner.clean(title, null, false)
        val anneesVoulues = CorrespondanceTmdb.anneesDuFlux(title, listOf(year), inclureNettoyage = false)
        trace?.annees(anneesVoulues)

        val path = if (kind == Kind.MOVIE) "/3/search/movie" else "/3/search/tv"
        // Searches always ask for fr-FR results, whatever langue is; only the detail and season
        // requests use langue.
        val query = mapOf(
            "query" to cleaned.title,
            "language" to "fr-FR",
            "include_adult" to "false",
        )
        // chercher maps no answer and a blank 2xx to null, which is Unavailable here; 401 and
        // other statuses are mapped on the next lines.
        val r = chercher(path, query, trace) ?: return Lookup.Unavailable
        if (r.code == 401) return Lookup.InvalidKey
        if (r.code !in 200..299) return Lookup.Unavailable

        val candidats = candidats(kind, parseResults(r.body))
        val choix = choisirAvecAutresTitres(kind, cleaned.title, anneesVoulues, candidats, trace, autresTitres)
        trace?.essai(Etape.TITRE_COMPLET.texte, cleaned.title, null, anneesVoulues, candidats, choix)
        if (choix == null) return Lookup.NotFound

        val fiche = fiche(kind, choix.id, trace)
        // fiche builds Found with the default AVEC_ANNEE stage, so a hit here is rewrapped to
        // report TITRE_COMPLET.
        return if (fiche is Lookup.Found) Lookup.Found(fiche.details, Etape.TITRE_COMPLET) else fiche
    }

    /**
     * Cherche le titre nettoyé avec l'année du fichier, puis sans elle,
     * et en dernier recours comme titre abîmé.
     */
    private fun lookupAvecAnnee(
        kind: Kind,
        title: String,
        year: String?,
        trace: TraceRechercheTmdb?,
        autresTitres: MutableMap<Long, List<String>>,
    ): Lookup {
        val cleaned = TitleCleaner.clean(title)
        val anneesVoulues = CorrespondanceTmdb.anneesDuFlux(title, listOf(year))
        trace?.annees(anneesVoulues)
        // Only the first wanted year goes to the service: as primary_release_year for films,
        // first_air_date_year for series.
        val specificYear = anneesVoulues.firstOrNull()

        val path = if (kind == Kind.MOVIE) "/3/search/movie" else "/3/search/tv"
        val yearKey = if (kind == Kind.MOVIE) "primary_release_year" else "first_air_date_year"
        val query = mapOf(
            "query" to cleaned.title,
            "language" to "fr-FR",
            "include_adult" to "false",
        )
        // For example, a film with year 1999 sends query, language, include_adult and
        // primary_release_year=1999. Without a year, the plain query is sent and the trace labels
        // the attempt "sans année".
        val queryWithYear = if (specificYear == null) query else query + (yearKey to specificYear.toString())

        val r = chercher(path, queryWithYear, trace) ?: return Lookup.Unavailable
        if (r.code == 401) return Lookup.InvalidKey
        if (r.code !in 200..299) return Lookup.Unavailable

        val candidats = candidats(kind, parseResults(r.body))
        var choix = choisirAvecAutresTitres(kind, cleaned.title, anneesVoulues, candidats, trace, autresTitres)
        trace?.essai(
            if (specificYear != null) "titre avec année" else "sans année",
            cleaned.title, specificYear, anneesVoulues, candidats, choix,
        )

        // The search is repeated without the year only when a year narrowed the first search and
        // nothing was chosen. A year-less first search is not repeated.
        if (choix == null && specificYear != null) {
            val sansAnnee = chercher(path, query, trace) ?: return Lookup.Unavailable
            if (sansAnnee.code !in 200..299) return Lookup.Unavailable

            val candidats = candidats(kind, parseResults(sansAnnee.body))
            choix = choisirAvecAutresTitres(kind, cleaned.title, anneesVoulues, candidats, trace, autresTitres)
            trace?.essai("sans année", cleaned.title, null, anneesVoulues, candidats, choix)
        }

        // The damaged-title pass gets the cleaned title with its year replaced by the specific
        // year, or null, which it uses to filter results to within one year.
        if (choix == null) return lookupAbime(kind, cleaned.copy(year = specificYear?.toString()), trace)

        return fiche(kind, choix.id, trace)
    }

    /**
     * Dernier recours pour un titre abîmé : cherche ses mots les plus longs
     * et retient le résultat qui redonne le titre avec le moins de lettres
     * manquantes, sans égalité entre deux fiches.
     */
    private fun lookupAbime(
        kind: Kind,
        cleaned: TitleCleaner.Cleaned,
        trace: TraceRechercheTmdb?,
    ): Lookup {
        // Words are split on anything that is not a letter or digit. "Le Seigneur des Anneaux"
        // gives Le, Seigneur, des and Anneaux; words of three letters or more are kept, and the
        // two longest are searched: Seigneur (8) and Anneaux (7).
        val mots = cleaned.title.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val longs = mots.filter { it.length >= 3 }
        var essais: List<String> = longs.sortedByDescending { it.length }.take(2)
        // Un seul mot : on essaie aussi la première lettre perdue.
        if (mots.size == 1 && essais.size == 1) {
            // A title of one long word is also tried with a lost first letter put back: "lien" is
            // searched as "lien", "elien" and "alien".
            essais = listOf(essais[0], "e" + essais[0], "a" + essais[0])
        }
        // No request is made when no word has three letters, or when the normalized title has
        // fewer than four characters once spaces are removed, as with "Up".
        if (essais.isEmpty() || TitleCleaner.normalize(cleaned.title).replace(" ", "").length < 4) {
            trace?.abime(essais, emptyList(), "pas essayé (titre trop court)")
            return Lookup.NotFound
        }

        val path = if (kind == Kind.MOVIE) "/3/search/movie" else "/3/search/tv"
        // Keyed by id with putIfAbsent, so the results of all searches are merged without
        // duplicates, in the order they were first seen.
        val resultats = LinkedHashMap<Long, JSONObject>()
        for (mot in essais) {
            // Any search that fails aborts the whole pass, even if an earlier word already gave
            // results.
            val r = chercher(
                path,
                mapOf("query" to mot, "language" to "fr-FR", "include_adult" to "false"),
                trace,
            ) ?: return Lookup.Unavailable
            if (r.code == 401) return Lookup.InvalidKey
            if (r.code !in 200..299) return Lookup.Unavailable
            val array = parseResults(r.body)
            for (i in 0 until minOf(array.length(), 20)) {
                val result = array.optJSONObject(i) ?: continue
                val id = result.optLong("id", -1L)
                if (id > 0L) resultats.putIfAbsent(id, result)
            }
        }

        // Scoring keeps the result with the fewest missing letters. Suppose A misses 2 and B also
        // misses 2: egalite is set. If C then misses only 1, C wins and the tie is cleared. A tie
        // only counts between different ids.
        val annee = cleaned.year?.toIntOrNull()
        var meilleurManque = Int.MAX_VALUE
        var meilleurTitre = ""
        var egalite = false
        var meilleur: JSONObject? = null
        for (result in resultats.values) {
            val titre = result.optString(if (kind == Kind.MOVIE) "title" else "name")
            val original = result.optString(if (kind == Kind.MOVIE) "original_title" else "original_name")
            val date = result.optString(if (kind == Kind.MOVIE) "release_date" else "first_air_date")
            val anneeResultat = date.take(4).toIntOrNull()
            // With a file year of 2010, results dated 2009 to 2011 stay and a 2012 result is
            // skipped. A result without a readable date, or a file without a year, is never
            // filtered out.
            if (annee != null && anneeResultat != null && abs(anneeResultat - annee) > 1) continue
            // Both the localized and the original title are scored and the better one counts.
            // lettresManquantes returning null for both skips the result.
            val manque = listOf(titre, original)
                .mapNotNull { TitleCleaner.lettresManquantes(cleaned.title, it) }
                .minOrNull() ?: continue
            if (manque < meilleurManque) {
                // The remembered title falls back to the original one when the localized title is
                // blank; it is later used as a display title when the record has none.
                meilleurTitre = if (titre.isBlank()) original else titre
                meilleurManque = manque
                meilleur = result
                egalite = false
            } else if (manque == meilleurManque && meilleur != null &&
                result.optLong("id") != meilleur.optLong("id")
            ) {
                egalite = true
            }
        }

        // These candidates exist only for the trace. Unlike candidats(), they keep raw strings and
        // every merged result.
        val candidats = resultats.values.map { result ->
            val date = result.optString(if (kind == Kind.MOVIE) "release_date" else "first_air_date")
            CorrespondanceTmdb.Candidat(
                result.optLong("id"),
                result.optString(if (kind == Kind.MOVIE) "title" else "name"),
                result.optString(if (kind == Kind.MOVIE) "original_title" else "original_name"),
                date.take(4).toIntOrNull(),
            )
        }
        if (meilleur == null) {
            trace?.abime(
                essais,
                candidats,
                "aucun titre qui redonne '" + cleaned.title + "'" +
                    (if (annee != null) " à 1 an près de $annee" else ""),
            )
            return Lookup.NotFound
        }
        // When two different records fit equally well, the pass reports NotFound rather than
        // picking one.
        if (egalite) {
            trace?.abime(essais, candidats, "plusieurs films au même titre (égalité)")
            return Lookup.NotFound
        }
        val id = meilleur.optLong("id", -1L)
        if (id <= 0L) return Lookup.NotFound
        trace?.abime(essais, candidats, "retenue : fiche n° $id")
        val fiche = fiche(kind, id, trace)
        if (fiche is Lookup.Found) {
            // A record found this way is marked repaired and keeps the default AVEC_ANNEE stage.
            // Its title falls back to the search result's title when the record has none.
            val details = fiche.details.copy(
                title = fiche.details.title ?: meilleurTitre,
                repaired = true,
            )
            return Lookup.Found(details)
        }
        return fiche
    }

    /** La fiche d'un candidat retenu ; la trace note si elle n'est pas arrivée. */
    private fun fiche(
        kind: Kind,
        tmdbId: Long,
        trace: TraceRechercheTmdb?,
    ): Lookup {
        val fiche = fetchDetails(kind, tmdbId)
        // Any outcome other than Found is noted, whether a refused key or no answer, and then
        // returned unchanged.
        if (fiche !is Lookup.Found) trace?.interrompue("fiche n° $tmdbId retenue mais pas reçue")
        return fiche
    }

    /**
     * Réinterroge la fiche [tmdbId] et la confronte au titre et à l'année
     * du fichier : la fiche si elle tient, [Lookup.Rejected] sinon.
     */
    fun revalider(
        kind: Kind,
        tmdbId: Long,
        title: String,
        year: String?,
    ): Lookup {
        // The record is fetched before any check, and a failure to fetch is returned unchanged
        // without judging the title.
        val fiche = fetchDetails(kind, tmdbId)
        if (fiche !is Lookup.Found) return fiche
        val d = fiche.details

        val cleaned = TitleCleaner.clean(title)
        // The candidate is built from the record's own titles and year, so the check compares the
        // file against what TMDB currently says about this id.
        val candidat = CorrespondanceTmdb.Candidat(
            tmdbId,
            d.title,
            d.originalTitle,
            d.year?.toIntOrNull(),
        )
        // L'année du nom, puis celle du flux, contre celle de la fiche.
        val recherche = CorrespondanceTmdb.reverifier(
            cleaned.title,
            CorrespondanceTmdb.anneeDuFlux(title),
            CorrespondanceTmdb.anneeDuFlux("", listOf(year)),
            candidat,
        )

        // CONFIRME and REFUSE settle the matter directly. RECHERCHE runs a fresh search on the
        // cleaned title without any year, and confirms only if choisir picks this very id among
        // the results.
        val confirmee = when (recherche) {
            CorrespondanceTmdb.Verdict.CONFIRME -> true
            CorrespondanceTmdb.Verdict.REFUSE -> false
            CorrespondanceTmdb.Verdict.RECHERCHE -> {
                val path = if (kind == Kind.MOVIE) "/3/search/movie" else "/3/search/tv"
                val reponse = reponseEntiere(
                    get(
                        path,
                        mapOf(
                            "query" to cleaned.title,
                            "language" to "fr-FR",
                            "include_adult" to "false",
                        ),
                    ),
                ) ?: return Lookup.Unavailable
                if (reponse.code == 401) return Lookup.InvalidKey
                if (reponse.code !in 200..299) return Lookup.Unavailable
                CorrespondanceTmdb.choisir(
                    cleaned.title,
                    null as Int?,
                    candidats(kind, parseResults(reponse.body)),
                )?.id == tmdbId
            }
        }
        // Rejected carries the record's year, which the caller can show next to the file's year.
        return if (confirmee) fiche else Lookup.Rejected(d.year)
    }

    private fun fetchDetails(kind: Kind, tmdbId: Long): Lookup {
        val type = if (kind == Kind.MOVIE) "movie" else "tv"
        val path = "/3/$type/$tmdbId"
        // One request brings the record in langue along with its credits, videos, recommendations
        // and similar titles. Videos are limited to the language part of langue, English, or no
        // language: "fr-FR" gives "fr,en,null".
        val query = mapOf(
            "language" to langue,
            "append_to_response" to "credits,videos,recommendations,similar",
            // Vidéos dans la langue principale, en anglais ou sans langue.
            "include_video_language" to "${langue.substringBefore('-')},en,null",
        )
        val r = reponseEntiere(get(path, query)) ?: return Lookup.Unavailable
        if (r.code == 401) return Lookup.InvalidKey
        if (r.code !in 200..299) return Lookup.Unavailable
        // A body that is not JSON is logged and reported as Unavailable.
        val root = runCatching { JSONObject(r.body.orEmpty()) }
            .onFailure { Erreurs.noter("metadata", "lire la fiche TMDB", it) }
            .getOrNull() ?: return Lookup.Unavailable

        // Synopsis vide : repli sur l'anglais quand la langue le permet.
        var overview = clean(root.optString("overview"))
        // A second request for the English summary is made only when the summary is empty and
        // LanguesTmdb.repliAnglais allows it. If that request fails, the summary simply stays null
        // and the record is still returned.
        if (overview == null && LanguesTmdb.INSTANCE.repliAnglais(langue)) {
            overview = get(path, mapOf("language" to "en-US"))
                ?.takeIf { it.code in 200..299 }
                ?.body
                ?.let { body ->
                    runCatching { clean(JSONObject(body).optString("overview")) }
                        .onFailure {
                            Erreurs.noter("metadata", "lire le synopsis anglais TMDB", it)
                        }
                        .getOrNull()
                }
        }
        val genres = names(root.optJSONArray("genres")).joinToString(", ").ifBlank { null }
        val voteAverage = root.optDouble("vote_average", 0.0)
        // A missing or zero vote average gives no rating. 7.456 becomes "7.5"; Locale.US keeps the
        // decimal point whatever the device locale is.
        val rating = if (voteAverage > 0.0) {
            String.format(Locale.US, "%.1f", voteAverage)
        } else {
            null
        }
        val releaseDate = clean(
            root.optString(if (kind == Kind.MOVIE) "release_date" else "first_air_date"),
        )
        // A year is kept only when the date starts with four digits.
        val year = releaseDate?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
        val minutes = if (kind == Kind.MOVIE) {
            root.optInt("runtime", 0)
        } else {
            // Series use the first value of episode_run_time; when it is missing or empty, minutes
            // is 0 and no duration is shown.
            root.optJSONArray("episode_run_time")?.optInt(0, 0) ?: 0
        }
        val duration = if (minutes > 0) formatMinutes(minutes) else null
        val country = (
            if (kind == Kind.MOVIE) {
                countryNames(root.optJSONArray("production_countries"), "iso_3166_1")
            } else {
                countryCodes(root.optJSONArray("origin_country"))
            }
            ).joinToString(", ").ifBlank { null }
        val credits = root.optJSONObject("credits")
        // Films take the crew members whose job is Director; series take created_by. Either way,
        // at most two names are kept.
        val director = if (kind == Kind.MOVIE) {
            crewNames(credits?.optJSONArray("crew"), "Director")
        } else {
            names(root.optJSONArray("created_by"))
        }.take(2).joinToString(", ").ifBlank { null }
        val castArray = credits?.optJSONArray("cast")
        // Jusqu'à 12 noms, et jusqu'à 10 membres pourvus d'une photo.
        val castNames = mutableListOf<String>()
        val cast = mutableListOf<CastMember>()
        if (castArray != null) {
            for (i in 0 until castArray.length()) {
                val person = castArray.optJSONObject(i) ?: continue
                val name = clean(person.optString("name")) ?: continue
                // The two caps are separate. A person without a picture still counts toward the 12
                // names, and cast keeps the first 10 people in billing order who have a picture.
                if (castNames.size < 12) castNames += name
                val profilePath = clean(person.optString("profile_path"))
                if (profilePath != null && cast.size < 10) {
                    // The parts are joined without a separator, so the default base ending in '/'
                    // plus a path starting with '/' gives base, then w185, then the path.
                    cast += CastMember(name, "$imageBaseUrl" + "w185" + profilePath)
                }
            }
        }

        val posterPath = clean(root.optString("poster_path"))
        // Posters use the w500 size and backdrops the w1280 size.
        val posterUrl = posterPath?.let { "$imageBaseUrl" + "w500" + it }
        val backdropPath = clean(root.optString("backdrop_path"))
        val backdropUrl = backdropPath?.let { "$imageBaseUrl" + "w1280" + it }
        val details = Details(
            tmdbId = tmdbId,
            overview = overview,
            genres = genres,
            rating = rating,
            year = year,
            releaseDate = releaseDate,
            duration = duration,
            country = country,
            director = director,
            posterUrl = posterUrl,
            backdropUrl = backdropUrl,
            cast = cast,
            castNames = castNames,
            title = clean(root.optString(if (kind == Kind.MOVIE) "title" else "name")),
            originalTitle = clean(
                root.optString(if (kind == Kind.MOVIE) "original_title" else "original_name"),
            ),
            repaired = false,
            videos = ExtrasFicheTmdb.INSTANCE.videos(root.optJSONObject("videos")?.optJSONArray("results")),
            similaires = ExtrasFicheTmdb.INSTANCE.similaires(
                kind,
                root.optJSONObject("recommendations")?.optJSONArray("results"),
                root.optJSONObject("similar")?.optJSONArray("results"),
            ),
        )
        // Every record that fetchDetails builds goes through ExtrasFicheTmdb.retenir before it is
        // returned, including those reached through details() and revalider.
        ExtrasFicheTmdb.INSTANCE.retenir(kind, tmdbId, details)
        return Lookup.Found(details, Etape.AVEC_ANNEE)
    }

    /** Les épisodes d'une réponse de saison ; null si elle est illisible. */
    private fun episodesDeSaison(body: String?, saison: Int): List<EpisodeSaison>? {
        // Returns null only when the body is not JSON. A missing episodes array gives an empty
        // list.
        val root = runCatching { JSONObject(body.orEmpty()) }
            .onFailure { Erreurs.noter("metadata", "lire une saison TMDB", it) }
            .getOrNull() ?: return null
        val array = root.optJSONArray("episodes") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val node = array.optJSONObject(index) ?: return@mapNotNull null
            // Episodes without a positive number are dropped.
            val numero = node.optInt("episode_number", 0)
            if (numero <= 0) return@mapNotNull null
            // La saison demandée sert de repli quand l'épisode n'en porte pas.
            EpisodeSaison(
                saison = node.optInt("season_number", saison),
                numero = numero,
                titre = clean(node.optString("name")).let(LanguesTmdb.INSTANCE::titreUtile),
                resume = clean(node.optString("overview")),
                imageUrl = clean(node.optString("still_path"))
                    ?.let { "$imageBaseUrl" + "w300" + it },
                date = clean(node.optString("air_date")),
            )
        }
    }

    fun saison(id: Long, saison: Int): Saison {
        val path = "/3/tv/$id/season/$saison"
        // No answer and a blank 2xx both count as Indisponible; the codes are mapped below.
        val r = reponseEntiere(get(path, mapOf("language" to langue))) ?: return Saison.Indisponible
        if (r.code == 401) return Saison.CleRefusee
        // 404 : TMDB ne connaît pas cette saison.
        if (r.code == 404) return Saison.Inconnue
        if (r.code !in 200..299) return Saison.Indisponible
        var episodes = episodesDeSaison(r.body, saison) ?: return Saison.Indisponible

        // Titres ou résumés manquants : complétés par la version anglaise.
        if (LanguesTmdb.INSTANCE.repliAnglais(langue) && episodes.any { it.titre == null || it.resume == null }) {
            val anglais = get(path, mapOf("language" to "en-US"))
                ?.takeIf { it.code in 200..299 }
                ?.let { episodesDeSaison(it.body, saison) }
            if (anglais != null) {
                episodes = episodes.map { francais ->
                    val complement = anglais.firstOrNull {
                        it.saison == francais.saison && it.numero == francais.numero
                    }
                    francais.copy(
                        titre = francais.titre ?: complement?.titre,
                        resume = francais.resume ?: complement?.resume,
                    )
                }
            }
        }
        return Saison.Trouvee(episodes)
    }

    /**
     * La filmographie de la personne la plus proche de [name], si elle lui
     * ressemble assez (un léger bonus pour les acteurs).
     */
    fun personFilmography(name: String): Filmography? {
        // A name that normalizes to nothing returns null without any request.
        if (TitleCleaner.normalize(name).isEmpty()) return null

        val r = get("/3/search/person", mapOf(
            "query" to name.trim(),
            "language" to "fr-FR",
            "include_adult" to "false",
        )) ?: return null
        if (r.code !in 200..299) return null

        val resultats = parseResults(r.body)
        var meilleur: JSONObject? = null
        var bonusMeilleur = 0.0
        for (i in 0 until resultats.length()) {
            val personne = resultats.optJSONObject(i) ?: continue
            // An acting bonus of 0.05 is added to the name similarity. An actor whose name is 0.94
            // similar reaches 0.99, while someone from another department needs 0.99 on similarity
            // alone.
            val bonus = TitleCleaner.similarity(personne.optString("name"), name) +
                if (personne.optString("known_for_department") == "Acting") 0.05 else 0.0
            if (bonus > bonusMeilleur) {
                meilleur = personne
                bonusMeilleur = bonus
            }
        }
        // Below 0.99, nobody is accepted. Because the comparison is strict, an earlier person
        // keeps the lead on an equal score.
        val retenue = meilleur?.takeIf { bonusMeilleur >= 0.99 } ?: return null
        return filmographie(retenue, name)
    }

    /** Le résultat d'une recherche par acteurs. */
    sealed class LookupActeurs {
        /** [noms] noms essayés, [personnes] filmographies consultées. */
        data class NotFound(val noms: Int, val personnes: Int) : LookupActeurs()
        /** Une requête n'a pas abouti. */
        object Unavailable : LookupActeurs()
        /**
         * acteursEnCommun reports how many of the given actors the chosen work shares.
         */
        data class Found(val details: Details, val acteursEnCommun: Int) : LookupActeurs()
    }

    fun lookupParActeurs(
        kind: Kind,
        title: String,
        year: String?,
        noms: List<String>,
    ): LookupActeurs {
        val cleaned = TitleCleaner.clean(title)
        val anneesVoulues = CorrespondanceTmdb.anneesDuFlux(title, listOf(year))
        // Trois noms distincts au plus, deux au moins.
        val reglees = noms.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(3)
        if (reglees.size < 2) return LookupActeurs.NotFound(reglees.size, 0)

        var personnesConsultees = 0
        // The return inside associateWith leaves lookupParActeurs itself, so one name whose search
        // fails makes the whole lookup Unavailable.
        val acteurs = reglees.associateWith { nom ->
            val filmographies = filmographiesPourNom(nom, max = 2) ?: return LookupActeurs.Unavailable
            personnesConsultees += filmographies.size
            filmographies.flatMap { f ->
                f.credits.filter { it.id > 0L }.map {
                    CorrespondanceActeurs.Oeuvre(it.id, it.kind, it.title, it.originalTitle, it.year?.toIntOrNull())
                }
            }
        }
        val choix = CorrespondanceActeurs.choisir(cleaned.title, anneesVoulues, kind, acteurs)
            ?: return LookupActeurs.NotFound(reglees.size, personnesConsultees)
        // Any failure to fetch the chosen record, including a refused key, is reported as
        // Unavailable.
        return when (val fiche = fetchDetails(kind, choix.oeuvre.id)) {
            is Lookup.Found -> LookupActeurs.Found(fiche.details, choix.acteursEnCommun)
            else -> LookupActeurs.Unavailable
        }
    }

    /**
     * Les filmographies des premières personnes trouvées sous [nom], au plus
     * [max] ; null si la recherche ou l'une des filmographies a échoué.
     */
    private fun filmographiesPourNom(nom: String, max: Int): List<Filmography>? {
        val r = reponseEntiere(get("/3/search/person", mapOf(
            "query" to nom.trim(),
            "language" to "fr-FR",
            "include_adult" to "false",
        ))) ?: return null
        if (r.code !in 200..299) return null
        val resultats = parseResults(r.body)
        val filmographies = mutableListOf<Filmography>()
        for (i in 0 until resultats.length()) {
            // The first max results are taken in order, and entries that are not objects are
            // skipped. One filmography that cannot be obtained, including one for a result without
            // a valid id, makes the whole method return null.
            if (filmographies.size >= max) break
            val personne = resultats.optJSONObject(i) ?: continue
            filmographies += filmographie(personne, nom) ?: return null
        }
        return filmographies
    }

    /**
     * La filmographie (combined_credits) d'un résultat de recherche de
     * personne ; null si elle n'a pas pu être obtenue.
     */
    private fun filmographie(personne: JSONObject, nom: String): Filmography? {
        val personId = personne.optLong("id", -1L)
        if (personId <= 0L) return null
        // No answer, a blank 2xx or an error status all give null, so this person counts as a
        // failure, not as someone with no credits.
        val credits = reponseEntiere(
            get("/3/person/$personId/combined_credits", mapOf("language" to "fr-FR")),
        ) ?: return null
        if (credits.code !in 200..299) return null
        val castBrut = runCatching {
            JSONObject(credits.body.orEmpty()).optJSONArray("cast")
        }.onFailure {
            Erreurs.noter("metadata", "lire les crédits TMDB", it)
        }.getOrNull() ?: JSONArray()
        val castList = mutableListOf<Credit>()
        for (i in 0 until castBrut.length()) {
            val o = castBrut.optJSONObject(i) ?: continue
            // Media types other than movie and tv are ignored. A credit without a title is skipped
            // by the continue inside the constructor arguments.
            when (o.optString("media_type")) {
                "movie" -> castList += Credit(
                    id = o.optLong("id", -1L),
                    kind = Kind.MOVIE,
                    title = clean(o.optString("title")) ?: continue,
                    originalTitle = clean(o.optString("original_title")),
                    year = clean(o.optString("release_date"))?.take(4),
                )
                "tv" -> castList += Credit(
                    id = o.optLong("id", -1L),
                    kind = Kind.TV,
                    title = clean(o.optString("name")) ?: continue,
                    originalTitle = clean(o.optString("original_name")),
                    year = clean(o.optString("first_air_date"))?.take(4),
                )
            }
        }
        // The name falls back to the trimmed query. The picture URL trims any trailing '/' from
        // the base before adding "/w185".
        return Filmography(
            tmdbId = personId,
            name = clean(personne.optString("name")) ?: nom.trim(),
            photoUrl = clean(personne.optString("profile_path"))?.let { path ->
                "${imageBaseUrl.trimEnd('/')}/w185$path"
            },
            credits = castList,
        )
    }

    /**
     * Les résultats d'une recherche de titre, au plus [max], à présenter
     * au choix du téléspectateur — sans départage automatique.
     */
    fun chercherPourChoix(
        kind: Kind,
        query: String,
        max: Int = 5,
    ): ChoixTmdb.Reponse {
        // Unlike the automatic searches, which ask for fr-FR, this search uses langue, so the
        // titles offered for choice follow the record language.
        val path = if (kind == Kind.MOVIE) "/3/search/movie" else "/3/search/tv"
        val parametres = mapOf(
            "query" to query,
            "language" to langue,
            "include_adult" to "false",
        )
        val r = reponseEntiere(get(path, parametres)) ?: return ChoixTmdb.Reponse.Indisponible
        if (r.code == 401) return ChoixTmdb.Reponse.CleRefusee
        if (r.code !in 200..299) return ChoixTmdb.Reponse.Indisponible
        return ChoixTmdb.Reponse.Liste(ChoixTmdb.lire(r.body, kind == Kind.MOVIE, imageBaseUrl, max))
    }

    /** La fiche de [tmdbId], sans recherche. */
    fun details(kind: Kind, tmdbId: Long): Lookup = fetchDetails(kind, tmdbId)

    /**
     * Uses form encoding, which turns spaces into "+".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * 135 gives "2 h 15 min", 65 gives "1 h 05 min", and 45 gives "45 min".
     */
    private fun formatMinutes(minutes: Int): String =
        if (minutes >= 60) {
            "${minutes / 60} h ${"%02d".format(minutes % 60)} min"
        } else {
            "$minutes min"
        }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.themoviedb.org"
        const val DEFAULT_IMAGE_BASE_URL = "https://image.tmdb.org/t/p/"

        const val ATTRIBUTION = "Ce produit utilise l\u2019API TMDB mais n\u2019est ni approuv\u00e9 ni certifi\u00e9 par TMDB."

        /**
         * The French attribution text is passed to Tr.t as its key.
         */
        fun attribution(): String = Tr.t(ATTRIBUTION)
    }
}
