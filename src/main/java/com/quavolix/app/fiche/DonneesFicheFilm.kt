/*
 * Holds the state of one film sheet, whatever interface draws it (MARVIN, LOOPING or the phone).
 * charger reads the film, its sheet, its actors and the titles shown beside it from the source in
 * the background, then hands an EtatFicheFilm to dessiner on the UI thread; the on-demand
 * completion later refreshes the sheet as details, actors, videos and photos arrive. The choices of
 * version, quality, audio and subtitles live here, and the play requests (lecture, lectureA,
 * lectureVersion) turn the chosen version into a LectureFilm.
 */
package com.quavolix.app.fiche

import com.quavolix.app.actors.ActorsModule
import com.quavolix.app.film.FilmRepository.FilmDetails
import com.quavolix.app.film.FilmRepository.FilmGroup
import com.quavolix.app.film.FilmRepository.FilmVersion
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.opensubtitles.SubtitleRequest
import com.quavolix.app.titres.CorrectionsActives
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleFiche

/**
 * Every background read is tagged with the generation taken when charger started; results are
 * dropped once generation has moved on or liberer has run, so quickly switching films never shows
 * the previous film's data.
 */
class DonneesFicheFilm(
    private val source: SourceFicheFilm,
    executer: (() -> Unit) -> Unit,
    surEcran: (() -> Unit) -> Unit,
    dessiner: (EtatFicheFilm) -> Unit,
) : DonneesFiche<EtatFicheFilm>(executer, surEcran, dessiner) {
    /** Le film affiché, avec ses versions. */
    var groupeCourant: FilmGroup? = null
        /**
         * Changed only by charger (reset), lire (first and complete versions) and relire.
         */
        private set

    private var details: FilmDetails? = null
    private var rangee: List<FilmGroup> = emptyList()
    private var favoris: Set<String> = emptySet()
    /**
     * False until the second phase of lire posts the full list of versions.
     */
    private var versionsCompletes = false
    /**
     * Version picked by hand or restored from derniereVersion; null lets versionALire choose by
     * quality limit and language.
     */
    private var versionChoisie: String? = null

    /**
     * Charge le film [identifiant] ; [demarrer] lance la lecture dès que la fiche est prête.
     */
    fun charger(identifiant: String, demarrer: Boolean = false) {
        // Incrementing first makes any result still on its way from an earlier load compare
        // unequal and be ignored.
        val tour = ++generation
        id = identifiant
        lancer = demarrer
        groupeCourant = null
        details = null
        acteurs = emptyList()
        videos = emptyList()
        rangee = emptyList()
        versionChoisie = null
        versionsCompletes = false
        introuvable = false
        chargement = true
        photos = -1
        // Stops the previous film's completion before the new load starts.
        source.annulerCompletement()
        // With etat null and groupeCourant null, rafraichir draws nothing until lire posts a film
        // or marks it missing.
        etat = null
        executer { lire(identifiant, tour) }
    }

    /** Recharge le film courant, par exemple après une correction. */
    fun recharger() {
        // Reloading always passes false, so a reload never starts playback on its own.
        id?.let { charger(it, false) }
    }

    /** Relit en fond ce qui a pu changer ailleurs : favoris, reprises et versions. */
    fun relire() {
        val identifiant = id ?: return
        // Keeps the current generation instead of incrementing it: relire does not cancel the
        // running load, but its own result is dropped if charger ran in the meantime.
        val tour = generation
        executer {
            val groupe = source.film(identifiant)
            val lusFavoris = source.favoris()
            surEcran {
                if (tour != generation || libere) return@surEcran
                // A film no longer found keeps the sheet as it was rather than blanking it.
                if (groupe != null) groupeCourant = groupe
                favoris = lusFavoris
                publier()
            }
        }
    }

    /** Redessine l'état avec les données en mémoire. */
    fun rafraichir() {
        // Nothing is drawn before the first load has produced a film or a not-found result.
        if (groupeCourant != null || introuvable) publier()
    }

    /** Après la lecture : la reprise a changé, le bouton aussi. */
    fun apresLecture() {
        rafraichir()
    }

    override fun annulerCompletement() = source.annulerCompletement()

    /** Vrai une seule fois après un chargement demandé avec lecture. */
    fun lancementAutomatique(): Boolean {
        // Consumes the flag: it returns true at most once per charger(…, true), and only after the
        // film is known.
        if (!lancer || groupeCourant == null) return false
        lancer = false
        return true
    }

    private fun lire(identifiant: String, tour: Int) {
        // The film is passed through qualiteReelle before anything else reads it; a null at either
        // step ends the load as not found.
        val groupe = source.film(identifiant)?.let { source.qualiteReelle(it) }
        if (groupe == null) {
            marquerIntrouvable(tour)
            return
        }
        val lusDetails = source.details(groupe)
        val lusActeurs = source.acteurs(groupe)
        val lusFavoris = source.favoris()
        val lusCrayon = source.crayon(groupe)
        val derniere = source.derniereVersion(groupe.representative.externalId)
        val prepares = TextesPrets.preparerFilm(ids(groupe), lusDetails?.title ?: groupe.title, groupe.representative.name)
        surEcran {
            if (tour != generation || libere) return@surEcran
            groupeCourant = groupe
            favoris = lusFavoris
            crayon = lusCrayon
            // The last played version is restored only if it is still one of this film's versions;
            // otherwise the choice stays automatic.
            versionChoisie = derniere?.takeIf { d -> groupe.versions.any { it.item.externalId == d } }
            chargement = false
            // Runs inside this surEcran block, and siActuel checks the generation again and
            // publishes: this is the sheet's first real draw.
            poserFicheEtActeurs(this, tour, prepares, lusDetails, lusActeurs)
        }
        // Puis, moins pressés : les versions complètes, les extras et la rangée du bas.
        val completes = source.versionsCompletes(groupe)
        val extras = source.extras(groupe)
        // Videos come from the first element of extras when it is a list, otherwise from
        // source.videos.
        val lusVideos = (extras?.first as? List<*>)?.filterIsInstance<TmdbClient.VideoTmdb>() ?: source.videos(groupe)
        val similaires = (extras?.second as? List<*>)?.filterIsInstance<FilmGroup>().orEmpty()
        // The bottom row shows similar titles when extras has any, otherwise films of the same
        // genre; rangeeSimilaires below selects the matching row title.
        val lueRangee = similaires.ifEmpty { source.memeGenre(groupe) }
        val preparesRangee = TextesPrets.preparerRangeeFilms(lueRangee.map { ids(it) to it.title })
        surEcran {
            if (tour != generation || libere) return@surEcran
            // The full list of versions replaces the quick one read at the start, so
            // versionsTriees and the quality list grow at this point.
            groupeCourant = completes
            versionsCompletes = true
            rangeeSimilaires = similaires.isNotEmpty()
            poserExtrasEtRangee(this, tour, preparesRangee, Pair(lusVideos, similaires), lueRangee)
        }
        // Completion starts only after both posts, still on the background thread.
        completer(identifiant, tour)
    }

    private fun ids(groupe: FilmGroup): List<String> = groupe.versions.map { it.item.externalId }

    /** Le complètement à la demande : chaque étape revient redessiner la fiche. */
    private fun completer(identifiant: String, tour: Int) {
        val plan = source.plan(identifiant)
        // Without pending work no callback fires, so photos stays at -1 and resumeEnAttente stays
        // false.
        if (!plan.needsWork) return
        // Rereads details, actors and videos in the background and posts them through marquer,
        // which drops them if the load is outdated and redraws otherwise.
        fun relireFiche() {
            val groupe = groupeCourant ?: return
            val lusDetails = source.details(groupe)
            val lusActeurs = source.acteurs(groupe)
            val lusVideos = source.videos(groupe)
            marquer(tour) {
                details = lusDetails
                acteurs = lusActeurs
                videos = lusVideos
            }
        }
        // The third argument lets the source ask whether this load is still current and stop
        // early; the end-of-provider callback clears resumeEnAttente whatever Boolean it receives.
        source.completer(
            identifiant, plan, { tour == generation && !libere },
            rappels(tour, { details?.overview.isNullOrBlank() }, { relireFiche() }) { _ -> marquer(tour) { resumeEnAttente = false } },
        )
    }

    // == les choix ==

    private fun versionsTriees(): List<FilmVersion> =
        groupeCourant?.versions.orEmpty().sortedByDescending { it.quality.rank }

    /** La version à lire : celle choisie, sinon la meilleure qui ne dépasse pas la limite. */
    private fun versionALire(): FilmVersion? {
        // Highest rank first, so when nothing narrows the choice, versions.firstOrNull() is the
        // best quality.
        val versions = versionsTriees()
        // A hand-picked version wins over every rule below.
        versions.firstOrNull { it.item.externalId == versionChoisie }?.let { return it }
        val langue = source.langueSonEffective()
        // RegleFiche.conseillee picks the advised rank from all ranks and the limit from
        // source.rangMax.
        val rang = RegleFiche.conseillee(versions.map { it.quality.rank }, source.rangMax())
        val candidates = versions.filter { it.quality.rank == rang }
        // Among versions of that rank, the effective audio language is preferred: with FR and EN
        // candidates and a language of "fr", the FR one is taken even if EN sorts first. A null
        // language matches nothing and falls to the first candidate.
        return candidates.firstOrNull { it.language.equals(langue, ignoreCase = true) }
            ?: candidates.firstOrNull() ?: versions.firstOrNull()
    }

    fun versionPourEnvoi(): FilmVersion? = versionALire()

    fun choisirVersion(identifiant: String) {
        // The choice lasts until choisirLangue or charger clears it, and lectureVersion replaces
        // it.
        versionChoisie = identifiant
        publier()
    }

    /** Les qualités proposées, ou null avec une seule qualité. */
    fun listeQualite(): ListeChoixFiche? {
        val versions = versionsTriees()
        // With fewer than two versions, null is returned and no quality list is offered.
        if (versions.size < 2) return null
        val conseillee = RegleFiche.conseillee(versions.map { it.quality.rank }, source.rangMax())
        val options = versions.map {
            OptionFiche(
                it.quality.label,
                it.language?.let { l -> EntreeCatalogue.nomLangue(l) ?: l } ?: it.item.name,
                it.quality.rank == conseillee,
            )
        }
        // indexOf gives -1 when no version is playable; this is coerced to the first entry.
        val choisie = versions.indexOf(versionALire()).coerceAtLeast(0)
        return ListeChoixFiche(TextesFiche.qualite(), options, choisie)
    }

    fun choisirQualite(index: Int) {
        // Uses the same sorted order as listeQualite, so an index from that list names the same
        // version; an out-of-range index does nothing.
        versionsTriees().getOrNull(index)?.let { choisirVersion(it.item.externalId) }
    }

    /**
     * "" stands for automatic and is always at index 0; languages are lowercased and deduplicated,
     * so versions in fr, FR and en give ["", "fr", "en"].
     */
    override fun codesLangue(): List<String> =
        listOf("") + groupeCourant?.versions.orEmpty().mapNotNull { it.language?.lowercase() }.distinct()

    override fun langueSon(): String? = source.langueSon()

    override fun langueSousTitres(): String? = source.langueSousTitres()

    fun choisirLangue(index: Int) {
        val code = codesLangue().getOrNull(index) ?: return
        // The automatic entry is stored as null.
        source.choisirLangueSon(code.ifEmpty { null })
        // La version suit la langue choisie, sauf si une version a été prise à la main.
        versionChoisie = null
        publier()
    }

    fun choisirSousTitres(index: Int) {
        // An index with no subtitle code is ignored.
        val code = RegleSousTitresFiche.INSTANCE.code(index) ?: return
        source.choisirSousTitres(code.ifEmpty { null })
        publier()
    }

    fun basculerFavori() {
        val groupe = groupeCourant ?: return
        // Toggles every version of the film together; favoris is then read back from the source
        // instead of being updated locally.
        source.basculerFavori(groupe.versions.map { it.item.externalId })
        favoris = source.favoris()
        publier()
    }

    /** L'identifiant du film à la place [index] de la rangée du bas. */
    fun titreDeLaRangee(index: Int): String? = rangee.getOrNull(index)?.representative?.externalId

    /** La cible du crayon : toutes les versions du film. */
    internal fun cibleCrayon(): CibleCrayon? {
        // The film counts as corrected as soon as any one of its versions is; the title prefers
        // the one last drawn.
        val groupe = groupeCourant ?: return null
        val ids = groupe.versions.map { it.item.externalId }
        return CibleCrayon(
            "MOVIE", ids, groupe.representative.name, etat?.titre ?: groupe.title,
            ids.any { CorrectionsActives.INSTANCE.estCorrigee("MOVIE", it) },
        )
    }

    fun vuQualite(versionId: String, largeur: Int, hauteur: Int) {
        // Runs on the background executor; nothing is redrawn afterwards.
        executer { source.vuQualite(versionId, largeur, hauteur) }
    }

    // == la lecture ==

    /** La lecture de la version à lire, reprise à sa position sauf [depuisLeDebut]. */
    fun lecture(depuisLeDebut: Boolean): LectureFilm? {
        val version = versionALire() ?: return null
        // The stored position of this exact version is used, so each version resumes on its own.
        val depart = if (depuisLeDebut) 0L else source.position(version.item.externalId)
        return lectureDe(version, depart)
    }

    fun lectureVersion(identifiant: String, depuisLeDebut: Boolean): LectureFilm? {
        // The choice stays after playback, so later redraws and plays keep this version.
        versionChoisie = identifiant
        return lecture(depuisLeDebut)
    }

    fun lectureA(versionId: String, departMs: Long): LectureFilm? {
        // Plays exactly this version without changing versionChoisie; an id unknown to the film
        // gives null.
        val version = groupeCourant?.versions?.firstOrNull { it.item.externalId == versionId } ?: return null
        return lectureDe(version, departMs)
    }

    private fun lectureDe(version: FilmVersion, departMs: Long): LectureFilm? {
        val groupe = groupeCourant ?: return null
        // The play is recorded before the request is built.
        source.noterLecture(groupe, version)
        val autres = groupe.versions.filter { it != version }
        // Versions in the same language are offered as other qualities by their label; the others
        // as other versions, named quality · language. Two versions without a language count as
        // the same language.
        val autresQualites = autres.filter { it.language == version.language }
            .map { AutreVersionLecture(it.quality.label, it.quality.rank, it.item.externalId) }
        val autresVersions = autres.filter { it.language != version.language }
            .map { AutreVersionLecture(nomVersion(it), it.quality.rank, it.item.externalId) }
        val titre = etat?.titre ?: groupe.title
        // Obtained now but called only later through the subtitle request.
        val plusTard = source.tmdbIdPlusTard(groupe.versions.map { it.item.externalId })
        return LectureFilm(
            version.item.externalId,
            source.adresse(version),
            departMs,
            titre,
            nomVersion(version),
            version.quality.rank,
            { etat?.infos },
            autresQualites,
            autresVersions,
            SubtitleRequest(titre, details?.year ?: groupe.year, tmdbIdPlusTard = { plusTard.invoke() as Long? }),
        )
    }

    /**
     * Joins the quality label and the language name (or the raw code when it has no name), leaving
     * out a null language.
     */
    private fun nomVersion(version: FilmVersion): String =
        listOfNotNull(version.quality.label, version.language?.let { EntreeCatalogue.nomLangue(it) ?: it }).joinToString(" · ")

    // == l'état ==

    /** Le titre montré d'un film : corrigé s'il l'a été, sinon nettoyé, préparé en fond si possible. */
    private fun titreDe(groupe: FilmGroup, titreTrouve: String): String =
        prets.lire(TextesPrets.cleTitreFilm(ids(groupe), titreTrouve)) { TextesPrets.titreFilm(ids(groupe), titreTrouve) }

    /**
     * Static entry points for posting background results; both return Unit typed as Any.
     */
    companion object {
        /** Pose la fiche et les acteurs lus en fond pour le chargement [tour], avec leurs textes prêts. */
        @JvmStatic
        fun poserFicheEtActeurs(donnees: DonneesFicheFilm, tour: Int, textes: Map<*, *>, details: FilmDetails?, acteurs: List<*>): Any {
            // siActuel drops the data for an outdated load and otherwise redraws after storing it.
            donnees.siActuel(tour) {
                donnees.garder(textes)
                donnees.details = details
                donnees.acteurs = acteurs.filterIsInstance<ActorsModule.Actor>()
            }
            return Unit
        }

        /** Pose les extras (vidéos, titres voisins) et la rangée du bas lus en fond pour le chargement [tour]. */
        @JvmStatic
        fun poserExtrasEtRangee(donnees: DonneesFicheFilm, tour: Int, textes: Map<*, *>, extras: Pair<*, *>, rangee: List<*>): Any {
            // poserExtras stores the texts and videos from extras.first and then this row, all
            // under the same generation check.
            donnees.poserExtras(tour, textes, extras) { donnees.rangee = rangee.filterIsInstance<FilmGroup>() }
            return Unit
        }
    }

    override fun construire(): EtatFicheFilm {
        val textes = TextesFiche.INSTANCE
        val groupe = groupeCourant
        val d = details
        val identifiant = groupe?.representative?.externalId ?: id.orEmpty()
        // A not-found result takes precedence over loading; a blank details title falls back to
        // the group title.
        val titre = when {
            introuvable -> textes.filmIntrouvable()
            groupe == null -> TextesFiche.chargement()
            else -> titreDe(groupe, d?.title?.takeIf { it.isNotBlank() } ?: groupe.title)
        }
        val versions = versionsTriees()
        val aLire = versionALire()
        val rangMax = source.rangMax()
        // Each version is marked when its rank is above rangMax, and it carries its own resume
        // position.
        val fiches = versions.map {
            VersionFiche(
                it.item.externalId, it.quality.label, it.quality.label, it.quality.rank,
                it.language, it.item.name, source.position(it.item.externalId), it.quality.rank > rangMax,
            )
        }
        val versionFiche = fiches.firstOrNull { it.id == aLire?.item?.externalId }
        // Without a playable version, the position is 0, so the button offers to watch rather than
        // resume.
        val position = versionFiche?.positionMs ?: 0L
        val bouton = RegleFiche.boutonFilm(position)
        val reprendre = bouton.action == RegleFiche.Action.REPRENDRE
        val annee = d?.year ?: groupe?.year
        val genre = d?.genre
        val premierGenre = premierGenre(genre)
        val langues = versions.mapNotNull { it.language?.let { l -> EntreeCatalogue.nomLangue(l) ?: l } }.distinct()
        // The badge uses the added date of the version to play; with no film the badge is AUCUN.
        val ajoute = aLire?.let { source.ajoutMs(it) } ?: 0L
        val modifie = aLire?.let { source.modifMs(it) } ?: 0L
        val vu = groupe != null && source.estVu(groupe.representative.externalId)
        val badge = if (groupe == null) RegleFiche.Badge.AUCUN else RegleFiche.badgeFilm(ajoute, vu, source.maintenant())
        val personnes = personnes(d?.director)
        val resume = resume(d?.overview)
        // langueTitre becomes null when the prepared text is empty; existeEn appears only with two
        // or more languages; favori is true when any version id is a favourite; the resume button
        // shows at least 1 minute when the rule gives none.
        return EtatFicheFilm(
            id = identifiant,
            chargement = chargement,
            introuvable = introuvable,
            titre = titre,
            langueTitre = groupe?.representative?.name?.let { nom -> prets.lire(TextesPrets.cleLangue(nom)) { TextesPrets.langue(nom).orEmpty() }.ifEmpty { null } },
            annee = annee,
            duree = d?.duration,
            genre = genre,
            premierGenre = premierGenre,
            pays = d?.country,
            sortie = d?.releaseDate,
            note = textes.note(d?.rating ?: groupe?.rating),
            infos = listOfNotNull(annee, d?.duration, premierGenre).joinToString(" · "),
            langue = aLire?.language?.let { EntreeCatalogue.nomLangue(it) ?: it },
            langues = langues,
            qualites = versions.map { it.quality.label }.distinct().joinToString(" · "),
            meilleureQualite = versions.firstOrNull()?.quality?.label,
            imageDynamique = d?.backdropUrl ?: groupe?.imageUrl,
            existeEn = if (langues.size > 1) textes.existeEn(langues.joinToString(", ")) else null,
            dates = textes.dates(RegleFiche.datesFiche(ajoute, modifie), false) { ms -> source.dateLongue(ms as Long) },
            resume = resume,
            resumeEnAttente = resumeEnAttente,
            realisateur = d?.director,
            realisePar = d?.director?.let { textes.realisePar(it) },
            affiche = d?.imageUrl ?: groupe?.imageUrl,
            fond = d?.backdropUrl,
            badge = badge,
            badgeTexte = textes.badge(badge),
            badgeAccent = badge == RegleFiche.Badge.NOUVEAU,
            personnes = personnes,
            photos = TextesFiche.photos(photos),
            rangeeTitre = if (rangeeSimilaires) textes.titresSimilaires() else textes.dansLeMemeGenre(),
            rangee = rangee.map { TitreFiche(it.representative.externalId, titreDe(it, it.title), it.imageUrl) },
            videos = videos,
            versions = fiches,
            versionsCompletes = versionsCompletes,
            versionALire = versionFiche,
            bouton = BoutonFiche(
                if (reprendre) textes.reprendreA(bouton.minutes ?: 1) else TextesFiche.regarder(),
                if (reprendre) TextesFiche.depuisLeDebut() else null,
                reprendre,
                groupe != null,
            ),
            depuisLeDebut = reprendre,
            qualiteChoisie = aLire?.quality?.label.orEmpty(),
            langueChoisie = source.langueSon()?.let { EntreeCatalogue.nomLangue(it) ?: it } ?: textes.auto(),
            sousTitresChoisis = RegleSousTitresFiche.INSTANCE.texte(source.langueSousTitres()),
            favori = groupe != null && groupe.versions.any { it.item.externalId in favoris },
            crayon = crayon,
        )
    }
}
