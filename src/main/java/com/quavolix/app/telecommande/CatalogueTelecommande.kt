/*
 * Serves the film and series catalogue to the remote control as pages of poster cards. It keeps
 * one Etat per kind, so each side remembers its category, language filter and loaded cards.
 * catalogue builds the current view and, when the provider, category or language changed, clears
 * the cards and reads a first page. rayon and langue only record a choice, which the next
 * catalogue call turns into a fresh start, and plus appends the following page. All public entry
 * points share the instance lock, and repository failures are logged and treated as empty lists.
 */
package com.quavolix.app.telecommande

import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.VersionChoice
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.telecommande.PontTelecommande.Carte
import com.quavolix.app.telecommande.PontTelecommande.Catalogue
import com.quavolix.app.telecommande.PontTelecommande.Rayon
import com.quavolix.app.telecommande.PontTelecommande.Resultat
import com.quavolix.app.titres.TitreAffiche

/**
 * Le catalogue vu par la télécommande, lu par les dépôts de films et de séries.
 * Une page est lue à la première demande et complétée à chaque demande de
 * suite ; changer de rayon ou de langue repart de zéro.
 */
internal class CatalogueTelecommande(private val activity: MainActivity) {

    /**
     * Created on first use, so building this object touches no repository.
     */
    private val films by lazy { FilmRepository(activity) }
    private val series by lazy { SeriesRepository(activity) }

    /**
     * Kept apart so that moving between films and series keeps the other side's position and
     * loaded cards.
     */
    private val etatFilms = Etat()
    private val etatSeries = Etat()

    /**
     * Les rayons — « Tous les films » (ou « Toutes les séries ») d'abord,
     * puis ceux du fournisseur, tous en majuscules.
     */
    private fun rayons(kind: String, profile: ConnectionProfile): List<CatalogCategory> {
        // The leading entry has an empty external id and always sits at index 0, so the returned
        // list is never empty.
        val premier = CatalogCategory(
            "",
            Tr.t(if (kind == "films") "Tous les films" else "Toutes les séries").uppercase(Tr.locale())
        )
        val reels = runCatching {
            if (kind == "films") films.categories(profile) else series.categories(profile)
        }.onFailure { Erreurs.noter("telecommande", "lire les rayons", it) }.getOrDefault(emptyList())
        return listOf(premier) + reels.map { it.copy(name = it.name.uppercase(Tr.locale())) }
    }

    private fun langues(profile: ConnectionProfile): List<FilmRepository.LanguageCount> = runCatching {
        films.languages(profile)
    }.onFailure { Erreurs.noter("telecommande", "lire les langues", it) }.getOrDefault(emptyList())

    /** Vrai si la liste est protégée par le contrôle parental et que le verrou n'est pas levé. */
    private fun protege(kind: String, providerKey: String, category: CatalogCategory): Boolean =
        !ParentalLock.isUnlocked() && ParentalLock.isListProtected(
            activity, providerKey, if (kind == "films") "MOVIE" else "SERIES", category.externalId
        )

    @Synchronized
    fun catalogue(kind: String): Catalogue? {
        val profile = activity.activeProfile ?: return null
        val providerKey = FilmRepository.providerKeyOf(profile)
        val etat = etat(kind)
        val rayons = rayons(kind, profile)
        val languages = if (kind == "films") langues(profile) else emptyList()
        // Stored indexes are clamped because the provider's lists can shrink between calls;
        // language may equal size, since 0 means all languages and n means languages[n-1].
        etat.rayon = etat.rayon.coerceIn(0, rayons.lastIndex)
        etat.langue = etat.langue.coerceIn(0, languages.size)

        val rayon = rayons.getOrNull(etat.rayon)
        // The key ties the loaded cards to provider, category id and language; for example, going
        // from language 0 to 2 changes the key, so old cards are dropped and reading restarts at
        // offset 0.
        val cle = "$providerKey|${rayon?.externalId}|${etat.langue}"
        if (cle != etat.cle) {
            etat.cle = cle
            etat.cartes.clear()
            etat.lus = 0
            etat.encore = true
            page(kind, etat, profile, rayons, languages)
        }

        val rayonHtml = rayons.map { Rayon(it.name, protege(kind, providerKey, it)) }
        // A copy is returned so the caller's list does not change when a later page appends to
        // etat.cartes.
        val cartes = etat.cartes.toList()
        val position = etat.rayon
        val encore = etat.encore
        // les langues, filtre propre aux films — « Toutes les langues » d'abord,
        // qui enlève le filtre
        val languesHtml = if (kind == "films")
            listOf(Tr.t("Toutes les langues")) + languages.map { "${it.code}   (${it.count})" } else emptyList()
        // Series have no language filter, so they always report 0.
        val langueRetenue = if (kind == "films") etat.langue else 0
        return Catalogue(kind, rayonHtml, position, cartes, encore, false,
            languesHtml, langueRetenue)
    }

    @Synchronized
    fun rayon(kind: String, index: Int): Resultat {
        val profile = activity.activeProfile ?: return Resultat.INDISPONIBLE
        val rayons = rayons(kind, profile)
        val rayon = rayons.getOrNull(index) ?: return Resultat.INCONNU
        // A protected category is refused and the stored index stays unchanged.
        if (protege(kind, FilmRepository.providerKeyOf(profile), rayon)) return Resultat.PROTEGEE
        // Only the index changes here; the next catalogue call sees a new key and reloads from the
        // start.
        etat(kind).rayon = index
        return Resultat.OK
    }

    /** Retient la langue de rang [index] pour les films ; 0 enlève le filtre. */
    @Synchronized
    fun langue(index: Int): Resultat {
        val profile = activity.activeProfile ?: return Resultat.INDISPONIBLE
        // Valid ranks run from 0 to the number of languages inclusive, because 0 is the unfiltered
        // choice.
        if (index !in 0..langues(profile).size) return Resultat.INCONNU
        etatFilms.langue = index
        return Resultat.OK
    }

    fun plus(kind: String): Resultat = synchronized(this) {
        val profile = activity.activeProfile ?: return@synchronized Resultat.INDISPONIBLE
        page(kind, etat(kind), profile, rayons(kind, profile), if (kind == "films") langues(profile) else emptyList())
        Resultat.OK
    }

    private fun etat(kind: String) = if (kind == "films") etatFilms else etatSeries

    /** Lit la page qui suit dans le rayon et la langue retenus. */
    private fun page(
        kind: String,
        etat: Etat,
        profile: ConnectionProfile,
        rayons: List<CatalogCategory>,
        languages: List<FilmRepository.LanguageCount>
    ) {
        // Nothing is read once a page came back short.
        if (!etat.encore) return
        // The leading « all » entry's empty id is passed as null.
        val rayonId = rayons.getOrNull(etat.rayon)?.externalId?.ifEmpty { null }
        val cle = FilmRepository.providerKeyOf(profile)
        val reprises = ResumeStore(activity, cle)

        if (kind == "films") {
            // Rank 0 gives getOrNull(-1), so no language code; rank 2 gives the code of
            // languages[1].
            val languageCode = languages.getOrNull(etat.langue - 1)?.code
            val films = runCatching {
                this.films.filmBatchLatest(profile, rayonId, null, PAGE, etat.lus, languageCode)
            }.onFailure { Erreurs.noter("telecommande", "lire une page de films", it) }
                .getOrDefault(emptyList())
            // The offset counts raw items read, before grouping into titles, so the next request
            // resumes after them; a full page of 80 means more may follow, while 37 items ends
            // reading.
            etat.lus += films.size
            etat.encore = films.size == PAGE
            // Grouped titles whose representative id already has a card from an earlier page are
            // skipped, so an id never gets two cards.
            val vus = etat.cartes.map { it.id }.toHashSet()
            for (titre in this.films.groupFilms(films, profile).filter { it.representative.externalId !in vus }) {
                val story = titre.representative
                // With several versions the quality part is dropped from the shown title.
                val titreAffiche = if (titre.versions.size > 1) VersionChoice.withoutQuality(titre.title) else titre.title
                etat.cartes += Carte(
                    story.externalId,
                    TitreAffiche.filmDeVersions(titre.versions.map { it.item.externalId }, titreAffiche),
                    detail(titre.year, titre.rating),
                    when {
                        // A saved resume position wins over the watched mark.
                        reprises.position("MOVIE", story.externalId) > 0L -> "▶"
                        reprises.isWatched("MOVIE", story.externalId) -> "✓"
                        else -> ""
                    },
                    titre.imageUrl
                )
            }
        } else {
            val titres = runCatching {
                series.seriesBatchLatest(profile, rayonId, null, PAGE, etat.lus)
            }.onFailure { Erreurs.noter("telecommande", "lire une page de séries", it) }
                .getOrDefault(emptyList())
            // Same offset and end rule as films, but series are neither grouped nor deduplicated.
            etat.lus += titres.size
            etat.encore = titres.size == PAGE
            for (titre in titres) {
                // The ▶ mark appears when the resume store returns a last child for the series.
                etat.cartes += Carte(
                    titre.externalId, TitreAffiche.serie(titre.externalId, series.displayTitle(titre)), detail(titre.year, titre.rating),
                    if (reprises.lastChild("SERIES", titre.externalId) != null) "▶" else "",
                    titre.imageUrl
                )
            }
        }
    }

    /** Les informations utiles sur une affiche — l'année et l'évaluation. */
    private fun detail(year: String?, rating: String?): String =
        listOfNotNull(year?.takeIf { it.isNotBlank() }, rating?.takeIf { it.isNotBlank() }?.let { "★ $it" })
            .joinToString("  ·  ")

    /**
     * Mutable per-kind state, only read and changed under the instance lock.
     */
    class Etat {
        var rayon = 0
        /** 0 = toutes les langues, n = la n-ième langue de l'offre. */
        var langue = 0
        // Number of raw items read so far, used as the offset of the next request.
        var lus = 0
        // Empty until the first catalogue call, and a real key always contains separators, so that
        // first call always loads a page.
        var cle = ""
        val cartes = arrayListOf<Carte>()
        // Becomes false after a page shorter than PAGE.
        var encore = true
    }

    private companion object {
        /** Le nombre de titres lus par page ; une page incomplète marque la fin. */
        const val PAGE = 80
    }
}
