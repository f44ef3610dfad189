/*
 * Finds titles in the local catalogue that TMDB lists as similar to a film group or a series, and
 * passes them to RegleTitresSimilaires.retrouver for the final choice. Control runs from
 * listeTmdb, which resolves the source's TMDB id and fetches its similar titles, to candidats,
 * which matches those titles against the local tables by stored TMDB id or by name, then to
 * candidat, which builds each rule input. films and series differ only in how a candidate's key
 * and raw value are formed. Any empty step returns null, meaning nothing is shown.
 */
package com.quavolix.app.similaires

import android.content.Context
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TitleCleaner
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.opensubtitles.SubtitleRequest
import com.quavolix.app.organisation.Dictionnaire
import com.quavolix.app.organisation.Texte
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.series.SeriesRepository
import java.util.HashMap
import kotlin.Pair
/**
 * Les titres similaires — le câblage.
 *
 * Il RÉCUPÈRE les faits, puis [RegleTitresSimilaires] décide. Il tient toute
 * l'E/S : les « Titres similaires » de TMDB ([ExtrasFiche]), les résolutions ID-TMDB
 * ([SubtitleRequest]) et la lecture du catalogue local. `null` = ne rien montrer.
 */
object TitresSimilaires {

    /**
     * Builds one rule input for a catalogue item; catalogueAdulte is false when the item has no
     * category, the category is missing from the map, or Dictionnaire.adulte rejects its
     * normalized name.
     */
    private fun <T> candidat(
        context: Context,
        profileId: String,
        lectureKind: String,
        item: CatalogItem,
        tmdbId: Long?,
        cle: String,
        categories: Map<String, String>,
        brut: T,
    ): RegleTitresSimilaires.Candidat<T> {
        val titre = TitleCleaner.clean(item.name, item.year).title
        // When the item carries no year, the year TitleCleaner extracts from the name is used;
        // with neither, annee ends up null.
        val year = item.year ?: TitleCleaner.clean(item.name).year

        return RegleTitresSimilaires.Candidat(
            element = brut,
            groupe = cle,
            tmdbId = tmdbId,
            titre = titre,
            // Seuls les quatre premiers caractères portent l'année.
            annee = year?.take(4)?.toIntOrNull(),
            protege = ParentalLock.isItemProtected(
                context, profileId, lectureKind, item.externalId,
            ),
            adulte = item.categoryExternalId
                ?.let { categories[it] }
                ?.let { Dictionnaire.INSTANCE.adulte(Texte.INSTANCE.norm(it)) }
                ?: false,
        )
    }

    /**
     * Les items du catalogue de ce profil (sur ce kind) rattachés à l'un de ces titres :
     * par leur ID-TMDB déjà connu, ou par `name LIKE` sur le titre ou le titre original.
     * En cas d'erreur, elle est notée et la liste est vide.
     */
    private fun candidats(
        context: Context,
        profileId: String,
        lectureKind: String,
        tableCatalogue: String,
        titresSimilaires: List<TmdbClient.TitreTmdb>,
    ): List<Pair<CatalogItem, Long?>> = runCatching {
        val db = AppDatabase.getInstance(context.applicationContext).readableDatabase
        val tmdbParId = HashMap<String, Long>()
        // TMDB ids are joined straight into the IN list, 200 per query, so each statement stays
        // bounded; the map keeps media_id to tmdb_id, and a media_id read twice keeps the last
        // tmdb_id.
        for (chunk in titresSimilaires.map { it.id }.chunked(200)) {
            db.rawQuery(
                "SELECT media_id, tmdb_id FROM media_metadata_flags WHERE provider_key=? " +
                    "AND media_kind=? AND tmdb_id IN (${chunk.joinToString(",")})",
                arrayOf(profileId, lectureKind),
            ).use { c -> while (c.moveToNext()) tmdbParId[c.getString(0)] = c.getLong(1) }
        }
        // Items already matched by TMDB id seed the set, so a name search that finds them again
        // adds no duplicate.
        val ids = tmdbParId.keys.toMutableSet()
        // Both the displayed and original titles are searched, deduplicated, so a title identical
        // in both is queried once.
        val titresRequetes = titresSimilaires.flatMap { listOfNotNull(it.titre, it.titreOriginal) }.distinct()
        for (titre in titresRequetes) {
            // Removing % and _ keeps titles from adding LIKE wildcards: "100%" becomes "100" and
            // is matched as "%100%".
            val motif = titre.replace("%", "").replace("_", "")
            db.rawQuery(
                "SELECT external_id FROM $tableCatalogue WHERE provider_key=? AND name LIKE ? LIMIT 20",
                arrayOf(profileId, "%$motif%"),
            ).use { c -> while (c.moveToNext()) ids.add(c.getString(0)) }
        }
        val resultats = ArrayList<Pair<CatalogItem, Long?>>()
        // Rows are loaded 400 external ids at a time with bound parameters; ids found in the
        // metadata but absent from this table for the profile produce no row.
        for (chunk in ids.chunked(400)) {
            db.rawQuery(
                "SELECT external_id, category_external_id, name, image_url, year " +
                    "FROM $tableCatalogue WHERE provider_key=? AND external_id IN " +
                    "(${chunk.joinToString(",") { "?" }})",
                arrayOf(profileId) + chunk.toTypedArray(),
            ).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    // Each row pairs the rebuilt item with its TMDB id from the metadata map, null
                    // when the item was found only by name; only the first line of image_url is
                    // kept.
                    resultats.add(
                        Pair(
                            CatalogItem(
                                if (lectureKind == "MOVIE") CatalogKind.MOVIE else CatalogKind.SERIES,
                                id,
                                c.getString(1),
                                c.getString(2),
                                c.getString(3)?.substringBefore('\n'),
                                null, null, null, c.getString(4), null, null, null,
                            ),
                            tmdbParId[id],
                        )
                    )
                }
            }
        }
        // Any exception in the queries is logged through Erreurs.noter and yields an empty list,
        // which the callers turn into null.
        resultats
    }.onFailure { e ->
        Erreurs.noter("similaires", "chercher les titres similaires", e)
    }.getOrDefault(emptyList())

    /**
     * Les films similaires d'un [group], regroupés par [FilmRepository.groupFilms].
     *
     * `null` = pas de proposition (pas d'ID-TMDB, pas de « Titres similaires », personne
     * n'est dans le catalogue…).
     */
    fun films(
        context: Context,
        profile: ConnectionProfile,
        repository: FilmRepository,
        group: FilmRepository.FilmGroup,
    ): List<FilmRepository.FilmGroup>? {
        val profileId = repository.providerKey(profile)
        val lectureKind = "MOVIE"

        // Every version's external id is passed, so the TMDB id can be resolved from whichever
        // version has one.
        val similaires = listeTmdb(
            context, profileId, lectureKind, TmdbClient.Kind.MOVIE,
            group.versions.map { it.item.externalId },
        ) ?: return null

        val candidatsCatalogue = candidats(context, profileId, lectureKind, "movies", similaires)
        if (candidatsCatalogue.isEmpty()) return null

        // Le brut de chaque candidat est le groupe de films qui le contient.
        val groupesCandidats = repository.groupFilms(candidatsCatalogue.map { it.first }, profile)
        // externalId → son groupe.
        val groupeParId = groupesCandidats
            .flatMap { g -> g.versions.map { v -> v.item.externalId to g } }
            .toMap()

        // A failure reading categories falls back to an empty map, which makes every adult flag
        // false instead of aborting.
        val categories = runCatching {
            repository.categories(profile).associate { it.externalId to it.name }
        }.getOrDefault(emptyMap())

        // Items that landed in no group are dropped; the group's key becomes the candidate key, so
        // several versions of one film share it.
        val mesCandidats = candidatsCatalogue.mapNotNull { p ->
            val brut = groupeParId[p.first.externalId] ?: return@mapNotNull null
            candidat(
                context, profileId, lectureKind, p.first, p.second, brut.key, categories, brut,
            )
        }

        // The source group's key and the current lock state go to the rule along with the TMDB
        // list and the candidates.
        return RegleTitresSimilaires.retrouver(
            titres = similaires,
            candidats = mesCandidats,
            origine = group.key,
            controleAlampe = verrouille(context),
        )
    }

    /**
     * Les séries similaires d'une série. La clé de groupe est le titre nettoyé puis
     * normalisé ([groupeSerie]).
     */
    fun series(
        context: Context,
        profile: ConnectionProfile,
        repository: SeriesRepository,
        item: CatalogItem,
    ): List<CatalogItem>? {
        val profileId = repository.providerKey(profile)
        val lectureKind = "SERIES"

        val similaires = listeTmdb(
            context, profileId, lectureKind, TmdbClient.Kind.TV, listOf(item.externalId),
        ) ?: return null

        val candidatsCatalogue = candidats(context, profileId, lectureKind, "series", similaires)
        if (candidatsCatalogue.isEmpty()) return null

        val categories = runCatching {
            repository.categories(profile).associate { it.externalId to it.name }
        }.getOrDefault(emptyMap())

        // Each catalogue row is its own raw value, keyed by groupeSerie, so rows whose cleaned and
        // normalized titles match share a key.
        val mesCandidats = candidatsCatalogue.map { p ->
            val brut = p.first
            candidat(
                context, profileId, lectureKind, brut, p.second, groupeSerie(brut), categories, brut,
            )
        }

        // The source key is computed the same way as the candidate keys, so the two can be
        // compared.
        return RegleTitresSimilaires.retrouver(
            titres = similaires,
            candidats = mesCandidats,
            origine = groupeSerie(item),
            controleAlampe = verrouille(context),
        )
    }

    private fun groupeSerie(item: CatalogItem): String =
        TitleCleaner.normalize(TitleCleaner.clean(item.name, item.year).title)

    private fun listeTmdb(
        context: Context,
        profileId: String,
        lectureKind: String,
        kind: TmdbClient.Kind,
        externalIds: List<String>,
    ): List<TmdbClient.TitreTmdb>? {
        // null : pas d'ID-TMDB, pas d'extras ou aucun titre similaire.
        val tmdb = SubtitleRequest.tmdbIdOf(context, profileId, lectureKind, externalIds) ?: return null
        // An empty similar list is turned into null like a missing one, so callers stop before
        // querying the catalogue.
        return ExtrasFiche.INSTANCE.`extras$app`(context, kind, tmdb)?.similaires
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Locking counts as active only when a protection exists and the lock is not currently
     * unlocked.
     */
    private fun verrouille(context: Context) =
        ParentalLock.hasProtection(context) && !ParentalLock.isUnlocked()
}
