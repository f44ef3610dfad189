/*
 * Builds the phone page for one series: header, play button, summary, season picker, episode list,
 * cast, trailer band and a rail of related titles, and plays episodes inside the page. A
 * SourceFicheSerieBase, wrapped by porte so that rangMax comes from this page, feeds
 * DonneesFicheSerie. That object runs work through cadre.enFond and cadre.surEcran and hands each
 * new EtatFicheSerie to dessiner, which rebuilds a section only when its key differs from what was
 * last drawn. Playback always passes through AvantLecture.verifier, then lireAvec and ouvrir on
 * the LecteurVod, and enchainer switches to the next episode on the same screen. creerVue must run
 * before any state is drawn, and liberer raises liberee so later drawing and playback requests are
 * dropped.
 */
package com.quavolix.app.telephone.pages.fiches

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.cast.BoutonCast
import com.quavolix.app.cast.DemandeEnvoi
import com.quavolix.app.cast.DemandesVod
import com.quavolix.app.fiche.CrayonFiche
import com.quavolix.app.fiche.DonneesFicheSerie
import com.quavolix.app.fiche.EnvoiFiche
import com.quavolix.app.fiche.EpisodeFiche
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.fiche.LectureEpisode
import com.quavolix.app.fiche.OutilsFiche
import com.quavolix.app.fiche.PersonneFiche
import com.quavolix.app.fiche.SourceFicheSerie
import com.quavolix.app.fiche.SourceFicheSerieBase
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.PanneauBas
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.lecture.AvantLecture
import com.quavolix.app.telephone.lecture.LecteurVod
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.ui.marvin.catalogue.RegleEpisodes
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.langueSonJouee
import com.quavolix.app.vod.player.positionJouee
import kotlin.Pair
import kotlin.Triple
/**
 * Fiche d'une série pour le téléphone : en-tête, saisons, épisodes, acteurs,
 * titres proches, et lecture des épisodes dans la page.
 */
class PageFicheSerie(cadre: CadreTelephone, private val serieId: String) : PageTelephone(cadre) {

    override fun getRubrique(): RegleNavigation.Rubrique = RegleNavigation.Rubrique.SERIES

    /** La source de la fiche, ou null sans données du téléphone. */
    private val source: SourceFicheSerieBase? = cadre.donnees?.let {
        // Null when the frame has no phone data; donnees follows from it, so every use below stops
        // early on null.
        SourceFicheSerieBase(cadre.activity, it.profile)
    }

    /**
     * The first lambda hands tasks to cadre.enFond and the second to cadre.surEcran; the last
     * sends every new state to dessiner.
     */
    private val donnees: DonneesFicheSerie? = source?.let { source ->
        DonneesFicheSerie(
            porte(source),
            { tache -> cadre.enFond { tache() } },
            { tache -> cadre.surEcran { tache() } },
            { etat -> dessiner(etat) },
        )
    }

    /** Le lecteur de la série : les épisodes se suivent les uns après les autres. */
    private val lecteur: LecteurVod? = cadre.donnees?.let { d ->
        LecteurVod(
            cadre, d.images, d.reprises, "EPISODE",
            { episodeId -> donnees?.finAtteinte(episodeId) },
            { donnees?.apresLecture() },
        )
    }

    /**
     * Holds the trailer band and the related rail; it is stopped in enPause and cachee, asked
     * first in retour and released in liberer.
     */
    private val extras = ExtrasFicheTelephone(cadre)

    /**
     * These views are assigned only in creerVue; dessiner and montree test principal.isInitialized
     * before touching them.
     */
    private lateinit var haut: HautFiche
    private lateinit var resume: TextView
    private lateinit var principal: TextView
    private lateinit var boutonSaison: LinearLayout
    private lateinit var nomSaison: TextView
    private lateinit var infoSaison: TextView
    private lateinit var episodes: LinearLayout
    private lateinit var zoneActeurs: FrameLayout
    private var boutonFiche: BoutonCast? = null

    /** Ce qui est dessiné : on ne reconstruit ces vues qu'au changement. */
    private var acteursDessines: List<PersonneFiche>? = null
    /**
     * Last header key drawn (title, poster, meta line, dates), compared by list equality.
     */
    private var hautDessine: List<*>? = null
    /**
     * Last season key drawn; see dessinerSaison for its parts.
     */
    private var saisonDessinee: List<*>? = null
    /**
     * Last rail drawn, as a title and list pair, compared with equality in dessiner.
     */
    private var rangeeDessinee: Pair<*, *>? = null

    @Volatile
    private var liberee = false

    // ------------------------------------------------------------------
    // Vue
    // ------------------------------------------------------------------

    override fun creerVue(): View {
        val contenu = kit.colonne()

        // The lambda toggles the favourite through donnees; nothing happens if there is no data.
        haut = HautFiche(cadre, kit, 180f, 84f) { donnees?.basculerFavori() }

        // L'icône « envoyer » de la fiche.
        boutonFiche = BoutonCast(cadre.activity, 44) { demandeDepuisFiche() }
        // Not null here, since it was assigned on the previous line.
        haut.poserEnvoi(boutonFiche!!)
        contenu.addView(haut.vue)

        // Le bouton principal : lance la lecture.
        principal = kit.bouton(TextesFiche.chargement(), true, 52f, 17f) { regarder() }.apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                Icone(Icone.Forme.LECTURE, Color.WHITE).apply {
                    setBounds(0, 0, kit.dp(20), kit.dp(20))
                }, null, null, null
            )
            compoundDrawablePadding = kit.dp(10)
        }
        // The play button and the extras trailer zone share one row 52dp high.
        contenu.addView(
            LigneLire.poser(kit, principal, extras.zoneBande),
            kit.lpMarges(-1, kit.dp(52), 20, 14, 20),
        )

        resume = kit.texte("", 14f, 600, kit.p.texteDoux, 2).apply {
            setLineSpacing(0f, 1.25f)
            isClickable = true
            // Tapping toggles between two lines and no limit; any other maxLines value goes back
            // to two.
            setOnClickListener { maxLines = if (maxLines == 2) Int.MAX_VALUE else 2 }
        }
        contenu.addView(resume, kit.lpMarges(-1, -2, 20, 12, 20))

        // The season picker row; its fields are set in ligneSaison and filled by dessinerSaison.
        contenu.addView(ligneSaison(), kit.lpMarges(-1, kit.dp(52), 16, 12, 16, 6))

        episodes = kit.colonne().apply { setPadding(kit.dp(16), kit.dp(6), kit.dp(16), 0) }
        contenu.addView(episodes)

        zoneActeurs = FrameLayout(kit.context)
        contenu.addView(zoneActeurs, kit.lpMarges(-1, -2, haut2 = 10))
        contenu.addView(extras.rangee)

        // Loading starts only after every view exists, so states reaching dessiner find the
        // lateinit fields set.
        donnees?.charger(serieId)

        // The whole column scrolls as one; the page background colour is set here.
        return ScrollView(kit.context).apply {
            setBackgroundColor(kit.p.fond)
            addView(contenu)
        }
    }

    /** Le sélecteur de saison. */
    private fun ligneSaison(): View {
        val bouton = kit.rangee().apply {
            background = kit.fond(kit.p.surface, 16f, kit.p.ligne)
            elevation = kit.dp(2).toFloat()
            setPadding(kit.dp(14), 0, kit.dp(14), 0)
            isClickable = true
            setOnClickListener { ouvrirSaisons() }
        }
        val texte = kit.colonne()
        texte.addView(kit.texte(TextesFiche.saisonMot(), 11f, 700, kit.p.discret))
        nomSaison = kit.texte("", 16f, 900)
        texte.addView(nomSaison)
        bouton.addView(texte, kit.lp(0, -2, 1f))
        infoSaison = kit.texte("", 12f, 800, kit.p.discret)
        bouton.addView(infoSaison)
        bouton.addView(
            kit.icone(Icone.Forme.CHEVRON_BAS, kit.p.discret, 18f)
                .apply { (layoutParams as LinearLayout.LayoutParams).marginStart = kit.dp(6) }
        )
        // Kept so dessinerSaison can hide the picker when the series has no seasons.
        boutonSaison = bouton
        return bouton
    }

    private fun ouvrirSaisons() {
        // Does nothing before the first state or when there are no seasons, so no empty panel
        // opens.
        val etat = donnees?.etat ?: return
        if (etat.saisons.isEmpty()) return
        val panneau = PanneauBas(cadre)
        panneau.contenu.addView(kit.rangee().apply {
            addView(
                kit.texte(TextesFiche.saisonsTitre(), 20f, 900),
                kit.lp(0, -2, 1f)
            )
            addView(kit.texte(TextesFiche.saisons(etat.saisons.size), 12f, 700, kit.p.discret))
        })
        // Tiles sit in five columns: index 7 goes to row 7 / 5 = 1, column 7 % 5 = 2.
        val grille = GridLayout(kit.context).apply { columnCount = 5 }
        etat.saisons.forEachIndexed { index, saison ->
            val courante = saison.numero == etat.saisonOuverte
            val couleur = if (courante) Color.WHITE else kit.p.texte
            // Label precedence is watched, then in progress, then episode count.
            val texte = when {
                saison.vue -> TextesFiche.vue()
                saison.enCours -> TextesFiche.enCours()
                else -> TextesFiche.episodesCourt(saison.episodes)
            }
            val tuile = kit.colonne().apply {
                gravity = Gravity.CENTER
                // The open season is filled with the accent colour and has white text; a season in
                // progress gets an accent outline; all others get the hollow colour.
                background = when {
                    courante -> kit.fond(kit.p.accent, 14f)
                    saison.enCours -> kit.fond(kit.p.surface, 14f, kit.p.accent, 2f)
                    else -> kit.fond(kit.p.creux, 14f)
                }
                isClickable = true
                contentDescription = TextesFiche.saison(saison.numero)
                addView(
                    kit.texte("${saison.numero}", 19f, 900, couleur)
                        .apply { gravity = Gravity.CENTER }
                )
                addView(
                    kit.texte(texte, 10f, 800, couleur)
                        .apply { gravity = Gravity.CENTER; alpha = 0.85f }
                )
                // The panel closes first; the chosen season comes back as a new state through
                // dessiner.
                setOnClickListener {
                    panneau.fermer()
                    donnees?.choisirSaison(saison.numero)
                }
            }
            grille.addView(
                tuile,
                GridLayout.LayoutParams(
                    GridLayout.spec(index / 5), GridLayout.spec(index % 5, 1f)
                ).apply {
                    // A width of 0 with column weight 1 makes the five columns share the width
                    // equally.
                    width = 0
                    height = kit.dp(58)
                    setMargins(kit.dp(4), kit.dp(4), kit.dp(4), kit.dp(4))
                },
            )
        }
        panneau.contenu.addView(
            ScrollView(kit.context).apply { addView(grille) },
            kit.lpMarges(-1, -2, haut2 = 12),
        )
        panneau.ouvrir()
    }

    private fun dessiner(etat: EtatFicheSerie) {
        // Dropped after release, or before creerVue has built the views.
        if (liberee || !::principal.isInitialized) return
        // For a missing series only the button shows the title, disabled; every other view keeps
        // its content.
        if (etat.introuvable) {
            principal.text = etat.titre
            principal.isEnabled = false
            return
        }

        principal.text = etat.bouton.texte
        principal.isEnabled = etat.bouton.actif
        resume.text = when {
            etat.chargement || etat.resumeEnAttente -> TextesFiche.chargement()
            else -> etat.resume
        }
        // While loading, only the button and summary change; the header, seasons, cast and rails
        // wait for data.
        if (etat.chargement) return

        // Year, seasons text and first genre, with nulls and blanks removed: "2019", null, "Drame"
        // gives "2019 · Drame".
        val ligne = listOfNotNull(etat.annee, etat.saisonsTexte, etat.premierGenre)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val enTete = listOf(etat.titre, etat.affiche, ligne, etat.dates)
        // The header is redrawn only on change, but the favourite and pencil states below are set
        // on every draw.
        if (enTete != hautDessine) {
            hautDessine = enTete
            haut.montrer(etat.titre, null, etat.affiche, listOf(ligne, etat.dates))
        }
        haut.favori(etat.favori)
        // The pencil calls CrayonFiche.serie with the source profile and current data; it does
        // nothing if either is missing.
        haut.crayon(etat.crayon) {
            val serie = donnees ?: return@crayon
            val sourceSerie = source ?: return@crayon
            CrayonFiche.serie(cadre.activity, sourceSerie.profile, serie, true)
        }

        // L'icône « envoyer » de la fiche.
        val cible = donnees?.episodeCible()
        // The fiche cast icon follows the target episode chosen by donnees, recomputed on every
        // draw.
        boutonFiche?.envoyable = EnvoiFiche.episodeEnvoyable(cadre.activity, cible)
        boutonFiche?.raison = EnvoiFiche.raisonEpisode(cadre.activity, cible)

        dessinerSaison(etat)

        // The cast row is rebuilt only when the person list differs from the one drawn.
        if (etat.personnes != acteursDessines) {
            acteursDessines = etat.personnes
            zoneActeurs.removeAllViews()
            zoneActeurs.addView(HautFiche.acteurs(cadre, kit, etat.personnes))
        }
        // Not keyed: the band is handed the videos on every draw that has any.
        if (etat.videos.isNotEmpty()) extras.montrerBande(etat.videos)

        val maintenant = Pair(etat.rangeeTitre, etat.rangee)
        if (maintenant != rangeeDessinee) {
            rangeeDessinee = maintenant
            extras.montrerRangee(
                etat.rangeeTitre,
                etat.rangee.mapIndexed { i, titre ->
                    Triple(titre.titre, titre.image) {
                        // The id is resolved by index at tap time; a null id opens nothing,
                        // otherwise a new series page is pushed.
                        val id = donnees?.titreDeLaRangee(i)
                        if (id != null) cadre.ouvrir(PageFicheSerie(cadre, id))
                    }
                },
            )
        }
    }

    /** Les saisons et leurs épisodes. */
    private fun dessinerSaison(etat: EtatFicheSerie) {
        // The poster is part of the key because episode thumbnails fall back to it.
        val cle = listOf(etat.saisons, etat.saisonOuverte, etat.episodes, etat.saisonsAbsentes, etat.affiche)
        if (cle == saisonDessinee) return
        saisonDessinee = cle
        // Null when saisonOuverte is outside the list, for example with no seasons; labels are
        // then blank and no episode rows are added.
        val saison = etat.saisons.firstOrNull { it.numero == etat.saisonOuverte }
        boutonSaison.visibility =
            if (etat.saisons.isEmpty()) View.GONE else View.VISIBLE
        nomSaison.text = saison?.let { TextesFiche.saison(it.numero) } ?: ""
        infoSaison.text = saison?.let {
            "${TextesFiche.episodes(it.episodes)} · ${TextesFiche.saisons(etat.saisons.size)}"
        } ?: ""
        episodes.removeAllViews()
        if (saison != null) {
            etat.episodes.forEach { episode ->
                episodes.addView(
                    ligneEpisode(episode, etat.affiche),
                    kit.lpMarges(-1, -2, bas = 8),
                )
            }
        }
        // The empty-state message shows only when there are no seasons and a text for that case
        // exists.
        if (etat.saisons.isEmpty()) {
            etat.saisonsAbsentes?.let {
                episodes.addView(Commun.vide(kit, it))
            }
        }
    }

    private fun ligneEpisode(episode: EpisodeFiche, affiche: String?): View {
        val ligne = kit.rangee().apply {
            // The target episode gets the pale accent background.
            background = kit.fond(
                if (episode.cible) kit.p.accentPale else kit.p.surface,
                14f,
            )
            setPadding(kit.dp(6), kit.dp(6), kit.dp(6), kit.dp(6))
            isClickable = true
            setOnClickListener {
                // A tap passes the pre-play check, then opens this episode if the player is free.
                AvantLecture.verifier(cadre) { lireAvec { donnees?.lectureEpisode(episode.id) } }
            }
        }
        // Uses the episode image, or the series poster when it has none.
        val vignette = Commun.affiche(
            kit, cadre, TextesFiche.episodeNumeroLong(episode.numero),
            episode.image ?: affiche, 10f
        )
        episode.progression?.let {
            vignette.addView(Commun.progressionAffiche(kit, it.toFloat()))
        }
        ligne.addView(vignette, kit.lp(kit.dp(112), kit.dp(63)))

        val texte = kit.colonne()
        texte.addView(
            kit.texte(
                TextesFiche.numeroEtTitre(
                    episode.numero,
                    episode.titreSeul ?: TextesFiche.episodeNumeroLong(episode.numero),
                ),
                14f, 800, max = 2,
            )
        )
        // Duration plus a state text: watched shows "vu", in progress shows the time left only if
        // resteMinutes is known, and other states add nothing; blanks are dropped before joining
        // with " · ".
        val infos = listOfNotNull(
            episode.duree,
            when (episode.etat) {
                RegleEpisodes.Etat.VU -> TextesFiche.vu()
                RegleEpisodes.Etat.EN_COURS -> episode.resteMinutes?.let {
                    TextesFiche.ilReste(it)
                }
                else -> null
            },
        ).filter { it.isNotBlank() }.joinToString(" · ")
        // The info line is omitted when both parts are empty.
        if (infos.isNotBlank()) {
            texte.addView(kit.texte(infos, 12f, 600, kit.p.discret).apply {
                setPadding(0, kit.dp(2), 0, 0)
            })
        }
        ligne.addView(
            texte, kit.lpMarges(0, -2, 12, pondere = 1f)
        )
        return ligne
    }

    // ------------------------------------------------------------------
    // Lecture
    // ------------------------------------------------------------------

    private fun regarder() = AvantLecture.verifier(cadre) { lireAvec { donnees?.lecturePrincipale() } }

    /** Ouvre la lecture donnée, si le lecteur est libre et la page vivante. */
    private fun lireAvec(lecture: () -> LectureEpisode?) {
        // Stops when there is no player, the page is released or the player is already open; only
        // then is lecture called, and a null result opens nothing.
        val lecteur = lecteur ?: return
        if (liberee || lecteur.ouvert) return
        lecture()?.let { ouvrir(it) }
    }

    /** Joue ou reprend l'épisode, sur le lecteur, dans la page. */
    private fun ouvrir(lecture: LectureEpisode) {
        val lecteur = lecteur ?: return
        val d = donnees ?: return
        val serie = d.serieCourante ?: return
        // Set before anything else, because the handoff and cast lambdas read enCours when they
        // run, and enchainer moves it forward.
        lecteur.enCours = lecture.episodeId
        // Records the return point for "SERIES" with the series external id and whatever episode
        // is playing when the handoff happens.
        lecteur.surAutreLecteur = {
            AutreLecteur.memoriserRetour(cadre.activity, "SERIES", serie.externalId, lecteur.enCours)
        }
        val player = lecteur.ecran()
        // The episode opened, looked up once; it sets the cast icon state and is the cast
        // fallback.
        val episode = d.ordreEpisodes().find {
            it.id == lecture.episodeId
        }
        // At tap time this casts the episode now playing, or the one opened, at the played
        // position or else at the start position; null when there is no episode or series to send.
        val casteur = BoutonCast(cadre.activity, 48) {
            // L'épisode en cours sur le lecteur, à défaut celui qui a été ouvert.
            val courant = d.ordreEpisodes().find { it.id == lecteur.enCours } ?: episode
                ?: return@BoutonCast null
            val serieEnvoi = pourEnvoi() ?: return@BoutonCast null
            DemandesVod.episode(
                serieEnvoi,
                courant,
                player.positionJouee() ?: lecture.departMs,
                player.langueSonJouee(),
            )
        }
        casteur.envoyable = EnvoiFiche.episodeEnvoyable(cadre.activity, episode)
        casteur.raison = EnvoiFiche.raisonEpisode(cadre.activity, episode)
        player.vueEnvoi = casteur
        // suivant adds a next-episode button only when the lecture has a following episode.
        player.open(
            lecture.adresse,
            lecture.departMs,
            lecture.titre,
            lecture.sousTitre,
            lecture.info,
            suivant(lecture),
            lecture.sousTitres
        )
    }

    /** Le bouton « épisode suivant », s'il y a un suivant. */
    private fun suivant(lecture: LectureEpisode): VodFullscreenPlayer.Next? =
        lecture.suivant?.let { prochain ->
            VodFullscreenPlayer.Next(prochain.texte) { enchainer(prochain.episodeId) }
        }

    /** L'épisode suivant prend la main dans la même page. */
    private fun enchainer(episodeId: String) {
        // Ignored after release or once the player is closed.
        lecteur?.let {
            if (liberee || !it.ouvert) return
            // sauver(true) runs while enCours still names the episode that is ending.
            it.sauver(true)
            val encha =
                donnees?.lectureSuivante(episodeId) ?: return
            it.enCours = encha.episodeId
            // switchTo reuses the open screen, and suivant(encha) chains the following episode the
            // same way.
            it.ecran().switchTo(
                encha.adresse, encha.departMs, encha.titre,
                encha.sousTitre, encha.info, suivant(encha),
                encha.sousTitres,
            )
        }
    }

    // ------------------------------------------------------------------
    // Envoi
    // ------------------------------------------------------------------

    private fun pourEnvoi(): DemandesVod.Serie? {
        // Returns null without a source or data, so neither cast button can build a request.
        val source = source ?: return null
        val donnees = donnees ?: return null
        return EnvoiFiche.serie(
            source, donnees,
            { lecteur?.pause() },
            { lecture: LectureEpisode ->
                if (liberee) {
                    // After release this page cannot play, so a fresh page for the same series is
                    // opened instead.
                    cadre.ouvrir(PageFicheSerie(cadre, serieId))
                } else {
                    AvantLecture.verifier(cadre) {
                        val lecteur = lecteur
                        // Opens only if the player is not already open, after the same pre-play
                        // check as the buttons.
                        if (lecteur != null && !lecteur.ouvert) ouvrir(lecture)
                    }
                }
            },
        )
    }

    private fun demandeDepuisFiche(): DemandeEnvoi? {
        val source = source ?: return null
        val donnees = donnees ?: return null
        // Builds the request for the fiche cast icon from the same series object the player uses.
        val serie = pourEnvoi() ?: return null
        return EnvoiFiche.demandeEpisode(serie, donnees, source)
    }

    // ------------------------------------------------------------------
    // Fin de vie
    // ------------------------------------------------------------------

    override fun montree() {
        // Reloads only after the view exists, so a page shown before creerVue does not trigger
        // loading twice.
        if (::principal.isInitialized) donnees?.relire()
    }

    override fun enPause() {
        // Losing focus pauses playback and stops the extras.
        lecteur?.pause()
        extras.arreter()
    }

    override fun cachee() {
        lecteur?.pause()
        extras.arreter()
    }

    /**
     * The extras get the back press first, then the player; false leaves it to the frame.
     */
    override fun retour(): Boolean {
        if (extras.retour()) return true
        if (lecteur?.retour() == true) return true
        return false
    }

    override fun liberer() {
        // Raised first, so drawing or playback arriving during the releases below is dropped.
        liberee = true
        extras.liberer()
        donnees?.liberer()
        source?.liberer()
        lecteur?.liberer()
    }

    /**
     * Maximum rank from the film quality setting and whether PetiteBox is active.
     */
    private fun plafond(): Int =
        OutilsFiche.rangMax(AvantLecture.qualiteFilm(cadre), PetiteBox.actif(cadre.activity))

    /** Une porte qui délègue tout à la source, sauf le rang maximal, pris de la page. */
    private fun porte(source: SourceFicheSerieBase): SourceFicheSerie =
        object : SourceFicheSerie by source {
            // Computed on each call, so the rank follows the settings at the time it is asked.
            override fun rangMax(): Int = plafond()
        }
}
