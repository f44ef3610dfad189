/*
 * Shows the movie catalogue as a paged grid of cases, using the phone's data object d for every
 * query. The shell lists categories, counts them and asks lirePage for batches by offset and size.
 * Each batch comes from one of three sources: the resume list built from history, local favourites
 * resolved against the catalogue, or a language-filtered server batch. Versions of one work are
 * then merged into a single case carrying its progress and date added. Every query returns an
 * empty result or zero when d is null, and opening a case pushes the movie detail page.
 */
package com.quavolix.app.telephone.pages

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleChoix
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm
import com.quavolix.app.titres.TitreAffiche
import java.io.IOException

/**
 * Catalogue des films, lu par lots. Les versions d'un même titre forment ici
 * UNE case : un film au catalogue en deux versions est une case, pas deux.
 */
class PageFilms(telephone: CadreTelephone) : PageCatalogue(telephone) {

    /** Les « données » du téléphone ; sans elles, la page n'a rien à montrer. */
    private val d = telephone.donnees

    override fun getRubrique() = RegleNavigation.Rubrique.FILMS
    override val titrePage: String get() = Tr.t("Films")
    override val couleur = RegleTheme.Rubrique.FILMS
    override val forme = Icone.Forme.FILMS
    /**
     * The unit label carries one integer placeholder, to be filled with a film count.
     */
    override val unite: String get() = Tr.t("%1\$d films")

    /** La catégorie des nouveautés s'ouvre au lancement, si elle contient des films. */
    @Throws(IOException::class)
    override fun categorieDeDepart(): String? =
        "__new__".takeIf { d?.let { it.films.filmCount(it.profile, "__new__", null) > 0 } == true }

    /** Les langues dans lesquelles le catalogue propose des films. */
    @Throws(IOException::class)
    override fun lireLangues(): List<String> =
        d?.let { it.films.languages(it.profile).map { c -> c.code } }.orEmpty()

    /** Ces catégories en tête, à part : ce sont des entrées, pas des rayons. */
    override fun raccourcis(): List<RegleChoix.Element> = buildList {
        // This is the same "__new__" id that categorieDeDepart tests and categories drops, so the
        // server's new-arrivals category appears only once, as this shortcut; shortcuts carry no
        // count.
        add(RegleChoix.Element("__new__", Tr.t("Nouveautés"), null))
        add(RegleChoix.Element(A_REPRENDRE, Tr.t("À reprendre"), null))
        add(RegleChoix.Element("__quavolix_local_favorites__", Tr.t("Favoris"), null))
    }

    @Throws(IOException::class)
    override fun categories(): List<RegleChoix.Element> {
        val d = d ?: return emptyList()
        // The synthetic "all films" entry has a null id, which compter and lirePage pass on as "no
        // category filter"; only this entry gets its count up front.
        val tous = RegleChoix.Element(
            null,
            Tr.t("Tous les films"),
            d.films.filmCount(d.profile, null, null, langue),
        )
        // « Nouveautés » a déjà son raccourci : la catégorie du serveur n'est
        // pas reprise parmi les rayons.
        return listOf(tous) + d.films.categories(d.profile)
            .filter { it.externalId != "__new__" }
            .map { RegleChoix.Element(it.externalId, it.name, null) }
    }

    @Throws(IOException::class)
    override fun compter(categorie: String?): Int {
        val d = d ?: return 0
        // Resume and favourites are local lists, so their counts ignore langue; every other id,
        // null and "__new__" included, is counted by the catalogue in the current language.
        if (categorie == A_REPRENDRE) return aReprendre().size
        if (categorie == "__quavolix_local_favorites__") return d.favoris.ids(CatalogKind.MOVIE).size
        return d.films.filmCount(d.profile, categorie, null, langue)
    }

    @Throws(IOException::class)
    override fun nomCategorie(categorie: String?): String = when (categorie) {
        null -> Tr.t("Tous les films")
        A_REPRENDRE -> Tr.t("À reprendre")
        "__new__" -> Tr.t("Nouveautés")
        "__quavolix_local_favorites__" -> Tr.t("Favoris")
        else -> d?.let { d -> d.films.categories(d.profile).firstOrNull { it.externalId == categorie }?.name } ?: Tr.t("Films")
    }

    override fun lirePage(categorie: String?, decalage: Int, taille: Int): Lot {
        val d = d ?: return Lot(emptyList(), 0)
        val prises = when (categorie) {
            // Resume entries are history films of the current provider that are unwatched with a
            // position above zero; they are paged before lookup, so an entry gone from the
            // catalogue shrinks the batch (offset 20, size 20, 3 missing gives 17).
            A_REPRENDRE ->
                aReprendre().drop(decalage).take(taille).mapNotNull { d.films.findByExternalId(d.profile, it.id) }
            // Les favoris du téléphone : identifiants du tiroir local, rendus
            // en titres du catalogue.
            "__quavolix_local_favorites__" ->
                d.favoris.items(CatalogKind.MOVIE) { id: String -> d.films.findByExternalId(d.profile, id) }
                    .drop(decalage).take(taille)
            else -> d.films.filmBatchLatest(d.profile, categorie, null, taille, decalage, langue)
        }
        // Pour « À reprendre » et les favoris, le total est borné à la taille du lot.
        val total = if (categorie == A_REPRENDRE || categorie == "__quavolix_local_favorites__") prises.size.coerceAtMost(taille) else prises.size

        // Une case par œuvre : les versions rejoignent leur case. L'avancement
        // suit d'abord la version ouverte en dernier, sinon la première
        // version qui en a un.
        return Lot(
            d.films.groupFilms(prises, d.profile).map { groupe ->
                val ids = groupe.versions.map { it.item.externalId }
                // The last opened child counts only if it is one of this group's versions, and it
                // is tried first. Example: versions A and B, B opened last with no progress, A
                // with progress: B yields null, so A's progress is used.
                val ouverte = d.reprises.lastChild("MOVIE", groupe.representative.externalId)?.takeIf { it in ids }
                val avancement = (listOfNotNull(ouverte) + ids).firstNotNullOfOrNull { d.reprises.progress("MOVIE", it) }
                // The latest provider timestamp among the versions wins; a result of zero or less
                // means the case gets no date subtitle.
                val ajout = groupe.versions.maxOf { RecentAdditions.providerMs(it.item.added) }
                Case(
                    groupe.representative.externalId,
                    TitreAffiche.filmDeVersions(groupe.versions.map { it.item.externalId }, groupe.title),
                    groupe.imageUrl,
                    // La date d'ajout, si le fournisseur la donne.
                    if (ajout > 0L) Tr.f("Ajouté le %1\$s", Commun.date(ajout)) else null,
                    avancement,
                )
            },
            total,
        )
    }

    override fun ouvrir(case: Case) {
        // The case id is the group representative's id, so the detail page starts from that
        // version.
        cadre.ouvrir(PageFicheFilm(cadre, case.id))
    }

    /**
     * Only catalogue-backed categories are filtered by language, matching what compter applies.
     */
    override fun parLangue(categorie: String?) =
        categorie != A_REPRENDRE && categorie != "__quavolix_local_favorites__"

    /** Les films commencés et pas encore vus jusqu'au bout. */
    private fun aReprendre(): List<HistoryStore.Entry> =
        d?.let { d ->
            d.historique.films(d.fournisseur).filter { e ->
                !d.reprises.isWatched("MOVIE", e.id) && d.reprises.position("MOVIE", e.id) > 0L
            }
        }.orEmpty()

    /**
     * A_REPRENDRE is the shared key checked by raccourcis, compter, nomCategorie, lirePage and
     * parLangue.
     */
    companion object {
        /** Identifiant de la catégorie « À reprendre ». */
        const val A_REPRENDRE = "__telephone_a_reprendre__"
    }
}
