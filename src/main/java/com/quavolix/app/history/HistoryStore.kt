/*
 * Keeps three watch histories per profile (films, series and live TV) in SharedPreferences, each
 * stored as a JSON array string with the newest entry first and at most MAX_ITEMS entries. The
 * record methods skip a viewing whose category is parentally locked; otherwise recordListEntry
 * reads the list, carries over the view count of a matching older entry, puts the new entry first
 * and rewrites the list. Every write through writeList schedules a backup. The read methods decode
 * the array, drop malformed objects, then filter by provider key and by per-item parental
 * protection. Only the mutating methods are synchronized, so their read-modify-write cycles do not
 * interleave.
 */
package com.quavolix.app.history

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.profils.Profils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mémorise localement l'historique des films, séries et chaînes regardés
 * (au plus MAX_ITEMS entrées par liste), dans les SharedPreferences du profil.
 */
class HistoryStore(context: Context) {

	private val appContext = context.applicationContext
	private val prefs = Profils.prefs(appContext, PREFS_NAME)

	data class Entry(
		val id: String,
		val title: String,
		val imageUrl: String?,
		val watchedAt: Long,
		val episodeId: String? = null,
		val episodeLabel: String? = null,
		val providerKey: String? = null,
		val views: Int = 1
	)

	private fun encode(e: Entry): JSONObject = JSONObject().apply {
		put("id", e.id)
		put("title", e.title)
		// A null or blank image URL is stored as JSON null, and decodeObject reads it back as null
		// through isNull.
		put("imageUrl", e.imageUrl?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
		put("watchedAt", e.watchedAt)
		e.episodeId?.let { put("episodeId", it) }
		e.episodeLabel?.let { put("episodeLabel", it) }
		e.providerKey?.let { put("providerKey", it) }
		// The views field is left out when it is 1, and decodeObject reads a missing value as 1,
		// so the count survives the round trip.
		if (e.views > 1) put("views", e.views)
	}

	private fun decodeObject(o: JSONObject): Entry? {
		val id = o.optString("id").trim()
		val title = o.optString("title").trim()
		// An object without an id or a title is dropped on its own, without failing the whole
		// list.
		if (id.isBlank() || title.isBlank()) return null
		val image = if (o.isNull("imageUrl")) null else o.optString("imageUrl").trim().takeIf { it.isNotBlank() }
		return Entry(
			id = id,
			title = title,
			imageUrl = image,
			watchedAt = o.optLong("watchedAt", 0L),
			episodeId = o.optString("episodeId").takeIf { it.isNotBlank() },
			episodeLabel = o.optString("episodeLabel").takeIf { it.isNotBlank() },
			providerKey = o.optString("providerKey").takeIf { it.isNotBlank() },
			views = o.optInt("views", 1).coerceAtLeast(1)
		)
	}

	private fun decodeString(raw: String): Entry? =
		runCatching { decodeObject(JSONObject(raw)) }.onFailure {
			Erreurs.noter("history", "décoder une entrée de l'historique", it)
		}.getOrNull()

	private fun readList(key: String): List<Entry> {
		val raw = prefs.getString(key, null) ?: return emptyList()
		return runCatching {
			val arr = JSONArray(raw)
			val out = mutableListOf<Entry>()
			for (i in 0 until arr.length()) {
				// Array elements that are not objects are skipped.
				val obj = arr.optJSONObject(i) ?: continue
				decodeObject(obj)?.let { out.add(it) }
			}
			// A stored list longer than the cap is cut. Any parse error is logged and returns an
			// empty list, so a corrupt value reads as no history.
			out.take(MAX_ITEMS)
		}.onFailure {
			Erreurs.noter("history", "lire l'historique", it)
		}.getOrDefault(emptyList())
	}

	private fun writeList(key: String, entries: List<Entry>) {
		val arr = JSONArray()
		entries.forEach { arr.put(encode(it)) }
		prefs.edit().putString(key, arr.toString()).apply()
		// Every write schedules a backup, even one that removed nothing.
		BackupCoordinator.schedule(appContext)
	}

	// Place l'entrée en tête de liste, en cumulant le nombre de vues de l'ancienne entrée équivalente.
	private fun recordListEntry(key: String, entry: Entry) {
		val current = readList(key)
		val previous = current.firstOrNull { sameEntry(entry, it) }
		// For example, a matching entry with views 3 gives the new entry views 4. The old copy is
		// then removed by filterNot, so the list never holds two matching entries.
		val views = (previous?.views ?: 0) + 1
		val rest = current.filterNot { sameEntry(entry, it) }
		// When a 31st entry arrives, the oldest one falls off the end.
		writeList(key, (listOf(entry.copy(views = views)) + rest).take(MAX_ITEMS))
	}

	// Une entrée existante sans fournisseur correspond à tout fournisseur.
	private fun sameEntry(entry: Entry, other: Entry): Boolean =
		other.id == entry.id && (other.providerKey == null || other.providerKey == entry.providerKey)

	private fun protege(kind: String, id: String, providerKey: String?): Boolean =
		providerKey != null && runCatching {
			ParentalLock.isItemProtected(appContext, providerKey, kind, id)
		}.onFailure {
			Erreurs.noter("history", "vérifier la protection parentale", it)
		}.getOrDefault(false)

	private fun protegeCategorie(kind: String, providerKey: String?, categoryId: String?): Boolean =
		providerKey != null && ParentalLock.isCategoryProtected(appContext, providerKey, kind, categoryId)

	@Synchronized
	fun recordFilm(
		externalId: String,
		title: String,
		imageUrl: String?,
		providerKey: String? = null,
		categoryExternalId: String?
	) {
		// If the category is locked, nothing is recorded.
		if (protegeCategorie("MOVIE", providerKey, categoryExternalId)) return
		// The entry's providerKey field is what sameEntry and the provider filters in films
		// compare against.
		recordListEntry(KEY_FILMS, Entry(
			id = externalId,
			title = title.trim(),
			imageUrl = imageUrl?.trim()?.takeIf { it.isNotBlank() },
			watchedAt = System.currentTimeMillis(),
			providerKey = providerKey
		))
	}

	/**
	 * When a key is given, only entries stored with that exact key are kept. Entries stored
	 * without a key are checked for protection with the caller's key.
	 */
	fun films(providerKey: String? = null): List<Entry> =
		readList(KEY_FILMS).filter { providerKey == null || it.providerKey == providerKey }
			.filter { !protege("MOVIE", it.id, it.providerKey ?: providerKey) }

	@Synchronized
	fun recordSeries(
		externalId: String,
		title: String,
		imageUrl: String?,
		episodeExternalId: String? = null,
		episodeLabel: String? = null,
		providerKey: String? = null,
		categoryExternalId: String?
	) {
		if (protegeCategorie("SERIES", providerKey, categoryExternalId)) return
		recordListEntry(KEY_SERIES, Entry(
			id = externalId,
			title = title.trim(),
			imageUrl = imageUrl?.trim()?.takeIf { it.isNotBlank() },
			watchedAt = System.currentTimeMillis(),
			episodeId = episodeExternalId,
			episodeLabel = episodeLabel,
			providerKey = providerKey
		))
	}

	fun series(providerKey: String? = null): List<Entry> =
		readList(KEY_SERIES).filter { providerKey == null || it.providerKey == providerKey }
			.filter { !protege("SERIES", it.id, it.providerKey ?: providerKey) }

	@Synchronized
	fun recordTv(item: CatalogItem, displayName: String = item.name, providerKey: String? = null) {
		// The category slot of the check receives the item's own categoryExternalId.
		if (protegeCategorie("LIVE", providerKey, item.categoryExternalId)) return
		val entry = Entry(
			id = item.externalId,
			title = displayName.trim().ifBlank { item.name.trim() },
			imageUrl = item.imageUrl?.trim()?.takeIf { it.isNotBlank() },
			watchedAt = System.currentTimeMillis(),
			providerKey = providerKey
		)
		recordListEntry(KEY_TV_HISTORY, entry)
		// Once the list holds an entry, the old single-entry key is removed, so tvHistory no
		// longer falls back to it.
		prefs.edit().remove(KEY_TV_LEGACY).apply()
	}

	fun tv(providerKey: String? = null): Entry? = tvHistory(providerKey).firstOrNull()

	fun tvHistory(providerKey: String? = null): List<Entry> {
		// Sans historique, on se replie sur l'ancienne clé à entrée unique.
		val list = readList(KEY_TV_HISTORY).ifEmpty {
			// The old key holds one encoded Entry, which is wrapped into a one-element list. It is
			// used only when the list is empty.
			prefs.getString(KEY_TV_LEGACY, null)?.let(::decodeString)?.let(::listOf).orEmpty()
		}
		return list
			.filter { providerKey == null || it.providerKey == providerKey }
			.filter { !protege("LIVE", it.id, it.providerKey ?: providerKey) }
			.take(MAX_ITEMS)
	}

	@Synchronized
	fun removeFilm(externalId: String, providerKey: String? = null) {
		writeList(KEY_FILMS, readList(KEY_FILMS).filterNot {
			// A null providerKey argument, or an entry stored without a key, matches any provider.
			it.id == externalId && (providerKey == null || it.providerKey == null || it.providerKey == providerKey)
		})
	}

	@Synchronized
	fun removeSeries(externalId: String, providerKey: String? = null) {
		writeList(KEY_SERIES, readList(KEY_SERIES).filterNot {
			// Here the match is exact, so a null argument removes only entries stored without a
			// key.
			it.id == externalId && it.providerKey == providerKey
		})
	}

	@Synchronized
	fun removeTv(externalId: String, providerKey: String? = null) {
		writeList(KEY_TV_HISTORY, readList(KEY_TV_HISTORY).filterNot {
			it.id == externalId && (providerKey == null || it.providerKey == null || it.providerKey == providerKey)
		})
		val legacy = prefs.getString(KEY_TV_LEGACY, null)?.let(::decodeString)
		// The old single entry is removed when its id matches, whatever its provider.
		if (legacy?.id == externalId) prefs.edit().remove(KEY_TV_LEGACY).apply()
	}

	@Synchronized
	fun removeTv() {
		// Both keys are cleared without reading them. The backup is scheduled here directly
		// because writeList is not used.
		prefs.edit().remove(KEY_TV_HISTORY).remove(KEY_TV_LEGACY).apply()
		BackupCoordinator.schedule(appContext)
	}

	companion object {
		const val PREFS_NAME = "quavolix_history"
		const val KEY_FILMS = "films"
		const val KEY_SERIES = "series"
		private const val KEY_TV_HISTORY = "tv_history"
		private const val KEY_TV_LEGACY = "last_tv"
		/**
		 * This cap limits each list both when it is written and when it is read.
		 */
		const val MAX_ITEMS = 30
	}
}
