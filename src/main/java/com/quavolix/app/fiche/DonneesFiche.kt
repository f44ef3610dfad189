/*
 * What the film and series sheet states share (DonneesFicheFilm, DonneesFicheSerie): the load
 * generation that drops the results of an outdated load, the fields every sheet shows (actors,
 * videos, the row below, photos, the pending synopsis), the redraw through dessiner, the steps
 * of the on-demand completion, and the sound and subtitle choices.
 */
package com.quavolix.app.fiche

import com.quavolix.app.actors.ActorsModule
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleFiche

abstract class DonneesFiche<E : Any>(
    internal val executer: (() -> Unit) -> Unit,
    internal val surEcran: (() -> Unit) -> Unit,
    private val dessiner: (E) -> Unit,
) {
    /** Le dernier état dessiné ; null avant le premier chargement. */
    var etat: E? = null
        internal set

    internal var id: String? = null
    internal var acteurs: List<ActorsModule.Actor> = emptyList()
    internal var videos: List<TmdbClient.VideoTmdb> = emptyList()
    internal var rangeeSimilaires = false
    internal var crayon = false
    internal var chargement = false
    internal var introuvable = false
    internal var resumeEnAttente = false
    /** Le nombre de photos trouvées ; null pendant la recherche, négatif sans recherche. */
    internal var photos: Int? = -1
    internal var lancer = false
    /** Chaque chargement a son numéro : un résultat d'un chargement dépassé est ignoré. */
    internal var generation = 0
    internal var libere = false
    /** Les titres et langues préparés en fond, relus au dessin. */
    internal val prets = TextesPrets()

    internal abstract fun annulerCompletement()

    internal abstract fun construire(): E

    /** Les codes de langue du son : « auto » (vide) d'abord, puis les langues des versions. */
    internal abstract fun codesLangue(): List<String>

    internal abstract fun langueSon(): String?

    internal abstract fun langueSousTitres(): String?

    /** Lance le travail en fond. */
    fun enFond(travail: () -> Unit) = executer(travail)

    /** La fiche quitte l'écran : le complètement en cours s'arrête. */
    fun enPause() {
        annulerCompletement()
    }

    fun liberer() {
        libere = true
        generation++
        annulerCompletement()
    }

    /** Si le chargement [tour] est toujours le bon : [action], puis le dessin. */
    internal fun siActuel(tour: Int, action: () -> Unit) {
        if (tour != generation || libere) return
        action()
        publier()
    }

    /** [siActuel] sur le fil de l'écran. */
    internal fun marquer(tour: Int, action: () -> Unit) = surEcran { siActuel(tour, action) }

    /** Le chargement [tour] n'a rien trouvé. */
    internal fun marquerIntrouvable(tour: Int) = marquer(tour) {
        introuvable = true
        chargement = false
    }

    /**
     * Les rappels du complètement du chargement [tour] : au début le synopsis est attendu s'il
     * manque ([resumeAbsent]), [relireFiche] après les détails et les acteurs, [finFournisseur] à
     * la fin du fournisseur, puis la recherche des photos.
     */
    internal fun rappels(
        tour: Int, resumeAbsent: () -> Boolean, relireFiche: () -> Unit, finFournisseur: (Boolean?) -> Unit,
    ) = RappelsCompletement(
        { marquer(tour) { resumeEnAttente = resumeAbsent() } },
        { relireFiche() },
        { relireFiche() },
        finFournisseur,
        { marquer(tour) { photos = null } },
        { n -> marquer(tour) { photos = (n as? Number)?.toInt() ?: -1 } },
    )

    /** Pour le chargement [tour] : garde les [textes] prêts, pose les vidéos de [extras] et la rangée par [poser]. */
    internal fun poserExtras(tour: Int, textes: Map<*, *>, extras: Pair<*, *>, poser: () -> Unit) = siActuel(tour) {
        garder(textes)
        videos = (extras.first as? List<*>).orEmpty().filterIsInstance<TmdbClient.VideoTmdb>()
        poser()
    }

    internal fun garder(textes: Map<*, *>) {
        prets.garder(textes.entries.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }.toMap())
    }

    fun listeLangue(): ListeChoixFiche {
        val codes = codesLangue()
        val options = codes.map {
            if (it.isEmpty()) OptionFiche(TextesFiche.INSTANCE.autoLangueTele())
            else OptionFiche(EntreeCatalogue.nomLangue(it) ?: it)
        }
        val choisie = codes.indexOf(langueSon()?.lowercase() ?: "").coerceAtLeast(0)
        return ListeChoixFiche(TextesFiche.INSTANCE.langue(), options, choisie)
    }

    fun listeSousTitres(): ListeChoixFiche = RegleSousTitresFiche.INSTANCE.liste(langueSousTitres())

    internal fun publier() {
        if (libere) return
        val nouveau = construire()
        etat = nouveau
        dessiner(nouveau)
    }

    /** Le premier genre de [genre] (« Drame, Comédie » donne « Drame »). */
    internal fun premierGenre(genre: String?): String? = genre?.split(',', '/')?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

    /** Les acteurs avec leur photo, et [realisateur] s'il est connu. */
    internal fun personnes(realisateur: String?): List<PersonneFiche> {
        val photosParNom = acteurs.associate { it.name to it.imageUrl }
        return RegleFiche.personnes(acteurs.map { it.name }, realisateur).map {
            PersonneFiche(it.nom, if (it.realisateur) TextesFiche.INSTANCE.realisation() else "", photosParNom[it.nom])
        }
    }

    /** Le synopsis, ou le texte qui dit qu'il manque. */
    internal fun resume(synopsis: String?): String = synopsis?.takeIf { it.isNotBlank() }
        ?: if (resumeEnAttente) TextesFiche.INSTANCE.resumeIndisponiblePourLeMoment() else TextesFiche.INSTANCE.resumeIndisponible()
}
