/*
 * Talks to an Xtream-style provider's player_api.php to find which live channels have a catch-up
 * archive, to load the archived programme list of one channel, and to learn the provider's clock
 * offset. loadChannels first refreshes the clock offset when it is missing or stale. It then takes
 * the archive table from the on-disk cache or from the provider, and joins it with the TV
 * repository's channel list by externalId. Every request goes through withJson, which takes and
 * always releases a ProviderNetworkGate permit and streams the body into a lenient JsonReader.
 * cancel() sets a shared volatile flag and disconnects the open connection, and ensureActive
 * checks that flag between JSON elements.
 */
package com.quavolix.app.lofareplay

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epg.RegleArchive
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.tv.TvRepository
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * When epgOutputDir is null there is no archiveCache, so the clock never counts as known,
 * archiveFor always returns null, and the channel table is fetched from the provider on every
 * load.
 */
class ReplayRepository(
    val profile: ConnectionProfile,
    private val tv: TvRepository,
    epgOutputDir: File? = null,
) {
    /**
     * Kept so that cancel(), called from another thread, can disconnect the request that is being
     * read.
     */
    @Volatile private var activeConnection: HttpURLConnection? = null
    /**
     * Set by cancel() and cleared at the start of apprendreHorloge, loadChannels and loadPrograms,
     * so an earlier cancel does not abort a later load.
     */
    @Volatile private var cancelled = false
    /**
     * Makes the "provider busy" line get logged once per repository instance, not on every retry.
     */
    @Volatile private var occupeNote = false
    private val archiveCache: ReplayArchiveCache? = epgOutputDir?.let { ReplayArchiveCache.pour(it, profile) }
    /**
     * Holds "memoire du jour", "fournisseur" or "memoire ancienne" once archiveAvailability has
     * returned, and stays empty before that.
     */
    @Volatile var lastChannelsSource: String = ""
        private set

    data class ReplayChannel(val item: CatalogItem, val archiveDays: Int)

    data class ReplayProgram(
        val title: String,
        val description: String,
        val startMillis: Long,
        val stopMillis: Long,
        val rawStart: String?,
        val imageUrl: String?,
        val archived: Boolean = true,
    )

    data class ReplayTarget(val channel: ReplayChannel, val program: ReplayProgram)

    /**
     * Returns null when any credential is missing, so its callers quietly give an empty result.
     * Trailing slashes are trimmed so the path does not get a double slash, and the credentials
     * are URL-encoded.
     */
    private fun apiBase(): String? {
        val server = profile.serverUrl?.trimEnd('/') ?: return null
        val username = profile.username ?: return null
        val password = profile.password ?: return null
        return "$server/player_api.php?username=${enc(username)}&password=${enc(password)}"
    }

    /**
     * With no cache this is always false, so the clock is re-read on every channel load.
     */
    private fun horlogeAJour(): Boolean {
        val cache = archiveCache ?: return false
        return cache.readOffset() != null && !RegleHorloge.INSTANCE.aRelire(cache.offsetAgeMs())
    }

    /**
     * The result says whether an offset is stored afterwards, not whether this call fetched it.
     * Failures that RegleHorloge.echecAttendu accepts are not logged.
     */
    fun apprendreHorloge(): Boolean {
        if (horlogeAJour()) return true
        if (profile.type != ConnectionType.XTREAM) return false
        cancelled = false
        ProviderNetworkGate.authorizeRequests()
        runCatching { learnClock() }
            .onFailure { if (!RegleHorloge.INSTANCE.echecAttendu(it)) Erreurs.noter("replay", "lire l'horloge du fournisseur", it) }
        return archiveCache?.readOffset() != null
    }

    fun cancel() {
        cancelled = true
        try {
            activeConnection?.disconnect()
        } catch (ignored: Throwable) {
            // The connection may already be closed; cancellation goes on regardless.
        }
        activeConnection = null
    }

    fun listeConnue(): Boolean = archiveCache?.read() != null
    fun clockOffsetMs(): Long? = archiveCache?.readOffset()

    /**
     * The gate is opened before the XTREAM check, so a non-Xtream profile still authorises
     * requests and then returns an empty list.
     */
    fun loadChannels(declenchePriseLongue: Boolean = false, prioriteUtilisateur: Boolean = true): List<ReplayChannel> {
        cancelled = false
        if (prioriteUtilisateur) ProviderNetworkGate.authorizeRequests()
        if (profile.type != ConnectionType.XTREAM) return emptyList()
        // A clock failure never stops the channel load. A FournisseurOccupe failure is logged only
        // the first time, and any other failure is logged every time.
        if (!horlogeAJour()) {
            runCatching { learnClock() }.onFailure {
                if (it is InterruptedException) throw it
                if (it is FournisseurOccupe) {
                    if (!occupeNote) {
                        occupeNote = true
                        Erreurs.noterLigne("replay : horloge du fournisseur pas lue, fournisseur occupé ; nouvel essai plus tard")
                    }
                } else {
                    Erreurs.noter("replay", "lire l'horloge du fournisseur", it)
                }
            }
        }

        val availability = archiveAvailability(declenchePriseLongue)
        if (availability.isEmpty()) return emptyList()
        // Channels with no archive entry are dropped, and distinctBy keeps the first row for each
        // externalId. For example, an externalId "12" with 7 days in the table gives
        // ReplayChannel(item, 7).
        val channels = tv.channels(profile, null).mapNotNull { item -> canalRejoue(availability, item) }
        return channels.distinctBy { it.item.externalId }
    }

    /**
     * Uses today's cached table unless a forced refresh is asked for. Otherwise it fetches from
     * the provider and, on failure, falls back to the older cached table. An empty fetch is
     * returned but not written, so the cache keeps its last non-empty table.
     */
    private fun archiveAvailability(declenchePriseLongue: Boolean): Map<String, Int> {
        val cache = archiveCache
        val memory = cache?.read()
        if (!declenchePriseLongue && memory != null && cache?.isFresh(memory) == true) {
            lastChannelsSource = "memoire du jour"
            return memory.archive
        }
        return try {
            val table = fetchArchiveAvailability()
            if (table.isNotEmpty()) cache?.write(table)
            lastChannelsSource = "fournisseur"
            table
        } catch (error: InterruptedException) {
            throw error
        } catch (error: Exception) {
            // A failure after cancel(), such as the read error caused by disconnect, is rethrown
            // instead of returning old data.
            if (cancelled || memory == null) throw error
            lastChannelsSource = "memoire ancienne"
            memory.archive
        }
    }

    /**
     * Reads get_live_streams one element at a time, keeping only stream_id, tv_archive and
     * tv_archive_duration from each object.
     */
    private fun fetchArchiveAvailability(): Map<String, Int> {
        val base = apiBase() ?: return emptyMap()
        val table = mutableMapOf<String, Int>()
        withJson("$base&action=get_live_streams") { parser ->
            if (parser.peek() != JsonToken.BEGIN_ARRAY) {
                parser.skipValue()
                error("Réponse inattendue du fournisseur")
                return@withJson
            }
            parser.beginArray()
            while (parser.hasNext()) {
                ensureActive()
                // Entries that are not objects are skipped, so one malformed entry does not abort
                // the whole list.
                if (parser.peek() != JsonToken.BEGIN_OBJECT) {
                    parser.skipValue()
                    continue
                }
                parser.beginObject()
                var id: String? = null
                var hasArchive = false
                var duration = 0
                while (parser.hasNext()) {
                    when (parser.nextName()) {
                        "stream_id" -> id = readString(parser)
                        "tv_archive" -> hasArchive = readBooleanish(parser)
                        "tv_archive_duration" -> duration = readString(parser)?.toIntOrNull() ?: 0
                        else -> parser.skipValue()
                    }
                }
                parser.endObject()
                val value = id?.trim().orEmpty()
                // Only entries with a non-blank id and a truthy archive flag are stored. A
                // duration that is non-numeric becomes 0, and a negative one is clamped to 0. For
                // example, stream_id " 42 ", tv_archive "1" and tv_archive_duration "7" give
                // table["42"] = 7.
                if (value.isNotBlank() && hasArchive) table[value] = duration.coerceAtLeast(0)
            }
            parser.endArray()
        }
        return table
    }

    /**
     * Answers from the cached archive table only, and returns null for non-Xtream profiles or when
     * no table is cached. A direct entry with more than zero days wins. Otherwise another
     * catalogue row of the same channel is looked for.
     */
    fun archiveFor(item: CatalogItem): ReplayChannel? {
        if (profile.type != ConnectionType.XTREAM) return null
        val table = archiveCache?.read()?.archive ?: return null
        table[item.externalId]?.takeIf { it > 0 }?.let { return ReplayChannel(item, it) }

        val receivedKey = ChannelVariants.key(item.name)
        // A blank epgId is treated as absent, so it can never match other rows that also have a
        // blank one.
        val receivedEpg = item.epgId?.trim()?.takeIf { it.isNotEmpty() }

        // Look for another catalogue row of the same channel that carries the archive,
        // preferring a row whose normalised name matches exactly.
        val variants = tv.channels(profile, null)
            .filter {
                (table[it.externalId] ?: 0) > 0 &&
                    (ChannelVariants.key(it.name) == receivedKey ||
                        (receivedEpg != null && it.epgId?.trim() == receivedEpg))
            }
            .sortedByDescending { ChannelVariants.key(it.name) == receivedKey }

        // When no variant has an archive, the item's own entry is still returned even if it is 0
        // days, and null is returned only when it has no entry at all.
        return variants.firstOrNull()?.let { ReplayChannel(it, table[it.externalId] ?: 0) }
            ?: table[item.externalId]?.let { ReplayChannel(item, it) }
    }

    /**
     * Keeps programmes that are flagged archived, have already started, and start no earlier than
     * RegleArchive.debutMinimum for the channel's archive days, newest first. A programme still
     * running now is kept, and one not yet started is not.
     */
    fun loadPrograms(channel: ReplayChannel, declenchePriseLongue: Boolean = true): List<ReplayProgram> {
        cancelled = false
        if (declenchePriseLongue) ProviderNetworkGate.authorizeRequests()
        if (profile.type != ConnectionType.XTREAM) return emptyList()
        val base = apiBase() ?: return emptyList()
        val programs = fetchPrograms("$base&action=get_simple_data_table&stream_id=${enc(channel.item.externalId)}")
        val now = System.currentTimeMillis()
        val minimum = RegleArchive.debutMinimum(channel.archiveDays, now)
        return programs.filter { it.archived && it.startMillis < now && it.startMillis >= minimum }
            .sortedByDescending { it.startMillis }
    }

    /**
     * Requests the bare API URL and reads server_info.time_now and timestamp_now. The offset is
     * written only when ReplayCatchup.offsetFromServer returns one, so a reply without these
     * fields leaves the stored offset unchanged.
     */
    private fun learnClock() {
        val base = apiBase() ?: return
        var raw: String? = null
        var timestamp: Long? = null
        withJson(base) { parser ->
            if (parser.peek() != JsonToken.BEGIN_OBJECT) {
                parser.skipValue()
                return@withJson
            }
            parser.beginObject()
            while (parser.hasNext()) {
                // Any other key, and a server_info that is not an object, is skipped whole.
                if (parser.nextName() == "server_info" && parser.peek() == JsonToken.BEGIN_OBJECT) {
                    parser.beginObject()
                    while (parser.hasNext()) {
                        when (parser.nextName()) {
                            "time_now" -> raw = readString(parser)
                            "timestamp_now" -> timestamp = readString(parser)?.trim()?.toLongOrNull()
                            else -> parser.skipValue()
                        }
                    }
                    parser.endObject()
                } else parser.skipValue()
            }
            parser.endObject()
        }
        ReplayCatchup.offsetFromServer(raw, timestamp)?.let { archiveCache?.writeOffset(it) }
    }

    private fun fetchPrograms(url: String): List<ReplayProgram> {
        var programs: List<ReplayProgram> = emptyList()
        withJson(url) { parser ->
            programs = parseProgramsRoot(parser)
        }
        return programs
    }

    /**
     * Accepts a bare array, or an object whose epg_listings, data or listings key holds an array
     * or a single programme object. A null or any other root yields an empty list.
     */
    private fun parseProgramsRoot(parser: JsonReader): List<ReplayProgram> {
        val result = mutableListOf<ReplayProgram>()
        when (parser.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                parseProgramArray(parser, result)
                return result
            }

            JsonToken.BEGIN_OBJECT -> {
                parser.beginObject()
                while (parser.hasNext()) {
                    when (parser.nextName()) {
                        "epg_listings", "data", "listings" -> parseProgramValue(parser, result)
                        else -> parser.skipValue()
                    }
                }
                parser.endObject()
                return result
            }

            JsonToken.NULL -> {
                parser.nextNull()
                return result
            }

            else -> {
                parser.skipValue()
                return result
            }
        }
    }

    private fun parseProgramValue(parser: JsonReader, result: MutableList<ReplayProgram>) {
        when (parser.peek()) {
            JsonToken.BEGIN_ARRAY -> parseProgramArray(parser, result)
            JsonToken.BEGIN_OBJECT -> parseProgram(parser)?.let(result::add)
            JsonToken.NULL -> parser.nextNull()
            else -> parser.skipValue()
        }
    }

    /**
     * ensureActive runs before each element, so cancellation stops a long listing between
     * programmes.
     */
    private fun parseProgramArray(parser: JsonReader, result: MutableList<ReplayProgram>) {
        parser.beginArray()
        while (parser.hasNext()) {
            ensureActive()
            if (parser.peek() == JsonToken.BEGIN_OBJECT) parseProgram(parser)?.let(result::add)
            else parser.skipValue()
        }
        parser.endArray()
    }

    /**
     * Timestamps take precedence over the text start and end. Programmes without a positive start,
     * or whose stop is not after the start, are dropped. A missing has_archive counts as archived.
     */
    private fun parseProgram(parser: JsonReader): ReplayProgram? {
        var title = Tr.t("Programme")
        var decodedText = ""
        var startRaw: Long? = null
        var endRaw: Long? = null
        var startText: String? = null
        var endText: String? = null
        var imageUrl: String? = null
        var archived: Boolean? = null
        parser.beginObject()
        while (parser.hasNext()) {
            when (parser.nextName()) {
                "title" -> title = decodeMaybeBase64(readString(parser).orEmpty()).ifBlank { Tr.t("Programme") }
                "description", "desc" -> decodedText = decodeMaybeBase64(readString(parser).orEmpty())
                "start_timestamp" -> startRaw = readString(parser)?.toLongOrNull()
                "stop_timestamp", "end_timestamp" -> endRaw = readString(parser)?.toLongOrNull()
                "start" -> startText = readString(parser)
                "end", "stop" -> endText = readString(parser)
                "image_url", "icon", "cover", "image", "stream_icon" -> {
                    val candidate = readString(parser)?.trim()
                    // The first non-blank image field in the object's own key order wins, and
                    // later ones are ignored.
                    if (imageUrl.isNullOrBlank() && !candidate.isNullOrBlank()) imageUrl = candidate
                }
                "has_archive" -> archived = readBooleanish(parser)
                else -> parser.skipValue()
            }
        }
        parser.endObject()
        val start = startRaw?.let(::epochToMillis) ?: parseDate(startText)
        val stop = endRaw?.let(::epochToMillis) ?: parseDate(endText)
        if (start <= 0L || stop <= start) return null
        return ReplayProgram(title, decodedText, start, stop, startText, imageUrl, archived != false)
    }

    // Values above 1e11 are taken as already being milliseconds, smaller ones as seconds.
    private fun epochToMillis(value: Long): Long {
        // For example, 1_000 becomes 1_000_000, while 200_000_000_000 is kept as it is.
        return if (value > 100_000_000_000L) value else value * 1000L
    }

    /**
     * Tries each pattern in order with strict parsing in the device's default time zone. It
     * returns 0 when nothing matches, which makes parseProgram reject the programme.
     */
    private fun parseDate(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        val formatters = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss")
        for (pattern in formatters) {
            val parsed = runCatching {
                val formatter = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                formatter.parse(value.trim())?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return 0L
    }

    /**
     * Numbers and booleans come back as their text. Arrays and objects are skipped and give null,
     * so the reader always moves past the value.
     */
    private fun readString(parser: JsonReader): String? = when (parser.peek()) {
        JsonToken.NULL -> parser.nextNull().let { null }
        JsonToken.STRING, JsonToken.NUMBER -> parser.nextString()
        JsonToken.BOOLEAN -> parser.nextBoolean().toString()
        else -> {
            parser.skipValue()
            null
        }
    }

    // Accepts real booleans as well as "1", "on", "yes" and "true" given as strings or numbers.
    private fun readBooleanish(parser: JsonReader): Boolean = when (parser.peek()) {
        JsonToken.NULL -> parser.nextNull().let { false }
        JsonToken.BOOLEAN -> parser.nextBoolean()
        // Any other text, such as "0", "no" or "false", reads as false.
        JsonToken.STRING, JsonToken.NUMBER -> parser.nextString().trim().lowercase(Locale.ROOT).let {
            it == "1" || it == "on" || it == "yes" || it == "true"
        }
        else -> { parser.skipValue(); false }
    }

    /**
     * Waits and takes a permit before opening anything, and a missing permit throws
     * FournisseurOccupe without any connection. The finally block always disconnects and releases
     * the permit, even when attaching, the status check or the block fails.
     */
    private fun withJson(url: String, block: (JsonReader) -> Unit) {
        ensureActive()
        waitAfterClosedStream()
        val permit = ProviderNetworkGate.acquireApiPermit("replay_liste") ?: throw FournisseurOccupe()
        var connection: HttpURLConnection? = null
        try {
            ensureActive()
            connection = QuavoLixHttp.open(url, QuavoLixHttp.REPLAY)
            if (!ProviderNetworkGate.attachConnection(permit, connection)) error("Fournisseur indisponible")
            activeConnection = connection
            val status = connection.responseCode
            // Busy statuses are reported to the gate, and the request then still fails below
            // because they are not 2xx.
            if (status == 429 || status == 456 || status == 458 || status == 503 || status == 509) {
                ProviderNetworkGate.reportProviderBusy()
            }
            if (status !in 200..299) error("HTTP $status")
            ensureActive()
            BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8), 65_536).use { reader ->
                JsonReader(reader).use { json ->
                    json.isLenient = true
                    block(json)
                }
            }
        } finally {
            // The identity check leaves the field alone if cancel() has already cleared it.
            if (activeConnection === connection) activeConnection = null
            QuavoLixHttp.disconnectQuietly(connection)
            ProviderNetworkGate.releaseApiPermit(permit, connection)
        }
    }

    // Providers may send Base64-encoded text; the decoded form is kept only when it is mostly printable.
    private fun decodeMaybeBase64(raw: String): String {
        val value = raw.trim()
        // Only strings whose length is a multiple of 4 and that match the alphabet are tried. For
        // example, "abc" is returned unchanged.
        if (value.isBlank() || value.length < 4 || value.length % 4 != 0 || !BASE64_PATTERN.matches(value)) return value
        val decoded = runCatching { Base64.decode(value, Base64.DEFAULT) }.getOrNull() ?: return value
        val text = runCatching { String(decoded, StandardCharsets.UTF_8) }.getOrNull()?.trim() ?: return value
        if (text.isBlank()) return value
        val readable = text.count { it != '\uFFFD' && (it == '\n' || it == '\r' || it == '\t' || !it.isISOControl()) }
        // Integer percentage: 96 readable characters out of 100 gives 96, so the decoded text is
        // kept. 189 out of 200 gives 94, so the raw value is kept.
        return if (readable * 100 / text.length >= 95) text else value
    }

    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    private fun waitAfterClosedStream() {
        // The gate's suggested wait is clamped to 0–2000 ms and then lengthened by 1500 ms, slept
        // in 250 ms slices so a cancel is noticed. For example, 5000 ms becomes 2000 + 1500 = 3500
        // ms, or 14 slices. A suggestion of 0 means no wait, not even the extra.
        val delay = ProviderNetworkGate.nextStreamWaitMs().coerceIn(0L, STREAM_CLOSE_GAP_MS)
        if (delay <= 0L) return
        var remaining = delay + EXTRA_WAIT_AFTER_STREAM_MS
        while (remaining > 0L) {
            ensureActive()
            val slice = minOf(250L, remaining)
            Thread.sleep(slice)
            remaining -= slice
        }
    }

    private fun ensureActive() {
        // Throwing InterruptedException lets archiveAvailability tell cancellation apart from
        // provider errors.
        if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedException("Replay annulé")
    }
    private companion object {
        const val DEMANDE = "replay_liste"
        const val STREAM_CLOSE_GAP_MS = 2_000L
        const val EXTRA_WAIT_AFTER_STREAM_MS = 1_500L
        /**
         * Up to two '=' are allowed, and only at the end.
         */
        val BASE64_PATTERN = Regex("^[A-Za-z0-9+/]+={0,2}$")
    }
}

internal fun canalRejoue(availability: Map<String, Int>, item: CatalogItem): ReplayRepository.ReplayChannel? =
    availability[item.externalId]?.let { ReplayRepository.ReplayChannel(item, it) }
