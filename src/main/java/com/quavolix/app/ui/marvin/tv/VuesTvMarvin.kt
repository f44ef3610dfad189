/*
 * Builds the player's TV overlay screen and repaints it from whatever state callers pass in; it
 * handles no keys itself. The constructor's init block assembles every view once: a black waiting
 * layer, the overlay container `habits` and a top message, all stacked in `racine`. `habits` holds
 * the clock block, the status pill, the preview, the right-hand channel column and the bottom info
 * panel. After that, the public methods (definition, apercu, attente, bande, panneau, fleche and
 * others) only change texts, colours, visibility and scale on those views. Clicks go back out
 * through the `sur…` callbacks, which callers set and which are read at click time.
 */
package com.quavolix.app.ui.marvin.tv

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.bobine.ZapeoBobine
import com.quavolix.app.ui.boutonsjeu.BoutonJeu
import com.quavolix.app.ui.marvin.BandeauListe
import com.quavolix.app.ui.marvin.BarreAide
import com.quavolix.app.ui.marvin.IconeMarvin
import com.quavolix.app.ui.marvin.IconeMarvin.Forme
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.PastilleEtat
import com.quavolix.app.voixclaires.VoixClaires

/**
 * Les vues du programme TV du lecteur, thème Marvin : elles ne captent aucune touche ; chaque méthode
 * publique met l'affichage à jour à partir de l'état qu'on lui passe.
 */
class VuesTvMarvin(val v: MarvinVues, private val images: RemoteImageLoader) {

    var glisse: RegleBandeTv.Glisse? = null
    /**
     * Set to the bottom panel's button row while `construirePanneauBas` runs in init, so other
     * code in the module can reach it.
     */
    internal var rangeeBoutons: LinearLayout? = null
    /**
     * Click callbacks read when the click happens: surAffichage by the display-mode box,
     * surDefinition by the quality box, surEncore by the "encore" row, and surGlisse by a slide on
     * the channel rows, which passes the step count.
     */
    var surAffichage: (() -> Unit)? = null
    var surDefinition: (() -> Unit)? = null
    var surEncore: (() -> Unit)? = null
    var surGlisse: ((Int) -> Unit)? = null

    private val activity: Activity = v.activity

    /**
     * Root of the screen: children added later draw above earlier ones, so the order in init
     * decides what covers what.
     */
    val racine: FrameLayout = FrameLayout(activity).apply {
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = false
    }

    // === Chargement + animation d'attente =================================================
    val attente: FrameLayout = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
    /**
     * Its animation is started and stopped only by `attente`, and only when its visibility
     * actually changes.
     */
    private val projecteur = ZapeoBobine(activity).apply { isFocusable = false }
    private val statut = v.texte(30, Color.WHITE, true, 4).apply {
        gravity = Gravity.CENTER; setLineSpacing(0f, 1.2f)
    }

    // === Habits : conteneur des surcouches du lecteur =============================================
    val habits: FrameLayout = FrameLayout(activity).apply { clipChildren = false; clipToPadding = false }

    // === Horloge, date et cache (haut-gauche) ======================================================
    private val heure = v.texte(50, MarvinCouleurs.texte, true)
    private val date  = v.texte(24, MarvinCouleurs.texteDoux)
    /**
     * Added straight to `racine` above `habits`, not inside it; it stays GONE until
     * `messageLecteur` gets a non-blank text.
     */
    private val messageLecteur = v.texte(28, MarvinCouleurs.texte, true, 2).apply {
        gravity = Gravity.CENTER
        background = v.fond(MarvinCouleurs.fond.voile(230), 20)
        setPadding(v.px(28), v.px(14), v.px(28), v.px(14))
        visibility = View.GONE
    }
    /**
     * Shown only by `cache()` when given non-blank text.
     */
    private val cache = v.texte(20, MarvinCouleurs.texteGris)
    val pastille = PastilleEtat(v, false)

    // === Aperçu : vignette + nom de la chaîne visée, en haut à gauche sous l'horloge. Caché sans aperçu.
    private val apercu = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Sits above `apercuLettres` inside the thumbnail, so the initials show through until the
     * image loads.
     */
    private val apercuImage = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val apercuLettres = v.texte(96, MarvinCouleurs.texte, true).apply { gravity = Gravity.CENTER }
    // Logo + nom en bande sombre sous l'aperçu, limitée à la largeur de l'aperçu.
    private val apercuLogo = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val apercuLogoLettres = v.texte(20, MarvinCouleurs.texte, true).apply { gravity = Gravity.CENTER }
    private val apercuNom = v.texte(26, MarvinCouleurs.texte, true)
    private val apercuLigne = v.texte(21, MarvinCouleurs.texteDoux)

    // === Colonne de chaînes (coin haut-droit) ======================================================
    val bandeau = BandeauListe(v, true) { }
    /**
     * The visibility of its parent row, not of this text, is what `bande` toggles.
     */
    private val encore = v.texte(22, MarvinCouleurs.texteDoux).apply { gravity = Gravity.CENTER_VERTICAL }
    /**
     * Fixed pool of nine rows that `bande` reuses on every refresh; no rows are ever added or
     * removed.
     */
    private val lignes = List(9) { LigneVue() }
    // Lignes de 72 px ; un glissement transmet son pas à surGlisse, un appui hors des lignes vaut un clic sur la racine.
    private val colonneLignes = ColonneGlissee(activity) { v.px(72) }
        .apply {
            // Forwards the slide step to whichever callback is set at that moment; nothing happens
            // while surGlisse is null.
            setSurLignes { pas -> surGlisse?.invoke(pas) }
            // A tap between or below the rows is passed on as a click on `racine`, so it reaches
            // `racine`'s own click handling.
            setSurAppuiHorsLigne { racine.performClick() }
        }

    // === Panneau d'info (bas) ======================================================================
    private val logoBas = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val logoBasLettres = v.texte(52, MarvinCouleurs.texte, true).apply { gravity = Gravity.CENTER }
    private val maintenant = v.texte(22, MarvinCouleurs.texteDoux, true)
    private val titre      = v.texte(44, MarvinCouleurs.texte, true, 2)
    private val resume     = v.texte(22, MarvinCouleurs.texteDoux, lignes = 2).apply { setLineSpacing(0f, 1.15f) }
    private val debut      = v.texte(22, MarvinCouleurs.texteDoux)
    private val barre      = v.barre(0f, MarvinCouleurs.texte, MarvinCouleurs.trait)
    private val fin        = v.texte(22, MarvinCouleurs.texteDoux)
    /**
     * No ellipsis and no horizontal scrolling, so a long remaining-time text wraps instead of
     * being cut.
     */
    private val reste      = v.texte(22, MarvinCouleurs.texteGris).apply {
        ellipsize = null; setHorizontallyScrolling(false)
    }
    private val ensuiteTitre = v.texte(20, MarvinCouleurs.texteGris, true).apply { letterSpacing = 0.12f }

    /** Quatre rangées du guide (marqueur + heure + titre), dans l'ordre du guide. */
    private val guide = List(4) {
        // Red dot that `panneau` shows only for the guide entry marked EN_COURS; hidden entries
        // keep their 12 px slot.
        val marqueur = View(activity).apply { background = v.fond(MarvinCouleurs.rouge, 6) }
        val heureGuide = v.texte(24, MarvinCouleurs.texteGris)
        val titreGuide = v.texte(24, MarvinCouleurs.texte, true)
        Triple(marqueur, heureGuide, titreGuide)
    }

    // === Boutons d'action « Marvin » (rangée horizontale) ==========================================
    val boutonRevoir   = BoutonVue(Forme.DEBUT, Tr.t("Revoir depuis le début"))
    val boutonReculer = BoutonVue(Forme.RECULER, Tr.t("Reculer d’une minute"))
    val boutonGuide    = BoutonVue(Forme.CALENDRIER, Tr.t("Guide du jour"))
    val boutonDefinition = BoutonVue(Forme.TV, Tr.t("Définition"))
    val boutonSon = BoutonVue(Forme.EGALISEUR, Tr.t("Réglage du son"))
    val boutonLangue = BoutonVue(Forme.LANGUE, Tr.t("Langue"))
    val boutonFavori = BoutonVue(Forme.ETOILE, Tr.t("Chaîne préférée"))
    val boutonInfos    = BoutonVue(Forme.INFO, Tr.t("Informations"))
    val boutonVoix = BoutonVue(Forme.VOIX, Tr.t("Voix claires"))

    // === Flèche de panneau =========================================================================
    private val flecheIcone = IconeMarvin(activity, Forme.FLECHE_HAUT, MarvinCouleurs.texte)
    /**
     * Hidden until `fleche()` makes it visible; its background, icon colour, scale and elevation
     * are all set there.
     */
    val fleche: FrameLayout = FrameLayout(activity).apply {
        isClickable = true; visibility = View.GONE
        addView(flecheIcone, FrameLayout.LayoutParams(v.px(30), v.px(30), Gravity.CENTER))
    }
    // === Bandeau d'aide des touches (bas) ==========================================================
    val aide = BarreAide(v)

    // === Ligne définition : qualité vidéo + mode d'affichage ======================================
    private val definitionTexte = v.texte(22, MarvinCouleurs.texte, true)
    /**
     * Gets weight 6 against 4 for the display box, so after the 10 px gap the line splits 60/40.
     */
    private val boutonQualite = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(v.px(20), 0, v.px(18), 0)
        // Tapping the box calls surDefinition if a caller has set it; with null nothing happens.
        isClickable = true; setOnClickListener { surDefinition?.invoke() }
        addView(IconeMarvin(activity, Forme.TV, MarvinCouleurs.texteDoux), LinearLayout.LayoutParams(v.px(26), v.px(26)))
        addView(definitionTexte, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(14) })
    }
    /**
     * One line with an end ellipsis, because its box is the narrower 40 % share.
     */
    private val affichageTexte = v.texte(22, MarvinCouleurs.texte, true).apply {
        gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    private val boutonAffichage = FrameLayout(activity).apply {
        setPadding(v.px(12), 0, v.px(12), 0)
        isClickable = true; setOnClickListener { surAffichage?.invoke() }
        addView(affichageTexte, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
    }

    /**
     * Stays GONE until `definition` receives a non-null quality.
     */
    private val ligneDefinition: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL; visibility = View.GONE
        addView(boutonQualite, LinearLayout.LayoutParams(0, -1, 6f))
        addView(boutonAffichage, LinearLayout.LayoutParams(0, -1, 4f).apply { marginStart = v.px(10) })
    }
    /**
     * Backgrounds are built once and swapped on each update, so `definition` allocates nothing.
     */
    private val fondQualiteChoisi = v.fond(MarvinCouleurs.choixFond, 14)
    private val fondQualiteNormal = v.fond(MarvinCouleurs.caseFond.voile(235), 14)
    private val fondAffichageChoisi = v.fond(MarvinCouleurs.choixFond, 14)
    private val fondAffichageNormal = v.fond(MarvinCouleurs.caseFond.voile(235), 14)

    /** Ligne définition : null la cache ; `choix` met en avant la qualité (0) ou l'affichage (1). */
    fun definition(qualite: String?, affichage: String, choix: Int) {
        // Visibility is set before the early return, so a null quality hides the line and leaves
        // the last texts and colours in place. With choix = 1 only the display box is highlighted;
        // any value other than 0 or 1 highlights neither box.
        ligneDefinition.visibility = if (qualite == null) View.GONE else View.VISIBLE
        qualite ?: return
        definitionTexte.text = qualite
        affichageTexte.text = affichage
        boutonQualite.background = if (choix == 0) fondQualiteChoisi else fondQualiteNormal
        definitionTexte.setTextColor(if (choix == 0) MarvinCouleurs.choixTexte else MarvinCouleurs.texte)
        boutonAffichage.background = if (choix == 1) fondAffichageChoisi else fondAffichageNormal
        affichageTexte.setTextColor(if (choix == 1) MarvinCouleurs.choixTexte else MarvinCouleurs.texte)
    }

    /**
     * Add order in racine: attente at the bottom, habits over it, messageLecteur on top.
     */
    init {
        // --- plein écran
        val chargement = projecteur
        // The 190 px reel is lifted by a 150 px bottom margin and the status text is pushed down
        // by 60 px, so the text sits under the reel instead of on it.
        attente.addView(chargement, FrameLayout.LayoutParams(v.px(190), v.px(190), Gravity.CENTER).apply { bottomMargin = v.px(150) })
        attente.addView(statut, FrameLayout.LayoutParams(v.px(1100), -2, Gravity.CENTER).apply { topMargin = v.px(60) })
        racine.addView(attente, FrameLayout.LayoutParams(-1, -1))

        racine.addView(habits, FrameLayout.LayoutParams(-1, -1))
        racine.addView(messageLecteur, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = v.px(60) })

        // --- horloge + date + cache (haut-gauche)
        habits.addView(LinearLayout(activity).apply {
            // Bottom gravity lines the large hour up with the bottom of the date and cache column
            // next to it.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
            background = v.fond(MarvinCouleurs.fond.voile(215), 16)
            setPadding(v.px(22), v.px(10), v.px(24), v.px(12))
            addView(heure)
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(date)
                addView(cache, LinearLayout.LayoutParams(-2, -2).apply { topMargin = v.px(2) })
            }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(16); bottomMargin = v.px(4) })
        }, enHaut(Gravity.START, 96, 44))

        // --- pastille d'état (haut-droit)
        habits.addView(pastille.view, enHaut(Gravity.END, 96, 50))

        // --- aperçu + colonne de droite + panneau du bas
        construireApercu()
        // The order of these builds is also the drawing order inside habits, so the bottom panel,
        // added last, covers the preview and the column where they overlap.
        construireColonneDroite()
        construirePanneauBas()
    }

    // Case « logo » partagée par tous les logos : initiales derrière, logo posé par-dessus avec une marge.
    private fun caseLogo(image: ImageView, lettres: TextView, rayon: Int, marge: Int): FrameLayout =
        FrameLayout(activity).apply {
            // The initials box colour stays visible as the backdrop when no logo is loaded.
            background = v.fond(MarvinCouleurs.caseHaute, rayon)
            outlineProvider = ViewOutlineProvider.BACKGROUND   // l'image suit le contour arrondi
            // Without this clip, a square logo would spill past the rounded corners that the
            // background defines.
            clipToOutline = true
            // Initials go first so a loaded image covers them; `logo` also hides them once the
            // image arrives.
            addView(lettres, FrameLayout.LayoutParams(-1, -1))
            addView(image, FrameLayout.LayoutParams(-1, -1).apply {
                setMargins(v.px(marge), v.px(marge), v.px(marge), v.px(marge))
            })
        }

    // === Aperçu : vignette + logo-et-nom en bande sous la vignette =============
    private fun construireApercu() {
        // A 600 x 336 card whose rounded background with a 4 px outline also clips the image and
        // initials.
        val vignette = FrameLayout(activity).apply {
            background = v.fond(MarvinCouleurs.caseHaute, 22, MarvinCouleurs.contourChoix, 4)
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            addView(apercuLettres, FrameLayout.LayoutParams(-1, -1))
            // The 110/60 px margins keep the logo small and centred inside the large thumbnail.
            addView(apercuImage, FrameLayout.LayoutParams(-1, -1).apply { setMargins(v.px(110), v.px(60), v.px(110), v.px(60)) })
            // The cast expects `badgeSurImage` to return a view that already carries FrameLayout
            // layout params; it then places the badge 18 px in from the top-left.
            addView(v.badgeSurImage(Tr.t("Aperçu"), MarvinCouleurs.badgeSombre)
                .apply { (layoutParams as FrameLayout.LayoutParams).setMargins(v.px(18), v.px(18), 0, 0) })
        }
        apercu.addView(vignette, LinearLayout.LayoutParams(v.px(600), v.px(336)))
        // Bande logo + nom SOUS la vignette
        val bande = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = v.fond(MarvinCouleurs.fond.voile(225), 16)
            setPadding(v.px(18), 0, v.px(18), 0)
            // Same logo box as the channel rows: 52 px square, 10 px corner radius, 6 px inset for
            // the image.
            addView(caseLogo(apercuLogo, apercuLogoLettres, rayon = 10, marge = 6),
                LinearLayout.LayoutParams(v.px(52), v.px(52)))
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(apercuNom)
                addView(apercuLigne, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(6) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = v.px(16) })
        }
        // The name band has the thumbnail's 600 px width and sits 16 px below it.
        apercu.addView(bande, LinearLayout.LayoutParams(v.px(600), v.px(76)).apply { topMargin = v.px(16) })
        // Hidden until `apercu` receives a non-null preview.
        apercu.visibility = View.GONE
        // A top margin of 132 places it below the clock block, which starts at 44.
        habits.addView(apercu, enHaut(Gravity.START, 96, 132))
    }

    // === Colonne de droite : bandeau, ligne définition, les 9 chaînes visibles, « encore » et flèche ===
    private fun construireColonneDroite() {
        val colonne = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            // The list header must not take focus, because this class handles no keys.
            bandeau.view.isFocusable = false
            addView(bandeau.view, LinearLayout.LayoutParams(-1, v.px(70)))
            addView(ligneDefinition, LinearLayout.LayoutParams(-1, v.px(52)).apply { topMargin = v.px(12) })
            // Rows go into `colonneLignes`, not directly into the column. Each row is 64 px with
            // an 8 px top margin, so one row plus its gap is 72 px, the step size given to
            // ColonneGlissee. Only the first row uses 14 px, to leave room under the definition
            // line.
            for ((index, ligne) in lignes.withIndex())
                colonneLignes.addView(ligne.vue, LinearLayout.LayoutParams(-1, v.px(64)).apply {
                    topMargin = v.px(if (index == 0) 14 else 8)
                })
            addView(colonneLignes, LinearLayout.LayoutParams(-1, -2))
            // The "encore" row (chevron plus count); tapping anywhere on it calls surEncore.
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setOnClickListener { surEncore?.invoke() }
                addView(IconeMarvin(activity, Forme.CHEVRON_BAS, MarvinCouleurs.texteDoux),
                    LinearLayout.LayoutParams(v.px(22), v.px(22)))
                addView(encore, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(10) })
            }, LinearLayout.LayoutParams(-1, v.px(40)).apply { topMargin = v.px(6) })
            // The arrow is 72 px square and aligned to the column's end edge.
            addView(fleche, LinearLayout.LayoutParams(v.px(72), v.px(72)).apply {
                gravity = Gravity.END; topMargin = v.px(10)
            })
        }
        // LARGEUR_COLONNE wide and anchored top-right, 96 px from the right edge and 40 px from
        // the top.
        habits.addView(colonne, FrameLayout.LayoutParams(v.px(LARGEUR_COLONNE), -2, Gravity.TOP or Gravity.END).apply {
            rightMargin = v.px(96); topMargin = v.px(40)
        })
    }

    /**
     * Builds the bottom panel: the channel logo, the current programme's info and the button row
     * on the left, a thin vertical rule, then the guide column. Below it sits the key-help bar,
     * and the whole block is anchored to the bottom of habits. The views it places are module
     * fields, so `panneau` can later fill them without searching the tree.
     */
    private fun construirePanneauBas() {
        val infos = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(maintenant)
            addView(titre, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(14) })
            addView(resume, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(14) })
            // Time row: start time, a progress bar that takes all remaining width, end time, then
            // the remaining-time text. `panneau` hides all four together when either time is
            // blank.
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(debut)
                addView(barre, LinearLayout.LayoutParams(0, v.px(8), 1f).apply { marginStart = v.px(18); marginEnd = v.px(18) })
                addView(fin)
                addView(reste, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(16) })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(16) })
        }
        // Rangée des boutons (poids 1 chacun, bouton d'envoi compris) : « Définition » n'y figure
        // pas, « Voix » seulement si VoixClaires est disponible.
        val rangee = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        rangeeBoutons = rangee
        // The list order sets the on-screen order. Definition is always left out, and Voix is
        // dropped when VoixClaires reports it unavailable, which leaves 7 or 8 buttons.
        for (bouton in listOf(
            boutonRevoir, boutonReculer, boutonGuide, boutonDefinition, boutonSon, boutonLangue, boutonInfos,
            boutonVoix, boutonFavori,
        ).filter { it !== boutonDefinition && (it !== boutonVoix || VoixClaires.disponible()) }) {
            // Each kept button gets zero width with weight 1, so they share the row equally, and a
            // fixed height of TAILLE_BOUTON.
            rangee.addView(bouton.vue, LinearLayout.LayoutParams(0, v.px(TAILLE_BOUTON), 1f))
        }
        infos.addView(rangee, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(22) })

        val gauche = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // The radii array holds x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the top-right corner is rounded, by 28 px.
            background = GradientDrawable().apply {
                setColor(MarvinCouleurs.fond.voile(240))
                cornerRadii = floatArrayOf(0f, 0f, v.px(28).toFloat(), v.px(28).toFloat(), 0f, 0f, 0f, 0f) }

            // The 96 px left padding matches the 96 px side margin used by the top-left blocks, so
            // the logo lines up with the clock.
            setPadding(v.px(96), v.px(30), v.px(32), v.px(20))
            clipChildren = false
            clipToPadding = false
            addView(caseLogo(logoBas, logoBasLettres, rayon = 24, marge = 16),
                LinearLayout.LayoutParams(v.px(84), v.px(84)))
            addView(infos, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = v.px(22); marginEnd = v.px(24) })

            // filet vertical entre le programme en cours et le guide
            addView(View(activity).apply { setBackgroundColor(MarvinCouleurs.trait) }, LinearLayout.LayoutParams(v.px(2), -1))
            // The guide column has a fixed LARGEUR_GUIDE width with 36 px of padding before the
            // rule; the info column takes whatever width is left.
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(v.px(36), 0, 0, 0)
                addView(ensuiteTitre)
                // Each prebuilt triple from `guide` is added exactly once here, so `panneau`
                // updates these same views in place.
                for (rangeeGuide in guide) {
                    val marqueur = rangeeGuide.first
                    val heure = rangeeGuide.second
                    val titre = rangeeGuide.third
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        addView(marqueur, LinearLayout.LayoutParams(v.px(12), v.px(12)).apply { marginEnd = v.px(12) })
                        addView(heure, LinearLayout.LayoutParams(v.px(84), -2))
                        addView(titre, LinearLayout.LayoutParams(0, -2, 1f))
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(16) })
                }
            }, LinearLayout.LayoutParams(v.px(LARGEUR_GUIDE), -2))
        }
        val basGauche = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        // The minimum height keeps the panel from shrinking when the summary or guide is hidden.
        gauche.minimumHeight = v.px(360)

        // La marge droite laisse la place à la colonne de droite.
        basGauche.addView(gauche, LinearLayout.LayoutParams(-1, -2).apply { marginEnd = v.px(648) })

        // The help bar takes the full width under the panel, at a fixed height of 96 px.
        basGauche.addView(aide.view, LinearLayout.LayoutParams(-1, v.px(96)))
        habits.addView(basGauche, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    // === VUES : chaque méthode s'appelle avec l'état d'affichage =======================
    /** Aperçu de la chaîne visée (null le cache). */
    fun apercu(a: ApercuTv?) {
        apercu.visibility = if (a == null) View.GONE else View.VISIBLE
        if (a == null) return
        logo(a.logo, apercuImage, apercuLettres, a.nom)      // vignette
        logo(a.logo, apercuLogo, apercuLogoLettres, a.nom)   // même logo dans la bande compacte
        // Joins number and name with a middle dot, for example numero 12 and nom "Arte" give "12 ·
        // Arte".
        apercuNom.text = "${a.numero} · ${a.nom}"
        apercuLigne.text = a.ligne
    }
    /** Écran d'attente : fond noir + bobine animée, ou le message donné (null ou vide = bobine). */
    fun attente(visible: Boolean, message: String?) {
        // Hiding the layer also clears the status text, because `afficher` becomes null whenever
        // visible is false.
        attente.visibility = if (visible) View.VISIBLE else View.GONE
        val afficher = message?.takeIf { visible && !it.isBlank() }
        // The text is written only when it differs, which avoids a relayout on every repeated
        // call.
        if (statut.text?.toString() != (afficher ?: "")) statut.text = afficher ?: ""
        // Bobine seulement quand aucun message n'est affiché.
        val ambiance = visible && afficher == null
        // The reel is started only on the hidden-to-shown transition and stopped only on the
        // reverse. For example, calling attente(true, null) twice starts it once, and
        // attente(true, "Chargement") then stops it.
        if (ambiance && projecteur.visibility != View.VISIBLE) { projecteur.visibility = View.VISIBLE; projecteur.demarrer() }
        if (!ambiance && projecteur.visibility == View.VISIBLE) { projecteur.arreter(); projecteur.visibility = View.GONE }
    }
    /** Remplit les neuf lignes de la colonne ; `encoreNombre` chaînes restent au-delà. */
    fun bande(lignes: List<LigneBandeTv>, encoreNombre: Int) {
        // Slots past the end of `lignes` get null and turn invisible; entries beyond the ninth are
        // ignored.
        for ((i, ligne) in this.lignes.withIndex()) ligne.montrer(lignes.getOrNull(i))
        // With encoreNombre = 0 the text is still set, but its row becomes INVISIBLE, so its 40 px
        // of space is kept.
        encore.text = Tr.f("encore %1\$d chaînes", encoreNombre)
        (encore.parent as? View)?.visibility = if (encoreNombre > 0) View.VISIBLE else View.INVISIBLE
    }

    fun cache(n: String?) {
        // A blank non-null text is still written to the view but stays hidden; a null text leaves
        // the previous text in place.
        cache.visibility = if (n.isNullOrBlank()) View.GONE else View.VISIBLE
        if (n != null && cache.text?.toString() != n) cache.text = n
    }
    /** Message du lecteur affiché en haut de l'écran ; null ou vide le retire. */
    fun messageLecteur(message: String?) {
        // Same rule as `cache`: hidden when null or blank, and the text is rewritten only when it
        // changes.
        messageLecteur.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
        if (message != null && messageLecteur.text?.toString() != message) messageLecteur.text = message
    }

    /** Flèche de panneau : visible ou non, mise en avant quand elle est choisie. */
    fun fleche(visible: Boolean, choisie: Boolean) {
        fleche.visibility = if (visible) View.VISIBLE else View.GONE
        // A new oval drawable is built on each call, with a gradient and a thicker stroke when the
        // arrow is chosen.
        fleche.background = fondRond(choisie)
        flecheIcone.couleur = if (choisie) MarvinCouleurs.choixTexte else MarvinCouleurs.texte
        // A chosen arrow grows by 10 % on both axes and gets 12 px of elevation so it stands above
        // its neighbours.
        fleche.scaleX = if (choisie) 1.1f else 1f
        fleche.scaleY = fleche.scaleX
        fleche.elevation = if (choisie) v.px(12).toFloat() else 0f
    }

    fun horloge(heure: String, date: String) {
        // Each field is written only when its text changes, so callers can refresh the clock every
        // tick for free.
        if (this.heure.text?.toString() != heure) this.heure.text = heure
        if (this.date.text?.toString() != date) this.date.text = date
    }
    /**
     * Fills the bottom panel from one PanneauBasTv: logo, title and summary, time row and
     * progress, the rewind buttons, the favourite star, and four guide rows. Every field is
     * rewritten on each call, so the panel always matches the given state. Rows and elements with
     * no data are hidden or blanked rather than left holding the previous values.
     */
    fun panneau(p: PanneauBasTv) {
        logo(p.logo, logoBas, logoBasLettres, p.nom)
        maintenant.text = Tr.f("Maintenant sur %1\$s", p.nom)
        titre.text = p.titre
        resume.text = p.resume
        resume.visibility = if (p.resume.isBlank()) View.GONE else View.VISIBLE
        debut.text = p.debut; fin.text = p.fin; barre.fraction = p.avancement
        reste.text = p.reste
        // The time row counts as known only when both debut and fin are non-blank. With debut
        // "20:00" and fin "" the bar, both times and the remaining time are all hidden.
        val heureConnue = !p.debut.isBlank() && !p.fin.isBlank()
        for (vue in listOf(debut, barre, fin, reste)) vue.visibility = if (heureConnue) View.VISIBLE else View.GONE
        boutonRevoir.vue.visibility = if (p.revoir) View.VISIBLE else View.GONE
        // The rewind-one-minute button always follows the restart button's visibility, both driven
        // by p.revoir.
        boutonReculer.vue.visibility = boutonRevoir.vue.visibility
        boutonFavori.etoile(p.favori)
        // Uppercased with the locale from Tr, so letter case follows the app language rather than
        // the device default.
        ensuiteTitre.text = Tr.f("Au programme sur %1\$s", p.nom).uppercase(Tr.locale())
        ensuiteTitre.visibility = if (p.guide.isEmpty()) View.INVISIBLE else View.VISIBLE    // INVISIBLE : garde la place
        for ((i, rangee) in guide.withIndex()) {
            val guidePoint = rangee.first
            val guideHeure = rangee.second
            val guideTitre = rangee.third
            // Guide entries beyond the fourth are ignored. A missing entry clears its texts and
            // hides its marker, and it gets the non-AVANT title colour with the grey hour.
            val effetGuide = p.guide.getOrNull(i)
            guideHeure.text = effetGuide?.heure ?: ""
            guideTitre.text = effetGuide?.titre ?: ""
            // Only EN_COURS shows the red dot and a bright hour; AVANT greys the title. Any other
            // place keeps a bright title with a grey hour.
            guidePoint.visibility = if (effetGuide?.place == RegleBandeTv.Place.EN_COURS) View.VISIBLE else View.INVISIBLE
            guideTitre.setTextColor(if (effetGuide?.place == RegleBandeTv.Place.AVANT) MarvinCouleurs.texteGris else MarvinCouleurs.texte)
            guideHeure.setTextColor(if (effetGuide?.place == RegleBandeTv.Place.EN_COURS) MarvinCouleurs.texte else MarvinCouleurs.texteGris)
        }
    }
    /** Charge le logo de chaîne ; les initiales restent visibles tant que l'image n'est pas arrivée.
     *  Un tag égal à l'adresse évite de recharger le même logo. */
    private fun logo(url: String?, iv: ImageView, lettres: TextView, nomChaine: String) {
        // Initials are refreshed on every call, so they match the name even when the image is
        // reused.
        lettres.text = RegleBandeTv.initiales(nomChaine)
        // A null or padded address becomes a trimmed string, so " x " and "x" count as the same
        // marker.
        val marqueurLogo = url?.trim().orEmpty()
        // When the tag matches and an image is already present, the initials are hidden and no
        // load starts.
        if (iv.tag == marqueurLogo && iv.drawable != null) { lettres.visibility = View.INVISIBLE; return }
        // When the tag matches but no image has arrived yet, it returns without starting another
        // load or touching the initials.
        if (iv.tag == marqueurLogo) return
        lettres.visibility = View.VISIBLE
        // The callback hides the initials once the loader reports the image; until then they stay
        // visible.
        images.load(url, iv) { lettres.visibility = View.INVISIBLE }
    }

    /** Action d'un clic sur la ligne `index` de la colonne. */
    fun surClicLigne(index: Int, action: () -> Unit) {
        // An index outside the nine rows is ignored silently.
        lignes.getOrNull(index)?.surClic = action
    }

    /** Une ligne de chaîne de la colonne de droite. */
    inner class LigneVue {
        /**
         * Red dot shown only for a channel flagged enCours; INVISIBLE keeps the row layout steady.
         */
        private val point: View = View(activity).apply { background = v.fond(MarvinCouleurs.rouge, 7) }
        private val numero: TextView = v.texte(22, MarvinCouleurs.texteDoux).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        private val image: ImageView = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        private val lettres: TextView = v.texte(18, MarvinCouleurs.texte, true).apply { gravity = Gravity.CENTER }
        private val nom: TextView = v.texte(24, MarvinCouleurs.texte, true)
        private val sous: TextView = v.texte(18, MarvinCouleurs.texteDoux)
        /**
         * Row container: the dot, the right-aligned number in 48 px, a 44 px logo box, then name
         * and subtitle filling the remaining width.
         */
        val vue: LinearLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(v.px(16), 0, v.px(18), 0)
            isClickable = true
            // surClic is read when the click happens, so `surClicLigne` can attach or replace it
            // at any time.
            setOnClickListener { surClic?.invoke() }
            addView(FrameLayout(activity).apply { addView(point, FrameLayout.LayoutParams(v.px(14), v.px(14), Gravity.CENTER)) },
                LinearLayout.LayoutParams(v.px(20), v.px(20)))
            addView(numero, LinearLayout.LayoutParams(v.px(48), -2))
            addView(caseLogo(image, lettres, 10, 5), LinearLayout.LayoutParams(v.px(44), v.px(44)).apply { marginStart = v.px(14) })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(nom)
                addView(sous, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(3) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = v.px(14) })
        }
        private val fondChoisi = v.fond(MarvinCouleurs.choixFond, 14)
        private val fondNormal = v.fond(MarvinCouleurs.caseFond.voile(235), 14)
        /**
         * `derniere` and `dejaMontree` let `montrer` skip repaints. `dejaMontree` makes sure the
         * very first call applies even when it is null, since `derniere` also starts as null.
         */
        private var derniere: LigneBandeTv? = null
        private var dejaMontree = false
        var surClic: (() -> Unit)? = null
        fun montrer(ligne: LigneBandeTv?) {
            // The skip uses == on LigneBandeTv, so a repeat of an equal row changes nothing, not
            // even the logo check.
            if (dejaMontree && ligne == derniere) return
            dejaMontree = true
            derniere = ligne
            // INVISIBLE rather than GONE keeps the 64 px slot, so the 72 px slide step stays valid
            // with fewer than nine channels.
            vue.visibility = if (ligne == null) View.INVISIBLE else View.VISIBLE
            ligne ?: return
            logo(ligne.logo, image, lettres, ligne.nom)
            numero.text = ligne.numero.toString()
            nom.text = ligne.nom
            sous.text = ligne.sousTitre
            point.visibility = if (ligne.enCours) View.VISIBLE else View.INVISIBLE
            val choisie = ligne.choisie
            vue.background = if (choisie) fondChoisi else fondNormal
            nom.setTextColor(if (choisie) MarvinCouleurs.choixTexte else MarvinCouleurs.texte)
            sous.setTextColor(if (choisie) MarvinCouleurs.choixTexteDoux else MarvinCouleurs.texteDoux)
            numero.setTextColor(if (choisie) MarvinCouleurs.choixTexteDoux else MarvinCouleurs.texteDoux)
            // A chosen row grows by 3 % and gets 12 px of elevation to stand above its neighbours.
            vue.scaleX = if (choisie) 1.03f else 1f; vue.scaleY = vue.scaleX
            vue.elevation = if (choisie) v.px(12).toFloat() else 0f
        }
    }

    /**
     * One action button: the outer FrameLayout `vue` takes clicks and carries the accessibility
     * label. The inner BoutonJeu only draws the glyph and the selected or lit state. `nom` can
     * change only through `voix`, which also updates `contentDescription`.
     */
    inner class BoutonVue(icone: Forme, nomInitial: String) {
        private val jeu = BoutonJeu(activity, MarvinCouleurs.accent(activity), false, true, false).apply {
            // Each Forme maps to a fixed one-character text glyph; any shape not listed shows "?".
            text = when (icone) {
                Forme.REVOIR, Forme.DEBUT -> "\u23ee"
                Forme.RECULER -> "\u23ea"
                Forme.CALENDRIER, Forme.GUIDE -> "\u25a4"
                Forme.EGALISEUR -> "\ud83c\udf9a"
                Forme.INFO -> "\u24d8"
                Forme.VOIX -> "\ud83d\udde3"
                Forme.LANGUE -> "\ud83c\udf10"
                // Both star shapes share one branch and pick the filled or hollow glyph; `etoile`
                // later switches between the same two glyphs.
                Forme.ETOILE, Forme.ETOILE_PLEINE -> if (icone == Forme.ETOILE_PLEINE) "\u2605" else "\u2606"
                Forme.TV -> "\u25ad"
                else -> "?"
            }
            // The inner button is neither clickable nor focusable, so touches fall through to
            // `vue`.
            isClickable = false
            isFocusable = false
            isFocusableInTouchMode = false
        }
        var nom: String = nomInitial
            private set
        val vue: FrameLayout = FrameLayout(activity).apply {
            // `contentDescription` takes `nom` as it is when built, which is the initial label.
            isClickable = true; isFocusable = false; isFocusableInTouchMode = false; contentDescription = nom
            addView(jeu, FrameLayout.LayoutParams(-1, -1))
        }
        /**
         * Every button starts unselected.
         */
        init { choisi(false) }
        fun etoile(pleine: Boolean) {
            jeu.text = if (pleine) "\u2605" else "\u2606"
        }
        /**
         * Updates the label and accessibility text together and sets the lit state from `claire`.
         */
        fun voix(libelle: String, claire: Boolean) {
            nom = libelle; vue.contentDescription = libelle; jeu.allume = claire
        }
        fun choisi(choisi: Boolean) {
            jeu.selectionne = choisi
        }
    }

    /**
     * Wrap-content layout params anchored to the top, with the side margin on the left for START
     * and on the right for any other gravity. For example, enHaut(START, 96, 44) gives a left
     * margin of px(96) and a top margin of px(44).
     */
    private fun enHaut(gravite: Int, marge: Int, margeHaut: Int) =
        FrameLayout.LayoutParams(-2, -2, gravite or Gravity.TOP).also {
            if (gravite == Gravity.START) it.leftMargin = v.px(marge) else it.rightMargin = v.px(marge)
            it.topMargin = v.px(margeHaut)
        }

    /**
     * Oval background for the arrow. When selected, it runs from the choice colour to that colour
     * blended 25 % toward the line colour, with a 3 px choice-outline stroke. Otherwise it runs
     * from a slightly lightened box colour to the box colour, with a 2 px stroke.
     */
    private fun fondRond(selectionne: Boolean) = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        if (selectionne) intArrayOf(MarvinCouleurs.choixFond, MarvinCouleurs.choixFond.melange(MarvinCouleurs.trait, 0.25f))
        else intArrayOf(MarvinCouleurs.caseHaute.melange(MarvinCouleurs.texte, 0.10f), MarvinCouleurs.caseHaute)
    ).apply { shape = GradientDrawable.OVAL; setStroke(v.px(if (selectionne) 3 else 2), if (selectionne) MarvinCouleurs.contourChoix else MarvinCouleurs.trait.melange(MarvinCouleurs.texte, 0.15f)) }

    /**
     * Keeps the RGB of a colour and replaces its alpha with o (0–255); for example, voile(230)
     * gives about 90 % opacity.
     */
    private fun Int.voile(o: Int) = Color.argb(o, Color.red(this), Color.green(this), Color.blue(this))
    /**
     * Moves each channel from this colour toward d by fraction f, truncating toward zero. For
     * example, red 200 toward 100 at f = 0.25 gives 200 + (−100 × 0.25) = 175.
     */
    private fun Int.melange(d: Int, f: Float) = Color.rgb(
        (Color.red(this) + (Color.red(d) - Color.red(this)) * f).toInt(),
        (Color.green(this) + (Color.green(d) - Color.green(this)) * f).toInt(),
        (Color.blue(this) + (Color.blue(d) - Color.blue(this)) * f).toInt(),
    )

    /**
     * Sizes in design units, always converted through v.px before use.
     */
    private companion object {
        const val LARGEUR_COLONNE = 520
        const val LARGEUR_GUIDE = 500
        const val TAILLE_BOUTON = 80
    }
}
