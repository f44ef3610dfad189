/*
 * Feeds a paged film grid: the lists are an "all films" entry plus the repository categories, and
 * each page of rows is grouped by film, enriched with genre, duration, summary and dates, then
 * given resume progress and a watched badge from the resume store. listeDeDepart counts the
 * "__new__" list and stores that count, and the next compter call consumes it. lirePage fills a
 * map of version ids per group, and etat reads that map, so refreshing works only for entries
 * already loaded. Opening an entry forwards its provider id unless the page is released.
 */
package com.quavolix.app.ui.marvin.films

import android.app.Activity
import com.quavolix.app.catalog.FilmsSeriesVidesApresChangement
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.LectureCatalogue
import com.quavolix.app.ui.marvin.catalogue.PageListeMarvin
import com.quavolix.app.ui.marvin.catalogue.RegleFiche
import com.quavolix.app.ui.marvin.catalogue.RegleListeCatalogue
/**
 * Page « Films » : la grille triée alimentée depuis la base, page par page,
 * les cartes enrichies — reprise, vu — via [ResumeStore].
 *
 * La mécanique de liste (tri, langue, paging) vient de [PageListeMarvin] ;
 * seules les variations propres aux films restent ici (liste « Nouveautés »,
 * comptage, fiche au clic). La carte montre l'ANNÉE.
 */
class FilmsPageMarvin(
    activite: Activity,
    profil: ConnectionProfile,
    /** Ouvrir la fiche du film ciblé par son identifiant fournisseur. */
    private val ouvrirFiche: (String) -> Unit,
    ecouteurNavigation: () -> Unit,
) : PageListeMarvin(activite, profil, Tr.t("Films"), ecouteurNavigation) {

	private val repository = FilmRepository(activite)
	private val lecture = LectureCatalogue(activite, fournisseur)

	/** Reprises + vu des versions du film. */
	private val reprises = ResumeStore(activite, fournisseur)

	/** Compte de la liste « Nouveautés » fait au départ, repris une seule fois par [compter]. */
	@Volatile
	private var nouveautesComptees: Int? = null

	/** Nombre total de films de l'abonnement : choisit le message de liste vide. */
	@Volatile
	private var totalEnBase: Int? = null

	// Listes de la page ; le total de l'abonnement est compté au passage (échec noté dans Erreurs).
	override fun lireListes(): List<PageListeMarvin.Liste> {
		// The count is wrapped so that a failure is only recorded and leaves totalEnBase null,
		// which the empty-list text handles, instead of stopping the lists from loading.
		val total = runCatching { repository.filmCount(profile, null, null) }
		total.exceptionOrNull()?.let { Erreurs.noter("marvin", "compter les films de l'abonnement", it) }
		totalEnBase = total.getOrNull()
		// The null id means no category filter. Categories keep repository order, and only the
		// "__new__" category gets a translated label.
		return listOf(PageListeMarvin.Liste(null, Tr.t("Tous les films"))) +
			repository.categories(profile).map {
				if (it.externalId == "__new__") {
					PageListeMarvin.Liste(it.externalId, Tr.t("Nouveautés"))
				} else {
					PageListeMarvin.Liste(it.externalId, it.name)
				}
			}
	}

	override fun lireLangues(): List<String> =
		repository.languages(profile).map { it.code }

	/** Films de la liste (sous-filtre de langue compris) ; le compte des
	 * « Nouveautés » fait au départ ne sert qu'une fois. */
	override fun compter(liste: PageListeMarvin.Liste): Int {
		// The stored count is reused only for "__new__" with no language filter, and it is cleared
		// on every call. If the first call is for another list, the stored count is lost and later
		// "__new__" counts query the repository.
		val dejaCompte = nouveautesComptees.takeIf { liste.id == "__new__" && langue == null }
		nouveautesComptees = null
		return dejaCompte ?: repository.filmCount(profile, liste.id, null, langue)
	}

	override fun lirePage(liste: PageListeMarvin.Liste, decalage: Int, taille: Int): PageListeMarvin.Lot {
		val lignes = repository.filmBatchLatest(
			profile, liste.id, null,
			taille, decalage,
			langue,
			RegleListeCatalogue.ordre(tri),
		)
		// Grouping can merge several rows into one entry, so the lot below reports the raw row
		// count rather than the number of entries.
		val films = repository.groupFilms(lignes, profile)
		// Infos (genre, durée, résumé) lues en une fois pour toute la page.
		val infos = lecture.infosFilms(films.map { it.representative.externalId })
		val maintenant = System.currentTimeMillis()
		val entrees = films.map { film ->
			val representative = film.representative
			val versions = film.versions
			// Dates les plus récentes du groupe : ajout (added) et modification (lastModified).
			val activite = versions.maxOf { RecentAdditions.providerMs(it.item.added) }
			val modification = versions.maxOf { RecentAdditions.providerMs(it.item.lastModified) }
			val infosFilm = infos[representative.externalId]
			EntreeCatalogue(
				film.key,
				representative.externalId,
				TitreAffiche.filmDeVersions(versions.map { it.item.externalId }, film.title),
				film.imageUrl,
				film.year,
				activite,
				modification,
			).apply {
					// Qualités et langues de toutes les versions du groupe.
					rangs.addAll(versions.map { it.quality.rank })
					langues.addAll(versions.mapNotNull { it.language })
					val genre = EntreeCatalogue.premierGenre(infosFilm?.genre)
					val duree = EntreeCatalogue.duree(infosFilm?.duree)
					// dessous leaves out the year, while infos adds it when it is not blank. For
					// example, genre "Drame", no duration and year "1999" give dessous "Drame" and
					// infos "Drame · 1999".
					dessous = listOfNotNull(genre, duree).joinToString(" · ")
					// Genre · durée · année, sans les parties vides.
					this.infos = listOfNotNull(
						genre,
						duree,
						film.year?.takeUnless { it.isBlank() },
					).joinToString(" · ")
					resume = infosFilm?.resume
					// dateListe decides which date to show. A MODIFIE result gets the "modified"
					// label, any other type gets "added", and a null result leaves date null.
					date = RegleFiche.dateListe(activite, modification)?.let {
						if (it.type == RegleFiche.TypeDate.MODIFIE) Tr.f("Modifié le %1\$s", EntreeCatalogue.dateLongue(it.ms))
						else Tr.f("Ajouté le %1\$s", EntreeCatalogue.dateLongue(it.ms))
					}
					// This must happen before the etat call below, because etat finds the group's
					// versions through this map.
					versionsDe[film.key] = versions.map { it.item.externalId }
					pourCorrection("MOVIE", versions.map { it.item.externalId }, film.title)
					etat(this, maintenant)
				}
		}
		return PageListeMarvin.Lot(entrees, lignes.size)
	}

	private val versionsDe = HashMap<String, List<String>>()

	private fun etat(entree: EntreeCatalogue, maintenant: Long) {
		val versions = versionsDe[entree.cle].orEmpty()
		// Reprise et vu : toutes versions du groupe. La dernière version
		// reprise passe d'abord si elle fait partie du groupe, sinon les
		// autres versions du groupe.
		val cible = reprises.lastChild("MOVIE", entree.id)?.takeIf { it in versions }
		// For a group [a, b, c] whose last resumed child is b, the lookup order is [b, a, b, c],
		// and the first non-null progress wins.
		entree.progression = (listOfNotNull(cible) + versions)
			.firstNotNullOfOrNull { reprises.progress("MOVIE", it) }
		val vu = versions.any { reprises.isWatched("MOVIE", it) }
		// Watched counts toward the badge only when no progress was found, so an in-progress film
		// is not shown as seen.
		entree.badge = RegleFiche.badgeFilm(entree.ajoutMs, vu && entree.progression == null, maintenant)
	}

	override fun rafraichir(entree: EntreeCatalogue) = etat(entree, System.currentTimeMillis())

	override val texteVide: String
		get() = FilmsSeriesVidesApresChangement.texteVide(
			totalEnBase,
			Tr.t("Aucun film dans cette liste"),
			Tr.f("Les films de cet abonnement se chargeront au prochain démarrage, ou avec %1\$s › Mettre à jour maintenant.", CheminReglages.ici(DestinationReglage.ABONNEMENTS)),
		)

	override val texteChargement: String get() = Tr.t("Chargement des films…")
	override val texteOk: String get() = Tr.t("pour ouvrir la fiche et le regarder")
	override val texteChoisir: String get() = Tr.t("Choisir un film")

	// Compte les « Nouveautés » (gardé pour compter) et choisit la liste de
	// départ dans les bornes de la liste des listes.
	override fun listeDeDepart(listes: List<PageListeMarvin.Liste>): Int {
		val nouveautes = repository.filmCount(profile, "__new__", null)
		nouveautesComptees = nouveautes
		// The result is clamped to the last valid index. For example, with 3 lists a rule result
		// of 5 becomes 2, and with no lists it becomes 0.
		return RegleFiche.listeDepartFilms(nouveautes).coerceAtMost((listes.size - 1).coerceAtLeast(0))
	}

	override fun ouvrir(entree: EntreeCatalogue) {
		// After release, clicks are ignored.
		if (!released) ouvrirFiche.invoke(entree.id)
	}

	init {
		// The init block comes after every property initializer, so demarrer runs with the
		// repository, stores and map already built. If it ran earlier, it would see uninitialized
		// fields.
		demarrer()
	}
}
