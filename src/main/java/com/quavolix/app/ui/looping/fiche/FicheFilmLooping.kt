/*
 * Builds a film detail screen in the Looping layout. The constructor places the inherited views at
 * fixed positions, wires the play and choice buttons, then asks DonneesFicheFilm to load the film.
 * New data comes back through the dessiner callback, which repaints the screen from each
 * EtatFicheFilm. LecteurMarvin hosts fullscreen playback and calls apresLecture when it ends.
 * Posted and delayed callbacks check released first, because they can run after liberer.
 */
package com.quavolix.app.ui.looping.fiche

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
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.ui.looping.NiveauxLooping
import com.quavolix.app.ui.marvin.fiche.LecteurMarvin
import com.quavolix.app.vod.player.VodFullscreenPlayer
/**
 * La fiche d'un film affichee dans le Looping.
 */
class FicheFilmLooping private constructor(
    activity: Activity,
    private val source: SourceFicheFilmBase,
    origine: String,
    demarrerLecture: Boolean,
    couleurs: (String, String?) -> Unit,
) : FicheLooping(
    activity,
    source.profile,
    source.fournisseur,
    true,
    1700,
    couleurs,
), FicheOuverte {
    /**
     * Builds its own SourceFicheFilmBase from the profile; liberer releases that source together
     * with the rest.
     */
    constructor(
        activity: Activity,
        profile: ConnectionProfile,
        origine: String,
        demarrerLecture: Boolean,
        couleurs: (String, String?) -> Unit,
    ) : this(activity, SourceFicheFilmBase(activity, profile), origine, demarrerLecture, couleurs)

    /**
     * The "MOVIE" tag here is the same one given to AutreLecteur in ouvrir; the trailing lambda
     * runs apresLecture once playback ends.
     */
    private val lecteur = LecteurMarvin(activity, images, reprises, "MOVIE") { apresLecture() }
    /**
     * Four callbacks link the data layer back to this screen: background work through executer, a
     * hop back to the main thread through runOnUiThread, and every new state through dessiner.
     */
    private val donnees = DonneesFicheFilm(
        source,
        { tache -> executer(tache) },
        { tache -> activity.runOnUiThread { tache() } },
        { etat -> dessiner(etat) },
    )

    // Bouton d'envoi ajoute a la rangee des boutons, seulement si l'envoi est disponible.
    private val boutonEnvoi: BoutonCast? by lazy {
        // With no cast sender, the button is never built and the boutonEnvoi?. calls in
        // montrerBoutons do nothing.
        if (CastEnvoi.de(activity) == null) return@lazy null
        val bouton = BoutonCast(activity, 56) {
            // pourEnvoi can return null, in which case the click sends nothing.
            pourEnvoi()?.let { film -> EnvoiFiche.demandeFilm(activity, film, donnees) }
        }
        // Converts 56 dp to pixels; at density 2.0 this gives 112 px, with a 28 px start margin.
        val taille = (56.0f * activity.resources.displayMetrics.density).toInt()
        val params = LinearLayout.LayoutParams(taille, taille)
        params.marginStart = taille / 4
        // The button is added to boutons on first access, which happens in montrerBoutons.
        boutons.addView(bouton, params)
        bouton
    }

    init {
        poser(affiche, 108, 150, 375, 562)
        poser(kicker, 558, 118)
        poserTitre(558, 146, 1302)
        poser(pastilles, 558, 242)
        poser(resume, 558, 302, 1302)
        poser(dates, 558, 522, 1302)
        poser(ligneRegarder, 558, 566)
        poser(boutons, 558, 676)
        poser(retourListe(v), 108, 734)
        poser(acteurs.view, 108, 784)
        poser(similaires.view, 108, 1200, 1700)
        poserRepere(listOf(ligneRegarder, boutons, acteurs.view, similaires.view))

        // Both play buttons go through jouer; depuisDebut passes true to donnees.lecture and
        // principal passes false.
        principal.jeu.setOnClickListener { jouer { donnees.lecture(false) } }
        depuisDebut.jeu.setOnClickListener { jouer { donnees.lecture(true) } }
        // Each choice button opens a picker over the matching list from donnees and writes the
        // pick back to donnees.
        qualite.jeu.setOnClickListener {
            ouvrirChoix(donnees.listeQualite(), qualite) { choix -> donnees.choisirQualite(choix) }
        }
        langue.jeu.setOnClickListener {
            ouvrirChoix(donnees.listeLangue(), langue) { choix -> donnees.choisirLangue(choix) }
        }
        sousTitres.jeu.setOnClickListener {
            ouvrirChoix(donnees.listeSousTitres(), sousTitres) { choix -> donnees.choisirSousTitres(choix) }
        }
        // Called last, after layout and listeners, so any state drawn by dessiner finds the views
        // already positioned and clickable.
        donnees.charger(origine, demarrerLecture)
    }

    /**
     * Apres la lecture : met les donnees a jour puis rend le focus au bouton principal.
     */
    private fun apresLecture() {
        // Playback can end after the screen was released, so nothing is touched then.
        if (released) return
        donnees.apresLecture()
        donnees.rafraichir()
        // Focus is posted rather than requested at once, and released is checked again because the
        // screen may be freed before the post runs.
        principal.jeu.post { if (!released) principal.jeu.requestFocus() }
    }

    /**
     * Ouvre le lecteur avec la lecture fournie. Rien ne se passe si la fiche est
     * liberee, si le lecteur est deja ouvert ou si la lecture est null.
     */
    private fun jouer(lecture: () -> LectureFilm?): Boolean {
        // The Boolean tells callers such as jouerVersion whether playback actually started.
        if (released || lecteur.ouvert) return false
        // The lecture lambda is evaluated only after the guards, so donnees is not queried when
        // nothing could open.
        val film = lecture() ?: return false
        ouvrir(film)
        return true
    }

    /**
     * Bascule de version depuis l'interieur du lecteur : fermer, puis relire la
     * version choisie a la position donnee.
     */
    private fun changerDeVersion(player: VodFullscreenPlayer, s: String, l: Long) {
        // Closes first and reopens 600 ms later, since jouer refuses while lecteur.ouvert still
        // holds; a switch at l = 125000 reopens lectureA(s, 125000).
        player.close(false)
        activity.window.decorView.postDelayed({
            if (!released) jouer { donnees.lectureA(s, l) }
        }, 600L)
    }

    // -- Dessin ------------------------------------------------------------

    private fun dessiner(film: EtatFicheFilm) {
        if (released) return
        titre.text = film.titre
        // The title is written even while loading, but the pencil shows only for a loaded film
        // that was found.
        montrerCrayon(film.crayon && !film.chargement && !film.introuvable)
        if (film.chargement) return

        // INVISIBLE keeps the rows' space, so the layout does not shift; the other rows keep
        // whatever was last drawn.
        if (film.introuvable) {
            boutons.visibility = View.INVISIBLE
            ligneRegarder.visibility = View.INVISIBLE
            return
        }
        boutons.visibility = View.VISIBLE
        ligneRegarder.visibility = View.VISIBLE

        kicker.text = texteKicker(TextesFiche.INSTANCE.film(), film.premierGenre)
        pastillesInfos(listOf(film.annee, film.duree, film.qualites, film.langue, film.note))
        // A blank dates string is dropped, so with no director and blank dates the line is empty,
        // and with both it reads "A  ·  B".
        dates.text = listOfNotNull(film.realisePar, film.dates.ifBlank { null }).joinToString("  ·  ")
        montrerResume(film.resume, film.resumeEnAttente)
        montrerAffiche(film.affiche, film.titre, film.badgeTexte, film.badgeAccent, null)
        montrerBoutons(film)
        montrerActeurs(film.personnes)
        montrerPhotos(film.photos)
        // Clicking a row cell maps its index to another origine; a null result is ignored.
        montrerRangee(film.rangeeTitre, film.rangee) { indice ->
            donnees.titreDeLaRangee(indice)?.let { ouvrirAutre(it) }
        }
        montrerBandeAnnonce(film.videos)

        // Lancement automatique demande par les donnees : au prochain tour de boucle.
        if (donnees.lancementAutomatique()) principal.jeu.post {
            if (!released) principal.jeu.performClick()
        }
    }

    private fun montrerBoutons(film: EtatFicheFilm) {
        // Computed once and used for both the sendable flag and the reason text.
        val demandeFilm = pourEnvoi()
        boutonEnvoi?.envoyable = EnvoiFiche.filmEnvoyable(
                activity,
                demandeFilm,
            )
        boutonEnvoi?.raison = EnvoiFiche.raisonFilm(
                activity,
                demandeFilm,
            )
        principal.montrer(film.bouton.texte, film.bouton.sousTexte)
        depuisDebut.visible = film.depuisLeDebut
        qualite.montrer(TextesFiche.qualite(), film.qualiteChoisie)
        langue.montrer(TextesFiche.INSTANCE.langue(), film.langueChoisie)
        sousTitres.montrer(TextesFiche.INSTANCE.sousTitres(), film.sousTitresChoisis)
        peindreEtoile(film.favori)
    }

    // -- Lecteur video ------------------------------------------------------

    private fun ouvrir(film: LectureFilm) {
        if (released || lecteur.ouvert) return
        // Captured once so every hook below refers to this version, even after later switches.
        val courante = film.versionId
        lecteur.enCours = courante
        lecteur.surAutreLecteur = { AutreLecteur.memoriserRetour(activity, "MOVIE", courante) }
        val player = lecteur.ecran()

        // Reported video sizes go to donnees.vuQualite for this version.
        player.onVideoSize = { largeur, hauteur -> donnees.vuQualite(courante, largeur, hauteur) }
        player.rangQualiteEnCours = { film.rang }
        // Both menus build AutreQualite entries whose callback hands the current position to
        // changerDeVersion.
        player.autresQualites = {
            film.autresQualites.map { autre ->
                VodFullscreenPlayer.AutreQualite(autre.libelle, autre.rang) { positionMs ->
                    changerDeVersion(player, autre.versionId, positionMs)
                }
            }
        }
        player.autresVersions = {
            film.autresVersions.map { autre ->
                VodFullscreenPlayer.AutreQualite(autre.libelle, autre.rang) { positionMs ->
                    changerDeVersion(player, autre.versionId, positionMs)
                }
            }
        }
        // La version en cours dans le groupe courant, si elle y figure.
        val version = donnees.groupeCourant?.versions
            ?.firstOrNull { it.item.externalId == courante }
        player.vueEnvoi = DemandesVod.boutonLecteurFilm(
                activity,
                player,
                pourEnvoi(),
                version,
                film.departMs,
            )
        // Opened last, after all player hooks are set.
        player.open(
            film.adresse,
            film.departMs,
            film.titre,
            film.sousTitre,
            film.info,
            sousTitres = film.sousTitres,
        )
    }

    private fun ouvrirAutre(origine: String) {
        // Loads another title into the same screen, removing the trailer first and putting focus
        // back on the main button.
        retirerBandeAnnonce()
        donnees.charger(origine)
        principal.jeu.requestFocus()
    }

    /**
     * The reopen callback is ignored once the screen is released.
     */
    private fun pourEnvoi(): DemandesVod.Film? = EnvoiFiche.film(
        source,
        donnees,
        { lecteur.pause() },
        { lecture: LectureFilm -> if (!released) ouvrir(lecture) },
    )

    // -- Cycle de vie ------------------------------------------------------

    override fun basculerFavori() {
        donnees.basculerFavori()
    }

    override fun enPause() {
        lecteur.pause()
        donnees.enPause()
    }

    /**
     * Releases the player, then the data, then the source created in the constructor.
     */
    override fun liberer() {
        lecteur.liberer()
        donnees.liberer()
        source.liberer()
    }

    override fun restoreLastContentFocus(): Boolean {
        donnees.rafraichir()
        // Returns whether the main button actually took focus.
        donnees.relire()
        return principal.jeu.requestFocus()
    }

    override fun surChangementDeFocus(view: View) {
        // When focus enters the similar titles row, the whole content slides up by v.px(760) over
        // 250 ms; focus anywhere else slides it back to 0.
        val cellules = contient(similaires.view, view)
        tout.animate()
            .translationY(if (cellules) -v.px(760).toFloat() else 0f)
            .setDuration(250L)
            .start()
    }

    override fun etatFilm(): EtatFicheFilm? = donnees.etat
    override fun etatSerie(): EtatFicheSerie? = null

    /**
     * Vertical navigation levels from the pencil down to similar titles; each level except the
     * pencil supplies the view that receives focus.
     */
    override fun niveaux(): List<NiveauxLooping.Niveau> = listOf(
        NiveauxLooping.Niveau(crayon, null),
        NiveauxLooping.Niveau(ligneRegarder) { principal.jeu },
        NiveauxLooping.Niveau(boutons) { premierBoutonBas() },
        NiveauxLooping.Niveau(acteurs.view) { acteurs.premier },
        NiveauxLooping.Niveau(similaires.view) { similaires.premier },
    )

    override fun ouvrirCrayon() {
        // After the guide is edited, the trailer is removed and the film reloaded.
        CrayonFiche.film(
            host = activity,
            profil = source.profile,
            donnees = donnees,
            action = {
                retirerBandeAnnonce()
                donnees.recharger()
            },
        )
    }

    override fun lecteurOuvert(): Boolean = lecteur.ouvert
    /**
     * Exposes the player only while it is open.
     */
    override fun lecteurDeLaFiche(): VodFullscreenPlayer? = if (lecteur.ouvert) lecteur.ecran() else null
    override fun lecteurTouche(event: KeyEvent) = lecteur.handleKeyEvent(event)
    /**
     * Series-only actions report false for a film.
     */
    override fun choisirSaison(index: Int) = false
    override fun jouerEpisode(cle: String, restarter: Boolean) = false
    /**
     * Goes through jouer, so the same guards apply to a version chosen from outside.
     */
    override fun jouerVersion(cle: String, restarter: Boolean) = jouer { donnees.lectureVersion(cle, restarter) }
}
