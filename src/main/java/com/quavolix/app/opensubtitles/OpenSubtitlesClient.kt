package com.quavolix.app.opensubtitles

import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.Normalizer
import java.util.Locale
import java.util.TreeMap
import kotlin.math.abs
import org.json.JSONObject

/**
 * Client de l'API REST OpenSubtitles (api.opensubtitles.com/api/v1) :
 * recherche de sous-titres par TMDB id ou par titre, connexion, lien de
 * téléchargement, puis récupération du fichier. Chaque appel porte
 * l'Api-Key ; le téléchargement porte en plus le jeton de session (login).
 */
class OpenSubtitlesClient(private val settings: OpenSubtitlesSettings) {

    /** Session ouverte au login : jeton, hébergeur de l'API et quota du jour. */
    class Session(
        val token: String,
        val baseUrl: String,
        val allowedDownloads: Int?,
    )

    private fun token(apiKey: String): String {
        session?.let { return it.token }
        val body = JSONObject()
            .put("username", settings.username() ?: "")
            .put("password", settings.password() ?: "")
            .toString()
        val login = call("POST", "/login", apiKey, body, null)
        if (login.first == 401 || login.first == 403) {
            throw ApiException(Tr.t("OpenSubtitles refuse l'identifiant ou le mot de passe."))
        }
        if (login.first != 200) throw ApiException(errorText(login.first, login.second))
        val json = JSONObject(login.second)
        val newToken = json.optString("token").ifBlank {
            throw ApiException(Tr.t("OpenSubtitles n'a pas ouvert de session."))
        }
        // L'API peut servir un second hébergeur (base_url du login). On
        // y bascule pour la suite ; à défaut, le repli général.
        val hote = json.optString("base_url").trim()
            .removePrefix("https://").removeSuffix("/")
        val baseUrl = if (hote.isNotEmpty()) "https://$hote/api/v1" else DEFAULT_BASE
        val formule = json.optJSONObject("user")
            ?.optInt("allowed_downloads", -1)
            ?.takeIf { it > 0 }
        session = Session(newToken, baseUrl, formule)
        return newToken
    }

    /**
     * Appel JSON à l'API : renvoie le code HTTP et le corps de la réponse
     * (ou de l'erreur). Le login passe toujours par l'hébergeur par défaut.
     */
    private fun call(method: String, path: String, apiKey: String, body: String?, bearer: String?): Pair<Int, String> {
        val baseUrl = if (path == "/login") DEFAULT_BASE else (session?.baseUrl ?: DEFAULT_BASE)
        val url = URL("$baseUrl$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 25_000
            setRequestProperty("Api-Key", apiKey)
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        }
        return try {
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { String(it.readBytes()) } ?: ""
            Pair(code, text)
        } catch (e: IOException) {
            throw ApiException(Tr.t("OpenSubtitles est injoignable pour le moment."))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Recherche des pistes, d'abord par TMDB id. Repli si aucun sous-titre
     * n'est lié à cet id : recherche par titre + saison/épisode, puis
     * classement contre le titre demandé.
     */
    fun search(request: SubtitleRequest, languages: List<String>): List<Hit> {
        val key = settings.apiKey()
            ?: throw ApiException(Tr.f(
                "Clé OpenSubtitles manquante (%1\$s).",
                CheminReglages.ici(DestinationReglage.CLE_OPENSUBTITLES),
            ))
        val langs = languages.joinToString(",").ifBlank { "" }
        val tmdbId = request.tmdbIdResolu()
        var idMatch = false
        val hits = buildList {
            var byId = false
            if (tmdbId != null) {
                val found = query(key, idParams(request, tmdbId.toLong(), langs))
                if (found.isNotEmpty()) { addAll(found); byId = true }
            }
            // repli par titre si l'id ne donne rien
            if (isEmpty()) addAll(query(key, textParams(request, langs)))
            idMatch = byId
        }
        return rank(hits, request, languages, idMatch)
    }

    private fun idParams(
        request: SubtitleRequest,
        resolvedTmdbId: Long,
        langs: String,
    ): Map<String, String> = TreeMap<String, String>().apply {
        put("languages", langs)
        if (request.isEpisode) {
            put("type", "episode")
            put("season_number", request.season.toString())
            put("episode_number", request.episode.toString())
            put("parent_tmdb_id", resolvedTmdbId.toString())
        } else {
            put("type", "movie")
            put("tmdb_id", resolvedTmdbId.toString())
        }
    }

    private fun textParams(request: SubtitleRequest, langs: String): Map<String, String> =
        TreeMap<String, String>().apply {
            put("languages", langs)
            put("query", request.title.trim().lowercase(Locale.ROOT))
            if (request.isEpisode) {
                put("type", "episode")
                put("season_number", request.season.toString())
                put("episode_number", request.episode.toString())
            } else {
                put("type", "movie")
            }
        }

    private fun query(apiKey: String, params: Map<String, String>): List<Hit> {
        val api = call("GET", "/subtitles?" + params.entries.joinToString("&") {
            "${urlEncode(it.key)}=${urlEncode(it.value)}"
        }, apiKey, null, null)
        if (api.first != 200) throw ApiException(errorText(api.first, api.second))
        val data = JSONObject(api.second).optJSONArray("data") ?: return emptyList()
        val hits = ArrayList<Hit>()
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            val attrs = item.optJSONObject("attributes") ?: continue
            val files = attrs.optJSONArray("files") ?: continue
            val fileId = files.optJSONObject(0)?.optLong("file_id") ?: continue
            if (fileId <= 0) continue
            val feature = attrs.optJSONObject("feature_details")
            hits.add(Hit(
                fileId = fileId,
                language = attrs.optString("language"),
                release = attrs.optString("release")
                    .ifBlank { files.optJSONObject(0)?.optString("file_name") ?: "" },
                // Titre réel de l'œuvre (et non du fichier) : sert au classement.
                title = feature?.optString("parent_title").orEmpty()
                    .ifBlank { feature?.optString("title").orEmpty() },
                year = feature?.optInt("year", 0) ?: 0,
                downloads = attrs.optInt("download_count", 0),
                trusted = attrs.optBoolean("from_trusted", false),
                hearingImpaired = attrs.optBoolean("hearing_impaired", false),
            ))
        }
        return hits
    }

    /** Résout l'URL de téléchargement du fichier choisi, puis son contenu. */
    fun download(fileId: Long): String {
        val apiKey = settings.apiKey()
            ?: throw ApiException(Tr.f(
                "Clé OpenSubtitles manquante (%1\$s).",
                CheminReglages.ici(DestinationReglage.CLE_OPENSUBTITLES),
            ))
        if (!settings.hasAccount()) {
            throw ApiException(Tr.f(
                "Compte OpenSubtitles manquant : saisissez-le dans %1\$s.",
                CheminReglages.ici(DestinationReglage.CLE_OPENSUBTITLES),
            ))
        }
        val payload = JSONObject()
            .put("file_id", fileId)
            .put("sub_format", "")
            .put("force_utf8", true)
            .toString()
        var api = call("POST", "/download", apiKey, payload, token(apiKey))
        if (api.first == 401) {
            // Session périmée (jeton expiré) : on se reconnecte une fois.
            forgetSession()
            api = call("POST", "/download", apiKey, payload, token(apiKey))
        }
        if (api.first != 200) throw ApiException(errorText(api.first, api.second))
        val link = JSONObject(api.second).optString("link")
        if (link.isBlank()) throw ApiException(Tr.t("OpenSubtitles n'a pas donné de lien de téléchargement."))
        return decode(fetchBytes(link))
    }

    /** Récupère le fichier en suivant à la main jusqu'à 4 redirections. */
    private fun fetchBytes(link: String): ByteArray {
        var url = link
        repeat(4) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 25_000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", USER_AGENT)
                val code = connection.responseCode
                if (code in 300..399) {
                    url = connection.getHeaderField("Location")
                        ?: throw ApiException(Tr.t("Téléchargement impossible."))
                } else {
                    if (code != 200) throw ApiException(errorText(code, ""))
                    val out = ByteArrayOutputStream()
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(16_384)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            if (out.size() > MAX_FILE_BYTES) {
                                throw ApiException(Tr.t("Fichier de sous-titres trop gros."))
                            }
                        }
                    }
                    return out.toByteArray()
                }
            } catch (e: IOException) {
                // Même discipline que call() : on capture l'IOException,
                // on déconnecte proprement, puis on lève.
                throw ApiException(Tr.t("OpenSubtitles est injoignable pour le moment."))
            } finally {
                connection.disconnect()
            }
        }
        throw ApiException(Tr.t("Téléchargement impossible."))
    }

    private fun errorText(code: Int, body: String): String {
        val remote = try { JSONObject(body).optString("message") } catch (e: Exception) { "" }
        return when {
            code == 401 || code == 403 -> Tr.t("OpenSubtitles refuse la clé ou le compte.")
            code == 406 -> Tr.t("Quota de téléchargements du jour atteint chez OpenSubtitles.")
            code == 429 -> Tr.t("Trop de demandes à OpenSubtitles : réessayez dans un instant.")
            remote.isNotBlank() -> Tr.f("OpenSubtitles : %1\$s", remote)
            else -> Tr.f("OpenSubtitles : erreur %1\$d", code)
        }
    }

    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Test : recherche anonyme, puis login et quota restant. */
    fun testAccount(): String {
        val apiKey = settings.apiKey()
            ?: throw ApiException(Tr.f(
                "Clé OpenSubtitles manquante (%1\$s).",
                CheminReglages.ici(DestinationReglage.CLE_OPENSUBTITLES),
            ))
        search(
            SubtitleRequest("avatar", "2009"),
            listOf(""),
        )
        if (!settings.hasAccount()) return Tr.t("Clé enregistrée. Ajoutez votre compte pour pouvoir télécharger.")
        forgetSession()
        token(apiKey) // lève une ApiException claire si le compte est refusé
        val quota = session?.allowedDownloads
        return if (quota != null && quota > 0) {
            Tr.f("Compte valide : %1\$d téléchargements par jour.", quota)
        } else Tr.t("Compte valide.")
    }

    class ApiException(message: String) : Exception(message)

    /**
     * Piste candidate. [title] est le titre réel de l'œuvre et [year]
     * son année quand l'API les fournit : ils servent au classement.
     */
    data class Hit(
        val fileId: Long,
        val language: String,
        val release: String,
        val title: String,
        val year: Int,
        val downloads: Int,
        val trusted: Boolean,
        val hearingImpaired: Boolean,
    )

    companion object {
        private const val DEFAULT_BASE = "https://api.opensubtitles.com/api/v1"
        // Session obtenue au login, partagée par tous les clients.
        @Volatile private var session: Session? = null
        private const val MAX_RESULTS = 15
        // Plafond de la réponse brute du téléchargement.
        private const val MAX_FILE_BYTES = 4 * 1024 * 1024
        private const val USER_AGENT = ""

        /** Fait tomber la session (compte changé, jeton périmé). */
        fun forgetSession() { session = null }

        /**
         * Classe et restreint les résultats :
         * - si l'API a trouvé par id, la cote d'identité est toujours
         *   maximale : rien n'est filtré ;
         * - sinon (repli par titre), on écarte les œuvres dont le titre ne
         *   correspond pas, à condition qu'au moins une corresponde ; sinon
         *   tout est gardé.
         * Ordre : correspondance du titre, puis de l'année, puis langue
         * préférée, puis nombre de téléchargements ; [MAX_RESULTS] au plus.
         */
        internal fun rank(
            hits: List<Hit>,
            request: SubtitleRequest,
            languages: List<String>,
            idMatch: Boolean,
        ): List<Hit> {
            val wanted = normalize(request.title)
            val wantedYear = request.year?.toIntOrNull() ?: 0

            // Cote d'identité : 3 si l'API a matché par id, 3 si le titre
            // réel égale le titre demandé, 2 si l'un contient l'autre, 1 s'il
            // reprend au moins 60 % des mots demandés, 0 sinon (ou titre vide).
            fun titleScore(hit: Hit): Int {
                if (idMatch) return 3
                val title = normalize(hit.title)
                if (title.isEmpty()) return 0
                if (title == wanted) return 3
                if (title.contains(wanted) || wanted.contains(title)) return 2
                val words = wanted.split(' ').filter { it.isNotEmpty() }
                val titleWords = title.split(' ').filter { it.isNotEmpty() }.toSet()
                if (words.isNotEmpty() &&
                    words.count { it in titleWords } * 10 >= words.size * 6
                ) return 1
                return 0
            }

            // Cote d'année : 2 même année, 1 à ±1 an, 0 sinon (ou sans année).
            fun yearScore(hit: Hit): Int = when {
                wantedYear == 0 || hit.year == 0 -> 0
                hit.year == wantedYear -> 2
                abs(hit.year - wantedYear) <= 1 -> 1
                else -> 0
            }

            val pertinent = if (hits.maxOfOrNull { titleScore(it) } ?: 0 > 0) {
                hits.filter { titleScore(it) > 0 }
            } else {
                hits
            }
            return pertinent
                .sortedWith(
                    compareByDescending<Hit> { titleScore(it) }
                        .thenByDescending { yearScore(it) }
                        .thenBy { hit ->
                            val pos = languages.indexOf(hit.language)
                            if (pos < 0) Int.MAX_VALUE else pos
                        }
                        .thenByDescending { it.downloads },
                )
                .take(MAX_RESULTS)
        }

        /**
         * Décode les octets du fichier de sous-titres. On demande l'UTF-8
         * à l'API (`force_utf8 = true`) mais certains fichiers arrivent en
         * Windows-1252. Détection simple : l'UTF-8 valide ne produit pas le
         * caractère de remplacement (U+FFFD) ; sinon on bascule sur le
         * Windows-1252.
         */
        internal fun decode(bytes: ByteArray): String {
            val utf8 = String(bytes, Charsets.UTF_8)
            return if ('\uFFFD' in utf8) {
                String(bytes, Charset.forName("windows-1252"))
            } else {
                utf8
            }
        }

        /**
         * Normalise un titre pour la comparaison de correspondance :
         * minuscules, sans accents (NFD + retrait des diacritiques
         * combinatoires U+0300–U+036F), lettres et chiffres gardés, le reste
         * réduit à des espaces simples.
         */
        internal fun normalize(text: String): String {
            val raw = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            val out = StringBuilder(raw.length)
            var lastSpace = true
            for (c in raw) {
                when {
                    c in '\u0300'..'\u036F' -> Unit // accent combiné : retiré
                    c.isLetterOrDigit() -> {
                        out.append(c)
                        lastSpace = false
                    }
                    !lastSpace -> {
                        out.append(' ')
                        lastSpace = true
                    }
                }
            }
            return out.toString().trim()
        }

        /**
         * Traduit une erreur en message utilisateur court, sans détail
         * technique.
         *
         * - [ApiException] : son [Exception.message] est déjà un texte
         *   utilisateur (cf. [errorText]) ; on le transmet tel quel.
         * - tout autre [Throwable] : noté dans le journal d'erreurs, puis
         *   message générique via [Tr].
         */
        fun describe(e: Throwable): String = when (e) {
            is ApiException -> e.message ?: Tr.t("Téléchargement impossible.")
            else -> {
                Erreurs.noter("opensubtitles", "sous-titres en ligne", e)
                Tr.t("Sous-titres indisponibles pour le moment. Réessayez.")
            }
        }
    }
}
