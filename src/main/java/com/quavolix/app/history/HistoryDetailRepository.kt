/*
 * Builds the detail card for a history entry, preferring current catalog data and normalized
 * metadata for the provider and falling back, field by field, to the values saved in the history
 * entry. detail picks a provider key and dispatches on Kind to a TV, movie or series builder. The
 * movie and series builders read the saved playback position from resumeStore and turn it into a
 * percentage with parseDurationMillis and progress. oublierPosition uses the same stores to clear
 * saved positions. resumeStore and episodesTmdb are created once per instance and shared by every
 * call.
 */
package com.quavolix.app.history

import android.database.sqlite.SQLiteDatabase
import android.content.Context

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.catalog.MediaDetailsStore
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.i18n.Tr
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.series.EpisodesTmdbStore
import com.quavolix.app.series.ReglesEpisodesTmdb
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.MediaTitles

/**
 * When providerKey is null there is no resumeStore, so movie and series details carry no progress
 * and oublierPosition does nothing; detail can still use the entry's own provider key for
 * metadata.
 */
class HistoryDetailRepository(
    context: Context,
    private val catalogStore: CatalogStore,
    private val detailsStore: MediaDetailsStore,
    private val providerKey: String?
) {
    enum class Kind { TV, MOVIE, SERIES }

    data class Detail(
        val kind: Kind,
        val title: String,
        val imageUrl: String?,
        val meta: String,
        val overview: String?,
        val progressPercent: Int?,
        val resumeLabel: String,
        val progressLabel: String?
    )

    private val resumeStore = providerKey?.let { ResumeStore(context, it) }
    /**
     * The store receives a lambda rather than a database, so AppDatabase is only reached through
     * the application context when the store invokes it.
     */
    private val episodesTmdb = EpisodesTmdbStore { getInstance(context) }

    fun detail(kind: Kind, entry: HistoryStore.Entry): Detail {
        // The constructor's key wins over the key stored with the entry; a null or blank result
        // allows no catalog lookup, so only the entry's saved title, image and label are used.
        val key = providerKey ?: entry.providerKey
        if (key.isNullOrBlank()) return fallback(kind, entry)
        return when (kind) {
            Kind.TV -> tvDetail(key, entry)
            Kind.MOVIE -> movieDetail(key, entry)
            Kind.SERIES -> seriesDetail(key, entry)
        }
    }

    /**
     * Both resumeStore and the constructor key are required; a key stored on the entry is not
     * enough, so nothing is forgotten when providerKey is null.
     */
    fun oublierPosition(kind: Kind, entry: HistoryStore.Entry) {
        val store = resumeStore ?: return
        val key = providerKey ?: return
        // TV entries also use the SERIES parent genre for the lastChild lookup.
        val genreParent = if (kind == Kind.MOVIE) "MOVIE" else "SERIES"
        // For series, every episode id of the normalized series is collected; a missing catalog
        // item or missing details gives an empty list.
        val episodeIds = if (kind == Kind.SERIES) {
            catalogStore.itemByExternalId(key, CatalogKind.SERIES, entry.id)
                ?.let { detailsStore.getSeriesNormalized(key, entry.id, it.lastModified) }
                ?.seasons
                ?.flatMap { season -> season.episodes.map { it.id } }
                .orEmpty()
        } else {
            emptyList()
        }
        // Each position returned by PositionsAOublier is cleared under its own genre and id.
        PositionsAOublier.pour(
            kind,
            entry.id,
            entry.episodeId,
            store.lastChild(genreParent, entry.id),
            episodeIds
        ).forEach { store.forgetPosition(it.genre, it.id) }
    }

    private fun fallback(kind: Kind, entry: HistoryStore.Entry): Detail {
        return Detail(
            kind = kind,
            title = entry.title,
            imageUrl = entry.imageUrl,
            meta = when (kind) {
                Kind.TV -> Tr.t("TV • Chaîne")
                Kind.MOVIE -> Tr.t("Film")
                Kind.SERIES -> Tr.t("Série")
            },
            overview = when (kind) {
                Kind.TV -> Tr.t("Dernière chaîne regardée.")
                Kind.MOVIE -> Tr.t("Film récemment visionné.")
                Kind.SERIES -> Tr.t("Série récemment visionnée.")
            },
            progressPercent = null,
            resumeLabel = Tr.t(if (kind == Kind.TV) "▶  Regarder" else "▶  Lire"),
            progressLabel = LigneEpisode.depuisLibelle(entry.episodeLabel, entry.title)
        )
    }

    private fun tvDetail(key: String, entry: HistoryStore.Entry): Detail {
        val item = catalogStore.itemByExternalId(key, CatalogKind.LIVE, entry.id)
        return Detail(
            kind = Kind.TV,
            title = item?.let(NomChaine::afficheBrut)?.takeIf { it.isNotBlank() }
                ?: entry.title,
            imageUrl = item?.imageUrl?.takeIf { it.isNotBlank() } ?: entry.imageUrl,
            meta = Tr.t("TV • Chaîne"),
            overview = Tr.t("Dernière chaîne regardée."),
            progressPercent = null,
            resumeLabel = Tr.t("▶  Regarder"),
            progressLabel = null
        )
    }

    private fun movieDetail(key: String, entry: HistoryStore.Entry): Detail {
        val item = catalogStore.itemByExternalId(key, CatalogKind.MOVIE, entry.id)
        val movie = item?.let { detailsStore.getMovieNormalized(key, entry.id, it.lastModified) }
        // The last child recorded for the movie is preferred as the position id, else the movie's
        // own id; a position of 0 means nothing is saved.
        val resumeChildId = resumeStore?.lastChild("MOVIE", entry.id) ?: entry.id
        val position = resumeStore?.position("MOVIE", resumeChildId) ?: 0L
        val progress = progress(position, parseDurationMillis(movie?.duration))
        val meta = listOfNotNull(
            Tr.t("Film"),
            movie?.year?.takeIf { it.isNotBlank() } ?: item?.year?.takeIf { it.isNotBlank() },
            movie?.genre?.takeIf { it.isNotBlank() },
            movie?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" }
        ).joinToString("  •  ")

        return Detail(
            kind = Kind.MOVIE,
            title = movie?.title?.takeIf { it.isNotBlank() } ?: entry.title,
            imageUrl = movie?.imageUrl?.takeIf { it.isNotBlank() }
                ?: item?.imageUrl?.takeIf { it.isNotBlank() }
                ?: entry.imageUrl,
            meta = meta,
            overview = movie?.overview?.takeIf { it.isNotBlank() } ?: Tr.t("Film récemment visionné."),
            progressPercent = progress,
            resumeLabel = Tr.t(if (position > 0L) "▶  Reprendre" else "▶  Lire"),
            progressLabel = buildProgressLabel(movie?.duration, progress)
        )
    }

    private fun seriesDetail(key: String, entry: HistoryStore.Entry): Detail {
        val item = catalogStore.itemByExternalId(key, CatalogKind.SERIES, entry.id)
        val series = item?.let { detailsStore.getSeriesNormalized(key, entry.id, it.lastModified) }
        // Only an episode id saved on the entry selects an episode; if that id is absent from the
        // normalized seasons, there is no duration and progress is null.
        val selectedEpisode = entry.episodeId?.let { episodeId ->
            series?.seasons?.flatMap { it.episodes }?.firstOrNull { it.id == episodeId }
        }
        // The saved episode id comes first, else the series' last child; positions are always read
        // under the EPISODE genre.
        val resumeEntityId = entry.episodeId ?: resumeStore?.lastChild("SERIES", entry.id)
        val position = resumeEntityId?.let { id -> resumeStore?.position("EPISODE", id) } ?: 0L
        val progress = progress(position, parseDurationMillis(selectedEpisode?.duration))
        // Zero seasons is treated as unknown and left out of meta.
        val seasonCount = series?.seasons?.size?.takeIf { it > 0 }
        val meta = listOfNotNull(
            Tr.t("Série"),
            series?.year?.takeIf { it.isNotBlank() } ?: item?.year?.takeIf { it.isNotBlank() },
            seasonCount?.let {
                if (it > 1) Tr.f("%1\$d saisons", it) else Tr.f("%1\$d saison", it)
            },
            series?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" }
        ).joinToString("  •  ")

        // The TMDB episode matched for the selected season and number supplies a fallback title
        // and summary.
        val tmdbEpisode = selectedEpisode?.let {
            ReglesEpisodesTmdb.correspondance(
                episodesTmdb.episodes(key, entry.id, it.seasonNumber),
                it.seasonNumber,
                it.episodeNumber
            )
        }
        val label = selectedEpisode?.let {
            LigneEpisode.ligne(
                it.seasonNumber,
                it.episodeNumber,
                MediaTitles.episodeTitle(it.title, series?.title, tmdbEpisode?.titre)
            )
        } ?: LigneEpisode.depuisLibelle(entry.episodeLabel, entry.title)

        return Detail(
            kind = Kind.SERIES,
            title = series?.title?.takeIf { it.isNotBlank() } ?: entry.title,
            imageUrl = series?.imageUrl?.takeIf { it.isNotBlank() }
                ?: item?.imageUrl?.takeIf { it.isNotBlank() }
                ?: entry.imageUrl,
            meta = meta,
            overview = series?.overview?.takeIf { it.isNotBlank() }
                ?: ReglesEpisodesTmdb.resume(selectedEpisode?.overview, tmdbEpisode?.resume)
                ?: Tr.t("Série récemment visionnée."),
            progressPercent = progress,
            resumeLabel = Tr.t(if (position > 0L) "▶  Reprendre" else "▶  Lire"),
            progressLabel = listOfNotNull(
                label,
                selectedEpisode?.duration?.takeIf { it.isNotBlank() },
                progress?.let { "$it%" }
            ).joinToString(" · ").takeIf { it.isNotBlank() }
        )
    }

    /**
     * Works like the series progress line without the episode label: "1:45:00" and 37 give
     * "1:45:00 · 37%", and with neither part the result is null.
     */
    private fun buildProgressLabel(duration: String?, progress: Int?): String? {
        val parts = listOfNotNull(duration?.takeIf { it.isNotBlank() }, progress?.let { "$it%" })
        return parts.joinToString(" · ").takeIf { it.isNotBlank() }
    }

    // Accepts plain numbers (values above 10000 are taken as milliseconds, others as seconds)
    // or "mm:ss" / "hh:mm:ss".
    private fun parseDurationMillis(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        // Example: "90" gives 90 000 ms, while "12000" is kept as 12 000 ms.
        val digitsOnly = value.all { it.isDigit() }
        if (digitsOnly) {
            val seconds = value.toLongOrNull() ?: return null
            return if (seconds > 10_000L) seconds else seconds * 1_000L
        }
        // Non-numeric pieces are dropped before counting, so "1:30:00" gives 5 400 000 ms and
        // "1:xx:30" is read as two parts, 90 000 ms.
        val parts = value.split(':').mapNotNull { it.trim().toLongOrNull() }
        return when (parts.size) {
            2 -> ((parts[0] * 60L) + parts[1]) * 1_000L
            3 -> ((parts[0] * 3_600L) + (parts[1] * 60L) + parts[2]) * 1_000L
            else -> null
        }
    }

    private fun progress(position: Long, durationMs: Long?): Int? {
        // No saved position or a missing, zero or unparseable duration gives null.
        if (position <= 0L || durationMs == null || durationMs <= 0L) return null
        // The result is clamped to 1..99: 30 000 ms of 60 000 gives 50, 100 ms of an hour rounds
        // to 0 and becomes 1, and a position past the end becomes 99.
        return ((position * 100L) / durationMs).toInt().coerceIn(1, 99)
    }

    companion object {
        /** La base en lecture, atteinte par le contexte de l'application quand le magasin la demande. */
        @JvmStatic
        fun getInstance(context: Context): SQLiteDatabase =
            AppDatabase.getInstance(context.applicationContext).readableDatabase
    }
}
