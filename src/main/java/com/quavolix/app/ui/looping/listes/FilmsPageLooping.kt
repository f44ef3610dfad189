/*
 * Builds the films page from FilmRepository: a list of lists, counts, pages by offset, lookups by
 * id, languages and a title index. Each batch of films is grouped into one entry per film.
 * versionsDe maps each group key to its version ids, so resume, watched, badge and favourite
 * checks cover every version of the film. The new-releases count made by listeDeDepart is cached
 * and used by the next compter call only. lireListes also stores the library total that texteVide
 * reads.
 */
package com.quavolix.app.ui.looping.listes

import android.app.Activity

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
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
import com.quavolix.app.ui.marvin.catalogue.RegleFiche
import com.quavolix.app.ui.marvin.catalogue.RegleListeCatalogue

import java.io.IOException

/**
 * Page Looping des films : fiches regroupées par film, badges, reprises et favoris.
 */
internal class FilmsPageLooping(activity: Activity, profile: ConnectionProfile, rappel: (String) -> Unit) :
    PageListeLooping(activity, profile, Tr.t("Films"), rappel) {

    /** Compte des « Nouveautés » fait par [listeDeDepart], servi une seule fois à [compter]. */
    @Volatile private var nouveautesComptees: Int? = null

    /** Total de la bibliothèque, lu par [lireListes] pour le texte de liste vide. */
    @Volatile private var totalEnBase: Int? = null

    private val repository = FilmRepository(activity)
    private val lecture = LectureCatalogue(activity, fournisseur)
    private val reprises = ResumeStore(activity, fournisseur)

    /**
     * Correspondance groupe → externalIds des versions.
     */
    private val versionsDe = HashMap<String, List<String>>()

    /**
     * Initialisers and init blocks run in declaration order, so the repository, stores and
     * versionsDe above are already set when demarrer runs.
     */
    init {
        demarrer()
    }

    override val texteChargement: String
        get() = Tr.t("Chargement des films…")

    /**
     * The filter state lives in MemoireFiltres, not in this page, so it is shared by every films
     * page instance.
     */
    override var etatFiltres: RegleFiltresLooping.Etat
        get() = MemoireFiltres.INSTANCE.films
        set(v) { MemoireFiltres.INSTANCE.films = v }

    override val texteVide: String
        get() {
            // totalEnBase is null until lireListes has run, or when the count failed;
            // FilmsSeriesVidesApresChangement picks the text from it.
            val total = totalEnBase
            return FilmsSeriesVidesApresChangement.texteVide(
                total,
                Tr.t("Aucun film dans cette liste"),
                Tr.f(
                    "Les films de cet abonnement se chargeront au prochain démarrage, ou avec %1\$s › Mettre à jour maintenant.",
                    CheminReglages.ici(DestinationReglage.ABONNEMENTS),
                ),
            )
        }

    @Throws(IOException::class)
    override fun lireListes(): List<Liste> {
        // Total de la bibliothèque, gardé pour le texte de liste vide.
        totalEnBase = runCatching { repository.filmCount(profile, null, null) }
            .onFailure { Erreurs.noter("looping", "compter les films de l'abonnement", it) }
            .getOrNull()
        return listOf(Liste(null, Tr.t("Tous les films"))) +
            repository.categories(profile).map {
                // Only the category with the reserved id gets the translated label; every other
                // category keeps its own name.
                if (it.externalId == ID_NOUVEAUX) Liste(it.externalId, Tr.t("Nouveautés"))
                else Liste(it.externalId, it.name)
            }
    }

    @Throws(IOException::class)
    override fun compter(liste: Liste): Int {
        // Le compte fait par listeDeDepart ne sert qu'une fois, aux « Nouveautés » sans filtre de langue.
        val nb = nouveautesComptees.takeIf { liste.id == ID_NOUVEAUX && langue == null }
        // The cache is cleared on every call, whatever the list. If listeDeDepart counted 42,
        // compter on Nouveautés with no language returns 42 without a query, and any later call
        // queries again.
        nouveautesComptees = null
        return nb ?: repository.filmCount(profile, liste.id, null, langue)
    }

    @Throws(IOException::class)
    override fun listeDeDepart(listes: List<Liste>): Int {
        // Le compte des « Nouveautés » est gardé pour le prochain compter().
        val nb = repository.filmCount(profile, ID_NOUVEAUX, null)
        nouveautesComptees = nb
        // The result is clamped to the last list index. With 3 lists it is at most 2, and with no
        // lists it is 0.
        return RegleFiche.listeDepartFilms(nb).coerceAtMost((listes.size - 1).coerceAtLeast(0))
    }

    @Throws(IOException::class)
    override fun lirePage(liste: Liste, offset: Int, taille: Int): Lot {
        val lot = repository.filmBatchLatest(
            profile, liste.id, null, taille, offset, langue, RegleListeCatalogue.ordre(tri),
        )
        // The size given is the raw item count before grouping, so a batch of 50 versions folded
        // into 30 entries still advances the offset by 50.
        return Lot(entrees(lot), lot.size)
    }

    @Throws(IOException::class)
    override fun lirePageIds(ids: List<String>): Lot {
        val items = ids.mapNotNullTo(ArrayList(ids.size)) {
            repository.findByExternalId(profile, it)
        }
        // The size is the number of requested ids, so ids that are not found still count toward
        // the total.
        return Lot(entrees(items), ids.size)
    }

    @Throws(IOException::class)
    override fun lireLangues(): List<String> =
        repository.languages(profile).map { it.code }

    /** Index des films : lu par lots de 1000, chaque film sous son titre affiché. */
    override fun lireIndex(liste: Liste): List<IndexFiltres.Entree> =
        IndexFiltres.INSTANCE.fabriquer(
            { offset: Int ->
                repository.filmBatchLatest(
                    profile, liste.id, null, 1000, offset, langue, RegleListeCatalogue.ordre(tri),
                )
            },
            { item: CatalogItem -> TitreAffiche.film(item.externalId, item.name) },
        )

    /** Une fiche par groupe de versions d'un même film. */
    @Throws(IOException::class)
    private fun entrees(items: List<CatalogItem>): List<EntreeCatalogue> {
        // Returning early skips the grouping and info lookups when the batch is empty.
        if (items.isEmpty()) return emptyList()
        val groups = repository.groupFilms(items, profile)
        val infos = lecture.infosFilms(groups.map { it.representative.externalId })
        // One timestamp is shared by every entry in the batch, so all badges are judged against
        // the same moment.
        val now = System.currentTimeMillis()
        return groups.map { g ->
            val rep = g.representative
            EntreeCatalogue(
                g.key,
                rep.externalId,
                TitreAffiche.filmDeVersions(g.versions.map { it.item.externalId }, g.title),
                g.imageUrl,
                g.year,
                g.versions.maxOf { RecentAdditions.providerMs(it.item.added) },
                g.versions.maxOf { RecentAdditions.providerMs(it.item.lastModified) },
            ).apply {
                rangs.addAll(g.versions.map { it.quality.rank })
                langues.addAll(g.versions.mapNotNull { it.language })
                val taille = infos[rep.externalId]
                val genre = EntreeCatalogue.premierGenre(taille?.genre)
                val dureeTexte = EntreeCatalogue.duree(taille?.duree)
                dessous = listOfNotNull(genre, dureeTexte).joinToString(" · ")
                // Bandeau : genre · année · durée.
                this.infos = listOfNotNull(genre, g.year?.takeIf { it.isNotBlank() }, dureeTexte)
                    .joinToString(" · ")
                resume = taille?.resume
                // This is written before etat on the next lines, because etat reads the version
                // ids from it.
                versionsDe[g.key] = g.versions.map { it.item.externalId }
                pourCorrection("MOVIE", g.versions.map { it.item.externalId }, g.title)
                etat(this, now)
            }
        }
    }

    /**
     * Reprise, vu et badge d'une fiche : le vu et la progression regardent toutes les
     * versions du groupe.
     */
    private fun etat(e: EntreeCatalogue, now: Long) {
        val ids = versionsDe[e.cle].orEmpty()
        // The last resumed child is kept only if it is a version of this group.
        val repris = reprises.lastChild("MOVIE", e.id)?.takeIf { it in ids }
        val vu = ids.any { reprises.isWatched("MOVIE", it) }
        // The resumed version's progress wins; otherwise the first version in list order that has
        // progress is used.
        val progress = (listOfNotNull(repris) + ids).firstNotNullOfOrNull { reprises.progress("MOVIE", it) }
        e.progression = progress
        // A film counts as watched for the badge only when none of its versions has progress.
        e.badge = RegleFiche.badgeFilm(
            e.ajoutMs, vu && e.progression == null, now,
        )
    }

    override fun rafraichir(e: EntreeCatalogue) = etat(e, System.currentTimeMillis())

    override fun estFavori(e: EntreeCatalogue): Boolean {
        val favorisIds = favoris.ids(CatalogKind.MOVIE)
        // If no group is known for the entry, its own id is checked instead.
        return (versionsDe[e.cle].orEmpty().ifEmpty { listOf(e.id) }).any { it in favorisIds }
    }

    /** FAV se pose sur toutes les versions du film. */
    override fun basculerFavori(e: EntreeCatalogue) {
        // All versions are toggled in one call, so the favourite mark stays the same across the
        // group.
        favoris.toggle(CatalogKind.MOVIE, versionsDe[e.cle].orEmpty().ifEmpty { listOf(e.id) })
    }

    private companion object {
        const val ID_NOUVEAUX = "__new__"
    }
}
