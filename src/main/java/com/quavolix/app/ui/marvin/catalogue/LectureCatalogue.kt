/*
 * Reads catalogue rows for a single provider key from the app database and turns them into small
 * value objects for the Marvin screens. Every query filters on provider_key with the fournisseur
 * given at construction. Batch lookups split ids into groups of 400, so each query binds at most
 * 401 arguments. Category names from categoriesSeries feed version, which ranks a series by the
 * quality and language that FilmVersionRules reads from its name and category. versionsSerie
 * builds on both. Each method opens and closes its own cursor, so the only thing kept between
 * calls is the database handle.
 */
package com.quavolix.app.ui.marvin.catalogue

import android.content.Context
import android.database.Cursor
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.film.FilmRepository.Companion.longestWord
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.metadata.TitresRepares

/** Lectures SQL du catalogue pour la zone Marvin. */
class LectureCatalogue(
    context: Context,
    private val fournisseur: String,
) {

    /**
     * The application context is kept rather than the caller's context, and it is also what
     * TitresRepares.INSTANCE.nom receives.
     */
    private val appContext = context.applicationContext
    private val db = AppDatabase.getInstance(appContext)

    /** Valeur brute de la colonne, ou null si elle est vide en base. */
    private fun texte(c: Cursor, i: Int): String? {
        // Only SQL NULL yields null here, so an empty text column comes back as "" and is not
        // trimmed or filtered like the other overload does.
        if (c.isNull(i)) return null
        return c.getString(i)
    }

    /**
     * Builds the IN placeholder list, e.g. 3 gives "?,?,?"; chunked never yields an empty group,
     * so this is never called with 0.
     */
    private fun marques(nombre: Int): String = List(nombre) { "?" }.joinToString(",")

    /**
     * Trims the value and maps blank text or the literal word null in any case to null, e.g. "
     * NULL " gives null and " Drame " gives "Drame".
     */
    private fun texte(valeur: String?): String? =
        valeur?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    fun categoriesSeries(): Map<String, String> {
        val categories = HashMap<String, String>()
        // Maps category external id to name; a null name is stored as "", and a repeated id keeps
        // the last row read.
        db.readableDatabase.rawQuery(
            "SELECT external_id,name FROM series_categories WHERE provider_key=?",
            arrayOf(fournisseur),
        ).use { c ->
            while (c.moveToNext()) categories[c.getString(0)] = c.getString(1) ?: ""
        }
        return categories
    }

    /**
     * Returns genre, duration and overview per movie id; ids with no row for this provider are
     * simply absent from the map.
     */
    fun infosFilms(ids: Collection<String>): Map<String, Infos> {
        if (ids.isEmpty()) return emptyMap()
        val resultat = HashMap<String, Infos>()
        // The provider key takes the first bound slot, followed by the group's ids in order,
        // matching the placeholders in the SQL.
        for (paquet in ids.chunked(400)) {
            db.readableDatabase.rawQuery(
                "SELECT external_id,genre,duration,overview FROM movies " +
                    "WHERE provider_key=? AND external_id IN (${marques(paquet.size)})",
                (listOf(fournisseur) + paquet).toTypedArray(),
            ).use { c ->
                while (c.moveToNext()) {
                    resultat[c.getString(0)] =
                        Infos(texte(c.getString(1)), texte(c.getString(2)), 0, texte(c.getString(3)))
                }
            }
        }
        return resultat
    }

    fun infosSeries(ids: Collection<String>): Map<String, Infos> {
        if (ids.isEmpty()) return emptyMap()
        val resultat = HashMap<String, Infos>()
        for (paquet in ids.chunked(400)) {
            // The correlated subquery counts season rows with the same provider and series id,
            // giving the saisons value; a series without seasons gets 0.
            db.readableDatabase.rawQuery(
                "SELECT s.external_id,s.genre," +
                    "(SELECT COUNT(*) FROM seasons x WHERE x.provider_key=s.provider_key AND x.series_id=s.external_id)," +
                    "s.overview " +
                    "FROM series s WHERE s.provider_key=? AND s.external_id IN (${marques(paquet.size)})",
                (listOf(fournisseur) + paquet).toTypedArray(),
            ).use { c ->
                while (c.moveToNext()) resultat[c.getString(0)] =
                    Infos(texte(c.getString(1)), null, c.getInt(2), texte(c.getString(3)))
            }
        }
        return resultat
    }

    fun ordreEpisodes(idSerie: String): List<EpisodeCourt> {
        val resultat = ArrayList<EpisodeCourt>()
        // Episodes come back sorted by season, then episode number, with title breaking ties when
        // two rows share both numbers.
        db.readableDatabase.rawQuery(
            "SELECT episode_id,season_number,episode_number FROM episodes " +
                "WHERE provider_key=? AND series_id=? " +
                "ORDER BY season_number,episode_number,title",
            arrayOf(fournisseur, idSerie),
        ).use { c ->
            while (c.moveToNext()) {
                resultat += EpisodeCourt(c.getString(0), c.getInt(1), c.getInt(2))
            }
        }
        return resultat
    }

    fun resume(film: Boolean, id: String): String? {
        // The table name is interpolated, but only from these two fixed literals, never from
        // caller input.
        val table = if (film) "movies" else "series"
        db.readableDatabase.rawQuery(
            "SELECT overview FROM $table WHERE provider_key=? AND external_id=? LIMIT 1",
            arrayOf(fournisseur, id),
        ).use { c ->
            if (!c.moveToFirst()) return null
            // Null when no row matches or when the overview is blank or the text null.
            return texte(c.getString(0))
        }
    }

    fun version(item: CatalogItem, categories: Map<String, String>): VersionSerie {
        // An item without a category id, or with one missing from the map, passes a null category
        // to the rules.
        val categorie = item.categoryExternalId?.let(categories::get)
        return VersionSerie(
            item = item,
            rang = FilmVersionRules.quality(item.name, categorie).rank,
            langue = FilmVersionRules.language(item.name, categorie),
        )
    }

    /**
     * Autres séries du même nom normalisé : la série donnée d'abord,
     * puis ses autres versions par rang décroissant.
     */
    fun versionsSerie(item: CatalogItem): List<VersionSerie> {
        // Categories are read once here and reused for the given item and every candidate.
        val categories = categoriesSeries()
        val cle = FilmVersionRules.groupKey(item.name, item.year, item.externalId)
        val mot = FilmVersionRules.displayTitle(item.name).longestWord()
        val autres = ArrayList<CatalogItem>()
        // The search runs only when the display title has a longest word and the group key does
        // not start with "id:"; otherwise the result holds just the given series.
        if (mot != null && !cle.startsWith("id:")) {
            // LIKE on the longest word only narrows the candidates, capped at 300 rows; sameFilm
            // on the group keys then decides the match.
            db.readableDatabase.rawQuery(
                "SELECT external_id,category_external_id,name,image_url,year,rating,added,last_modified " +
                    "FROM series WHERE provider_key=? AND name LIKE ? LIMIT 300",
                arrayOf(fournisseur, "%$mot%"),
            ).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    // The given series is skipped so it appears once, at the head of the list.
                    if (id == item.externalId) continue
                    // The repaired name is used both for grouping and for the built item, so the
                    // comparison and the display agree.
                    val nom = TitresRepares.INSTANCE.nom(appContext, fournisseur, "SERIES", id, c.getString(2))
                    if (FilmVersionRules.sameFilm(
                            FilmVersionRules.groupKey(nom, texte(c, 4), id),
                            cle,
                        )
                    ) {
                        // Columns map as 1 category, 3 image, 4 year, 5 rating, 6 added, 7
                        // last_modified; the three nulls fill fields this query does not read.
                        autres += CatalogItem(
                            CatalogKind.SERIES, id, texte(c, 1), nom, texte(c, 3),
                            null, null, null,
                            texte(c, 4), texte(c, 5),
                            texte(c, 6), texte(c, 7),
                        )
                    }
                }
            }
        }
        // The given series stays first whatever its rank; sortedByDescending is stable, so other
        // versions with equal rank keep their query order.
        return listOf(version(item, categories)) +
            autres.map { version(it, categories) }.sortedByDescending(VersionSerie::rang)
    }

    /**
     * duree is always null for series and saisons always 0 for movies, as set by infosSeries and
     * infosFilms.
     */
    data class Infos(val genre: String?, val duree: String?, val saisons: Int, val resume: String?)
    data class EpisodeCourt(val id: String, val saison: Int, val episode: Int)

    data class VersionSerie(
        val item: CatalogItem,
        val rang: Int,
        val langue: String?,
    )
}
