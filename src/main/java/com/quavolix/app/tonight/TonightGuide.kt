/*
 * Builds the evening listing from guide data already cached locally and joined to this account's
 * channel catalogue. compute first checks that the guide is readable, then loads the hidden ids
 * and the parental SQL filter. It runs one query over the primeTime window, filters rows by
 * visibility and requested genres, and deduplicates them. hasGenreData is a cheaper fallback that
 * reports whether any genre information exists for that window.
 */
package com.quavolix.app.tonight

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.epgcore.internal.EpgStore
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.NomsChoisis
import com.quavolix.app.tv.TvOrganizationStore
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

/**
 * « Ce soir à la télé » : les programmes du guide déjà en cache qui commencent
 * pendant la soirée (20 h 30 – 22 h), filtrés par genres. Les chaînes et
 * catégories masquées ainsi que le verrou parental s'appliquent.
 */
class TonightGuide(
    context: Context,
    private val catalogStore: CatalogStore,
) {
    data class Entry(
        val channelId: String,
        val channelName: String,
        val logoUrl: String?,
        val title: String,
        val description: String,
        val startMs: Long,
        val stopMs: Long,
        val genre: Genre,
    )

    data class Result(val entries: List<Entry>, val hasGenreData: Boolean)

    private val appContext = context.applicationContext
    /**
     * Looked up again on every access, so each query asks AppDatabase for its current readable
     * database.
     */
    private val db: SQLiteDatabase get() = AppDatabase.getInstance(appContext).readableDatabase

    /** Programmes de la soirée dont le genre fait partie de [genres], sans doublons. */
    fun compute(
        profile: ConnectionProfile,
        genres: Set<Genre>,
        nowMs: Long = System.currentTimeMillis(),
    ): Result {
        val providerKey = catalogStore.providerKey(profile)
        val store = EpgStore(appContext).apply { assurerSchema() }
        val window = window(nowMs)
        // An unreadable guide returns at once with hasGenreData false, without running the
        // fallback check.
        if (!store.guideLisible()) return Result(emptyList(), hasGenreData = false)

        val organization = TvOrganizationStore(appContext)
        val hiddenCategories = organization.read(providerKey, "categories").hidden
        val hiddenChannels = organization.read(providerKey, "channels").hidden

        // A null fragment means no parental exclusion; otherwise the literal SQL is appended with
        // AND and tested against the channel's category column.
        val parental = ParentalLock.excludeLiteral(appContext, providerKey, "LIVE", "c.category_external_id")
        val where = if (parental != null) " AND $parental" else ""
        val entries = mutableListOf<Entry>()
        val chosen = NomsChoisis.lire(appContext, providerKey)
        var anyGenre = false
        // L'EPG en cache s'apparie au catalogue de ce compte via epg_lien (lien
        // de rang minimal par chaîne) ; les chaînes et catégories masquées
        // (par external_id) sont écartées.
        db.rawQuery(
            (
                "SELECT m.stream_id, g.start_ms, g.stop_ms, g.title, g.description, g.genre, c.name, c.image_url, c.category_external_id\n" +
                    "               FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal\n" +
                    "               JOIN channels c ON c.provider_key=m.provider_key AND c.external_id=m.stream_id\n" +
                    "               WHERE m.provider_key=? AND g.genre IS NOT NULL AND g.genre<>'' AND g.stop_ms>? AND g.start_ms>=? AND g.start_ms<=? AND m.rang=(SELECT MIN(m2.rang) FROM epg_lien m2 WHERE m2.provider_key=m.provider_key AND m2.stream_id=m.stream_id)$where\n" +
                    "               ORDER BY g.start_ms, c.source_order"
                ).trimIndent(),
            arrayOf(providerKey, nowMs.toString(), window.first.toString(), window.second.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Rows have already passed the SQL filters: not ended at nowMs, starting inside
                // the window, non-empty genre, lowest-rang link only. They arrive by start time,
                // then by catalogue order.
                val channelId = cursor.getString(0)
                // Hidden channels and categories are dropped here, before the genre flag is set,
                // so hidden rows never count as genre data.
                if (channelId in hiddenChannels || cursor.getString(8) in hiddenCategories) continue
                val tags = TvGenres.INSTANCE.classify(cursor.getString(5))
                // Set for any recognised genre, even one outside the requested set, so an empty
                // filtered result can still report that genre data exists.
                if (tags.isNotEmpty()) anyGenre = true
                // When a programme has several genres, the first one in Genre declaration order
                // that was also requested wins; with none in common, the row is skipped.
                val tag = Genre.entries.firstOrNull { it in tags && it in genres } ?: continue
                // Text is trimmed and the description is cut to 600 characters; the channel label
                // comes from NomChaine.affiche, given any user-chosen name and the catalogue name.
                entries += Entry(
                    channelId = channelId,
                    channelName = NomChaine.affiche(chosen[channelId], cursor.getString(6).orEmpty()),
                    logoUrl = cursor.getString(7),
                    title = cursor.getString(3).orEmpty().trim(),
                    description = cursor.getString(4).orEmpty().trim().take(600),
                    startMs = cursor.getLong(1),
                    stopMs = cursor.getLong(2),
                    genre = tag,
                )
            }
        }
        // Among duplicates the first row seen is kept, which, given the query order, is the
        // channel earliest in source order.
        val deduped = dedupe(entries)
        // Si aucune ligne lue n'a de genre reconnu, on vérifie directement
        // qu'au moins un programme de la soirée porte un genre.
        return Result(deduped, hasGenreData = anyGenre || hasGenreData(profile, nowMs))
    }

    /** Le guide en cache contient-il un programme avec genre dans la fenêtre du soir ? */
    fun hasGenreData(profile: ConnectionProfile, nowMs: Long = System.currentTimeMillis()): Boolean {
        val providerKey = catalogStore.providerKey(profile)
        val window = window(nowMs)
        // Unlike compute, this checks epg_brut alone and ignores links, hidden items and parental
        // rules; any exception is logged through Erreurs and read as false.
        return runCatching {
            EpgStore(appContext).apply { assurerSchema() }
            db.rawQuery(
                "SELECT 1 FROM epg_brut WHERE provider_key=? AND genre IS NOT NULL AND genre<>'' AND stop_ms>? AND start_ms>=? AND start_ms<=? LIMIT 1",
                arrayOf(providerKey, nowMs.toString(), window.first.toString(), window.second.toString()),
            ).use { it.moveToFirst() }
        }.getOrElse { Erreurs.noter("tonight", "tester le guide du soir", it); false }
    }

    /** La « soirée » : toujours du soir même avant 23 h. */
    internal fun window(nowMs: Long): Pair<Long, Long> = primeTime(nowMs)

    companion object {
        private fun normalize(text: String): String {
            // NFD splits accented letters so the mark class can strip the accents; the text is
            // then lowercased and runs of non-alphanumerics become single spaces, e.g. " Été :
            // Live! " becomes "ete live".
            val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
            return decomposed.replace(Regex("\\p{M}+"), "")
                .lowercase(Locale.ROOT)
                .replace(Regex("[^a-z0-9]+"), " ")
                .trim()
        }

        /**
         * Une seule entrée par titre normalisé et heure de début (la première
         * rencontrée), triées par début puis par titre.
         */
        internal fun dedupe(items: List<Entry>): List<Entry> =
            items.distinctBy { normalize(it.title) + "|" + it.startMs }
                .sortedWith(compareBy({ it.startMs }, { it.title }))

        /** Début et fin de la plage 20 h 30 – 22 h ; à partir de 23 h, celle du lendemain. */
        internal fun primeTime(nowMs: Long): Pair<Long, Long> {
            val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
            // Uses the device's default time zone. From 23:00 the window moves to the next day, so
            // at 23:15 it covers tomorrow 20:30–22:00, while at 22:30 it is still tonight's,
            // already past its end.
            if (cal.get(Calendar.HOUR_OF_DAY) >= 23) cal.add(Calendar.DAY_OF_YEAR, 1)
            fun at(hour: Int, minute: Int): Long {
                // Each bound is built from a clone, so setting fields for one bound leaves cal
                // unchanged for the other.
                val projected = cal.clone() as Calendar
                return projected.apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
            }

            // Both bounds are inclusive in the queries, which compare start_ms with >= and <=.
            return Pair(at(20, 30), at(22, 0))
        }
    }
}
