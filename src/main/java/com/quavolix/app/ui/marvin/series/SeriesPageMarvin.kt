/*
 * Builds the series tab as a paged catalogue. lireListes supplies the tabs: an in-progress list
 * drawn from watch history, all series, then the catalogue categories. compter and lirePage serve
 * counts and pages, either from history or from the repository using the current sort and
 * language. Each page goes through entrees, which merges the versions of one series into a single
 * tile and caches their version ids and info texts by group key in versionsDe and textesDe. etat
 * reads those caches, the history and SuiviSeries to set the badge, resume line, progress and
 * date, so it needs entrees to have filled the caches for that key first; rafraichir reruns it for
 * one tile.
 */
package com.quavolix.app.ui.marvin.series

import android.app.Activity
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.FilmsSeriesVidesApresChangement
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.LectureCatalogue
import com.quavolix.app.ui.marvin.catalogue.PageListeMarvin
import com.quavolix.app.ui.marvin.catalogue.RegleFiche
import com.quavolix.app.ui.marvin.catalogue.RegleListeCatalogue

/**
 * Page **Séries** au style Marvin : la liste « En cours » (d'après l'historique), « Toutes » et les
 * catégories du catalogue.
 */
class SeriesPageMarvin(
    activity: Activity, profile: ConnectionProfile, private val ouvrirFiche: (String) -> Unit,
    action: () -> Unit,
) : PageListeMarvin(activity, profile, Tr.t("Séries"), action) {

    companion object {
        /**
         * Id of the in-progress list: compter and lirePage compare liste.id to it to read history
         * instead of the repository, while "Toutes" uses a null id and categories use their
         * externalId.
         */
        const val EN_COURS = "marvin:en_cours"

        /** "1 saison" / "N saisons". */
        fun saisonsTexte(n: Int): String = if (n == 1) Tr.t("1 saison") else Tr.f("%1\$d saisons", n)
    }

    private val repository = SeriesRepository(activity)
    private val lecture = LectureCatalogue(activity, fournisseur)
    private val suivi = SuiviSeries(activity, fournisseur)
    private val historique = HistoryStore(activity)
    /**
     * Keyed by group key: the external ids of every version merged into that tile, used by etat to
     * match history and resume points; only entrees fills it, so an unknown key yields an empty
     * list.
     */
    private val versionsDe = HashMap<String, List<String>>()
    private val textesDe = HashMap<String, Pair<String?, String?>>()  // clé → (saisons, genre)
    /**
     * Stays null when the count failed; texteVide hands it, with both candidate texts, to
     * FilmsSeriesVidesApresChangement.
     */
    @Volatile private var totalEnBase: Int? = null   // nombre de séries de l'abonnement

    override val texteChargement: String get() = Tr.t("Chargement des séries…")
    override val texteVide: String get() {
        val n = totalEnBase
        return FilmsSeriesVidesApresChangement.texteVide(n, Tr.t("Aucune série dans cette liste"),
            Tr.f("Les séries de cet abonnement se chargeront au prochain démarrage, ou avec %1\$s › Mettre à jour maintenant.", CheminReglages.ici(DestinationReglage.ABONNEMENTS)))
    }
    override val texteChoisir: String get() = Tr.t("Choisir une série")
    override val texteLangue: String get() = Tr.t("Voir les séries dans cette langue")
    override val texteOk: String get() = Tr.t("pour ouvrir la fiche et reprendre")

    /**
     * Kotlin runs property initialisers and init blocks in textual order, so this sits after every
     * field and they are all set before demarrer is called.
     */
    init { demarrer() }

    override fun lireLangues() = repository.languages(profile).map { it.code }

    /**
     * A failed count is logged and leaves totalEnBase null rather than stopping the load; the
     * category read below is not wrapped, so its failure propagates.
     */
    override fun lireListes(): List<Liste> {
        // Décompte total des séries : sert au texte vide.
        totalEnBase = runCatching { repository.seriesCount(profile, null, null) }
            .onFailure { Erreurs.noter("marvin", "compter les séries de l'abonnement", it) }
            .getOrNull()
        val listes = mutableListOf<Liste>()
        // Tab order is fixed: En cours, then Toutes, then categories in repository order, with the
        // "__new__" category given a translated label.
        listes.add(Liste(EN_COURS, Tr.t("En cours")))
        listes.add(Liste(null, Tr.t("Toutes")))
        repository.categories(profile).forEach { categorie ->
            listes.add(
                if (categorie.externalId == "__new__") Liste(categorie.externalId, Tr.t("Nouveautés"))
                else Liste(categorie.externalId, categorie.name),
            )
        }
        return listes
    }

    /**
     * For En cours this counts history entries, including ones whose series no longer resolves, so
     * lirePage can return fewer tiles than counted.
     */
    override fun compter(liste: Liste): Int =
        if (liste.id == EN_COURS) enCours().size else repository.seriesCount(profile, liste.id, null, langue)

    override fun lirePage(liste: Liste, debut: Int, nombre: Int): Lot {
        if (liste.id == EN_COURS) {
            // The Lot size is page.size, the number of history entries consumed, not the number of
            // tiles. For example, debut 0 and nombre 20 with 2 series missing gives 18 items but
            // reports 20.
            val page = enCours().drop(debut).take(nombre)
            val items = page.mapNotNull { repository.findByExternalId(profile, it.id) }
            return Lot(entrees(items), page.size)
        }
        val items = repository.seriesBatchLatest(profile, liste.id, null, nombre, debut, RegleListeCatalogue.ordre(tri), langue)
        // Reports the raw row count before grouping, so merged versions still advance the offset
        // by their full number.
        return Lot(entrees(items), items.size)
    }

    /**
     * Clicks after release are ignored.
     */
    override fun ouvrir(entree: EntreeCatalogue) { if (!released) ouvrirFiche.invoke(entree.id) }
    override fun rafraichir(entree: EntreeCatalogue) { etat(entree, System.currentTimeMillis()) }

    override fun listeDeDepart(listes: List<Liste>): Int = RegleFiche.listeDepartSeries(enCours().size)

    /** Séries entamées, d'après l'historique. */
    private fun enCours(): List<HistoryStore.Entry> = historique.series(fournisseur)

    /** Affiches + métadonnées d'un lot (une fiche par groupe de versions, pas par doublon). */
    private fun entrees(items: List<CatalogItem>): List<EntreeCatalogue> {
        // Empty pages return before reading the categories.
        if (items.isEmpty()) return emptyList()
        val categories = lecture.categoriesSeries()
        // On garde UNE figurine par groupe : les versions d'un même groupe partagent la fiche.
        val groupes = RegleFiche.regrouper(items.map { it.name }, items.map { it.year }, items.map { it.externalId })
        val infosParSerie = lecture.infosSeries(groupes.map { items[it.first()].externalId })
        // One timestamp for the whole batch, so every badge is judged against the same instant.
        val maintenant = System.currentTimeMillis()   // une seule lecture pour tout le lot
        val entrees = ArrayList<EntreeCatalogue>(groupes.size)
        for (groupe in groupes) {
            val versions = groupe.map { lecture.version(items[it], categories) }
            val premiere = versions.first().item
            // Takes the newest date across versions, so a freshly added version makes the whole
            // tile look recent.
            val ajoutMs = versions.maxOf { RecentAdditions.providerMs(it.item.added) }
            val modifMs = versions.maxOf { RecentAdditions.providerMs(it.item.lastModified) }
            // The group key comes from the first version and is the same key used for versionsDe
            // and textesDe.
            val cle = FilmVersionRules.groupKey(premiere.name, premiere.year, premiere.externalId)
            val si = infosParSerie[premiere.externalId]
            val entree = EntreeCatalogue(cle, premiere.externalId, TitreAffiche.serie(premiere.externalId,
                repository.displayTitle(premiere)), premiere.imageUrl, premiere.year, ajoutMs, modifMs).apply {
                rangs.addAll(versions.map { it.rang })
                langues.addAll(versions.mapNotNull { it.langue })
                resume = si?.resume
            }
            // Ligne d'infos : genre · saisons · année.
            val saisons = si?.saisons?.takeIf { it > 0 }?.let { saisonsTexte(it) }
            // A season count of 0 or missing is dropped, and the year is cut to 4 characters. For
            // example, first genre "Drame", 3 seasons and year "2019-05" give "Drame · 3 saisons ·
            // 2019".
            entree.infos = listOfNotNull(EntreeCatalogue.premierGenre(si?.genre), saisons, premiere.year?.takeIf { it.isNotBlank() }?.take(4))
                .joinToString(" · ")
            versionsDe[cle] = versions.map { it.item.externalId }
            // Kept so that etat can rebuild the lower line later without reloading the series
            // info.
            textesDe[cle] = saisons to EntreeCatalogue.premierGenre(si?.genre)
            entree.pourCorrection("SERIES", listOf(premiere.externalId), repository.displayTitle(premiere))
            // Must stay after the two cache writes above, since etat reads them.
            etat(entree, maintenant)
            entrees.add(entree)
        }
        return entrees
    }

    /** Recalcule badge, avancement, ligne du dessous et date d'une entrée à partir de l'historique. */
    private fun etat(entree: EntreeCatalogue, maintenant: Long) {
        // An unknown key gives no versions, so there is no history match and suivi.point returns
        // null.
        val versions = versionsDe[entree.cle].orEmpty()
        val (saisons, genre) = textesDe[entree.cle] ?: (null to null)
        val entamees = historique.series(fournisseur).filter { it.id in versions }
        // 0 when no version has been watched, which is what badgeSerie receives in that case.
        val dernierVu = entamees.maxOfOrNull { it.watchedAt } ?: 0L
        entree.badge = RegleFiche.badgeSerie(entree.ajoutMs, entree.modifMs, dernierVu, maintenant)
        val point = suivi.point(versions)
        if (point != null) {
            entree.enCours = Tr.f("Vous en êtes à : saison %1\$d, épisode %2\$d", point.saison, point.episode)
            // Le « à voir » remplace la ligne saisons · genre.
            entree.dessous = Tr.f("S%1\$d · É%2\$d à voir", point.saison, point.episode)
            entree.progression = point.progression
        } else {
            // Clears the resume fields so that a refresh after the point disappears falls back to
            // the seasons · genre line.
            entree.enCours = null
            entree.progression = null
            entree.dessous = listOfNotNull(saisons, genre).joinToString(" · ")
        }
        val date = RegleFiche.dateListe(entree.ajoutMs, entree.modifMs)
        // "nouvel épisode" is appended only to a modified date, and only when the badge says
        // NOUVEL_EPISODE.
        entree.date = date?.let { d ->
            if (d.type == RegleFiche.TypeDate.MODIFIE)
                Tr.f("Modifiée le %1\$s", EntreeCatalogue.dateLongue(d.ms)) +
                    (if (entree.badge == RegleFiche.Badge.NOUVEL_EPISODE) " · " + Tr.t("nouvel épisode") else "")
            else Tr.f("Ajoutée le %1\$s", EntreeCatalogue.dateLongue(d.ms))
        }
    }
}
