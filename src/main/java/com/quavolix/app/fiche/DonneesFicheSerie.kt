/*
 * Holds the state of one series sheet, whatever interface draws it (MARVIN, LOOPING or the
 * phone). charger finds the series among its versions, reads its sheet with seasons and episodes,
 * its actors and the titles shown beside it in the background, then hands an EtatFicheSerie to
 * dessiner on the UI thread. The target episode is the one to watch next: the episode asked for,
 * else the one after the last watched, else the first. The play requests turn an episode into a
 * LectureEpisode that knows the episode after it, so the player can chain.
 */
package com.quavolix.app.fiche

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.opensubtitles.SubtitleRequest
import com.quavolix.app.series.MiseAJourSaisons
import com.quavolix.app.series.PolitiqueSaisons
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.titres.CorrectionsActives
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.LectureCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleEpisodes
import com.quavolix.app.ui.marvin.catalogue.RegleFiche

/**
 * Series sheet data built on DonneesFiche. Background reads go through executer. Their results are
 * applied inside surEcran only while the load turn they captured still equals generation and the
 * sheet is not released. Each change that reaches the screen ends with publier.
 */
class DonneesFicheSerie(
    private val source: SourceFicheSerie,
    executer: (() -> Unit) -> Unit,
    surEcran: (() -> Unit) -> Unit,
    dessiner: (EtatFicheSerie) -> Unit,
) : DonneesFiche<EtatFicheSerie>(executer, surEcran, dessiner) {
    /** La version de la série affichée. */
    var serieCourante: CatalogItem? = null
        /**
         * Only charger clears it and only lireVersion sets it, so null means no version is loaded
         * yet; most actions below return early on null.
         */
        private set

    /**
     * The episode id asked for by charger; lectureDe overwrites it with every episode played, so
     * after a play episodeCible targets that episode.
     */
    private var vise: String? = null
    /**
     * Every version of the series found by lire; choisirQualite passes this same list back to
     * lireVersion, so switching version keeps the quality and language choices.
     */
    private var versions: List<LectureCatalogue.VersionSerie> = emptyList()
    private var details: SeriesRepository.SeriesDetails? = null
    /** Les titres des épisodes, nettoyés une fois pour la série. */
    private var titres = TitresEpisodesFiche.Companion.getVIDE()
    /**
     * The bottom row; it is set only through poserExtrasEtRangee, and titreDeLaRangee reads it by
     * index.
     */
    private var rangee: List<CatalogItem> = emptyList()
    /** Le complètement a interrogé le fournisseur, les saisons ont changé, et sa réponse. */
    private var demande = false
    /**
     * Set when a re-read during completion finds a different total episode count, for example 8
     * episodes before and 10 after.
     */
    private var change = false
    private var reponse: PolitiqueSaisons.Reponse? = null
    /**
     * The season the user opened; while null, construire falls back to the target episode's
     * season, then the first season, then 1.
     */
    private var saisonOuverte: Int? = null

    /**
     * Charge la série [identifiant] ; [episodeVise] devient l'épisode ciblé s'il en fait partie, et
     * [forcer] redemande la fiche au fournisseur.
     */
    fun charger(identifiant: String, episodeVise: String? = null, forcer: Boolean = false) {
        // Bumping generation makes every pending callback of an earlier load or version switch
        // drop its result, because each one compares its captured turn with generation.
        val tour = ++generation
        id = identifiant
        vise = episodeVise
        // Every field is reset so that the screen shows the loading state while the read runs,
        // never the previous series' data.
        lancer = false
        serieCourante = null
        versions = emptyList()
        details = null
        titres = TitresEpisodesFiche.Companion.getVIDE()
        acteurs = emptyList()
        videos = emptyList()
        rangee = emptyList()
        saisonOuverte = null
        introuvable = false
        chargement = true
        photos = -1
        demande = false
        change = false
        reponse = null
        // Any completion still running for the previous series is stopped before the new read
        // starts.
        source.annulerCompletement()
        // lectureDe and cibleCrayon prefer etat?.titre, so clearing it keeps the previous series'
        // title from being reused.
        etat = null
        executer { lire(identifiant, tour, forcer) }
    }

    fun recharger() {
        // Reloads the same series and target with forcer true, so completer takes
        // source.planReessai instead of the per-series plan.
        id?.let { charger(it, vise, true) }
    }

    /** Relit la fiche en fond : les épisodes vus et les reprises ont pu changer ailleurs. */
    fun relire() {
        val item = serieCourante ?: return
        // No new turn: a charger or choisirQualite that happens before the read returns makes this
        // result be dropped.
        val tour = generation
        executer {
            val lus = source.details(item)
            val lusTitres = TitresEpisodesFiche.Companion.calculer(lus, source.nom(item))
            surEcran {
                if (tour != generation || libere) return@surEcran
                // A failed read keeps the previous details and titles but still republishes, so
                // watched marks and positions from the source are redrawn.
                if (lus != null) {
                    details = lus
                    titres = lusTitres
                }
                publier()
            }
        }
    }

    fun rafraichir() {
        // Nothing is shown during the first load, so a refresh then would only redraw the loading
        // state; it is skipped.
        if (serieCourante != null || introuvable) publier()
    }

    fun apresLecture() {
        relire()
    }

    override fun annulerCompletement() = source.annulerCompletement()

    fun lancementAutomatique(): Boolean {
        // A one-shot flag: it answers true at most once per setting and only once a version is
        // loaded; charger clears it.
        if (!lancer || serieCourante == null) return false
        lancer = false
        return true
    }

    private fun lire(identifiant: String, tour: Int, forcer: Boolean) {
        val lues = source.versions(identifiant).orEmpty()
        // Prefers the version whose externalId equals the identifier asked for, else the first
        // one; for example asking "b" among versions a, b gives b.
        val item = lues.firstOrNull { it.item.externalId == identifiant }?.item ?: lues.firstOrNull()?.item
        // A null or empty version list leaves no item, so the sheet is marked not found and
        // nothing else is read.
        if (item == null) {
            marquerIntrouvable(tour)
            return
        }
        lireVersion(item, lues, tour, forcer)
    }

    private fun lireVersion(item: CatalogItem, lues: List<LectureCatalogue.VersionSerie>, tour: Int, forcer: Boolean) {
        val lusDetails = source.details(item)
        val lusTitres = TitresEpisodesFiche.Companion.calculer(lusDetails, source.nom(item))
        val lusActeurs = source.acteurs(item)
        // The pencil state covers every version id, or only the item's own when the version list
        // is empty.
        val lusCrayon = source.crayon(lues.map { it.item.externalId }.ifEmpty { listOf(item.externalId) })
        // This first publish shows the sheet as soon as details, titles and actors are read,
        // before the slower extras.
        surEcran {
            if (tour != generation || libere) return@surEcran
            versions = lues
            serieCourante = item
            details = lusDetails
            titres = lusTitres
            acteurs = lusActeurs
            crayon = lusCrayon
            chargement = false
            publier()
        }
        val extras = source.extras(item)
        // The extras pair is untyped, so elements are filtered by type. If its first member is not
        // a list, the videos come from source.videos instead.
        val lusVideos = (extras?.first as? List<*>)?.filterIsInstance<TmdbClient.VideoTmdb>() ?: source.videos(item)
        val similaires = (extras?.second as? List<*>)?.filterIsInstance<CatalogItem>().orEmpty()
        // Without similar titles the row falls back to titles of the same genre, given the ids of
        // every version.
        val lueRangee = similaires.ifEmpty { source.memeGenre(item, lues.map { it.item.externalId }) }
        val prepares = TextesPrets.preparerRangeeSeries(lueRangee.map { it.externalId to source.nom(it) })
        surEcran {
            if (tour != generation || libere) return@surEcran
            // Records which heading construire gives the row: similar titles or same genre.
            rangeeSimilaires = similaires.isNotEmpty()
            poserExtrasEtRangee(this, tour, prepares, Pair(lusVideos, similaires), lueRangee)
        }
        // Completion runs last, still on the background thread, after both publishes were queued.
        completer(item, tour, forcer)
    }

    /** Le complètement à la demande : chaque étape revient redessiner la fiche. */
    private fun completer(item: CatalogItem, tour: Int, forcer: Boolean) {
        val plan = if (forcer) source.planReessai() else source.plan(item.externalId)
        // Nothing to complete: the series is noted and demande stays false, so no update mention
        // is shown.
        if (!plan.needsWork) {
            source.noterSansDemande(item.externalId)
            return
        }
        // Re-reads the sheet after a completion step and applies it through marquer with this
        // load's turn.
        fun relireFiche() {
            val lusDetails = source.details(item)
            val lusTitres = TitresEpisodesFiche.Companion.calculer(lusDetails, source.nom(item))
            val lusActeurs = source.acteurs(item)
            val lusVideos = source.videos(item)
            marquer(tour) {
                if (lusDetails != null) {
                    titres = lusTitres
                    // Only a successful read counts. The totals are compared across all seasons,
                    // so moving episodes between seasons without changing the total does not set
                    // change.
                    if (lusDetails.seasons.sumOf { it.episodes.size } != details?.seasons.orEmpty().sumOf { it.episodes.size }) change = true
                    details = lusDetails
                }
                acteurs = lusActeurs
                videos = lusVideos
            }
        }
        // The predicate lets the completion stop as soon as the sheet loads something else or is
        // released.
        source.completer(
            item.externalId, plan, { tour == generation && !libere },
            rappels(tour, { details?.overview.isNullOrBlank() }, { relireFiche() }) { saute ->
                marquer(tour) {
                    resumeEnAttente = false
                    demande = true
                    // saute is compared with true, so a null counts as not skipped. For example,
                    // with saute false and no episodes read, the answer is VIDE.
                    reponse = when {
                        saute == true -> PolitiqueSaisons.Reponse.ERREUR
                        ordreEpisodes().isEmpty() -> PolitiqueSaisons.Reponse.VIDE
                        else -> null
                    }
                }
            },
        )
    }

    // == les épisodes ==

    /** Tous les épisodes, saison après saison, dans l'ordre de lecture. */
    fun ordreEpisodes(): List<SeriesRepository.Episode> =
        details?.seasons.orEmpty().sortedBy { it.number }.flatMap { s -> s.episodes }

    /** L'épisode à regarder maintenant. */
    fun episodeCible(): SeriesRepository.Episode? {
        // Seasons are sorted by number, but episodes keep their stored order inside each season.
        val ordre = ordreEpisodes()
        if (ordre.isEmpty()) return null
        // An asked episode wins only if it belongs to the list; an unknown id falls through to the
        // watch history.
        vise?.let { v -> ordre.firstOrNull { it.id == v }?.let { return it } }
        val item = serieCourante ?: return ordre.first()
        val dernier = source.dernierEpisode(item.externalId)
        // When the last watched episode is not in the list, saison is null and no episode matches
        // the filter. The final line then falls back to the first episode.
        val saison = ordre.firstOrNull { it.id == dernier }?.seasonNumber
        val dansLaSaison = ordre.filter { it.seasonNumber == saison }.map { it.id }
        val id = RegleEpisodes.aVoir(dansLaSaison, dernier) { source.episodeVu(it) }
        // Le dernier épisode d'une saison terminé : la saison suivante commence.
        if (id != null && id == dernier && source.episodeVu(id)) {
            // Example: S1 ends at E10 and the last watched is S1E10, already seen; aVoir returns
            // it, and this gives S2E1. On the very last episode of the series it stays put.
            val index = ordre.indexOfFirst { it.id == id }
            return ordre.getOrNull(index + 1) ?: ordre[index]
        }
        // A null or unknown id from aVoir gives the first episode.
        return ordre.firstOrNull { it.id == id } ?: ordre.first()
    }

    /** Le titre propre de l'épisode, ou null s'il n'en a pas d'utile. */
    fun titreEpisode(episode: SeriesRepository.Episode): String? =
        titres.titre(episode, serieCourante?.let { source.nom(it) })

    /**
     * Publishes first so the opened season redraws at once, before any title fetch.
     */
    fun choisirSaison(numero: Int) {
        saisonOuverte = numero
        publier()
        val item = serieCourante ?: return
        val saison = details?.seasons?.firstOrNull { it.number == numero } ?: return
        val tour = generation
        // The highest episode number of the season is passed, for example 8 for episodes 1 to 8,
        // and 0 for a season without episodes.
        executer { demanderTitresSaison(this, tour, item, saison, saison.episodes.maxOfOrNull { it.episodeNumber } ?: 0) }
    }

    /** Un épisode fini : il compte comme vu. */
    fun finAtteinte(episodeId: String) {
        // Marking as watched happens off the UI thread. The redraw is skipped once the sheet is
        // released, but it is not tied to a load turn.
        executer {
            source.marquerVu(episodeId)
            surEcran { if (!libere) publier() }
        }
    }

    /**
     * Does nothing before a version is loaded; lectureDe calls it for every play request, so each
     * play is recorded with the series item.
     */
    fun noterEpisode(episode: SeriesRepository.Episode) {
        val item = serieCourante ?: return
        // The history's episode label, as its readers parse it ("S01 · E04 — Le Voyage").
        source.noterLecture(item, episode, String.format("S%02d · E%02d — %s", episode.seasonNumber, episode.episodeNumber, episode.title))
    }

    // == les versions et les pistes ==

    private fun versionsTriees(): List<LectureCatalogue.VersionSerie> = versions.sortedByDescending { it.rang }

    /**
     * Versions are sorted by rank, highest first; below two versions there is nothing to choose,
     * so no list is built.
     */
    fun listeQualite(): ListeChoixFiche? {
        val triees = versionsTriees()
        if (triees.size < 2) return null
        // Every option whose rank equals the advised rank is flagged, so two versions sharing that
        // rank are both advised.
        val conseillee = RegleFiche.conseillee(triees.map { it.rang }, source.rangMax())
        val options = triees.map {
            // The language shows its display name, or the raw code when nomLangue knows none.
            OptionFiche(qualiteDe(it.rang), it.langue?.let { l -> EntreeCatalogue.nomLangue(l) ?: l }, it.rang == conseillee)
        }
        // When the current version is not found, indexOfFirst gives -1, which is raised to 0, the
        // first option.
        val choisie = triees.indexOfFirst { it.item.externalId == serieCourante?.externalId }.coerceAtLeast(0)
        return ListeChoixFiche(TextesFiche.qualite(), options, choisie)
    }

    /** Passe à une autre version de la série : ses épisodes sont relus. */
    fun choisirQualite(index: Int) {
        // The index refers to the same sorted order that listeQualite showed.
        val version = versionsTriees().getOrNull(index) ?: return
        if (version.item.externalId == serieCourante?.externalId) return
        // Unlike charger, no state is cleared, so the old version stays on screen until
        // lireVersion publishes the new one.
        val tour = ++generation
        val lues = versions
        source.annulerCompletement()
        executer { lireVersion(version.item, lues, tour, false) }
    }

    /**
     * An empty code always comes first, followed by each version language once in lower case; for
     * example FR, fr, EN give the empty code, fr, en.
     */
    override fun codesLangue(): List<String> =
        listOf("") + versions.mapNotNull { it.langue?.lowercase() }.distinct()

    override fun langueSon(): String? = source.langueSon()

    override fun langueSousTitres(): String? = source.langueSousTitres()

    fun choisirLangue(index: Int) {
        // choisirLangue indexes this same list; an index outside it is ignored.
        val code = codesLangue().getOrNull(index) ?: return
        source.choisirLangueSon(code)
        publier()
    }

    fun choisirSousTitres(index: Int) {
        // An index that RegleSousTitresFiche maps to no code is ignored.
        val code = RegleSousTitresFiche.INSTANCE.code(index) ?: return
        source.choisirSousTitres(code)
        publier()
    }

    fun basculerFavori() {
        val item = serieCourante ?: return
        // The toggle is followed by publier because construire reads the favourite state from the
        // source.
        source.basculerFavori(item.externalId)
        publier()
    }

    /**
     * Gives the external id of the row item, or null when the index is outside the row.
     */
    fun titreDeLaRangee(index: Int): String? = rangee.getOrNull(index)?.externalId

    internal fun cibleCrayon(): CibleCrayon? {
        val item = serieCourante ?: return null
        // The correction targets every version of the series together, and it counts as corrected
        // when any one of them carries an active correction.
        val ids = versions.map { it.item.externalId }.ifEmpty { listOf(item.externalId) }
        return CibleCrayon(
            "SERIES", ids, item.name, etat?.titre ?: source.nom(item),
            ids.any { CorrectionsActives.INSTANCE.estCorrigee("SERIES", it) },
        )
    }

    // == la lecture ==

    fun lecturePrincipale(): LectureEpisode? {
        val episode = episodeCible() ?: return null
        // The target episode resumes from its saved position.
        return lectureDe(episode, source.position(episode.id))
    }

    fun lectureEpisode(episodeId: String, depuisLeDebut: Boolean = false): LectureEpisode? {
        val episode = ordreEpisodes().firstOrNull { it.id == episodeId } ?: return null
        // depuisLeDebut forces a start at 0 and ignores the saved position.
        return lectureDe(episode, if (depuisLeDebut) 0L else source.position(episode.id))
    }

    fun lectureEpisodeA(episodeId: String, departMs: Long): LectureEpisode? {
        val episode = ordreEpisodes().firstOrNull { it.id == episodeId } ?: return null
        return lectureDe(episode, departMs)
    }

    /** L'épisode suivant, [episodeId] de son [SuivantEpisode], depuis son début. */
    fun lectureSuivante(episodeId: String): LectureEpisode? = lectureEpisodeA(episodeId, 0L)

    /**
     * Returns null before a version is loaded. Otherwise it records the play and makes this
     * episode the target.
     */
    private fun lectureDe(episode: SeriesRepository.Episode, departMs: Long): LectureEpisode? {
        val item = serieCourante ?: return null
        noterEpisode(episode)
        vise = episode.id
        val ordre = ordreEpisodes()
        // The next episode is taken in overall order and flagged when it opens a new season; the
        // last episode has none, so the player stops chaining there.
        val suivant = ordre.getOrNull(ordre.indexOf(episode) + 1)?.let {
            SuivantEpisode(TextesFiche.INSTANCE.episodeSuivant(it.seasonNumber, it.episodeNumber, it.seasonNumber != episode.seasonNumber), it.id)
        }
        val titreSerie = etat?.titre ?: source.nom(item)
        // Read now, but called only when the subtitle request needs it; its result is cast to
        // Long?.
        val plusTard = source.tmdbIdPlusTard(item.externalId)
        return LectureEpisode(
            episode.id,
            source.adresse(episode),
            departMs,
            titreSerie,
            TextesFiche.ligneEpisodeLecteur(episode.seasonNumber, episode.episodeNumber, titreEpisode(episode)),
            { etat?.infos },
            suivant,
            SubtitleRequest(
                titreSerie, details?.year ?: item.year, episode.seasonNumber, episode.episodeNumber,
                tmdbIdPlusTard = { plusTard.invoke() as Long? },
            ),
        )
    }

    // == l'état ==

    companion object {
        /** Pose les extras (vidéos, titres voisins) et la rangée du bas lus en fond pour le chargement [tour]. */
        @JvmStatic
        fun poserExtrasEtRangee(donnees: DonneesFicheSerie, tour: Int, textes: Map<*, *>, extras: Pair<*, *>, rangee: List<*>): Any {
            // Whatever in the list is not a CatalogItem is dropped, and the row is set inside the
            // callback handed to poserExtras with this load's turn.
            donnees.poserExtras(tour, textes, extras) { donnees.rangee = rangee.filterIsInstance<CatalogItem>() }
            return Unit
        }

        /**
         * Demande à TMDB les titres des épisodes d'une saison, en fond ; la fiche est relue si les
         * épisodes enregistrés ont changé. [dernier] est le dernier épisode que le fournisseur donne.
         */
        @JvmStatic
        fun demanderTitresSaison(
            donnees: DonneesFicheSerie, tour: Int, item: CatalogItem, saison: SeriesRepository.Season, dernier: Int,
        ): Any {
            // The predicate stops the fetch once the sheet moved on; the result is true only when
            // stored episodes changed.
            val change = donnees.source.titresTmdb(item.externalId, saison.number, dernier) { tour == donnees.generation && !donnees.libere }
            // relire is started only if the turn is unchanged. relire checks the turn again when
            // its own read returns.
            if (change) donnees.surEcran { if (tour == donnees.generation) donnees.relire() }
            return Unit
        }
    }

    /**
     * Ranks with no matching VideoQuality show as their number, for example 7 gives "7".
     */
    private fun qualiteDe(rang: Int): String =
        com.quavolix.app.film.FilmRepository.VideoQuality.values().firstOrNull { it.rank == rang }?.label ?: rang.toString()

    override fun construire(): EtatFicheSerie {
        val textes = TextesFiche.INSTANCE
        val item = serieCourante
        val d = details
        val corrige = item?.let { CorrectionsActives.INSTANCE.titre("SERIES", it.externalId) }
        // Title order: not found, loading, active correction, non-blank provider title, then the
        // item's name.
        val titre = when {
            introuvable -> textes.serieIntrouvable()
            item == null -> TextesFiche.chargement()
            else -> corrige ?: d?.title?.takeIf { it.isNotBlank() } ?: source.nom(item)
        }
        // Seasons without episodes are dropped, so season counts, tabs and texts ignore them.
        val saisonsTriees = d?.seasons.orEmpty().filter { it.episodes.isNotEmpty() }.sortedBy { it.number }
        val nombreEpisodes = saisonsTriees.sumOf { it.episodes.size }
        val cible = episodeCible()
        val ouverte = saisonOuverte ?: cible?.seasonNumber ?: saisonsTriees.firstOrNull()?.number ?: 1
        val maintenant = source.maintenant()
        val ajoute = item?.let { source.ajoutMs(it) } ?: 0L
        val modifie = item?.let { source.modifMs(it) } ?: 0L
        // The last watch time is taken across every version, so watching one version counts for
        // the badge of all of them.
        val vusJusqua = item?.let { source.derniereLecture(versions.map { v -> v.item.externalId }.ifEmpty { listOf(it.externalId) }) } ?: 0L
        // Without an item there is no badge; otherwise added, modified and last-watched times are
        // compared with now.
        val badge = if (item == null) RegleFiche.Badge.AUCUN else RegleFiche.badgeSerie(ajoute, modifie, vusJusqua, maintenant)
        // Builds one episode row. The label is number plus title when a non-blank title exists,
        // else the long number. episodeSur gets the size of the episode's season, or 0 when that
        // season was dropped.
        fun fiche(e: SeriesRepository.Episode): EpisodeFiche {
            val position = source.position(e.id)
            val duree = source.duree(e.id)
            val vu = source.episodeVu(e.id)
            val titreSeul = titreEpisode(e)?.takeIf { it.isNotBlank() }
            return EpisodeFiche(
                e.id, e.seasonNumber, e.episodeNumber,
                titreSeul?.let { TextesFiche.numeroEtTitre(e.episodeNumber, it) } ?: TextesFiche.episodeNumeroLong(e.episodeNumber),
                titreSeul,
                TextesFiche.ligneEpisodeLecteur(e.seasonNumber, e.episodeNumber, titreSeul),
                e.imageUrl,
                RegleEpisodes.etat(vu, position, false),
                source.progression(e.id),
                textes.episodeSur(e.episodeNumber, saisonsTriees.firstOrNull { it.number == e.seasonNumber }?.episodes?.size ?: 0),
                e.duration,
                RegleEpisodes.minutesRestantes(position, duree),
                position,
                e.overview,
                e.id == cible?.id,
            )
        }
        // A season is complete when every episode is watched and started when any episode has a
        // position above 0.
        val saisons = saisonsTriees.map { s ->
            val vus = s.episodes.count { source.episodeVu(it.id) }
            SaisonFiche(
                s.number, s.name.ifBlank { TextesFiche.saison(s.number) }, s.episodes.size, vus,
                vus == s.episodes.size, s.episodes.any { source.position(it.id) > 0L },
            )
        }
        // Only the open season's episodes are built; an open number matching no season gives an
        // empty list.
        val episodes = saisonsTriees.firstOrNull { it.number == ouverte }?.episodes.orEmpty().map { fiche(it) }
        val ficheCible = cible?.let { fiche(it) }
        val boutonSerie = cible?.let {
            RegleFiche.boutonSerie(it.seasonNumber, it.episodeNumber, source.position(it.id), source.duree(it.id))
        }
        // Resuming shows the remaining minutes when RegleFiche gives them; with no target episode,
        // a plain watch button is shown.
        val reprendre = boutonSerie?.action == RegleFiche.Action.REPRENDRE
        val bouton = when {
            boutonSerie == null -> BoutonFiche(TextesFiche.regarder(), null, false, false)
            reprendre -> BoutonFiche(
                textes.reprendreEpisode(boutonSerie.saison, boutonSerie.episode),
                boutonSerie.minutesRestantes?.let { TextesFiche.ilReste(it) }, true,
            )
            else -> BoutonFiche(textes.regarderEpisode(boutonSerie.saison, boutonSerie.episode), null, false)
        }
        val fichesVersions = versionsTriees().map {
            VersionSerieFiche(it.item.externalId, qualiteDe(it.rang), it.rang, it.langue)
        }
        val versionChoisie = fichesVersions.firstOrNull { it.id == item?.externalId }
        val genre = d?.genre
        val premierGenre = premierGenre(genre)
        val annee = d?.year ?: item?.year
        val personnes = personnes(null)
        val resume = resume(d?.overview)
        // Loading wins over the empty texts; then no season at all; else the open season is empty.
        val episodesVides = when {
            chargement || d == null -> textes.episodesEnChargement()
            saisonsTriees.isEmpty() -> textes.aucunEpisode()
            else -> textes.aucunEpisodeDansLaSaison()
        }
        val miseAJour = MiseAJourSaisons.INSTANCE.mention(demande, change, reponse)
        // A message appears only when details were read but no season has episodes, and it follows
        // the update mention.
        val saisonsAbsentes = when {
            d == null || saisonsTriees.isNotEmpty() -> null
            miseAJour == MiseAJourSaisons.Mention.PAS_DE_REPONSE -> textes.saisonsIndisponiblesPasDeReponse()
            miseAJour == MiseAJourSaisons.Mention.MISE_A_JOUR -> TextesFiche.saisonsEnChargement()
            else -> TextesFiche.saisonsIndisponibles()
        }
        // While loading, the id falls back to the identifier charger was given.
        return EtatFicheSerie(
            id = item?.externalId ?: id.orEmpty(),
            chargement = chargement,
            introuvable = introuvable,
            titre = titre,
            langueTitre = item?.name?.let { TextesPrets.langue(it) },
            annee = annee,
            genre = genre,
            premierGenre = premierGenre,
            note = textes.note(d?.rating ?: item?.rating),
            infos = listOfNotNull(annee, premierGenre, saisonsTriees.size.takeIf { it > 0 }?.let { TextesFiche.saisons(it) }).joinToString(" · "),
            nombreSaisons = saisonsTriees.size,
            nombreEpisodes = nombreEpisodes,
            saisonsTexte = saisonsTriees.size.takeIf { it > 0 }?.let { TextesFiche.saisons(it) },
            episodesTexte = nombreEpisodes.takeIf { it > 0 }?.let { TextesFiche.episodes(it) },
            langue = versionChoisie?.langue?.let { EntreeCatalogue.nomLangue(it) ?: it },
            dates = textes.dates(RegleFiche.datesFiche(ajoute, modifie), true) { ms -> source.dateLongue(ms as Long) },
            resume = resume,
            resumeEnAttente = resumeEnAttente,
            affiche = d?.imageUrl ?: item?.imageUrl,
            badge = badge,
            badgeTexte = textes.badge(badge),
            progression = cible?.let { source.progression(it.id) },
            personnes = personnes,
            photos = TextesFiche.photos(photos),
            rangeeTitre = if (rangeeSimilaires) textes.titresSimilaires() else textes.dansLeMemeGenre(),
            rangee = rangee.map { r -> TitreFiche(r.externalId, prets.lire(TextesPrets.cleTitreSerie(listOf(r.externalId), source.nom(r))) { source.nom(r) }, r.imageUrl) },
            videos = videos,
            versions = fichesVersions,
            versionChoisie = versionChoisie,
            qualiteChoisie = versionChoisie?.qualite.orEmpty(),
            langueChoisie = source.langueSon()?.let { EntreeCatalogue.nomLangue(it) ?: it } ?: textes.auto(),
            sousTitresChoisis = RegleSousTitresFiche.INSTANCE.texte(source.langueSousTitres()),
            favori = item != null && source.favori(item.externalId),
            bouton = bouton,
            saisons = saisons,
            saisonOuverte = ouverte,
            episodes = episodes,
            episodesVides = episodesVides,
            cible = ficheCible,
            saisonsAbsentes = saisonsAbsentes,
            miseAJour = miseAJour,
            reessai = MiseAJourSaisons.INSTANCE.proposerReessai(demande, change, reponse),
            aJour = MiseAJourSaisons.INSTANCE.annoncerAJour(demande, reponse),
            crayon = crayon,
        )
    }
}
