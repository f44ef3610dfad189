/*
 * Shows one film's detail page on the phone and plays it. creerVue builds the views and then asks
 * DonneesFicheFilm to load the film. Each state it produces comes back through dessiner, which
 * only rebuilds parts whose content changed. Playback goes through regarder or the row of film
 * parts, then AvantLecture.verifier and lireAvec, and ends in ouvrir, which sets up the
 * full-screen player. The liberee flag, set first in liberer, stops any later drawing or launch
 * from delayed callbacks.
 */
package com.quavolix.app.telephone.pages.fiches

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.cast.BoutonCast
import com.quavolix.app.cast.DemandeEnvoi
import com.quavolix.app.cast.DemandesVod
import com.quavolix.app.fiche.CrayonFiche
import com.quavolix.app.fiche.DonneesFicheFilm
import com.quavolix.app.fiche.EnvoiFiche
import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.LectureFilm
import com.quavolix.app.fiche.OutilsFiche
import com.quavolix.app.fiche.PersonneFiche
import com.quavolix.app.fiche.SourceFicheFilm
import com.quavolix.app.fiche.SourceFicheFilmBase
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.fiche.TitreFiche
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.lecture.AvantLecture
import com.quavolix.app.telephone.lecture.LecteurVod
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.langueSonJouee
import com.quavolix.app.vod.player.positionJouee
import kotlin.Triple
// La fiche d'un film sur le téléphone : en-tête, qualités de la version à lire, bouton
// « Regarder » (et « Depuis le début »), résumé, acteurs, bande-annonce et rangée de films.
class PageFicheFilm(telephone: CadreTelephone, private val filmId: String) : PageTelephone(telephone) {
    override fun getRubrique() = RegleNavigation.Rubrique.FILMS

    /**
     * Null when telephone.donnees is null. Then donnees and the cast request are null too, and
     * every action that needs them returns early.
     */
    private val source = telephone.donnees?.let { SourceFicheFilmBase(telephone.activity, it.profile) }
    private val donnees = source?.let {
        // Takes the source through porte so its rangMax follows this page's ceiling. Work runs
        // through telephone.enFond, results come back through telephone.surEcran, and each state
        // ends in dessiner.
        DonneesFicheFilm(
            porte(it),
            { action -> telephone.enFond { action() } },
            { action -> telephone.surEcran { action() } },
            { etat -> dessiner(etat) }
        )
    }

    /** Le lecteur de la fiche : mis en pause quand la fiche se cache, libéré avec elle. */
    private val lecteur = telephone.donnees?.let {
        // abandonner hands control back to donnees.apresLecture; donnees is declared above, so it
        // is already set when this runs.
        LecteurVod(telephone, it.images, it.reprises, "MOVIE",
            { }, { donnees?.apresLecture() })
    }
    /**
     * Owns the trailer zone next to the main button and the bottom row of films; it is stopped
     * when the page is hidden and freed with it.
     */
    private val extras = ExtrasFicheTelephone(telephone)

    /** Vrai après liberer() : plus aucun dessin ni lancement. */
    @Volatile private var liberee = false

    private lateinit var haut: HautFiche
    /**
     * The last actors, header content and row that were drawn, compared by equality so unchanged
     * parts are not rebuilt.
     */
    private var acteursDessines: List<PersonneFiche>? = null
    private var hautDessine: List<Any?>? = null
    private lateinit var resume: TextView
    private lateinit var suite: TextView
    private lateinit var principal: TextView
    private lateinit var debut: TextView
    private lateinit var qualites: LinearLayout
    private lateinit var zoneActeurs: FrameLayout
    private var boutonFiche: BoutonCast? = null
    private var rangeeDessinee: Pair<String, List<TitreFiche>>? = null

    /**
     * The flag is set before anything is freed, so callbacks arriving during teardown already see
     * the page as gone.
     */
    override fun liberer() { liberee = true; extras.liberer(); donnees?.liberer(); source?.liberer(); lecteur?.liberer() }

    override fun creerVue(): View {
        haut = HautFiche(cadre, kit, 210f, 100f) { donnees?.basculerFavori() }
        // The request is built only when tapped, through demandeDepuisFiche, and may be null.
        val cast = BoutonCast(cadre.activity, 44) { demandeDepuisFiche() }
        haut.poserEnvoi(cast)
        boutonFiche = cast
        val col = kit.colonne()
        col.addView(haut.vue)
        // Left empty here and filled by dessinerQualites on every state.
        qualites = kit.rangee().apply { setPadding(kit.dp(20), kit.dp(14), kit.dp(20), 0) }
        col.addView(qualites)
        // The label is replaced by etat.bouton.texte once a loaded state is drawn.
        principal = kit.bouton(TextesFiche.regarder(), accent = true, hauteur = 52f, taille = 17f) {
            regarder(false)
        }
        val icone: Drawable = Icone(Icone.Forme.LECTURE, 0xFFFFFFFF.toInt())
        icone.setBounds(0, 0, kit.dp(20), kit.dp(20))
        principal.setCompoundDrawablesRelativeWithIntrinsicBounds(icone, null, null, null)
        principal.compoundDrawablePadding = kit.dp(10)
        // « Depuis le début » ne se montre que quand l'état le demande (voir dessiner).
        debut = kit.bouton(TextesFiche.depuisLeDebut(), accent = false) {
            regarder(true)
        }.apply { visibility = View.GONE }
        col.addView(kit.colonne().apply {
            setPadding(kit.dp(20), kit.dp(14), kit.dp(20), 0)
            // LigneLire puts the main button beside the trailer zone in one 52 dp row, the same
            // height as the button.
            addView(LigneLire.poser(kit, principal, extras.zoneBande), kit.lp(-1, kit.dp(52)))
            addView(debut, kit.lpMarges(-1, kit.dp(44), haut2 = 8))
        })
        // Capped at 3 lines; dessiner shows the read-more link only when this cap actually cuts
        // the text.
        resume = kit.texte(TextesFiche.chargement(), 14f, gras = 600, couleur = kit.p.texteDoux, max = 3)
            .apply { setLineSpacing(0f, 1.25f) }
        suite = kit.texte(TextesFiche.lireLaSuite(), 13f, gras = 800, couleur = kit.p.accent).apply {
            minHeight = kit.dp(32); gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // Déplie le résumé en entier et cache le lien.
            setOnClickListener {
                // With no line cap the last line is never ellipsized, so later calls to dessiner
                // keep the link hidden.
                resume.maxLines = Int.MAX_VALUE
                visibility = View.GONE
            }
        }
        col.addView(kit.colonne().apply {
            setPadding(kit.dp(20), kit.dp(14), kit.dp(20), 0)
            addView(kit.texte(TextesFiche.resumeTitre(), 16f, gras = 900).apply { setPadding(0, 0, 0, kit.dp(4)) })
            addView(resume)
            addView(suite)
        })
        zoneActeurs = FrameLayout(kit.context)
        col.addView(zoneActeurs)
        col.addView(extras.rangee)
        // Loading starts only after every lateinit view is assigned, so dessiner never sees them
        // half-built.
        donnees?.charger(filmId)
        return ScrollView(kit.context).apply {
            setBackgroundColor(kit.p.fond)
            addView(col)
        }
    }

    /**
     * Reloads only after creerVue has run; before that, the first charger call does the loading.
     */
    override fun montree() { if (this::principal.isInitialized) donnees?.relire() }

    override fun cachee() { lecteur?.pause(); extras.arreter() }
    override fun enPause() { lecteur?.pause(); extras.arreter() }

    /**
     * Back goes to the extras first, then to the player; false lets the frame handle it.
     */
    override fun retour(): Boolean = extras.retour() || (lecteur?.retour() ?: false)

    /** Reporte l'état de la fiche sur la vue ; rien tant que la vue n'existe pas ou après liberer(). */
    private fun dessiner(etat: EtatFicheFilm) {
        // principal being initialized stands for all the views, since creerVue sets it before
        // starting the load.
        if (liberee || !this::principal.isInitialized) return
        if (etat.introuvable) {
            // For an unknown film the title takes the summary's place, the main button is hidden
            // and nothing else is drawn.
            resume.text = etat.titre
            principal.visibility = View.GONE
            return
        }
        resume.text = if (etat.chargement || etat.resumeEnAttente) TextesFiche.chargement() else etat.resume
        // Le résumé tient en 3 lignes : « lire la suite » n'apparaît que s'il est coupé.
        resume.post {
            val layout = resume.layout
            val coupees = if (layout != null) layout.getEllipsisCount(layout.lineCount - 1) else 0
            suite.visibility = if (coupees <= 0) View.GONE else View.VISIBLE
        }
        // While loading, only the summary is updated.
        if (etat.chargement) return
        // Blank facts are dropped. For example, a year "2019", a length "1 h 52" and a blank genre
        // give "2019 · 1 h 52".
        val faits = listOfNotNull(etat.annee, etat.duree, etat.premierGenre).filter { !it.isBlank() }
        val sousTitre = faits.joinToString(" · ")
        // L'en-tête n'est redessiné que si ce qu'il montre a changé.
        val hautDedans = listOf(etat.titre, etat.fond, etat.affiche, sousTitre, etat.dates)
        if (hautDedans != hautDessine) {
            hautDessine = hautDedans
            haut.montrer(etat.titre, etat.fond, etat.affiche, listOf(sousTitre, etat.dates))
        }
        // Favourite and pencil are set on every state, since they cost little.
        haut.favori(etat.favori)
        haut.crayon(etat.crayon) {
            // The pencil opens the editor with the source's profile; without data it does nothing.
            val donnees = donnees ?: return@crayon
            val source = source ?: return@crayon
            CrayonFiche.film(cadre.activity, source.profile, donnees, true)
        }
        dessinerQualites(etat)
        principal.text = etat.bouton.texte
        debut.visibility = if (etat.depuisLeDebut) View.VISIBLE else View.GONE

        // Recomputed on every state so the cast button's availability and reason follow the loaded
        // data.
        val film = pourEnvoi()
        boutonFiche?.envoyable = EnvoiFiche.filmEnvoyable(cadre.activity, film)
        boutonFiche?.raison = EnvoiFiche.raisonFilm(cadre.activity, film)

        // Les acteurs sont les personnes sans rôle.
        val acteurs = etat.personnes.filter { it.role.isEmpty() }
        // Compared by list equality; only a real change rebuilds the actor views.
        if (acteurs != acteursDessines) {
            acteursDessines = acteurs
            zoneActeurs.removeAllViews()
            zoneActeurs.addView(HautFiche.acteurs(cadre, kit, acteurs))
        }
        if (etat.videos.isNotEmpty()) {
            extras.montrerBande(etat.videos)
        }
        // Compared as a pair of title and entries.
        val rangeeEtat = etat.rangeeTitre to etat.rangee
        if (rangeeEtat != rangeeDessinee) {
            rangeeDessinee = etat.rangeeTitre to etat.rangee
            extras.montrerRangee(etat.rangeeTitre, etat.rangee.mapIndexed { index, part ->
                Triple(part.titre, part.image) {
                    // The film id is looked up by index at tap time, then opened as a new page.
                    donnees?.titreDeLaRangee(index)?.let { cadre.ouvrir(PageFicheFilm(cadre, it)) }
                }
            })
        }
    }

    /** Une pastille par qualité de la langue de la version à lire ; la version à lire est marquée. */
    private fun dessinerQualites(etat: EtatFicheFilm) {
        // Cleared first, so the row stays empty when there is no version to play.
        qualites.removeAllViews()
        val courante = etat.versionALire ?: return
        // Keeps versions in the language being played, with one per rank, the first one found.
        // Example: fr rank 2, fr rank 2, en rank 3 and fr rank 1, playing fr rank 2, give two
        // pills, 2 (marked) then 1.
        val versions = etat.versions
            .filter { it.langue == courante.langue }
            .distinctBy { it.rang }
        if (versions.isEmpty()) return
        qualites.addView(kit.texte(TextesFiche.qualite(), 13f, gras = 800, couleur = kit.p.discret)
            .apply { setPadding(0, 0, kit.dp(8), 0) })
        versions.forEach { v ->
            qualites.addView(kit.pastille(v.qualite, actif = v.rang == courante.rang) { donnees?.choisirVersion(v.id) },
                kit.lpMarges(-2, kit.dp(34), droite = 8))
        }
    }

    /** Ouvre le lecteur plein écran sur la lecture donnée, avec ses autres qualités, ses autres versions et l'envoi. */
    private fun ouvrir(lecture: LectureFilm) {
        val lecteur = lecteur ?: return
        val donnees = donnees ?: return
        // The version id is used as the resume key for the player and for returning from another
        // player.
        val reprise = lecture.versionId
        lecteur.enCours = reprise
        lecteur.surAutreLecteur = {
            AutreLecteur.memoriserRetour(cadre.activity, "MOVIE", reprise)
        }
        val player = lecteur.ecran()
        // Read once, when the player opens. Other qualities and versions above this rank are not
        // offered.
        val plafond = plafond()
        player.onVideoSize = { largeur, hauteur -> donnees.vuQualite(reprise, largeur, hauteur) }
        player.rangQualiteEnCours = { lecture.rang }
        player.autresQualites = {
            lecture.autresQualites.filter { it.rang <= plafond }.map { autre ->
                VodFullscreenPlayer.AutreQualite(autre.libelle, autre.rang) { positionMs ->
                    player.close(false)
                    cadre.handler.postDelayed({
                        if (!liberee) lireAvec { donnees.lectureA(autre.versionId, positionMs) }
                    }, 600L)
                }
            }
        }
        // The same close-and-reopen path, for the other versions of the film.
        player.autresVersions = {
            lecture.autresVersions.filter { it.rang <= plafond }.map { autre ->
                VodFullscreenPlayer.AutreQualite(autre.libelle, autre.rang) { positionMs ->
                    player.close(false)
                    cadre.handler.postDelayed({
                        if (!liberee) lireAvec { donnees.lectureA(autre.versionId, positionMs) }
                    }, 600L)
                }
            }
        }
        // La version en cours parmi celles du groupe, pour l'envoi vers la télévision.
        val versionGuidee = donnees.groupeCourant?.versions?.firstOrNull { it.item.externalId == reprise }
        val film = pourEnvoi()
        val cast = BoutonCast(cadre.activity, 48) {
            if (versionGuidee != null) {
                val envoi = pourEnvoi()
                if (envoi != null) {
                    // Sends the position actually played, or the start position if there is none,
                    // together with the audio language being heard.
                    DemandesVod.film(cadre.activity, envoi, versionGuidee,
                        player.positionJouee() ?: lecture.departMs, player.langueSonJouee())
                } else null
            } else null
        }
        cast.envoyable = EnvoiFiche.filmEnvoyable(cadre.activity, film)
        cast.raison = EnvoiFiche.raisonFilm(cadre.activity, film)
        player.vueEnvoi = cast
        // Opened last, after every callback is in place.
        player.open(lecture.adresse, lecture.departMs, lecture.titre, lecture.sousTitre, lecture.info, sousTitres = lecture.sousTitres)
    }

    private fun demandeDepuisFiche(): DemandeEnvoi? {
        val donnees = donnees ?: return null
        val film = pourEnvoi() ?: return null
        return EnvoiFiche.demandeFilm(cadre.activity, film, donnees)
    }

    /**
     * Describes the film for casting. It passes a pause action and a play action; once the page is
     * freed, playing reopens a new page for the same film instead.
     */
    private fun pourEnvoi(): DemandesVod.Film? {
        val source = source ?: return null
        val donnees = donnees ?: return null
        return EnvoiFiche.film(source, donnees,
            { lecteur?.pause() },
            { lecture: LectureFilm ->
                if (liberee) {
                    cadre.ouvrir(PageFicheFilm(cadre, filmId))
                } else {
                    AvantLecture.verifier(cadre) {
                        val lecteur = lecteur
                        // After the check, playback opens only if the player is not already open.
                        if (lecteur != null && !lecteur.ouvert) ouvrir(lecture)
                    }
                }
            })
    }

    /** Le rang de qualité maximal permis sur cet appareil. */
    private fun plafond(): Int =
        OutilsFiche.rangMax(AvantLecture.qualiteFilm(cadre), PetiteBox.actif(cadre.activity))

    /** La source de la fiche, dont le rang maximal suit le plafond de la page. */
    private fun porte(base: SourceFicheFilmBase): SourceFicheFilm = object : SourceFicheFilm by base {
        override fun rangMax(): Int = plafond()
    }

    private fun regarder(depuisLeDebut: Boolean) {
        AvantLecture.verifier(cadre) {
            lireAvec { donnees?.lecture(depuisLeDebut) }
        }
    }

    /** Lance la lecture rendue par `choix`, si la page vit encore et que le lecteur n'est pas déjà ouvert. */
    private fun lireAvec(choix: () -> LectureFilm?) {
        val lecteur = lecteur ?: return
        // Checked before choix runs, so a freed page or an open player never asks for a new
        // reading.
        if (liberee || lecteur.ouvert) return
        val lecture = choix() ?: return
        ouvrir(lecture)
    }
}
