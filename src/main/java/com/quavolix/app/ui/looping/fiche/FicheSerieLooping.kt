/*
 * Shows a TV series detail page: the poster, summary and buttons at the top, then seasons and an
 * episode rail, then cast and similar series, all on one scrolling page. DonneesFicheSerie loads
 * and holds the state, runs work through executer, and hands each new EtatFicheSerie back on the
 * UI thread to dessiner, which repaints the views. Clicks go through jouer to ouvrir, which starts
 * a LecturEpisode in the LecteurMarvin fullscreen player. When playback ends, apresLecture puts
 * the focus back where the play began, using depuisEpisode.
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
import com.quavolix.app.fiche.DonneesFicheSerie
import com.quavolix.app.fiche.EnvoiFiche
import com.quavolix.app.fiche.EpisodeFiche
import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.fiche.FicheOuverte
import com.quavolix.app.fiche.LectureEpisode
import com.quavolix.app.fiche.SaisonFiche
import com.quavolix.app.fiche.SourceFicheSerieBase
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.ui.looping.NiveauxLooping
import com.quavolix.app.ui.marvin.fiche.LecteurMarvin
import com.quavolix.app.vod.player.VodFullscreenPlayer
/**
 * La fiche d'une série, en looping. Une seule page : en haut l'émission (affiche,
 * résumé, boutons), en dessous les saisons et le rail des épisodes, puis les acteurs
 * et les séries semblables.
 */
class FicheSerieLooping private constructor(
    activity: Activity,
    private val source: SourceFicheSerieBase,
    chemin: String,
    nomCache: String?,
    depuisListe: Boolean,
    countFormatter: (String, String?) -> Unit,
) : FicheLooping(activity, source.profile, source.fournisseur, true, 1700, countFormatter), FicheOuverte {

    /**
     * Builds its own SourceFicheSerieBase from the profile. This fiche owns that source and
     * releases it in liberer.
     */
    constructor(
        activity: Activity,
        profile: ConnectionProfile,
        chemin: String,
        nomCache: String?,
        depuisListe: Boolean,
        countFormatter: (String, String?) -> Unit,
    ) : this(activity, SourceFicheSerieBase(activity, profile), chemin, nomCache, depuisListe, countFormatter)

    /** Vrai si la lecture est partie du rail des épisodes : au retour, le focus y revient. */
    private var depuisEpisode = false
    /**
     * Last episode list passed to the rail, so montrerZone rebuilds the rail only when the state
     * brings a different list.
     */
    private var episodesMontres: List<EpisodeFiche>? = null
    /**
     * Last seasons and open season passed to the season row, compared with Pair equality so an
     * unchanged pair causes no redraw.
     */
    private var saisonsMontrees: Pair<List<SaisonFiche>, Int?>? = null

    /**
     * The rail gets the negation of PetiteBox.actif(activity) as its flag.
     */
    private val zone = EpisodesLooping(v, images, !PetiteBox.actif(activity))
    /**
     * The data holder runs tasks with executer, runs callbacks on the UI thread, and reports every
     * state change to dessiner.
     */
    private val donnees = DonneesFicheSerie(
        source,
        { tache -> executer(tache) },
        { tache -> activity.runOnUiThread { tache() } },
        { état -> dessiner(état) },
    )
    /**
     * Player tagged "EPISODE". When an episode reaches its end it reports the id to
     * donnees.finAtteinte, and it calls apresLecture once playback is over.
     */
    private val lecteur = LecteurMarvin(
        activity, images, reprises, "EPISODE",
        { episodeId -> donnees.finAtteinte(episodeId) },
        { apresLecture() },
    )

    /** Le bouton d'envoi, ajouté au bout des boutons seulement si l'envoi est disponible. */
    private val boutonEnvoi: BoutonCast? by lazy {
        // Without a cast target the property stays null, so every boutonEnvoi?. call below does
        // nothing. Being lazy, the button is created and added to boutons at most once, on first
        // access in montrerBoutons.
        if (CastEnvoi.de(activity) == null) return@lazy null
        val cast = BoutonCast(activity, 56) {
            pourEnvoi()?.let { EnvoiFiche.demandeEpisode(it, donnees, source) }
        }
        // 56 dp converted to pixels. At density 2.0 this gives 112 px square, with a 28 px start
        // margin.
        val taille = (56f * activity.resources.displayMetrics.density).toInt()
        val params = LinearLayout.LayoutParams(taille, taille)
        params.marginStart = taille / 4
        boutons.addView(cast, params)
        cast
    }

    /**
     * Builds the cast request for the series. Local playback is paused before sending. If the
     * request comes back to play here, it opens in the fullscreen player unless the fiche was
     * released meanwhile.
     */
    private fun pourEnvoi(): DemandesVod.Serie? =
        EnvoiFiche.serie(source, donnees, { lecteur.pause() }) { lecture: LectureEpisode ->
            if (!released) ouvrir(lecture)
        }

    override fun enPause() {
        lecteur.pause()
        donnees.enPause()
    }

    override fun basculerFavori() {
        donnees.basculerFavori()
    }

    /**
     * Absolute placement on the page grid: x, y, then width and height where given. Listeners are
     * set before donnees.charger, so the first state delivered finds every callback in place.
     */
    init {
        poser(affiche, 108, 145, 255, 383)
        poser(kicker, 420, 128)
        poserTitre(420, 156, 1440)
        resume.maxLines = 3
        resume.setTextSize(0, v.px(30).toFloat())
        poser(pastilles, 420, 246)
        poser(resume, 420, 304, 1440)
        dates.visibility = View.GONE
        poser(ligneRegarder, 420, 440)
        poser(boutons, 420, 552)
        poser(retourListe(v), 108, 546)

        // Les saisons, sur leur ligne, juste au-dessus du rail des épisodes.
        poser(zone.ligneSaisons, 108, 660)

        // The rail clips its children so episode cards sliding past its bounds are not drawn over
        // the neighbouring rows.
        poser(zone.anneau, 75, 730, 1770, 280)
        zone.anneau.clipChildren = true
        poser(zone.sousAnneau, 0, 1008, -1)

        poser(acteurs.view, 108, 1340)
        poser(similaires.view, 108, 1640, 1700)

        realisation.visibility = View.GONE
        // Reference rows of the page, top to bottom, in the same order as niveaux.
        poserRepere(
            listOf(
                ligneRegarder,
                boutons,
                zone.ligneSaisons,
                zone.anneau,
                acteurs.view,
                similaires.view,
            ),
        )

        zone.surSaison = { donnees.choisirSaison(it) }
        // The position is looked up in the current state with getOrNull, so a click on a stale
        // position after a reload plays nothing.
        zone.surOk = { position ->
            val fiche = donnees.etat?.episodes?.getOrNull(position)
            if (fiche != null) {
                depuisEpisode = true
                jouer { donnees.lectureEpisode(fiche.id) }
            }
        }

        // A play started from the main button returns focus to that button when playback ends.
        principal.jeu.setOnClickListener {
            depuisEpisode = false
            jouer { donnees.lecturePrincipale() }
        }
        // La qualité, la langue de l'audio, les sous-titres : chacun ouvre son sélecteur.
        qualite.jeu.setOnClickListener {
            ouvrirChoix(donnees.listeQualite(), qualite) { donnees.choisirQualite(it) }
        }
        langue.jeu.setOnClickListener {
            ouvrirChoix(donnees.listeLangue(), langue) { donnees.choisirLangue(it) }
        }
        sousTitres.jeu.setOnClickListener {
            ouvrirChoix(donnees.listeSousTitres(), sousTitres) { donnees.choisirSousTitres(it) }
        }
        // Loads the series from its path, with the cache name and the origin flag. The result
        // arrives later through dessiner.
        donnees.charger(chemin, nomCache, depuisListe)
    }

    /**
     * Lets donnees refresh after playback, then sends the focus back to where playback started.
     */
    private fun apresLecture() {
        if (released) return
        donnees.apresLecture()
        if (!depuisEpisode) {
            // The focus request is posted so it runs after pending layout. released is checked
            // again because the fiche may be freed before the post runs.
            principal.jeu.post {
                if (!released) principal.jeu.requestFocus()
            }
            return
        }
        // Lecture lancée du rail des épisodes : le focus y revient.
        val vignette = zone.entree()
        vignette?.requestFocus()
    }

    /**
     * The title and edit pencil update even while loading. The pencil shows only once the series
     * is loaded and found.
     */
    private fun dessiner(état: EtatFicheSerie) {
        if (released) return
        titre.text = état.titre
        montrerCrayon(état.crayon && !état.chargement && !état.introuvable)
        if (état.chargement) return

        // For a series that was not found, the play row and buttons are hidden but keep their
        // space, so the layout does not shift.
        if (état.introuvable) {
            boutons.visibility = View.INVISIBLE
            ligneRegarder.visibility = View.INVISIBLE
            return
        }
        boutons.visibility = View.VISIBLE
        ligneRegarder.visibility = View.VISIBLE

        kicker.text = texteKicker(TextesFiche.INSTANCE.serie(), état.premierGenre)
        pastillesInfos(
            listOf(
                état.annee, état.saisonsTexte, état.episodesTexte, état.langue,
                état.note,
            ),
        )
        montrerResume(état.resume, état.resumeEnAttente)
        montrerAffiche(état.affiche, état.titre, état.badgeTexte, true, état.progression)

        montrerBoutons(état)
        montrerZone(état)
        montrerActeurs(état.personnes)
        montrerPhotos(état.photos)
        // Les séries semblables : en choisir une recharge la fiche sur elle.
        montrerRangee(état.rangeeTitre, état.rangee) { position ->
            val titreRangee = donnees.titreDeLaRangee(position)
            if (titreRangee != null) ouvrirAutre(titreRangee)
        }
        montrerBandeAnnonce(état.videos)

        // Auto-start goes through a posted performClick on the main button, which runs the same
        // path as a user click. jouer refuses while the player is open, so a redraw during
        // playback does not open it twice.
        if (donnees.lancementAutomatique()) {
            principal.jeu.post {
                if (!released) principal.jeu.performClick()
            }
        }
    }

    /** Les boutons, calés sur l'épisode que « Regarder » lancera. */
    private fun montrerBoutons(état: EtatFicheSerie) {
        // The buttons follow the episode that the main button will play. Reading boutonEnvoi here
        // is what first creates the cast button.
        val edp = donnees.episodeCible()
        boutonEnvoi?.envoyable = EnvoiFiche.episodeEnvoyable(activity, edp)
        boutonEnvoi?.raison = EnvoiFiche.raisonEpisode(activity, edp)
        principal.montrer(état.bouton.texte, état.bouton.sousTexte)
        val t = TextesFiche.INSTANCE
        qualite.montrer(TextesFiche.qualite(), état.qualiteChoisie)
        langue.montrer(t.langue(), état.langueChoisie)
        sousTitres.montrer(t.sousTitres(), état.sousTitresChoisis)
        peindreEtoile(état.favori)
    }

    /**
     * Les saisons et le rail des épisodes, réaffichés seulement s'ils ont changé.
     */
    private fun montrerZone(état: EtatFicheSerie) {
        val saisons = Pair(état.saisons, état.saisonOuverte)
        if (saisons != saisonsMontrees) {
            saisonsMontrees = saisons
            zone.saisons(état.saisons, état.saisonOuverte)
        }
        // The rail is rebuilt only when the episode list differs from the one already shown.
        if (état.episodes == episodesMontres) return
        episodesMontres = état.episodes
        val episodes = état.episodes
        // indexOfFirst gives -1 when no episode is targeted. For [a, b(cible), c] the rail starts
        // on 1; with none marked it starts on 0.
        val cible = état.episodes.indexOfFirst { it.cible }
        // Sans épisode ciblé, le rail part du premier.
        zone.episodes(episodes, if (cible >= 0) cible else 0, état.episodesVides)
    }

    // -- lire ----------------------------------------------------------------

    /** Lance un épisode dans le lecteur plein écran. */
    private fun ouvrir(lecture: LectureEpisode) {
        // Gives up silently if the player is already open, or if the current series or its
        // external id is missing.
        if (released || lecteur.ouvert) return
        val série = donnees.serieCourante ?: return
        val externalId = série.externalId ?: return
        // The episode id is set before the hooks because the other-player hook reads
        // lecteur.enCours when it runs, not when it is built.
        lecteur.enCours = lecture.episodeId
        lecteur.surAutreLecteur = {
            AutreLecteur.memoriserRetour(activity, "SERIES", externalId, lecteur.enCours)
        }

        val player = lecteur.ecran()
        player.vueEnvoi = DemandesVod.boutonLecteurEpisode(
                activity, player, pourEnvoi(),
                {
                    // Resolved each time the cast button asks, so after enchainer it sends the
                    // episode now playing rather than the first one opened.
                    val enCours = lecteur.enCours ?: lecture.episodeId
                    donnees.ordreEpisodes().firstOrNull { it.id == enCours }
                },
                lecture.departMs,
            )

        player.open(
            lecture.adresse,
            lecture.departMs,
            lecture.titre,
            lecture.sousTitre,
            lecture.info,
            suivant(lecture),
            lecture.sousTitres,
        )
    }

    /** L'épisode d'après, proposé en fin de lecture — ou rien. */
    private fun suivant(lecture: LectureEpisode): VodFullscreenPlayer.Next? =
        lecture.suivant?.let { plus ->
            VodFullscreenPlayer.Next(plus.texte) { enchainer(plus.episodeId) }
        }

    /** Passe, dans le lecteur déjà ouvert, à l'épisode suivant. */
    private fun enchainer(episodeId: String) {
        // Works only inside an open player. A null next lecture leaves the current episode
        // playing.
        if (released || !lecteur.ouvert) return
        val lecture = donnees.lectureSuivante(episodeId) ?: return
        // On sauve l'épisode qu'on quitte avant de switchTo.
        lecteur.sauver(true)
        lecteur.enCours = lecture.episodeId
        lecteur.ecran().switchTo(
            lecture.adresse,
            lecture.departMs,
            lecture.titre,
            lecture.sousTitre,
            lecture.info,
            suivant(lecture),
            lecture.sousTitres,
        )
    }

    /**
     * The player is exposed only while open, so callers get null otherwise.
     */
    override fun lecteurDeLaFiche(): VodFullscreenPlayer? =
        if (lecteur.ouvert) lecteur.ecran() else null

    override fun lecteurTouche(event: KeyEvent) = lecteur.handleKeyEvent(event)

    override fun lecteurOuvert() = lecteur.ouvert

    /**
     * Always declines: this fiche plays by episode only.
     */
    override fun jouerVersion(lien: String, instantTéléphone: Boolean) = false

    /**
     * Plays a given episode, possibly started from the phone. Focus then returns to the main
     * button, not the rail.
     */
    override fun jouerEpisode(episodeId: String, instantTéléphone: Boolean): Boolean {
        depuisEpisode = false
        return jouer { donnees.lectureEpisode(episodeId, instantTéléphone) }
    }

    /**
     * Returns false when released, when the player is already open, or when no lecture is
     * produced. True means ouvrir was called, and ouvrir may still stop silently.
     */
    private fun jouer(épisode: () -> LectureEpisode?): Boolean {
        if (released || lecteur.ouvert) return false
        val lecture = épisode() ?: return false
        ouvrir(lecture)
        return true
    }

    override fun etatFilm(): EtatFicheFilm? = null

    override fun etatSerie(): EtatFicheSerie? = donnees.etat

    /** Recharge la fiche sur une autre série, en haut de page. */
    private fun ouvrirAutre(titreSerie: String) {
        tout.translationY = 0f
        retirerBandeAnnonce()
        donnees.charger(titreSerie)
        principal.jeu.requestFocus()
    }

    override fun choisirSaison(cran: Int): Boolean {
        if (released) return false
        // Rejects an index outside the current seasons, including when no state is loaded yet.
        if (donnees.etat?.saisons?.getOrNull(cran) == null) return false
        donnees.choisirSaison(cran)
        return true
    }

    override fun ouvrirCrayon() {
        // After editing, the trailer is removed and the fiche reloads, so the trailer from the old
        // data is not left playing.
        CrayonFiche.serie(activity, source.profile, donnees) {
            retirerBandeAnnonce()
            donnees.recharger()
        }
    }

    /**
     * Focus levels from top to bottom. Each level gives the view that takes focus when the user
     * moves onto that row.
     */
    override fun niveaux(): List<NiveauxLooping.Niveau> = listOf(
        NiveauxLooping.Niveau(crayon, null),
        NiveauxLooping.Niveau(ligneRegarder) { principal.jeu },
        NiveauxLooping.Niveau(boutons) { premierBoutonBas() },
        NiveauxLooping.Niveau(zone.ligneSaisons) { zone.bande },
        NiveauxLooping.Niveau(zone.anneau) { zone.anneau },
        NiveauxLooping.Niveau(acteurs.view) { acteurs.premier },
        NiveauxLooping.Niveau(similaires.view) { similaires.premier },
    )

    /**
     * Moves the whole page so the focused row stays on screen, with a 250 ms animation.
     */
    override fun surChangementDeFocus(vue: View) {
        // Acteurs et séries semblables : page basse ; saisons et épisodes : léger décalage.
        val bas = contient(acteurs.view, vue) ||
            contient(similaires.view, vue)
        tout.animate().translationY(
            when {
                // The lower rows lift the page by the height of one screen step, PAGE_BASSE,
                // scaled through v.px. The seasons and episodes lift it by DECALAGE.
                bas -> -v.px(PAGE_BASSE).toFloat()
                contient(zone.ligneSaisons, vue) || contient(zone.anneau, vue) -> -v.px(DECALAGE).toFloat()
                else -> 0f
            },
        ).setDuration(250).start()
    }

    /**
     * Refreshes the data when focus comes back to the content, then focuses the main button.
     */
    override fun restoreLastContentFocus(): Boolean {
        donnees.rafraichir()
        return principal.jeu.requestFocus()
    }

    /**
     * Releases the player first, then the data holder, then the source it uses.
     */
    override fun liberer() {
        lecteur.liberer()
        donnees.liberer()
        source.liberer()
    }

    private companion object {
        /** Remontée de la page quand le focus est sur les saisons ou les épisodes. */
        const val DECALAGE = 112

        /** Remontée de la page quand le focus est sur les acteurs ou les séries semblables. */
        const val PAGE_BASSE = 1080
    }
}
