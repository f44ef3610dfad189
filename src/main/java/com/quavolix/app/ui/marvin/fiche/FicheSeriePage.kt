/*
 * Shows one series in the Marvin interface and keeps it in step with a DonneesFicheSerie object.
 * That object owns the series state and hands each new EtatFicheSerie back to dessiner. User
 * actions (OK on an episode, the main button, the quality, language and subtitle rows, the related
 * row) go back into the data object. When it returns a LectureEpisode, the page opens it in the
 * fullscreen LecteurMarvin, chains to later episodes in place, and lets apresLecture restore
 * focus. The depuisEpisode flag and the two caches of drawn rails are the state shared across
 * these paths. Most callbacks check released first, because they can fire after the page is freed.
 */
package com.quavolix.app.ui.marvin.fiche

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.cast.BoutonCast
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.fiche.CrayonFiche
import com.quavolix.app.fiche.DonneesFicheSerie
import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.fiche.FicheOuverte
import com.quavolix.app.fiche.LectureEpisode
import com.quavolix.app.fiche.SourceFicheSerieBase
import com.quavolix.app.i18n.Tr
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.catalogue.PanneauTitre
/**
 * Fiche d'une série dans l'interface Marvin : saisons, épisodes, choix de
 * qualité, langue et sous-titres, et lecture en plein écran.
 */
class FicheSeriePage(
    activity: Activity,
    profile: ConnectionProfile,
    idExterne: String,
    repli: String?,
    forcer: Boolean = false,
    formatDuree: (String, String?) -> Unit,
) : FicheMarvin(activity, profile, Tr.t("Séries"), 340, formatDuree), FicheOuverte {

    /**
     * This is shared with the data object, the cast requests and pourEnvoi, and liberer frees it
     * last, after the player and the data.
     */
    private val source = SourceFicheSerieBase(activity, profile)
    /**
     * The callbacks give the data object a way to run work through executer, a way to post a block
     * onto the UI thread with runOnUiThread, and dessiner as the receiver of every new state.
     */
    private val donnees = DonneesFicheSerie(
        source,
        { executer(it) },
        { bloc -> activity.runOnUiThread { bloc() } },
        { dessiner(it) },
    )

    /** Les épisodes sous le bouton (saisons + bande). */
    private val zone = EpisodesFiche(v, images)

    /**
     * Holds the last season list and open-season index handed to the rail. dessinerEpisodes
     * compares a fresh value against it with == and skips zone.saisons when they are equal.
     */
    private var saisonsDessinees: Pair<List<EpisodesFiche.Saison>, Int>? = null
    /**
     * Holds the last episodes, highlighted index and absence text sent to zone.episodes, and is
     * compared the same way to avoid redundant redraws.
     */
    private var episodesDessines: Triple<List<EpisodesFiche.Episode>, Int, String?>? = null

    /** Lecture lancée depuis la bande plutôt que depuis le bouton de la
     *  fiche : on y revient en quittant. */
    private var depuisEpisode = false

    // Lecteur plein écran de la fiche : fin d'épisode signalée aux données,
    // retour sur la fiche après la lecture.
    private val lecteur = LecteurMarvin(
        activity,
        images,
        ResumeStore(activity, fournisseur),
        "EPISODE",
        { donnees.finAtteinte(it) },
        { apresLecture() },
    )

    // Créé à la première demande, seulement si l'envoi est disponible.
    private val boutonEnvoi: BoutonCast? by lazy {
        // When CastEnvoi.de returns null, the lazy value stays null, no button is ever added, and
        // every boutonEnvoi?.let block is skipped.
        if (com.quavolix.app.cast.CastEnvoi.de(activity) == null) {
            null
        } else {
            val bouton = BoutonCast(activity, 56) { demandeEnvoiEpisode() }
            // Converts 56 dp into pixels. For example, at density 2.0 the size is 112 px and the
            // start margin is 112 / 4 = 28 px.
            val taille = (56f * activity.resources.displayMetrics.density).toInt()
            val params = LinearLayout.LayoutParams(taille, taille)
            params.marginStart = taille / 4
            boutons.addView(bouton, params)
            bouton
        }
    }

    init {
        // Inserts the episode zone at index 1 of the column, just after its first child.
        colonne.addView(zone.view, 1, marge(36))
        zone.setSurSortie { vertical(zone.view, it) }
        zone.setSurSaison { donnees.choisirSaison(it) }
        // The position indexes donnees.etat.episodes. getOrNull returns null when there is no
        // state yet or the index is out of range, so nothing plays in that case. Setting
        // depuisEpisode makes apresLecture send focus back to the rail.
        zone.setSurOk { position ->
            val episode = donnees.etat?.episodes?.getOrNull(position)
            if (episode != null) {
                depuisEpisode = true
                regarderEpisode(episode.id, false)
            }
        }
        principal.setOnClickListener {
            depuisEpisode = false
            regarderPrincipal()
        }
        qualite.vue.setOnClickListener { ouvrirChoixQualite() }
        langue.vue.setOnClickListener { ouvrirChoixLangue() }
        sousTitres.vue.setOnClickListener { ouvrirChoixSousTitres() }
        // Pas de réalisateur pour une série.
        realisateur.visibility = View.GONE

        // Runs last, so every listener is already attached before the first state can reach
        // dessiner.
        charger(idExterne, repli, forcer)
    }

    override fun enPause() {
        lecteur.pause()
        donnees.enPause()
    }

    override fun liberer() {
        lecteur.liberer()
        donnees.liberer()
        source.liberer()
    }

    private fun charger(idExterne: String, repli: String?, forcer: Boolean) {
        // Removes the trailer before each load, whether it is the first one or a title picked in
        // the related row.
        retirerBandeAnnonce()
        donnees.charger(idExterne, repli, forcer)
    }

    private fun apresLecture() {
        // After playback, focus goes back to wherever the user started it. The main button's focus
        // request is posted to run later, so released is checked again inside the post.
        if (released) return
        donnees.apresLecture()
        if (depuisEpisode) {
            zone.entree()?.requestFocus()
        } else {
            principal.post { if (!released) principal.requestFocus() }
        }
    }

    // Demande d'envoi de l'épisode visé, si la série peut être envoyée.
    private fun demandeEnvoiEpisode(): com.quavolix.app.cast.DemandeEnvoi? {
        // Returns null when pourEnvoi yields no series, and in that case no send request is built.
        val serie = pourEnvoi() ?: return null
        return com.quavolix.app.fiche.EnvoiFiche.demandeEpisode(serie, donnees, source)
    }

    /**
     * Each pair is a row view and a function giving the view that should take focus when that row
     * is entered.
     */
    override fun rangees(): List<Pair<View, () -> View?>> = listOf(
        Pair(zone.view) { zone.entree() },
        Pair(acteurs.view) { acteurs.premier },
        Pair(memeGenre.view) { memeGenre.premier },
    )

    override fun restoreLastContentFocus(): Boolean {
        // Refreshes the data before putting focus back on the main button.
        donnees.rafraichir()
        return principal.requestFocus()
    }

    /**
     * Picks the key hints for the focused view. Identity checks on single views run first, and
     * containment checks on whole rows come after. If nothing matches, no help is shown.
     */
    override fun aide(vue: View) {
        val retour = Aide(Touche.RETOUR, Tr.t("Séries"))
        val cible = donnees.etat?.cible
        // For the main button, a target episode at number 3 with positionMs 120000 gives
        // "Reprendre l'épisode 3", and positionMs 0 gives "Regarder l'épisode 3". If Tr.f returns
        // null, the plain "Regarder" label is used instead.
        when {
            vue === principal -> gabarit.aide.montrer(
                Aide(Touche.OK, if (cible != null) {
                    (if (cible.positionMs > 0L) {
                        Tr.f("Reprendre l’épisode %1\$d", cible.numero)
                    } else {
                        Tr.f("Regarder l’épisode %1\$d", cible.numero)
                    }) ?: Tr.t("Regarder")
                } else {
                    Tr.t("Regarder")
                }),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Qualité, langue, sous-titres")),
                Aide(Touche.BAS, Tr.t("Saisons et épisodes, puis acteurs")),
                retour,
            )
            vue === qualite.vue -> gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Choisir la qualité")), Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")), retour)
            vue === langue.vue -> gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Choisir la langue")), Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")), retour)
            vue === sousTitres.vue -> gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Choisir les sous-titres")), Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")), retour)
            vue === etoile -> gabarit.aide.montrer(Aide(Touche.OK, Tr.t(if (favori()) "Retirer des favoris" else "Ajouter aux favoris")), Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")), retour)
            vue === zone.bande -> gabarit.aide.montrer(Aide(Touche.GAUCHE_DROITE, Tr.t("Changer de saison")), Aide(Touche.BAS, Tr.t("Épisodes")), Aide(Touche.HAUT, Tr.t("Boutons")), retour)
            contient(zone.view, vue) -> gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Regarder cet épisode")), Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")), Aide(Touche.BAS, Tr.t("Acteurs")), retour)
            contient(acteurs.view, vue) -> gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Ses films et séries dans votre abonnement")), Aide(Touche.HAUT, Tr.t("Épisodes")), Aide(Touche.BAS, Tr.t("Même genre")), retour)
            contient(memeGenre.view, vue) -> gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Ouvrir cette série")), Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")), Aide(Touche.HAUT, Tr.t("Acteurs")), retour)
        }
    }

    /**
     * A series page never has film state. favori is false when there is no state yet.
     */
    override fun etatFilm(): EtatFicheFilm? = null
    override fun etatSerie(): EtatFicheSerie? = donnees.etat
    override fun favori(): Boolean = donnees.etat?.favori == true

    // Ouvre le crayon de la série ; à la fermeture, la fiche est rechargée.
    override fun ouvrirCrayon() {
        // The callback passed here runs when the editor closes: it removes the trailer and reloads
        // the sheet.
        CrayonFiche.serie(activity, profile, donnees) {
            retirerBandeAnnonce()
            donnees.recharger()
        }
    }

    /**
     * Version playback is always refused on this page.
     */
    override fun jouerVersion(entree: String, depuisDebut: Boolean): Boolean = false

    override fun basculerFavori() {
        donnees.basculerFavori()
        // Redraws the star's help so its OK label follows the value favori() now reads.
        aide(etoile)
    }

    // Choisit la saison à cette position ; refusé si elle n'existe pas.
    override fun choisirSaison(numero: Int): Boolean {
        // numero is used as an index into the saisons list, not as a season number. An index past
        // the end returns false without touching the data.
        if (etatSerie()?.saisons?.getOrNull(numero) == null) return false
        donnees.choisirSaison(numero)
        return true
    }

    override fun jouerEpisode(episodeId: String, depuisDebut: Boolean): Boolean {
        // Playback started through this entry point counts as coming from the main button, so
        // focus returns there afterwards.
        depuisEpisode = false
        return regarderEpisode(episodeId, depuisDebut)
    }

    private fun dessiner(etat: EtatFicheSerie) {
        // The title is always written. The edit pencil shows only once loading is over and the
        // series was found. While loading, nothing else is drawn. A missing series shows the
        // section text as the breadcrumb and hides both button rows.
        if (released) return
        titre.text = etat.titre
        montrerCrayon(etat.crayon && !etat.chargement && !etat.introuvable)
        if (etat.chargement) return
        if (etat.introuvable) {
            fil(rubriqueTexte)
            boutons.visibility = View.INVISIBLE
            ligneRegarder.visibility = View.INVISIBLE
            return
        }
        fil(etat.titre)
        infos.text = etat.infos
        // The chips are cleared first, so drawing again never stacks a second language chip.
        puces.removeAllViews()
        etat.langue?.let { puces.addView(PanneauTitre.puce(v, it)) }
        dates.text = etat.dates
        dessinerResume(etat.resume, etat.resumeEnAttente)
        affiche.montrer(etat.affiche, etat.titre, etat.badgeTexte, true, etat.progression, images)

        boutons.visibility = View.VISIBLE
        ligneRegarder.visibility = View.VISIBLE
        dessinerBouton(etat.bouton)
        (qualite.valeur as TextView).text = etat.qualiteChoisie
        (langue.valeur as TextView).text = etat.langueChoisie
        (sousTitres.valeur as TextView).text = etat.sousTitresChoisis

        peindreEtoile()
        // État du bouton d'envoi selon l'épisode visé.
        boutonEnvoi?.let {
            val cible = donnees.episodeCible()
            it.envoyable = com.quavolix.app.fiche.EnvoiFiche.episodeEnvoyable(activity, cible)
            it.raison = com.quavolix.app.fiche.EnvoiFiche.raisonEpisode(activity, cible)
        }

        dessinerEpisodes(etat)
        dessinerPersonnes(etat.personnes)
        dessinerPhotos(etat.photos)
        // A related title reloads this same page with no fallback and no forced refresh, then
        // moves focus to the main button.
        dessinerRangee(etat.rangeeTitre, etat.rangee) { position ->
            val titreRangee = donnees.titreDeLaRangee(position)
            if (titreRangee != null) {
                charger(titreRangee, null, false)
                principal.requestFocus()
            }
        }
        dessinerVideos(etat.videos)

        // Lecture automatique : on clique le bouton principal après le rendu.
        if (donnees.lancementAutomatique()) principal.post { cliquerPrincipal() }
    }

    /**
     * Posted by dessiner when automatic launch is requested. performClick goes through the main
     * button's listener, so depuisEpisode is cleared and regarderPrincipal runs.
     */
    private fun cliquerPrincipal() { if (!released) principal.performClick() }

    /** Redessine saisons et épisodes seulement quand ils ont changé. */
    private fun dessinerEpisodes(etat: EtatFicheSerie) {
        val saisons = Pair(etat.saisons.map { EpisodesFiche.Saison(it.numero, it.vue) }, etat.saisonOuverte)
        if (saisons != saisonsDessinees) {
            saisonsDessinees = saisons
            zone.saisons(saisons.first, saisons.second)
        }
        val episodes = etat.episodes.map { e ->
            EpisodesFiche.Episode(e.numero, e.titre, e.image, e.etat, e.progression, e.dessous, e.duree)
        }
        // If the target episode sits at index 4, surligne is 4. When no episode is flagged,
        // indexOfFirst gives -1, which becomes 0.
        val surligne = etat.episodes.indexOfFirst { it.cible }.takeIf { it >= 0 } ?: 0
        // The season-absence text takes priority, and the empty-episodes text is used only when it
        // is null.
        val absentes = etat.saisonsAbsentes ?: etat.episodesVides
        val rail = Triple(episodes, surligne, absentes)
        if (rail != episodesDessines) {
            episodesDessines = rail
            zone.episodes(episodes, surligne, absentes)
        }
    }

    override fun lecteurOuvert(): Boolean = lecteur.ouvert

    override fun lecteurDeLaFiche(): com.quavolix.app.vod.player.VodFullscreenPlayer? = lecteur.ecranOuvert

    override fun lecteurTouche(touche: KeyEvent): Boolean = lecteur.handleKeyEvent(touche)

    private fun regarderEpisode(episodeId: String, depuisDebut: Boolean): Boolean {
        // Refuses when the page is freed or the player is already open, and returns false when the
        // data has no playable episode for this id.
        if (released || lecteur.ouvert) return false
        val lecture = donnees.lectureEpisode(episodeId, depuisDebut) ?: return false
        ouvrirEpisode(lecture)
        return true
    }

    private fun regarderPrincipal(): Boolean {
        if (released || lecteur.ouvert) return false
        val lecture = donnees.lecturePrincipale() ?: return false
        ouvrirEpisode(lecture)
        return true
    }

    private fun ouvrirEpisode(lecture: LectureEpisode) {
        if (released || lecteur.ouvert) return
        val serie = donnees.serieCourante
        // An external id for the current series is required: without it, nothing opens.
        val externalId = serie?.externalId ?: return

        // enCours is set before the callbacks below read it. surAutreLecteur reads enCours only
        // when it is invoked, so after chaining it records the episode then playing.
        lecteur.enCours = lecture.episodeId
        lecteur.surAutreLecteur = {
            com.quavolix.app.autrelecteur.AutreLecteur.memoriserRetour(
                activity,
                "SERIES",
                externalId,
                lecteur.enCours,
            )
        }

        val ecran = lecteur.ecran()
        ecran.vueEnvoi = com.quavolix.app.cast.DemandesVod.boutonLecteurEpisode(
            activity,
            ecran,
            pourEnvoi(),
            {
                // L'épisode en cours de lecture, sinon celui qui a été lancé.
                val ordre = donnees.ordreEpisodes()
                // Uses the episode currently playing if it is still in the episode order, and
                // otherwise falls back to the episode that was first launched.
                ordre.firstOrNull { it.id == lecteur.enCours }
                    ?: ordre.firstOrNull { it.id == lecture.episodeId }
            },
            lecture.departMs,
        )
        // The next-episode action is attached when the player opens, so chaining can start without
        // going back to the sheet.
        ecran.open(
            lecture.adresse,
            lecture.departMs,
            lecture.titre,
            lecture.sousTitre,
            lecture.info,
            suivant(lecture),
            lecture.sousTitres,
        )
    }

    /** La série à envoyer : met le lecteur en pause et rouvre l'épisode
     *  demandé au retour. */
    private fun pourEnvoi(): com.quavolix.app.cast.DemandesVod.Serie? =
        com.quavolix.app.fiche.EnvoiFiche.serie(
            source,
            donnees,
            { lecteur.pause() },
            { lecture: LectureEpisode -> if (!released) ouvrirEpisode(lecture) },
        )

    /** Enchaîne sur l'épisode suivant sans fermer le lecteur. */
    private fun enchainer(episodeId: String) {
        // Chaining happens only while the player is open. lecteur.sauver(true) runs while enCours
        // still names the finishing episode, then enCours moves to the next one before the stream
        // switches.
        if (released || !lecteur.ouvert) return
        val suite = donnees.lectureSuivante(episodeId) ?: return
        lecteur.sauver(true)
        lecteur.enCours = suite.episodeId
        lecteur.ecran().switchTo(
            suite.adresse,
            suite.departMs,
            suite.titre,
            suite.sousTitre,
            suite.info,
            suivant(suite),
            suite.sousTitres,
        )
    }

    /**
     * Returns null when there is no next episode. Each switched lecture builds its own Next, so
     * chaining continues episode after episode until one has no suivant.
     */
    private fun suivant(lecture: LectureEpisode): com.quavolix.app.vod.player.VodFullscreenPlayer.Next? =
        lecture.suivant?.let { suite ->
            com.quavolix.app.vod.player.VodFullscreenPlayer.Next(suite.texte) { enchainer(suite.episodeId) }
        }

    // --- Qualité / langue / sous-titres ---

    private fun ouvrirChoixQualite() {
        // The quality picker opens only when the data returns a list. The language and subtitle
        // pickers always receive theirs.
        donnees.listeQualite()?.let { ouvrirChoix(it, qualite.vue) { o -> donnees.choisirQualite(o) } }
    }

    private fun ouvrirChoixLangue() =
        ouvrirChoix(donnees.listeLangue(), langue.vue) { donnees.choisirLangue(it) }

    private fun ouvrirChoixSousTitres() =
        ouvrirChoix(donnees.listeSousTitres(), sousTitres.vue) { donnees.choisirSousTitres(it) }
}
