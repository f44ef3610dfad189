/*
 * Draws one movie's sheet on top of FicheMarvin and starts its playback. DonneesFicheFilm keeps
 * the state, runs work through executer and sends each new EtatFicheFilm back to dessiner. A click
 * on a play button goes from regarder to donnees.lecture to ouvrirLecture, which sets up and opens
 * the fullscreen player. When the player closes, it calls apresLecture, which refreshes the data
 * and gives focus back to the sheet. Every delayed or asynchronous callback first checks released,
 * because it may run after liberer.
 */
package com.quavolix.app.ui.marvin.fiche

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.cast.BoutonCast
import com.quavolix.app.cast.CastEnvoi
import com.quavolix.app.cast.DemandesVod
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.fiche.CrayonFiche
import com.quavolix.app.fiche.DonneesFicheFilm
import com.quavolix.app.fiche.EnvoiFiche
import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.fiche.FicheOuverte
import com.quavolix.app.fiche.LectureFilm
import com.quavolix.app.fiche.SourceFicheFilmBase
import com.quavolix.app.i18n.Tr
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.catalogue.PanneauTitre
import com.quavolix.app.vod.player.VodFullscreenPlayer
import kotlin.Pair
/**
 * La fiche d'un film : l'affiche, les infos, les boutons de lecture (regarder ou
 * reprendre, puis depuis le début), la qualité, la langue, les sous-titres, puis les
 * acteurs et les films du même genre.
 *
 * L'état vit dans [DonneesFicheFilm] ; ici, on dessine, on câble, et on lance la lecture.
 */
class FicheFilmPage(
    activity: Activity,
    profile: ConnectionProfile,
    identifiant: String,
    forcer: Boolean = false,
    compteur: (String, String?) -> Unit,
) : FicheMarvin(activity, profile, Tr.t("Films"), 440, compteur), FicheOuverte {

    /**
     * The same source is used by donnees and by pourEnvoi, and it is released last in liberer,
     * after the two objects that use it.
     */
    private val source = SourceFicheFilmBase(activity, profile)

    /**
     * The arguments are, in order: the source, a background runner, a lambda that moves work to
     * the UI thread through runOnUiThread, and dessiner as the redraw callback for each new state.
     */
    private val donnees = DonneesFicheFilm(
        source,
        { executer(it) },
        { activity.runOnUiThread { it() } },
        ::dessiner,
    )

    /** La demande d'envoi du film affiché, ou null. */
    private fun pourEnvoi(): DemandesVod.Film? =
        EnvoiFiche.film(source, donnees, { lecteur.pause() }) { film: LectureFilm -> if (!released) ouvrirLecture(film) }

    /** Le lecteur plein écran de la fiche : à sa fermeture, on revient à la fiche. */
    private val lecteur = LecteurMarvin(
        activity,
        images,
        ResumeStore(activity, fournisseur),
        "MOVIE",
    ) { apresLecture() }

    /** Le bouton d'envoi, ajouté à la rangée des boutons ; absent quand aucun envoi
     *  n'est possible. */
    private val boutonEnvoi: BoutonCast? by lazy {
        // The value is lazy, so the button is built and added to boutons the first time dessiner
        // reads it. When CastEnvoi.de returns null, the null is cached and no button is ever
        // added.
        if (CastEnvoi.de(activity) == null) null else {
            val b = BoutonCast(activity, 56) {
                // When pourEnvoi gives null, there is nothing to send and the click does nothing.
                pourEnvoi()?.let { EnvoiFiche.demandeFilm(activity, it, donnees) }
            }
            // The 56 dp size becomes pixels: with a density of 2.0 the button is 112 px square and
            // its start margin is 28 px.
            val taille = (56 * activity.resources.displayMetrics.density).toInt()
            boutons.addView(
                b, LinearLayout.LayoutParams(taille, taille).apply { marginStart = taille / 4 },
            )
            b
        }
    }

    /**
     * The listeners are set before charger runs, so a posted automatic click from dessiner always
     * finds a listener on principal.
     */
    init {
        // Regarder ou reprendre (selon le résumé), puis, en plus pour un film commencé,
        // depuis le début.
        principal.setOnClickListener { regarder(depuisLeDebut = false) }
        // This button is only visible when the state sets depuisLeDebut, which is the case for a
        // film already started.
        depuisDebut.setOnClickListener { regarder(depuisLeDebut = true) }

        // Qualité, langue, sous-titres : chacun ouvre sa liste de choix.
        qualite.vue.setOnClickListener { donnees.listeQualite()?.let { ouvrirChoix(it, qualite.vue) { i -> donnees.choisirQualite(i) } } }
        // The quality list opens only when listeQualite is not null, but the language and subtitle
        // lists always open.
        langue.vue.setOnClickListener { ouvrirChoix(donnees.listeLangue(), langue.vue) { i -> donnees.choisirLangue(i) } }
        sousTitres.vue.setOnClickListener { ouvrirChoix(donnees.listeSousTitres(), sousTitres.vue) { i -> donnees.choisirSousTitres(i) } }

        // The first load of the identifier; forcer is passed through to donnees.charger unchanged.
        charger(identifiant, forcer)
    }

    /** Une lecture vient de finir : on rafraîchit les données et on rend la main à la fiche. */
    private fun apresLecture() {
        // The player's close callback can arrive after the page has been released, so it stops
        // here.
        if (released) return
        donnees.rafraichir()
        donnees.apresLecture()
        // The focus request is posted to run later, and released is checked again because the page
        // may be released before the post runs.
        principal.post { if (!released) principal.requestFocus() }
    }

    /** Charge un film dans la même fiche, après avoir retiré la bande-annonce. */
    private fun charger(identifiant: String, forcer: Boolean) {
        // charger runs at the first load, from a same-genre row click and after an edit with the
        // pencil. It always removes the trailer before asking donnees for the new film.
        retirerBandeAnnonce()
        donnees.charger(identifiant, forcer)
    }

    /**
     * There are three cases: while loading, only the title and pencil are updated; when the film
     * is not found, the buttons are hidden; otherwise the whole sheet is drawn.
     */
    private fun dessiner(film: EtatFicheFilm) {
        if (released) return

        titre.text = film.titre
        // The pencil is shown only when the state allows it and the film is neither loading nor
        // missing.
        montrerCrayon(film.crayon && !film.chargement && !film.introuvable)

        if (film.chargement) {
            return
        }
        if (film.introuvable) {
            // Film introuvable : on cache les boutons.
            fil(rubriqueTexte)
            // INVISIBLE rather than GONE, so the hidden buttons keep their space in the layout.
            boutons.visibility = View.INVISIBLE
            ligneRegarder.visibility = View.INVISIBLE
            return
        }

        boutons.visibility = View.VISIBLE
        ligneRegarder.visibility = View.VISIBLE
        fil(film.titre)
        infos.text = film.infos

        // The chips are rebuilt on every draw; clearing them first keeps a redraw from adding a
        // second language chip.
        puces.removeAllViews()
        film.langue?.let { puces.addView(PanneauTitre.puce(v, it)) }

        // For example, dates "2010" and existeEn "4K" give "2010 · 4K". Blank dates give only
        // "4K", and with neither value the text is empty.
        dates.text = listOfNotNull(film.dates.takeUnless(String::isBlank), film.existeEn)
            .joinToString(" · ")

        dessinerResume(film.resume, film.resumeEnAttente)
        realisateur.text = film.realisePar.orEmpty()
        realisateur.visibility = if (film.realisePar.isNullOrBlank()) View.GONE else View.VISIBLE

        affiche.montrer(
            film.affiche, film.titre, film.badgeTexte, film.badgeAccent, null, images,
        )

        dessinerBouton(film.bouton)
        // This visibility also chooses the OK label in aide: "Reprendre le film" when it is
        // visible, "Regarder le film" otherwise.
        depuisDebut.visibility = if (film.depuisLeDebut) View.VISIBLE else View.GONE
        qualite.valeur.text = film.qualiteChoisie
        langue.valeur.text = film.langueChoisie
        sousTitres.valeur.text = film.sousTitresChoisis

        peindreEtoile()

        // Le bouton d'envoi suit la demande du film affiché.
        boutonEnvoi?.let { b ->
            val film = pourEnvoi()
            // Here film is the send request from pourEnvoi, which hides the state parameter of the
            // same name.
            b.envoyable = EnvoiFiche.filmEnvoyable(activity, film)
            b.raison = EnvoiFiche.raisonFilm(activity, film)
        }

        // Le reste, en dessous : les personnes, les photos, la rangée, les vidéos.
        dessinerPersonnes(film.personnes)
        dessinerPhotos(film.photos)
        // When titreDeLaRangee gives null, nothing happens. Otherwise the chosen film is loaded
        // into this same page without forcing, and focus goes back to principal.
        dessinerRangee(film.rangeeTitre, film.rangee) { i -> donnees.titreDeLaRangee(i)?.let { charger(it, false); principal.requestFocus() } }
        dessinerVideos(film.videos)

        // Lancement automatique demandé : on clique le bouton principal.
        if (donnees.lancementAutomatique()) {
            // This check runs on every draw, and the posted click goes through regarder, which
            // does nothing while the player is open.
            principal.post {
                if (!released) principal.performClick()
            }
        }
    }

    private fun ouvrirLecture(film: LectureFilm) {
        // Only one playback at a time: a second call while the player is open is ignored.
        // versionId is kept for the other-player memory and the callbacks below.
        if (released || lecteur.ouvert) return
        val versionId = film.versionId
        lecteur.enCours = versionId
        lecteur.surAutreLecteur = { AutreLecteur.memoriserRetour(activity, "MOVIE", versionId) }

        val player = lecteur.ecran()

        // Une autre version ou qualité : on ferme l'écran, puis on rouvre la lecture
        // à la position donnée.
        fun changerDeVersion(versionId: String, departMs: Long) {
            // The current screen is closed, and 600 ms later donnees is asked for the reading at
            // that version and position. ouvrirLecture opens it only if the player is no longer
            // open by then; a null reading opens nothing.
            player.close(false)
            activity.window.decorView.postDelayed({
                if (released) return@postDelayed
                donnees.lectureA(versionId, departMs)?.let(::ouvrirLecture)
            }, 600)
        }

        with(player) {
            // Video sizes are reported with the versionId this playback started with, even after a
            // version change.
            onVideoSize = { largeur, hauteur -> donnees.vuQualite(versionId, largeur, hauteur) }
            // The quality and version lists are both built as AutreQualite entries; each entry's
            // callback receives the position in milliseconds to restart from.
            rangQualiteEnCours = { film.rang }
            autresQualites = {
                film.autresQualites.map { q ->
                    VodFullscreenPlayer.AutreQualite(q.libelle, q.rang) {
                        changerDeVersion(q.versionId, it)
                    }
                }
            }
            autresVersions = {
                film.autresVersions.map { v ->
                    VodFullscreenPlayer.AutreQualite(v.libelle, v.rang) { changerDeVersion(v.versionId, it) }
                }
            }

            // Le bouton d'envoi du lecteur, pour la version lancée.
            vueEnvoi = DemandesVod.boutonLecteurFilm(
                activity,
                player,
                pourEnvoi(),
                donnees.groupeCourant?.versions?.firstOrNull { it.item.externalId == versionId },
                film.departMs,
            )
        }

        // open comes last, so every callback and the send view are already set when playback
        // starts.
        player.open(
            url = film.adresse,
            startPositionMs = film.departMs,
            title = film.titre,
            subtitle = film.sousTitre,
            infoLabel = film.info,
            sousTitres = film.sousTitres,
        )
    }

    /**
     * Returns false when the page is released, the player is already open, or donnees has no
     * reading to give; otherwise it opens the player.
     */
    private fun regarder(depuisLeDebut: Boolean): Boolean {
        if (released || lecteur.ouvert) return false
        val film = donnees.lecture(depuisLeDebut) ?: return false
        ouvrirLecture(film)
        return true
    }

    // --- la télécommande --------------------------------------------------------

    override fun aide(vue: View) {
        // Each focused view gets its own key help; a view that matches no case leaves the bar as
        // it was.
        val barre = gabarit.aide
        when {
            vue == principal -> barre.montrer(
                Aide(Touche.OK, Tr.t(if (depuisDebut.visibility == View.VISIBLE) "Reprendre le film" else "Regarder le film")),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Qualité, langue, sous-titres, favoris")),
                Aide(Touche.BAS, Tr.t("Acteurs, puis même genre")),
                Aide(Touche.RETOUR, Tr.t("Films")),
            )

            vue == depuisDebut -> barre.montrer(
                Aide(Touche.OK, Tr.t("Regarder depuis le début")),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")),
                Aide(Touche.RETOUR, Tr.t("Films")),
            )

            vue == qualite.vue -> barre.montrer(
                Aide(Touche.OK, Tr.t("Choisir la qualité")),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")),
                Aide(Touche.RETOUR, Tr.t("Films")),
            )

            vue == langue.vue -> barre.montrer(
                Aide(Touche.OK, Tr.t("Choisir la langue")),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")),
                Aide(Touche.RETOUR, Tr.t("Films")),
            )

            vue == sousTitres.vue -> barre.montrer(
                Aide(Touche.OK, Tr.t("Choisir les sous-titres")),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")),
                Aide(Touche.RETOUR, Tr.t("Films")),
            )

            vue == etoile -> barre.montrer(
                Aide(Touche.OK, Tr.t(if (favori()) "Retirer des favoris" else "Ajouter aux favoris")),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")),
                Aide(Touche.RETOUR, Tr.t("Films")),
            )

            // contient matches any view inside the actors row, so each actor card gets the same
            // help.
            contient(acteurs.view, vue) -> barre.montrer(
                Aide(Touche.OK, Tr.t("Ses films dans votre abonnement")),
                Aide(Touche.HAUT, Tr.t("Boutons")),
                Aide(Touche.BAS, Tr.t("Même genre")),
                Aide(Touche.RETOUR, Tr.t("Films")),
            )

            contient(memeGenre.view, vue) -> barre.montrer(
                Aide(Touche.OK, Tr.t("Ouvrir ce film")),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")),
                Aide(Touche.HAUT, Tr.t("Acteurs")),
                Aide(Touche.RETOUR, Tr.t("Films")),
            )
        }
    }

    /** Bascule le favori, puis remet à jour l'aide de l'étoile. */
    override fun basculerFavori() {
        // aide(etoile) is called again so the star's OK label is read once more from favori().
        donnees.basculerFavori()
        aide(etoile)
    }

    // --- les gestes qu'un film n'a pas, ou qu'il a autrement ----------------------

    override fun favori(): Boolean = donnees.etat?.favori == true

    // --- FicheOuverte -------------------------------------------------------------

    override fun etatFilm(): EtatFicheFilm? = donnees.etat
    /**
     * A movie sheet has no series state, so the series methods always return null or false.
     */
    override fun etatSerie(): EtatFicheSerie? = null

    /**
     * When the player is open, remote keys are handled by it.
     */
    override fun lecteurTouche(event: KeyEvent): Boolean = lecteur.handleKeyEvent(event)
    override fun lecteurOuvert() = lecteur.ouvert
    override fun lecteurDeLaFiche(): VodFullscreenPlayer? = lecteur.ecranOuvert

    override fun jouerVersion(identifiant: String, depuisLeDebut: Boolean): Boolean {
        // The same guards as regarder. The version is chosen before lectureVersion is asked, so it
        // stays chosen even when no reading comes back.
        if (released || lecteur.ouvert) return false
        // La version jouée devient la version choisie.
        donnees.choisirVersion(identifiant)
        val film = donnees.lectureVersion(identifiant, depuisLeDebut) ?: return false
        ouvrirLecture(film)
        return true
    }

    /**
     * Episodes and seasons do not apply to a film, so these calls always refuse.
     */
    override fun jouerEpisode(identifiant: String, depuisLeDebut: Boolean) = false
    override fun choisirSaison(saison: Int) = false

    override fun liberer() {
        // The player is released first, then the data, then the source they both use.
        lecteur.liberer()
        donnees.liberer()
        source.liberer()
    }

    /**
     * Playback and the data's own work are both paused when the page goes to the background.
     */
    override fun enPause() {
        lecteur.pause()
        donnees.enPause()
    }

    // La retouche du film : une fois faite, la fiche recharge le film.
    override fun ouvrirCrayon() {
        // Without a loaded state there is nothing to edit. The id is read before editing, so the
        // reload after the edit loads the same film.
        val id = donnees.etat?.id ?: return
        CrayonFiche.film(activity, profile, donnees) { charger(id, false) }
    }

    override fun restoreLastContentFocus(): Boolean {
        // On relit les données, puis le focus revient au bouton principal.
        donnees.rafraichir()
        donnees.relire()
        return principal.requestFocus()
    }

    // --- les rangées : les acteurs, puis le même genre ----------------------------

    override fun rangees() = listOf(
        Pair(acteurs.view) { acteurs.premier },
        Pair(memeGenre.view) { memeGenre.premier },
    )
}
