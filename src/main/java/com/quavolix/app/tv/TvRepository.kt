/*
 * Serves the live TV screens by reading live channels from the catalog store in pages and passing
 * them through the optional organisation layer, which hides and reorders channels. It also builds
 * three virtual categories by matching normalised channel names against fixed keyword lists. Large
 * organised lists go into a small shared LRU cache of soft references. The cache key includes the
 * store generation, organisation signature and lock state, so a change to any of them just misses
 * the old entry. Guide data comes from EpgManager and becomes EpgProgram, flagged current against
 * one clock reading per call. Stream URLs are built from the connection profile.
 */
package com.quavolix.app.tv

import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.epgcore.GuideLiveStatus
import com.quavolix.app.epgcore.appliquerLiensMaintenant
import com.quavolix.app.epgcore.cheminLogo
import com.quavolix.app.epgcore.choisirGuide
import com.quavolix.app.epgcore.origineGuide
import com.quavolix.app.epgcore.prechaufferGuidePasBon
import com.quavolix.app.epgcore.retirerGuide
import com.quavolix.app.organisation.ModeOrganisation
import com.quavolix.app.settings.SettingsStore
import java.lang.ref.SoftReference
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import kotlin.Pair
/**
 * When organization is null, listing is never cached, channelsHead always returns null and
 * organize returns its input unchanged.
 */
class TvRepository(
    private val store: CatalogStore,
    private val epgManager: EpgManager,
    private val streamFormat: SettingsStore.TvStreamFormat = SettingsStore.TvStreamFormat.AUTO,
    private val organization: TvOrganizationStore? = null
) {
    /**
     * Sentinel category ids for the virtual lists; readChannels never passes them to the store as
     * a real category.
     */
    private companion object {
        const val VIRTUAL_TNT_FR = "__easy_tnt_fr__"
        const val VIRTUAL_CINEMA_FR = "__easy_cinema_fr__"
        const val VIRTUAL_BELGIUM = "__easy_belgium__"

        /**
         * Guide window used by cachedEpg: 12 hours back and 7 days ahead of now.
         */
        const val LOCAL_PAST_WINDOW_MS = 12L * 60L * 60L * 1000L
        const val LOCAL_FUTURE_WINDOW_MS = 7L * 24L * 60L * 60L * 1000L

        /**
         * Lists shorter than this are cheap to reread, so channels never caches them.
         */
        const val CACHE_MIN_CHANNELS = 300
        private const val CACHE_ENTRIES = 3

        /**
         * The third constructor argument true makes the map access-ordered, so together with
         * removeEldestEntry it keeps the three most recently used lists. It lives in the companion
         * and is shared by every instance. Every access is synchronised because even a get
         * reorders entries. The SoftReference lets the garbage collector drop a list under memory
         * pressure; get then yields null and channels rereads the list.
         */
        private val listCache = object :
            LinkedHashMap<String, SoftReference<List<CatalogItem>>>(CACHE_ENTRIES + 1, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, SoftReference<List<CatalogItem>>>?
            ): Boolean = size > CACHE_ENTRIES
        }

        private val RX_DIACRITICS = "\\p{M}+".toRegex()
        /**
         * RX_QUALITY and RX_CODEC strip quality and codec tags so that variants of one channel
         * normalise to the same key.
         */
        private val RX_QUALITY = "\\b(?:uhd|4k|2160p|fhd|full\\s*hd|1080p|hd|720p|sd)\\b".toRegex()
        private val RX_CODEC = "\\b(?:hevc|h265|h264|hdr10|hdr|backup|vip)\\b".toRegex()
        private val RX_NON_ALNUM = "[^a-z0-9]+".toRegex()
        private val RX_SPACES = "\\s+".toRegex()
        private val RX_PREFIX = "^(?:fr|fra|french|tnt|be|bel|belgique|belgium)\\s+".toRegex()
        private val RX_SUFFIX = "\\s+(?:fr|fra|france|be|bel|belgique|belgium)$".toRegex()
        private val RX_GROUP_SUFFIX = "\\s+(?:fr|france|be|belgique|belgium)$".toRegex()
        /**
         * The strict form rejects HD touching a letter or a digit, so "HD2" does not count.
         * RX_HD_LOOSE only rejects letters, so qualityScore still scores "HD2" as HD.
         */
        private val RX_HD_STRICT = "(?:^|[^A-Z0-9])HD(?:[^A-Z0-9]|$)".toRegex()
        private val RX_720P = "(?:^|[^A-Z0-9])720P(?:[^A-Z0-9]|$)".toRegex()
        private val RX_HD_LOOSE = "(?:^|[^A-Z])HD(?:[^A-Z]|$)".toRegex()

        /**
         * The order of this list is the output order of the virtual list. Each entry must equal a
         * value returned by tntCanonicalKey, or it can never be filled.
         */
        private val TNT_FRANCE_KEYS = listOf(
            "tf1", "france 2", "france 3", "france 4", "france 5", "m6", "arte", "lcp",
            "w9", "tmc", "tfx", "gulli", "bfm tv", "cnews", "lci", "franceinfo", "cstar",
            "t18", "novo19", "tf1 series films", "lequipe", "6ter", "rmc story", "rmc decouverte", "cherie 25"
        )

        /**
         * Matched against groupKey results, and this order is the output order of the virtual
         * list.
         */
        private val BELGIUM_KEYS = listOf(
            "la une", "tipik", "la trois", "rtl tvi", "rtl club", "rtl plug", "ab3", "abxplore", "ln24",
            "vrt 1", "vrt canvas", "ketnet", "vtm", "vtm 2", "vtm 3", "vtm 4", "play 4", "play 5", "play 6", "play 7"
        )
    }

    fun providerKey(profile: ConnectionProfile): String = store.providerKey(profile)

    /**
     * Returns null without an organisation, which disables caching. Otherwise the key joins
     * provider, category, generation, signature and lock state with "|". A null category or
     * generation joins as the text "null".
     */
    private fun listCacheKey(profile: ConnectionProfile, categoryId: String?): String? {
        val org = organization ?: return null
        val provider = providerKey(profile)
        return listOf(
            provider,
            categoryId,
            store.activeGeneration(provider),
            org.signature(provider),
            org.lockState(provider)
        ).joinToString("|")
    }

    /**
     * Example: with maxMemory 512 MB the threshold is about 307 MB, so 320 MB in use returns true
     * and the list is not cached.
     */
    private fun memoryTight(): Boolean {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        return used > runtime.maxMemory() * 6L / 10L
    }

    /**
     * A single now is passed in so that every program in one batch is judged current against the
     * same instant.
     */
    private fun toUi(program: EpgManager.Program, now: Long): EpgProgram = EpgProgram(
        title = program.title,
        startMillis = program.startMillis,
        endMillis = program.stopMillis,
        current = EpgTime.isCurrent(program.startMillis, program.stopMillis, now),
        description = program.description
    )

    /**
     * Returns an empty map for no channels or an empty or inverted window. The LinkedHashMap keeps
     * channel order, and a repeated externalId overwrites the earlier entry.
     */
    fun guideWindow(
        profile: ConnectionProfile,
        channels: List<CatalogItem>,
        startMillis: Long,
        endMillis: Long
    ): Map<String, List<EpgProgram>> {
        if (channels.isEmpty() || endMillis <= startMillis) return emptyMap()
        val now = System.currentTimeMillis()
        val result = LinkedHashMap<String, List<EpgProgram>>(16.coerceAtLeast(channels.size))
        channels.forEach { channel ->
            result[channel.externalId] = epgManager.programs(profile, channel, startMillis, endMillis)
                .map { toUi(it, now) }
        }
        return result
    }

    /**
     * With a null organization, mode() is null and therefore not FOURNISSEUR; the safe call then
     * yields null and the raw source list is returned.
     */
    fun categories(profile: ConnectionProfile): List<CatalogCategory> {
        val provider = providerKey(profile)
        val source = store.categories(provider, CatalogKind.LIVE, true)
        return if (organization?.mode() != ModeOrganisation.FOURNISSEUR) {
            organization?.categories(provider, source) ?: source
        } else source
    }

    /**
     * Always the provider's own list, ignoring any organisation mode.
     */
    fun categoriesFournisseur(profile: ConnectionProfile): List<CatalogCategory> =
        store.categories(providerKey(profile), CatalogKind.LIVE, true)

    /**
     * One-entry memo for originalCategoryNames, keyed by provider and active generation; any
     * change to either replaces it.
     */
    private var nomsOrigine: Pair<String, Map<String, String>>? = null

    /**
     * Maps category externalId to name. If two categories share an id, associate keeps the last
     * one.
     */
    fun originalCategoryNames(profile: ConnectionProfile): Map<String, String> {
        val provider = providerKey(profile)
        val key = "$provider|${store.activeGeneration(provider).orEmpty()}"
        nomsOrigine?.takeIf { it.first == key }?.let { return it.second }
        val names = store.categories(provider, CatalogKind.LIVE).associate { it.externalId to it.name }
        nomsOrigine = Pair(key, names)
        return names
    }

    /**
     * Running the item alone through organize checks whether the organisation hides it.
     */
    fun findByExternalId(profile: ConnectionProfile, externalId: String): CatalogItem? {
        val provider = providerKey(profile)
        val item = store.itemByExternalId(provider, CatalogKind.LIVE, externalId) ?: return null
        // Une chaîne masquée par l'organisation n'est pas renvoyée.
        return if (organize(profile, listOf(item)).isEmpty()) null else item
    }

    /**
     * On a cache hit the cached list instance is returned and partial is never called. A fresh
     * read is stored only when an organisation exists, the list has at least 300 items and memory
     * is not tight.
     */
    fun channels(
        profile: ConnectionProfile,
        categoryId: String?,
        partial: ((Int) -> Unit)? = null
    ): List<CatalogItem> {
        val cacheKey = listCacheKey(profile, categoryId)
        if (cacheKey != null) {
            val cached = synchronized(listCache) { listCache[cacheKey]?.get() }
            if (cached != null) return cached
        }
        val read = readChannels(profile, categoryId, partial)
        if (cacheKey == null || read.size < CACHE_MIN_CHANNELS || memoryTight()) return read
        synchronized(listCache) { listCache[cacheKey] = SoftReference(read) }
        return read
    }

    /**
     * Returns the first max organised channels without reading the whole category, or null so that
     * the caller loads the full list instead. It returns null when there is no organisation, for
     * virtual categories, in provider mode, and for small categories. For example, with max 50 any
     * category of 100 items or fewer gives null.
     */
    fun channelsHead(
        profile: ConnectionProfile,
        categoryId: String?,
        max: Int,
        mustContainExternalId: String?
    ): List<CatalogItem>? {
        val org = organization ?: return null
        if (categoryId in setOf(VIRTUAL_TNT_FR, VIRTUAL_CINEMA_FR, VIRTUAL_BELGIUM)) return null
        if (org.mode() == ModeOrganisation.FOURNISSEUR) return null
        val provider = providerKey(profile)
        if (categoryId != null && store.countItems(provider, CatalogKind.LIVE, categoryId) <= max * 2) return null

        // Walks the saved order in chunks of 300 ids, stopping once max is reached. Ids missing
        // from the store or belonging to another category are dropped.
        val order = org.read(provider, "channels")
        val out = ArrayList<CatalogItem>(max + 64)
        for (ids in order.order.chunked(300)) {
            if (out.size >= max) break
            val byId = store.liveItemsByIds(provider, ids)
                .filter { categoryId == null || it.categoryExternalId == categoryId }
                .associateBy { it.externalId }
            out += org.channels(provider, ids.mapNotNull(byId::get))
        }
        // Fills the rest with channels absent from the saved order, reading pages of 500 until max
        // is reached or a short page shows the store is exhausted.
        if (out.size < max) {
            val seen = order.order.toHashSet()
            var offset = 0
            while (out.size < max) {
                val page = store.items(provider, CatalogKind.LIVE, categoryId, 500, offset, true)
                if (page.isEmpty()) break
                offset += page.size
                out += org.channels(provider, page.filter { it.externalId !in seen })
                if (page.size < 500) break
            }
        }
        // If the required channel exists, belongs to this category and is visible but did not make
        // the head, null makes the caller load the full list that contains it.
        if (mustContainExternalId != null) {
            val headExact = out.take(max).any { it.externalId == mustContainExternalId }
            if (!headExact) {
                val wanted = store.itemByExternalId(provider, CatalogKind.LIVE, mustContainExternalId)
                if (wanted != null &&
                    (categoryId == null || wanted.categoryExternalId == categoryId) &&
                    org.channels(provider, listOf(wanted)).isNotEmpty()
                ) return null
            }
        }
        // A single chunk can push out past max, so the result is trimmed here.
        return out.take(max)
    }

    /**
     * A virtual list is reused from its stored id list only while every id still resolves.
     * Otherwise the whole live catalog is reread with no category, filtered again and saved.
     */
    private fun readChannels(
        profile: ConnectionProfile,
        categoryId: String?,
        partial: ((Int) -> Unit)? = null
    ): List<CatalogItem> {
        val provider = providerKey(profile)
        val isVirtual = categoryId in setOf(VIRTUAL_TNT_FR, VIRTUAL_CINEMA_FR, VIRTUAL_BELGIUM)
        val real = if (isVirtual) null else categoryId

        if (isVirtual && categoryId != null) {
            store.virtualList(provider, categoryId)?.let { ids ->
                val byId = store.liveItemsByIds(provider, ids).associateBy { it.externalId }
                val items = ids.mapNotNull(byId::get)
                if (items.size == ids.size) return organize(profile, items)
            }
        }

        // Pages of 1000 items; partial receives the running total, for example 1000, 2000 and then
        // 2350, and the short last page ends the loop without an extra query.
        val items = ArrayList<CatalogItem>()
        var offset = 0
        while (true) {
            val page = store.items(provider, CatalogKind.LIVE, real, 1000, offset, true)
            if (page.isEmpty()) break
            items += page
            partial?.invoke(items.size)
            if (page.size < 1000) break
            offset += page.size
        }
        val filtered = when (categoryId) {
            VIRTUAL_TNT_FR -> tntFranceHdOnly(items)
            VIRTUAL_CINEMA_FR -> cinemaFrance(items)
            VIRTUAL_BELGIUM -> orderedWhitelist(items, BELGIUM_KEYS)
            else -> items
        }
        // The ids are saved before organize runs, so the organisation is applied again on each
        // read and later hiding changes take effect.
        if (isVirtual && categoryId != null) {
            store.saveVirtualList(provider, categoryId, filtered.map { it.externalId })
        }
        return organize(profile, filtered)
    }

    /**
     * Cleans and normalises the name, drops a trailing country word and maps known alias spellings
     * onto the keys used in the whitelists.
     */
    private fun groupKey(name: String): String {
        val normalized = normalizeChannelKey(ChannelNameCleaner.clean(name))
        return when (val key = normalized.replace(RX_GROUP_SUFFIX, "").trim()) {
            "france info", "franceinfo" -> "franceinfo"
            "l equipe", "lequipe" -> "lequipe"
            "c star" -> "cstar"
            else -> when {
                key.startsWith("lcp ") || key == "lcp" || key.contains("assemblee nationale") -> "lcp"
                key.startsWith("rtbf la une") -> "la une"
                key.startsWith("rtbf tipik") -> "tipik"
                key.startsWith("rtbf la trois") -> "la trois"
                key == "een" -> "vrt 1"
                key == "canvas" -> "vrt canvas"
                key == "club rtl" -> "rtl club"
                key == "plug rtl" -> "rtl plug"
                else -> key
            }
        }
    }

    /**
     * Keeps the best-scoring item per whitelisted group. Because the comparison is strict, a tie
     * keeps the first item seen. Output follows the keys order, and groups with no match are left
     * out.
     */
    private fun orderedWhitelist(items: List<CatalogItem>, keys: List<String>): List<CatalogItem> {
        val keyset = keys.toHashSet()
        val best = LinkedHashMap<String, CatalogItem>()
        items.forEach { item ->
            val group = groupKey(item.name)
            if (group in keyset) {
                val current = best[group]
                if (current == null || qualityScore(item.name) > qualityScore(current.name)) best[group] = item
            }
        }
        return keys.mapNotNull { best[it] }
    }

    /**
     * Example: "News FHD BACKUP" scores 30 - 20 = 10 and "News HD" scores 20, so the plain HD item
     * wins. "Sport 4K" scores 40.
     */
    private fun qualityScore(name: String): Int {
        val upper = name.uppercase(Locale.ROOT)
        var score = when {
            "UHD" in upper || "4K" in upper || "2160" in upper -> 40
            "FHD" in upper || "1080" in upper -> 30
            RX_HD_LOOSE.containsMatchIn(upper) || "720" in upper -> 20
            else -> 10
        }
        if ("BACKUP" in upper || "SECOURS" in upper) score -= 20
        return score
    }

    /**
     * Accepts only plain HD or 720p. Any higher tier rejects the name even if it also contains HD:
     * "Sport HD" gives true, while "Sport FULL HD" and "Sport" give false.
     */
    private fun isExactHd(name: String): Boolean {
        val up = name.uppercase(Locale.ROOT)
        val isIllegal = "FHD" in up || "FULL HD" in up || "1080" in up || "UHD" in up ||
            "4K" in up || "2160" in up
        return !isIllegal && (RX_HD_STRICT.containsMatchIn(up) || RX_720P.containsMatchIn(up))
    }

    /**
     * Compares normalised keys, where "+" has already become "plus".
     */
    private fun isCinemaKey(group: String): Boolean =
        group == "canal plus" ||
            group.startsWith("canal plus cinema") ||
            group.startsWith("canal plus grand ecran") ||
            group.startsWith("cine plus ") ||
            group == "cine plus" ||
            group.startsWith("ocs") ||
            group == "tcm cinema" ||
            group.startsWith("tcm cinema ") ||
            group == "paramount channel" ||
            group.startsWith("paramount channel ") ||
            group == "action" ||
            group.startsWith("action ") ||
            group == "warner tv" ||
            group.startsWith("warner tv ") ||
            group == "filmbox" ||
            group.startsWith("filmbox ")

    /**
     * One best-quality item per cinema key, sorted alphabetically by that key rather than by
     * catalog order.
     */
    private fun cinemaFrance(items: List<CatalogItem>): List<CatalogItem> {
        val best = LinkedHashMap<String, CatalogItem>()
        items.forEach { item ->
            val key = groupKey(item.name)
            if (!isCinemaKey(key)) return@forEach
            val current = best[key]
            if (current == null || qualityScore(item.name) > qualityScore(current.name)) best[key] = item
        }
        return best.values.sortedBy { groupKey(it.name) }
    }

    /**
     * Folds spelling variants onto the TNT_FRANCE_KEYS entries; null excludes the group.
     */
    private fun tntCanonicalKey(group: String): String? = when (group) {
        "equipe", "lequipe", "l equipe" -> "lequipe"
        "c news", "cnews" -> "cnews"
        "c star", "cstar" -> "cstar"
        "france info", "franceinfo" -> "franceinfo"
        "public senat", "lcp", "la chaine parlementaire" -> "lcp"
        "cherie 25" -> "cherie 25"
        "novo 19", "novo19" -> "novo19"
        "tf1" -> "tf1"
        "france 2" -> "france 2"
        "france 3" -> "france 3"
        "france 4" -> "france 4"
        "france 5" -> "france 5"
        "6 ter", "6ter" -> "6ter"
        "arte" -> "arte"
        "m6" -> "m6"
        "w9" -> "w9"
        "tmc" -> "tmc"
        "tfx" -> "tfx"
        "gulli" -> "gulli"
        "bfm tv" -> "bfm tv"
        "lci" -> "lci"
        "rmc story" -> "rmc story"
        "rmc decouverte" -> "rmc decouverte"
        "tf1 series films" -> "tf1 series films"
        "t18" -> "t18"
        else -> null
    }

    /**
     * Every candidate has already passed isExactHd, so the first item per key is kept without
     * comparing quality. Output follows TNT_FRANCE_KEYS order.
     */
    private fun tntFranceHdOnly(items: List<CatalogItem>): List<CatalogItem> {
        val chosen = LinkedHashMap<String, CatalogItem>()
        items.forEach { item ->
            if (!isExactHd(item.name)) return@forEach
            val key = tntCanonicalKey(groupKey(item.name)) ?: return@forEach
            chosen.putIfAbsent(key, item)
        }
        return TNT_FRANCE_KEYS.mapNotNull { chosen[it] }
    }

    /**
     * Example: "FR: Foo+ 4K" becomes "fr: foo plus 4k", then "fr: foo plus " once 4k is removed,
     * then "fr foo plus", and finally "foo plus" after the prefix is stripped.
     */
    private fun normalizeChannelKey(raw: String): String {
        // "+" is spelled out first, because RX_NON_ALNUM would otherwise erase it. NFD splits
        // accented letters into a base letter plus combining marks, which RX_DIACRITICS removes,
        // so "é" becomes "e".
        val decomposed = Normalizer.normalize(raw.replace("+", " plus "), Normalizer.Form.NFD)
        val stripped = decomposed.replace(RX_DIACRITICS, "")
        val lowercased = stripped.lowercase(Locale.FRENCH)
        return lowercased
            .replace(RX_QUALITY, " ")
            .replace(RX_CODEC, " ")
            .replace(RX_NON_ALNUM, " ")
            .trim()
            .replace(RX_SPACES, " ")
            .replace(RX_PREFIX, "")
            .replace(RX_SUFFIX, "")
            .trim()
    }

    fun organize(profile: ConnectionProfile, items: List<CatalogItem>): List<CatalogItem> =
        organization?.channels(providerKey(profile), items) ?: items

    fun epg(profile: ConnectionProfile, item: CatalogItem): List<EpgProgram> =
        cachedEpg(profile, item)

    /**
     * Unlike cachedEpg, the caller chooses the window; one clock reading flags every program.
     */
    fun epgBetween(profile: ConnectionProfile, item: CatalogItem, startMillis: Long, endMillis: Long): List<EpgProgram> {
        val now = System.currentTimeMillis()
        return epgManager.programs(profile, item, startMillis, endMillis).map { toUi(it, now) }
    }

    fun epgSourceLabel(profile: ConnectionProfile, item: CatalogItem): String? =
        epgManager.sourceLabel(profile, item.externalId)

    /**
     * The window is recomputed from the current time on every call.
     */
    fun cachedEpg(profile: ConnectionProfile, item: CatalogItem): List<EpgProgram> {
        val now = System.currentTimeMillis()
        return epgManager.programs(
            profile,
            item,
            now - LOCAL_PAST_WINDOW_MS,
            now + LOCAL_FUTURE_WINDOW_MS
        ).map { toUi(it, now) }
    }

    /**
     * An empty full order returns at once; otherwise the full order and the displayed channels are
     * handed to LignesListeTv.lignes to build the rows.
     */
    fun programmesEnCoursDeLaListe(
        profile: ConnectionProfile,
        ordreComplet: List<CatalogItem>,
        canauxAffiches: List<CatalogItem>
    ): Map<String, EpgProgram> {
        if (ordreComplet.isEmpty()) return emptyMap()
        val now = System.currentTimeMillis()
        return epgManager.programmeEnCoursDesLignes(
            profile,
            LignesListeTv.lignes(ordreComplet, canauxAffiches),
            now
        ).mapValues { toUi(it.value, now) }
    }

    fun currentProgramsFew(profile: ConnectionProfile, channels: List<CatalogItem>): Map<String, EpgProgram> {
        if (channels.isEmpty()) return emptyMap()
        val now = System.currentTimeMillis()
        return epgManager.currentProgramsFew(profile, channels, now)
            .mapValues { toUi(it.value, now) }
    }

    fun choixGuide(profile: ConnectionProfile, item: CatalogItem): EpgSourceSettings.Choix? =
        epgManager.choixGuide(profile, item)

    fun origineGuide(profile: ConnectionProfile, item: CatalogItem): String? =
        origineGuide(epgManager, profile, item)

    fun choisirGuide(
        profile: ConnectionProfile,
        item: CatalogItem,
        essai: EpgManager.GuideEssai,
        quand: () -> Unit = {}
    ) = choisirGuide(epgManager, profile, item, essai, quand)

    fun retirerGuide(profile: ConnectionProfile, item: CatalogItem) =
        retirerGuide(epgManager, profile, item)

    fun guidePasBon(
        profile: ConnectionProfile,
        item: CatalogItem,
        quand: () -> Boolean
    ): EpgManager.GuidePasBon = epgManager.guidePasBon(profile, item, quand)

    fun prechaufferGuidePasBon(profile: ConnectionProfile, quand: () -> Boolean = { false }) =
        prechaufferGuidePasBon(epgManager, profile, quand)

    fun appliquerLiensMaintenant(profile: ConnectionProfile) =
        appliquerLiensMaintenant(epgManager, profile)

    fun cheminLogo(url: String?): String? = cheminLogo(epgManager, url)

    fun avancementGuide(profile: ConnectionProfile): GuideLiveStatus.Progression? =
        epgManager.liveProgress(profile)

    /**
     * Any non-negative mergeFraction counts as a merge in progress.
     */
    fun fusionGuideEnCours(): Boolean =
        epgManager.mergeFraction >= 0f

    /** Ne fait rien : ce dépôt ne garde aucune requête en attente. */
    fun cancelPendingRequests() = Unit

    /**
     * For M3U profiles the stored URL is used if it is not blank, otherwise the list is empty.
     * Other profiles need a server, username and password, and a missing one gives an empty list.
     * The result has the form base/live/user/pass/id.ts.
     */
    fun streamCandidates(profile: ConnectionProfile, item: CatalogItem): List<String> {
        if (profile.type == ConnectionType.M3U) {
            return listOfNotNull(item.streamUrl?.takeIf { it.isNotBlank() })
        }
        // Trimming the trailing slash avoids a double slash before "live".
        val base = profile.serverUrl?.trimEnd('/') ?: return emptyList()
        val username = profile.username ?: return emptyList()
        val password = profile.password ?: return emptyList()

        fun url(ext: String) = "$base/live/${encPath(username)}/${encPath(password)}/${item.externalId}.$ext"
        return listOf(url("ts"))
    }

    /**
     * Null when streamCandidates is empty.
     */
    fun streamUrl(profile: ConnectionProfile, item: CatalogItem): String? =
        streamCandidates(profile, item).firstOrNull()

    /**
     * URLEncoder form-encodes a space as "+", which this replaces with %20 for a path segment. A
     * literal "+" is already %2B and is unaffected, so "a b+c" becomes "a+b%2Bc" and then
     * "a%20b%2Bc".
     */
    private fun encPath(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    /**
     * Start and end may be null, as toUi copies them straight from the EpgManager program.
     */
    data class EpgProgram(
        val title: String,
        val startMillis: Long?,
        val endMillis: Long?,
        val current: Boolean,
        val description: String = ""
    )

    /**
     * Delegates to EpgTime.autour with accessors for start and end; callers may pass now to
     * evaluate at another instant.
     */
    fun window(programs: List<EpgProgram>, now: Long = System.currentTimeMillis()): List<EpgProgram> =
        EpgTime.autour(programs, now, 3, 4, { it.startMillis }, { it.endMillis })
}
