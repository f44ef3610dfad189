/*
 * Builds the phone home page: a header with logo, network status and profile badge, a two-by-two
 * grid of section cards, and a row of up to three evening programmes, all in a scroll view over a
 * layered background. creerVue creates the views, stores each grid card in cases under a key, and
 * assigns the lateinit fields that later updates paint into. charger then reads history, resume
 * positions, latest items, network state and the evening guide inside cadre.enFond, and hands the
 * results to cadre.surEcran, which repaints the status and refills each card through remplir and
 * remplirCeSoir. Loading runs at creation and again every time the page is shown. liberer raises a
 * flag that makes any pending screen update return before touching the views.
 */
package com.quavolix.app.telephone.pages

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.R
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.profils.Profils
import com.quavolix.app.profils.ProfilsGestion
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.Kit
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie
import com.quavolix.app.telephone.pages.plus.EtatReseau
import com.quavolix.app.telephone.pages.plus.PageCeSoir
import com.quavolix.app.telephone.pages.plus.PageRecherche
import com.quavolix.app.telephone.pages.plus.PageReplay
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.tonight.TonightGuide
import com.quavolix.app.tonight.TvGenres
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.marvin.RegleAccueil
import com.quavolix.app.ui.marvin.RegleEtat
import java.util.Locale

/**
 * Page d'accueil du téléphone : l'en-tête (logo, nom, état, recherche, profil),
 * la grille des quatre rubriques et « Ce soir à la télé ».
 */
class PageAccueil(cadre: CadreTelephone) : PageTelephone(cadre) {

    override fun getRubrique() = RegleNavigation.Rubrique.ACCUEIL
    override fun getRacine() = true

    /** Une des cartes : sa vue et ses parties à remplir au fil des données. */
    class Case(
        val vue: LinearLayout, val titre: TextView,
        val sous: TextView, val vignette: FrameLayout,
    ) { var action: (() -> Unit)? = null }
    /**
     * Cards keyed "tv", "films", "series" and "replay": gros adds them and remplir looks them up,
     * so the keys in grille and charger must match exactly.
     */
    private val cases = HashMap<String, Case>()

    /**
     * Assigned in blocCeSoir; remplirCeSoir empties and refills it on every load.
     */
    private lateinit var ceSoir: LinearLayout
    /**
     * point and etat are assigned in enTete and recoloured by peindreEtat, so the header must
     * exist before any load result arrives.
     */
    private lateinit var point: View
    private lateinit var etat: TextView
    /**
     * Set by liberer and checked at the start of each screen update, so results that arrive after
     * release are dropped; volatile makes the write visible across threads.
     */
    @Volatile private var liberee = false

    /**
     * The status starts as "Tout fonctionne" in the ok colour and keeps it until the first load
     * calls peindreEtat.
     */
    private fun enTete(): LinearLayout {
        val ligne = kit.rangee()
        ligne.setPadding(kit.dp(20), kit.dp(28), kit.dp(20), kit.dp(8))

        val logo = ImageView(kit.context)
        logo.setImageResource(R.mipmap.ic_launcher_round)
        logo.elevation = kit.dp(4).toFloat()
        ligne.addView(logo, kit.lp(kit.dp(46), kit.dp(46)))

        val titre = kit.colonne()
        titre.addView(kit.texte("TvZapeo", 24f, 900))
        val profil = kit.rangee()
        point = View(kit.context)
        profil.addView(point, kit.lp(kit.dp(8), kit.dp(8)))
        etat = kit.texte(Tr.t("Tout fonctionne"), 12f, 700, kit.p.ok)
        profil.addView(etat, kit.lpMarges(-2, -2, 6))
        titre.addView(profil)
        // Zero width with weight 1 lets the title column fill the space between the logo and the
        // two round buttons.
        ligne.addView(titre, kit.lpMarges(0, -2, 12, pondere = 1f))

        ligne.addView(kit.boutonRond(Icone.Forme.RECHERCHE,
            description = Tr.t("Rechercher")) { cadre.ouvrir(PageRecherche(cadre)) })

        ligne.addView(boutonProfil(), kit.lpMarges(kit.dp(44), kit.dp(44), 10))

        return ligne
    }

    /** La pastille du profil actif : son initiale, ou « ? » sans nom. */
    private fun boutonProfil(): TextView {
        // Finds the profile whose id equals the active id; any exception is logged and treated as
        // no profile.
        val profil = runCatching {
            Profils.liste(kit.context).firstOrNull {
                it.id == Profils.idActif(kit.context)
            }
        }.onFailure {
            Erreurs.noter("telephone", "lire le profil actif", it)
        }.getOrNull()
        val nom = profil?.let { Profils.nomAffiche(it) } ?: ""
        // Locale.ROOT keeps the initial independent of the device language; "marie" gives "M", and
        // an empty name gives "", which becomes "?" below.
        val initiale = nom.take(1).uppercase(Locale.ROOT)
        val pastille = kit.texte(
            if (initiale.isBlank()) "?" else initiale, 18f, 900,
            RegleTheme.rgb(0x1A1206),
        )
        pastille.gravity = Gravity.CENTER
        pastille.background = kit.rond(RegleTheme.Rubrique.PROFIL)
        // The name may be empty here when no profile was found, while the badge itself shows "?".
        pastille.contentDescription = Tr.f("Profil : %1\$s", nom)
        pastille.isClickable = true
        pastille.setOnClickListener { ProfilsGestion.choisirProfil(cadre.activity) }
        return pastille
    }

    /**
     * Two rows of two cells, each zero-width with weight 1 around a 14dp spacer, so all four cells
     * share the width equally. Replay opens its own page rather than a navigation section.
     */
    private fun grille(): LinearLayout {
        val col = kit.colonne()
        col.setPadding(kit.dp(16), kit.dp(6), kit.dp(16), 0)

        val haut = kit.rangee()
        haut.addView(gros("tv", Icone.Forme.TV, RegleTheme.Rubrique.TV,
            Tr.t("TV")) { cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV) }, kit.lp(0, -2, 1f))
        haut.addView(kit.espace(kit.dp(14)))
        haut.addView(gros("films", Icone.Forme.FILMS, RegleTheme.Rubrique.FILMS,
            Tr.t("Films")) { cadre.ouvrirRubrique(RegleNavigation.Rubrique.FILMS) }, kit.lp(0, -2, 1f))
        col.addView(haut)
        val bas = kit.rangee()
        bas.addView(gros("series", Icone.Forme.SERIES, RegleTheme.Rubrique.SERIES,
            Tr.t("Séries")) { cadre.ouvrirRubrique(RegleNavigation.Rubrique.SERIES) }, kit.lp(0, -2, 1f))
        bas.addView(kit.espace(kit.dp(14)))
        bas.addView(gros("replay", Icone.Forme.REPLAY, RegleTheme.Rubrique.REPLAY,
            Tr.t("Replay")) { cadre.ouvrir(PageReplay(cadre)) }, kit.lp(0, -2, 1f))
        col.addView(bas, kit.lpMarges(-1, -2, haut2 = 12))
        return col
    }

    /**
     * Une rubrique de la grille : l'icône dans un halo de sa teinte, son nom, et
     * dessous une carte (vignette, titre, sous-ligne) remplie au fil des données.
     * La carte lance l'action posée par remplir, sinon celle de la rubrique.
     */
    private fun gros(cle: String, forme: Icone.Forme, teinte: Int,
                     description: String, action: () -> Unit): LinearLayout {
        val col = kit.colonne()
        col.gravity = Gravity.CENTER_HORIZONTAL
        val cercle = FrameLayout(kit.context)
        cercle.isClickable = true
        cercle.contentDescription = description
        cercle.setOnClickListener { action() }
        // Radial fade from the tinted veil to transparent; a 62dp radius in a 124dp view fades out
        // right at the view's edge.
        val halo = View(kit.context)
        val degrade = GradientDrawable()
        degrade.gradientType = GradientDrawable.RADIAL_GRADIENT
        degrade.colors = intArrayOf(RegleTheme.voile(teinte, 90), 0)
        degrade.gradientRadius = kit.dp(62).toFloat()
        halo.background = degrade
        cercle.addView(halo, FrameLayout.LayoutParams(kit.dp(124), kit.dp(124), Gravity.CENTER))
        val icone = ImageView(kit.context)
        icone.setImageDrawable(Icone(forme, teinte, 1.7f))
        // The 100dp icon sits centred over the 124dp halo inside a cell 128dp high.
        cercle.addView(icone, FrameLayout.LayoutParams(kit.dp(100), kit.dp(100), Gravity.CENTER))
        col.addView(cercle, kit.lp(-1, kit.dp(128)))
        val nomRubrique = kit.texte(description, 21f, 900)
        nomRubrique.gravity = Gravity.CENTER
        // The negative top margin pulls the section name up under the icon.
        col.addView(nomRubrique, kit.lpMarges(-2, -2, haut2 = -8, bas = 8))

        val vignette = FrameLayout(kit.context)
        val titre = kit.texte("", 12f, 800)
        val sous = kit.texte("", 11f, 600, kit.p.discret)
        val carte = kit.rangee()
        carte.background = kit.fond(kit.p.surface, 14f)
        carte.elevation = kit.dp(2).toFloat()
        carte.setPadding(kit.dp(8), kit.dp(8), kit.dp(8), kit.dp(8))
        carte.minimumHeight = kit.dp(54)
        carte.isClickable = true
        carte.addView(vignette, kit.lp(kit.dp(38), kit.dp(38)))
        val textes = kit.colonne()
        textes.addView(titre)
        textes.addView(sous)
        carte.addView(textes, kit.lpMarges(0, -2, 8, pondere = 1f))
        val case = Case(carte, titre, sous, vignette)
        // The action is read at click time, so whatever remplir set last wins, and a null action
        // falls back to the section's own action.
        carte.setOnClickListener { (case.action ?: action).invoke() }
        // A repeated key replaces the earlier card, so only the last one receives data.
        cases[cle] = case
        col.addView(carte, kit.lp(-1, -2))
        return col
    }

    /**
     * x and y are fractions of the drawable's bounds, and rayon is a fraction of screen width:
     * 0.55 on a 1080 px screen gives a 594 px radius.
     */
    private fun halo(couleur: Int, x: Float, y: Float, rayon: Float): GradientDrawable {
        val degrade = GradientDrawable()
        degrade.gradientType = GradientDrawable.RADIAL_GRADIENT
        degrade.colors = intArrayOf(couleur, 0)
        degrade.setGradientCenter(x, y)
        // Le rayon est une part de la largeur de l'écran.
        degrade.gradientRadius = kit.context.resources.displayMetrics.widthPixels * rayon
        return degrade
    }

    /**
     * The sections are added in order: header, question, grid, evening block. charger runs before
     * the view is returned, so cards show empty text until the first load finishes.
     */
    override fun creerVue(): View {
        val col = kit.colonne()
        col.addView(enTete())

        val question = kit.texte(Tr.t("Qu’est-ce qu’on regarde ?"), 26f, 900, max = 2)
        question.setPadding(kit.dp(20), kit.dp(14), kit.dp(20), kit.dp(6))
        col.addView(question)

        col.addView(grille(), kit.lp(-1, -2))
        col.addView(blocCeSoir(), kit.lp(-1, -2))

        // Le fond : la couleur unie, puis deux halos pâles aux coins opposés.
        val racine = FrameLayout(kit.context)
        racine.background = LayerDrawable(arrayOf<Drawable>(
            ColorDrawable(kit.p.fond),
            halo(kit.p.halo, 0.05f, 0.08f, 0.55f),
            halo(kit.p.halo2, 0.95f, 0.55f, 0.5f),
        ))
        // Only the column scrolls; the layered background stays on the outer FrameLayout and does
        // not move.
        val defilement = ScrollView(kit.context)
        defilement.addView(col)
        racine.addView(defilement, FrameLayout.LayoutParams(-1, -1))
        charger()
        return racine
    }

    /**
     * Reloads on every showing, so the cards follow new history and resume positions after the
     * user comes back.
     */
    override fun montree() = charger()

    /** Lit les données en fond, puis remplit les cases à l'écran. */
    private fun charger() {
        // Without data nothing is loaded, and the cards keep their empty or earlier content.
        val donnees = cadre.donnees ?: return
        cadre.enFond {
            val internet = EtatReseau.internet(kit.context)
            val coupures = EtatReseau.coupures(kit.context, donnees.fournisseur)
            val etatReseau = RegleEtat.etat(internet, false, coupures)
            val tvHistorique = donnees.historique.tvHistory(donnees.fournisseur)
            val seriesVues = donnees.historique.series(donnees.fournisseur)
            val filmsVus = donnees.historique.films(donnees.fournisseur)
            // The first series in history with a known episode that is not marked watched; entries
            // with no episodeId are skipped.
            val serieEnCours = seriesVues.firstOrNull {
                val episode = it.episodeId
                episode != null && !donnees.reprises.isWatched("EPISODE", episode)
            }
            // A film counts as in progress only if it is unwatched and its saved position is above
            // zero.
            val filmEnCours = filmsVus.firstOrNull {
                !donnees.reprises.isWatched("MOVIE", it.id) &&
                    donnees.reprises.position("MOVIE", it.id) > 0L
            }
            val derniereChaine = tvHistorique.firstOrNull()
            // Tries the most recent channel in TV history first. Only the fallback, the first
            // channel from channelsHead, is guarded: its failure is logged and leaves chaine null.
            val chaineHistorique = derniereChaine?.let { donnees.tv.findByExternalId(donnees.profile, it.id) }
            val chaine = chaineHistorique
                ?: runCatching {
                    donnees.tv.channelsHead(donnees.profile, null, 1, null)?.firstOrNull()
                }.onFailure {
                    Erreurs.noter("telephone", "lire la première chaîne", it)
                }.getOrNull()
            // Each latest item is one entry at offset 0; a failure is logged and gives null.
            val dernierFilm = runCatching {
                donnees.films.filmBatchLatest(donnees.profile, null, null, 1, 0).firstOrNull()
            }.onFailure {
                Erreurs.noter("telephone", "lire le dernier film", it)
            }.getOrNull()
            val derniereSerie = runCatching {
                donnees.series.seriesBatchLatest(donnees.profile, null, null, 1, 0).firstOrNull()
            }.onFailure {
                Erreurs.noter("telephone", "lire la dernière série", it)
            }.getOrNull()
            // Keeps the first three evening entries for the selected genres; a failure gives an
            // empty list, which shows the placeholder message.
            val ceSoirListe = runCatching {
                TonightGuide(kit.context, donnees.catalog).compute(
                    donnees.profile, TvGenres.Choice(kit.context).selected(),
                ).entries.take(3)
            }.onFailure {
                Erreurs.noter("telephone", "lire Ce soir", it)
            }.getOrDefault(emptyList())

            cadre.surEcran {
                // Stops here once the page is released, before any view is touched.
                if (liberee) return@surEcran
                peindreEtat(etatReseau)
                // The TV card is refilled only when a channel was found. The subtitle depends only
                // on whether the channel was found from TV history.
                if (chaine != null) {
                    remplir("tv", NomChaine.affiche(chaine),
                        Tr.t(if (chaineHistorique == null) "Première chaîne" else "Dernière chaîne"),
                        chaine.imageUrl, false) {
                        // Opens the TV section, then starts that channel only if the top page is
                        // then a PageTv; otherwise the safe cast gives null and nothing plays.
                        cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV)
                        (cadre.pageDuHaut as? PageTv)?.jouerAuDepart(chaine.externalId)
                    }
                }
                if (filmEnCours != null) {
                    // Minutes left are derived from the saved position and the duration of the
                    // same film.
                    val minutes = RegleAccueil.minutesRestantes(
                        donnees.reprises.position("MOVIE", filmEnCours.id),
                        donnees.reprises.duration("MOVIE", filmEnCours.id))
                    remplir("films", TitreAffiche.film(filmEnCours.id, filmEnCours.title),
                        Tr.f("Reprendre · %1\$d min", minutes), filmEnCours.imageUrl, true) {
                        cadre.ouvrir(PageFicheFilm(cadre, filmEnCours.id))
                    }
                } else if (dernierFilm != null) {
                    remplir("films", TitreAffiche.film(dernierFilm.externalId, dernierFilm.name),
                        Tr.t("Dernier ajouté"), dernierFilm.imageUrl, true) {
                        cadre.ouvrir(PageFicheFilm(cadre, dernierFilm.externalId))
                    }
                } else {
                    // Nothing to show: a placeholder title, no image and a null action, so a click
                    // opens the Films section.
                    remplir("films", Tr.t("Un film"), "", null, true, null)
                }
                if (serieEnCours != null) {
                    remplir("series", TitreAffiche.serie(serieEnCours.id, serieEnCours.title),
                        serieEnCours.episodeLabel ?: Tr.t("En cours"), serieEnCours.imageUrl, true) {
                        cadre.ouvrir(PageFicheSerie(cadre, serieEnCours.id))
                    }
                } else if (derniereSerie != null) {
                    remplir("series", TitreAffiche.serie(derniereSerie.externalId, derniereSerie.name),
                        Tr.t("Dernier ajouté"), derniereSerie.imageUrl, true) {
                        cadre.ouvrir(PageFicheSerie(cadre, derniereSerie.externalId))
                    }
                } else {
                    remplir("series", Tr.t("Une série"), "", null, true, null)
                }
                // Le replay montre le dernier film ajouté, sinon la dernière série.
                val recent = dernierFilm ?: derniereSerie
                if (recent != null) {
                    remplir("replay", TitreAffiche.de(recent.name),
                        Tr.t("Dernier ajouté"), recent.imageUrl, true) {
                        cadre.ouvrir(
                            if (recent === dernierFilm) PageFicheFilm(cadre, recent.externalId)
                            else PageFicheSerie(cadre, recent.externalId)
                        )
                    }
                } else {
                    // The null action makes a click fall back to opening PageReplay.
                    remplir("replay", Tr.t("Replay"), "", null, true, null)
                }
                remplirCeSoir(ceSoirListe)
            }
        }
    }

    // — Ce soir à la télé ——————————————
    private fun blocCeSoir(): LinearLayout {
        val col = kit.colonne()
        col.setPadding(kit.dp(16), kit.dp(18), kit.dp(16), kit.dp(16))

        val intro = kit.rangee()
        intro.setPadding(kit.dp(4), 0, kit.dp(4), kit.dp(8))
        intro.addView(kit.texte(Tr.t("Ce soir à la télé"), 17f, 900),
            kit.lp(0, -2, 1f))
        val toutVoir = kit.texte(Tr.t("Tout voir"), 13f, 800, kit.p.accent)
        toutVoir.isClickable = true
        toutVoir.minHeight = kit.dp(44)
        toutVoir.gravity = Gravity.CENTER_VERTICAL
        toutVoir.setOnClickListener { cadre.ouvrir(PageCeSoir(cadre)) }
        intro.addView(toutVoir)
        col.addView(intro)

        val rangee = kit.rangee()
        // Top gravity keeps cards aligned at the top when their titles wrap to different heights.
        rangee.gravity = Gravity.TOP
        ceSoir = rangee
        col.addView(rangee, kit.lp(-1, -2))
        return col
    }

    private fun peindreEtat(etat: RegleEtat.Etat) {
        // An exhaustive when over the enum, so a new state will not compile until it gets a label
        // and colour. Amber has a dark-palette and a light-palette shade, and the text and dot
        // share one colour.
        val (libelle, couleur) = when (etat) {
            RegleEtat.Etat.PAS_INTERNET ->
                Tr.t("Pas d’internet") to RegleTheme.rgb(0xE5484D)
            RegleEtat.Etat.ABONNEMENT_OCCUPE ->
                Tr.t("En attente de votre abonnement") to
                    RegleTheme.rgb(if (kit.p.sombre) 0xF5A524 else 0xB45309)
            RegleEtat.Etat.COUPURES ->
                Tr.t("Quelques coupures ces jours-ci") to
                    RegleTheme.rgb(if (kit.p.sombre) 0xF5A524 else 0xB45309)
            RegleEtat.Etat.TOUT_VA ->
                Tr.t("Tout fonctionne") to kit.p.ok
        }
        this.etat.text = libelle
        this.etat.setTextColor(couleur)
        point.background = kit.rond(couleur)
    }

    /** Une case : son visuel, son nom et SON ACTION. */
    private fun remplir(cle: String, titre: String, sous: String,
                        url: String?, horloge: Boolean, action: (() -> Unit)?) {
        // An unknown key leaves everything unchanged.
        val c = cases[cle] ?: return
        c.titre.text = titre; c.sous.text = sous; c.action = action
        // Cards are refilled on every load, so the old thumbnail is removed before the new one is
        // added.
        c.vignette.removeAllViews()
        // horloge true shows a poster (Commun.affiche) 28 by 40dp; false shows a logo
        // (Commun.logo) 38 by 38dp.
        val v = if (horloge) Commun.affiche(kit, cadre, titre, url, 6f, false)
        else Commun.logo(kit, cadre, titre, url, 38f, 10f)
        c.vignette.addView(v, FrameLayout.LayoutParams(
            if (horloge) kit.dp(28) else kit.dp(38),
            if (horloge) kit.dp(40) else kit.dp(38), Gravity.CENTER,
        ))
        // The container is resized too: 28 or 38dp wide, always 40dp high, so a 38dp logo sits
        // centred in a 38 by 40 frame.
        val params = c.vignette.layoutParams
        params.width = if (horloge) kit.dp(28) else kit.dp(38)
        params.height = kit.dp(40)
        c.vignette.layoutParams = params
    }

    private fun remplirCeSoir(liste: List<TonightGuide.Entry>) {
        ceSoir.removeAllViews()
        // With no entries the row holds a single full-width message.
        if (liste.isEmpty()) {
            ceSoir.addView(Commun.vide(kit, Tr.t("Le programme de ce soir arrive avec le guide.")),
                kit.lp(-1, -2))
            return
        }
        // Up to three cards share the width by weight 1; the first has no start margin and the
        // others have 8dp. Every card opens PageCeSoir, whatever its entry.
        liste.forEachIndexed { i, entry ->
            val carte = kit.colonne()
            carte.background = kit.fond(kit.p.surface, 14f)
            carte.elevation = kit.dp(2).toFloat()
            carte.setPadding(kit.dp(10), kit.dp(9), kit.dp(10), kit.dp(9))
            carte.isClickable = true
            carte.addView(kit.texte(Commun.heure(entry.startMs), 13f, 900, kit.p.accent))
            val titre = kit.texte(entry.title, 12f, 800, max = 2)
            titre.setPadding(0, kit.dp(3), 0, kit.dp(3))
            carte.addView(titre)
            carte.addView(kit.texte(entry.channelName, 11f, 600, kit.p.discret))
            carte.setOnClickListener { cadre.ouvrir(PageCeSoir(cadre)) }
            ceSoir.addView(carte, kit.lpMarges(0, -2, if (i == 0) 0 else 8, pondere = 1f))
        }
    }

    /**
     * Only the flag changes; the views stay in place, and load results still in flight are
     * ignored.
     */
    override fun liberer() { liberee = true }
}
