/*
 * Reads movie and series details from the app's local database, looked up by provider key and
 * external id, and returns them as immutable records. A movie lookup is a single-row query. A
 * series lookup first loads the series row, then walks its seasons in order. For each season it
 * runs a separate episode query and nests the results as SeriesRecord, SeasonRecord and
 * EpisodeRecord. Both lookups return null when the main row is missing.
 */
package com.quavolix.app.catalog

import android.content.Context
import android.database.Cursor
import com.quavolix.app.data.AppDatabase

class MediaDetailsStore(context: Context) {
    /**
     * Holding the application context means the store never keeps an Activity alive through the
     * database instance.
     */
    private val db = AppDatabase.getInstance(context.applicationContext)

    /**
     * Columns 0 to 9 of the movie query map to these fields in this order.
     */
    data class MovieRecord(
        val title: String,
        val year: String?,
        val genre: String?,
        val duration: String?,
        val rating: String?,
        val overview: String?,
        val imageUrl: String?,
        val director: String? = null,
        val country: String? = null,
        val releaseDate: String? = null
    )

    /**
     * seasonNumber comes from the enclosing season row, not from the episode row.
     */
    data class EpisodeRecord(
        val id: String,
        val seasonNumber: Int,
        val episodeNumber: Int,
        val title: String,
        val containerExtension: String?,
        val imageUrl: String?,
        val duration: String?,
        val overview: String?,
        val rating: String?
    )

    /**
     * A season with no matching episodes is still kept, with an empty episodes list.
     */
    data class SeasonRecord(
        val number: Int,
        val name: String,
        val episodes: List<EpisodeRecord>
    )

    data class SeriesRecord(
        val title: String,
        val year: String?,
        val genre: String?,
        val rating: String?,
        val overview: String?,
        val imageUrl: String?,
        val addedDate: String?,
        val updatedDate: String?,
        val seasons: List<SeasonRecord>
    )

    /**
     * Looks up one movie row by provider key and external id. The title is read with getString,
     * and every other column turns SQL NULL into null.
     */
    fun getMovieNormalized(
        providerKey: String,
        vodId: String,
        actorScopeHash: String? = null
    ): MovieRecord? {
        // If several rows match, LIMIT 1 without ORDER BY keeps whichever row the database returns
        // first.
        db.readableDatabase.rawQuery(
            """
            SELECT name,year,genre,duration,rating,overview,image_url,director,country,release_date
            FROM movies
            WHERE provider_key=?
              AND external_id=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(providerKey, vodId)
        ).use { c ->
            if (!c.moveToFirst()) return null
            // Column indexes follow the SELECT list, so reordering that list means renumbering
            // these reads.
            return MovieRecord(
                title = c.getString(0),
                year = c.nullableString(1),
                genre = c.nullableString(2),
                duration = c.nullableString(3),
                rating = c.nullableString(4),
                overview = c.nullableString(5),
                imageUrl = c.nullableString(6),
                director = c.nullableString(7),
                country = c.nullableString(8),
                releaseDate = c.nullableString(9)
            )
        }
    }

    /**
     * Builds the full series tree. With 2 season rows this runs 4 queries: the series row, the
     * season list, and one episode query for each season.
     */
    fun getSeriesNormalized(
        providerKey: String,
        seriesId: String,
        actorScopeHash: String? = null,
        fromWeb: Boolean = true
    ): SeriesRecord? {
        var title = ""
        var year: String? = null
        var genre: String? = null
        var rating: String? = null
        var overview: String? = null
        var imageUrl: String? = null
        var added: String? = null
        var updatedAt: String? = null
        // The found flag lets the method return null without running the season queries when no
        // series row exists.
        var found = false
        db.readableDatabase.rawQuery(
            """
            SELECT name,year,genre,rating,overview,image_url,added,last_modified
            FROM series
            WHERE provider_key=?
              AND external_id=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(providerKey, seriesId)
        ).use { c ->
            if (c.moveToFirst()) {
                found = true
                title = c.getString(0)
                year = c.nullableString(1)
                genre = c.nullableString(2)
                rating = c.nullableString(3)
                overview = c.nullableString(4)
                imageUrl = c.nullableString(5)
                added = c.nullableString(6)
                updatedAt = c.nullableString(7)
            }
        }
        if (!found) return null

        // A series with no season rows still comes back, with an empty seasons list.
        val seasons = mutableListOf<SeasonRecord>()
        db.readableDatabase.rawQuery(
            """
            SELECT season_number,name
            FROM seasons
            WHERE provider_key=?
              AND series_id=?
            ORDER BY season_number
            """.trimIndent(),
            arrayOf(providerKey, seriesId)
        ).use { c ->
            while (c.moveToNext()) {
                val number = c.getInt(0)
                val episodes = mutableListOf<EpisodeRecord>()
                // This episode query runs while the season cursor is still open, once for each
                // season row.
                db.readableDatabase.rawQuery(
                    """
                    SELECT episode_id,episode_number,title,container_extension,image_url,duration,overview,rating
                    FROM episodes
                    WHERE provider_key=?
                      AND series_id=?
                      AND season_number=?
                    ORDER BY episode_number,title
                    """.trimIndent(),
                    arrayOf(providerKey, seriesId, number.toString())
                ).use { e ->
                    while (e.moveToNext()) {
                        episodes += EpisodeRecord(
                            id = e.getString(0),
                            seasonNumber = number,
                            episodeNumber = e.getInt(1),
                            title = e.getString(2),
                            containerExtension = e.nullableString(3),
                            imageUrl = e.nullableString(4),
                            duration = e.nullableString(5),
                            overview = e.nullableString(6),
                            rating = e.nullableString(7)
                        )
                    }
                }
                // The season name is read after the episode query, from the same season-cursor
                // row.
                seasons += SeasonRecord(number, c.getString(1), episodes)
            }
        }

        return SeriesRecord(title, year, genre, rating, overview, imageUrl, added, updatedAt, seasons)
    }

    /**
     * Checking isNull before reading tells SQL NULL apart from a stored value for the optional
     * columns.
     */
    private fun Cursor.nullableString(index: Int): String? {
        return if (isNull(index)) null else getString(index)
    }
}
