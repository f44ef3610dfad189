/*
 * Builds one focusable home-screen tile as a FrameLayout whose look depends on the element's
 * genre: a film or series poster, a channel card, or a Zapeo mascot card. The init block sets
 * focus and accessibility, adds a rounded clipping container, then calls exactly one construire
 * method. That method creates the genre's views and stores them in the nullable fields, leaving
 * every other genre's fields null. taille then sends sizing to the matching taille method, whose
 * safe calls skip the null fields. Images are loaded once at build time through the two loaders,
 * and vider drops them.
 */
package com.quavolix.app.ui.looping.accueil

import android.app.Activity
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.looping.EtiquetteLooping
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.looping.commun.CadreLooping
import com.quavolix.app.ui.looping.listes.BarreLooping
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.scene.MascotteTele
import com.quavolix.app.ui.scene.PoseMascotte

import java.util.Locale

import unnamed.ViewUtils

/**
 * Une tuile de bande de l'accueil.
 *
 * Visuel, selon le [RegleAccueilLooping.Genre] :
 *
 *  - **film / série** — l'affiche nette calée à gauche, sur un fond flou
 *    assombri ; à droite, le titre, le sous-titre (saison·épisode pour une
 *    série) et l'étiquette éventuelle. À la reprise, une pastille de lecture et
 *    la barre de progression accentuée.
 *  - **chaîne** — le logo sur un fond dégradé dans l'accent, l'étiquette
 *    « en direct », le nom de la chaîne et, dessous, ce qui passe en ce moment
 *    avec une barre de progression.
 *  - **Zapeo** — pas d'image propre : un dégradé dans l'accent, la mascotte, un
 *    accessoire évocateur (le clap, la pile, l'horloge selon la bande) et une
 *    accroche.
 *
 * Taille ajustable ([taille]) : grande ou petite.
 */
class TuileAccueil(
    private val v: MarvinVues,
    val element: RegleAccueilLooping.Element,
    /** Chargeur « nette ». */
    private val nettes: RemoteImageLoader,
    /** Chargeur « floue ». */
    private val floues: RemoteImageLoader,
    /** Bande dont vient la tuile — nourrit le libellé et l'accessoire Zapeo. */
    private val bande: RegleAccueilLooping.Bande
) : FrameLayout(v.activity) {

    private val activity = v.activity
    /**
     * Resolved once at construction and reused by the channel and Zapeo backgrounds, the play dot
     * and the new-episode label.
     */
    private val accent = StyleLooping.accent(activity)

    /**
     * Every genre view goes into this inner container, which alone is clipped to rounded corners.
     * The tile itself turns clipping off, so anything drawn outside contenu is not cut.
     */
    private val contenu = FrameLayout(activity)

    /** Le cadre de focus. */
    val cadre: CadreLooping

    // -- Film / série ---------------------------------------------------------
    private var fond: ImageView? = null
    private var affiche: ImageView? = null
    private var colonne: LinearLayout? = null
    private var titre: TextView? = null
    private var sousTitre: TextView? = null
    private var etiquette: TextView? = null
    private var lecture: TextView? = null
    private var barre: BarreLooping? = null

    // -- Chaîne ---------------------------------------------------------------
    private var logo: ImageView? = null
    private var direct: TextView? = null
    private var nomChaine: TextView? = null
    private var emission: TextView? = null

    // -- Zapeo ----------------------------------------------------------------
    private var zapeo: MascotteTele? = null
    private var accessoire: AccessoireZapeo? = null
    private var texteZapeo: TextView? = null

    /**
     * Current size, written by taille before it sends sizing on, and read by the taille methods to
     * pick spacing.
     */
    private var grande = false

    init {
        // Focalisable au D-pad, cliquable au pointeur.
        isFocusable = true
        isFocusableInTouchMode = false
        isClickable = true
        ViewUtils.retirerContour(this)
        // Ne pas rogner ce qui déborde de la tuile.
        clipChildren = false
        clipToPadding = false

        contentDescription = descriptionDe(element)

        contenu.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline is rebuilt from the view's current width and height, so the rounded
                // corners follow any resize.
                outline.setRoundRect(0, 0, view.width, view.height, v.px(18).toFloat())
            }
        }
        contenu.clipToOutline = true
        addView(contenu, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The when covers every Genre, so exactly one builder runs; the other genres' fields stay
        // null for the rest of the tile's life.
        when (element.genre) {
            RegleAccueilLooping.Genre.FILM,
            RegleAccueilLooping.Genre.SERIE -> construireAffiche()
            RegleAccueilLooping.Genre.CHAINE -> construireChaine()
            RegleAccueilLooping.Genre.ZAPEO -> construireZapeo()
        }

        // cadre is a val and is assigned here, after the content, so it is initialised before the
        // focus listener can read it.
        cadre = CadreLooping.poser(this, v, 18)
        onFocusChangeListener = OnFocusChangeListener { _, avecFocus ->
            CadreLooping.montrer(this, cadre, avecFocus, v)
        }

        // Must come after the builder, because sizing reads the fields the builder just set; every
        // tile starts small.
        taille(false)
    }

    // ===================================================================
    // Film / série
    // ===================================================================

    private fun construireAffiche() {
        contenu.background = GradientDrawable().apply {
            // Dark base behind the blurred backdrop, which is drawn at 0.9 alpha, so a little of
            // this colour always shows through.
            setColor(Color.rgb(18, 20, 34))
        }
        val fond = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.9f }
        // Left-to-right darkening veil, lightest behind the poster and darkest under the text
        // column on the right.
        val voile = View(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.argb(70, 0, 0, 0), Color.argb(150, 0, 0, 0), Color.argb(225, 6, 8, 14))
            )
        }
        val affiche = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The rounded background, combined with the BACKGROUND outline provider and
            // clipToOutline, clips the poster image to those corners; the elevation adds a shadow.
            background = GradientDrawable().apply {
                setColor(Color.rgb(34, 38, 54))
                cornerRadius = v.px(10).toFloat()
            }
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            elevation = v.px(10).toFloat()
        }
        val colonne = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val titre = texte(Color.WHITE, gras = true).apply {
            text = element.titre
            maxLines = 3
        }
        val sousTitre = texte(Color.rgb(212, 212, 216), gras = false).apply {
            text = sousTitreDe(element)
        }
        colonne.addView(titre)
        colonne.addView(sousTitre)

        // Null for AUCUNE; it is then not added and the etiquette field stays null, so
        // tailleAffiche skips it.
        val etiquette = etiquetteDe(element.etiquette)
        if (etiquette != null) colonne.addView(etiquette)

        // Barre de progression accentuée + pastille de lecture, à la reprise.
        var lecture: TextView? = null
        var barre: BarreLooping? = null
        // Without a resume, lecture and barre stay null and no row is added to the column.
        if (element.reprise) {
            lecture = TextView(activity).apply {
                text = "\u25B6"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                includeFontPadding = false
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(accent)
                    setStroke(v.px(2).coerceAtLeast(1), Color.WHITE)
                }
            }
            // An unknown progress gives 0f, which shows an empty bar.
            barre = BarreLooping(activity).apply { fraction = element.avancement ?: 0f }
            val rangee = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(lecture)
                addView(barre)
            }
            colonne.addView(rangee)
        }

        // Add order is draw order: blurred backdrop, veil, poster, then the text column on top.
        // Placement of these views is set later by tailleAffiche.
        contenu.addView(fond)
        contenu.addView(voile, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        contenu.addView(affiche)
        contenu.addView(colonne)

        this.fond = fond
        this.affiche = affiche
        this.colonne = colonne
        this.titre = titre
        this.sousTitre = sousTitre
        this.etiquette = etiquette
        this.lecture = lecture
        this.barre = barre

        // The same image is loaded twice: blurred into the backdrop and sharp into the poster.
        floues.load(element.image, fond)
        nettes.load(element.image, affiche)
    }

    /**
     * The film check comes first, so a film never shows a season. A series with both numbers
     * gives, for season 2 and episode 5, "Saison 2 · Épisode 5". If either number is missing, it
     * falls back to the plain series label.
     */
    private fun sousTitreDe(e: RegleAccueilLooping.Element): String = when {
        e.genre == RegleAccueilLooping.Genre.FILM -> Tr.t("Film")
        e.saison != null && e.episode != null ->
            Tr.f("Saison %1\$d \u00b7 \u00c9pisode %2\$d", e.saison, e.episode)
        else -> Tr.t("S\u00e9rie")
    }

    // ===================================================================
    // Chaîne
    // ===================================================================

    private fun construireChaine() {
        // Mixes 30% of the accent into the dark base for the top-left corner, then fades to a
        // darker fixed colour at the bottom-right.
        contenu.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(melange(accent, Color.rgb(18, 20, 34), 0.30f), Color.rgb(11, 13, 22))
        )

        val logo = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0.95f
        }

        val direct = EtiquetteLooping.vue(activity, v, EtiquetteLooping.Type.DIRECT, 16)

        val colonne = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
        }
        val nomChaine = texte(Color.WHITE, gras = true).apply {
            text = element.titre
            maxLines = 2
        }
        val emission = texte(Color.rgb(228, 228, 231), gras = false).apply {
            text = element.programme ?: Tr.t("Programme non disponible")
            maxLines = 2
        }
        // La progression de l'émission en cours, masquée quand elle est inconnue.
        val barre = BarreLooping(activity).apply {
            fraction = element.avancement ?: 0f
            // INVISIBLE rather than GONE keeps the bar's height and top margin, so the column sits
            // the same whether progress is known or not.
            visibility = if (element.avancement == null) View.INVISIBLE else View.VISIBLE
        }
        colonne.addView(nomChaine)
        colonne.addView(emission)
        colonne.addView(barre)

        // Logo and live label are direct children of contenu; tailleChaine pins them to the top
        // corners by gravity.
        contenu.addView(logo)
        contenu.addView(direct)
        contenu.addView(colonne)

        this.logo = logo
        this.direct = direct
        this.colonne = colonne
        this.nomChaine = nomChaine
        this.emission = emission
        this.barre = barre

        // Only the sharp loader is used here. fond stays null, so vider clears just the logo.
        nettes.load(element.image, logo)
    }

    // ===================================================================
    // Zapeo
    // ===================================================================

    private fun construireZapeo() {
        // Fades from the full accent to the same accent darkened to 62%.
        contenu.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(accent, assombrir(accent, 0.62f))
        )

        val zapeo = MascotteTele(activity).apply {
            setCouleursLooping(true)
            pose = PoseMascotte.Pose.CONTENT
            // Purement décorative : la description de la tuile porte déjà le sens.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // L'accessoire évocateur : un clap pour les films, une pile pour les
        // séries, l'horloge sinon.
        val sorte = when (bande) {
            RegleAccueilLooping.Bande.FILMS -> AccessoireZapeo.Sorte.CLAP
            RegleAccueilLooping.Bande.SERIES -> AccessoireZapeo.Sorte.PILE
            else -> AccessoireZapeo.Sorte.HORLOGE
        }
        val accessoire = AccessoireZapeo(activity, sorte)
        // This colour is not Color.WHITE, so texte adds no shadow here.
        val texte = texte(StyleLooping.texteSurDegrade, gras = true).apply {
            text = texteZapeo(bande)
            maxLines = 3
        }

        // No image is loaded for Zapeo, so vider finds nothing to clear.
        contenu.addView(zapeo)
        contenu.addView(accessoire)
        contenu.addView(texte)

        this.zapeo = zapeo
        this.accessoire = accessoire
        this.texteZapeo = texte
    }

    // ===================================================================
    // Dimensions
    // ===================================================================

    /** Passe la tuile en grande ou en petite taille. */
    fun taille(grande: Boolean) {
        // Stored first because the taille methods read grande for their spacing choices.
        this.grande = grande
        // Small is 230×126 and large is 400×232, both passed through v.px. The same 170 and 106
        // appear in GRANDE_L and GRANDE_H, so they must change together.
        val largeur = v.px(if (grande) PETITE_L + 170 else PETITE_L)
        val hauteur = v.px(if (grande) PETITE_H + 106 else PETITE_H)

        // La marge intérieure suit la taille de la tuile.
        val marge = v.px(if (grande) 14 else 8)

        when (element.genre) {
            RegleAccueilLooping.Genre.ZAPEO -> tailleZapeo(largeur, hauteur, marge)
            RegleAccueilLooping.Genre.CHAINE -> tailleChaine(largeur, hauteur, marge)
            RegleAccueilLooping.Genre.FILM,
            RegleAccueilLooping.Genre.SERIE -> tailleAffiche(largeur, hauteur, marge)
        }
        // largeur and hauteur only place the children; the tile's own layout params are never set
        // here and are left to its parent.
        requestLayout()
    }

    private fun tailleAffiche(largeur: Int, hauteur: Int, marge: Int) {
        fond?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Traced with v.px returning its argument: small height 126 with margin 8 gives utile 110.
        // The poster is then 74 wide (110 × 0.68 = 74.8, truncated), the column starts at 8 + 74 +
        // 10 = 92, and its width is 230 − 92 − 8 = 130.
        val utile = hauteur - marge * 2
        val largeurAffiche = (utile * 0.68f).toInt()
        affiche?.layoutParams = LayoutParams(largeurAffiche, utile, Gravity.START or Gravity.CENTER_VERTICAL).apply {
            leftMargin = marge
        }
        // The gap between poster and text is 18 on the large tile and 10 on the small one.
        val depart = marge + largeurAffiche + v.px(if (grande) 18 else 10)
        colonne?.layoutParams = LayoutParams(
            largeur - depart - marge, utile, Gravity.START or Gravity.CENTER_VERTICAL
        ).apply { leftMargin = depart }

        titre?.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(if (grande) 26 else 17).toFloat())
        sousTitre?.run {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(if (grande) 20 else 15).toFloat())
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            ).apply { topMargin = v.px(if (grande) 8 else 3) }
        }
        etiquette?.run {
            // Seulement sur la grande tuile.
            visibility = if (grande) View.VISIBLE else View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            ).apply { topMargin = v.px(10) }
        }
        // The dot's parent is the row built in construireAffiche, which has no field of its own.
        // Its margins are therefore set here through parent.
        lecture?.run {
            val pastille = v.px(if (grande) 40 else 22)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(if (grande) 17 else 10).toFloat())
            layoutParams = LinearLayout.LayoutParams(pastille, pastille)
            (parent as? View)?.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            ).apply { topMargin = v.px(if (grande) 12 else 4) }
            // On the small tile only the dot is hidden; the progress bar stays visible.
            visibility = if (grande) View.VISIBLE else View.GONE
        }
        // barre exists only for a resume. Width 0 with weight 1 lets it fill the rest of the row
        // after the dot.
        if (element.reprise) {
            barre?.layoutParams = LinearLayout.LayoutParams(0, v.px(if (grande) 7 else 5), 1f)
                .apply { marginStart = if (grande) v.px(12) else 0 }
        }
    }

    private fun tailleChaine(largeur: Int, hauteur: Int, marge: Int) {
        // Le logo dans le coin haut-droit, le « en direct » dans le coin haut-gauche.
        val logoTaille = v.px(if (grande) 72 else 38)
        // The logo is a square of 72 or 38, pinned top-right inside the margin.
        logo?.layoutParams = LayoutParams(logoTaille, logoTaille, Gravity.END or Gravity.TOP)
            .apply {
                topMargin = marge
                rightMargin = marge
            }
        direct?.run {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(if (grande) 16 else 15).toFloat())
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP)
                .apply {
                    leftMargin = marge
                    topMargin = marge
                }
        }
        nomChaine?.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(if (grande) 34 else 20).toFloat())
        emission?.run {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(if (grande) 22 else 15).toFloat())
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            ).apply { topMargin = v.px(if (grande) 6 else 2) }
        }
        nomChaine?.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        // Bar height and spacing follow the size; it keeps its INVISIBLE state when progress is
        // unknown.
        barre?.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, v.px(if (grande) 7 else 5)
        ).apply { topMargin = v.px(if (grande) 12 else 6) }
        // The column spans the tile width minus both margins and is anchored to the bottom edge.
        colonne?.layoutParams = LayoutParams(
            largeur - marge * 2, LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.BOTTOM
        ).apply {
            leftMargin = marge
            bottomMargin = marge
        }
    }

    private fun tailleZapeo(largeur: Int, hauteur: Int, marge: Int) {
        // Tout se place à partir de la mascotte ; sans elle, rien à faire.
        zapeo?.let { mascotte ->
            val largeurMascotte = (hauteur * 0.52f).toInt()
            mascotte.layoutParams = LayoutParams(
                largeurMascotte, LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.BOTTOM
            ).apply {
                leftMargin = marge
                bottomMargin = marge
            }
            // L'accessoire, à la mesure de la hauteur de la tuile.
            val taille = (hauteur * 0.36f).toInt()
            accessoire?.layoutParams = LayoutParams(
                taille, taille, Gravity.START or Gravity.TOP
            ).apply {
                // Il mord dans la mascotte d'un tiers.
                leftMargin = marge + largeurMascotte - taille / 3
                topMargin = marge
            }
            // The prop's right edge is marge + largeurMascotte + two thirds of taille (8 + 65 + 30
            // = 103); one more margin gives depart 111. The text width is then 230 − 111 − 8 =
            // 111.
            val depart = taille * 2 / 3 + largeurMascotte + marge + marge
            texteZapeo?.run {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(if (grande) 28 else 17).toFloat())
                layoutParams = LayoutParams(
                    largeur - depart - marge,
                    LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL
                ).apply { leftMargin = depart }
            }
        }
    }

    private fun descriptionDe(e: RegleAccueilLooping.Element): String = when (e.genre) {
        // Zapeo reads the same band text as its visible caption. A channel reads "title,
        // programme", or just the title when no programme is known. Films and series read the
        // title.
        RegleAccueilLooping.Genre.ZAPEO -> texteZapeo(bande)
        RegleAccueilLooping.Genre.CHAINE ->
            e.titre + (e.programme?.let { ", $it" } ?: "")
        else -> e.titre
    }

    // -------------------------------------------------------------------
    // Utilitaires
    // -------------------------------------------------------------------

    private fun texte(couleur: Int, gras: Boolean): TextView = TextView(activity).apply {
        // Shared text factory. It defaults to two lines with an end ellipsis, and callers raise
        // maxLines where needed.
        setTextColor(couleur)
        typeface = if (gras) StyleLooping.policeTitreDemi(activity) else StyleLooping.policeTexteDemi(activity)
        includeFontPadding = false
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        // Texte blanc posé sur un visuel : une ombre le détache du fond.
        if (couleur == Color.WHITE) {
            setShadowLayer(v.px(4).toFloat(), 0f, v.px(1).toFloat(), Color.argb(160, 0, 0, 0))
        }
    }

    /** L'étiquette d'une tuile, ou rien. */
    private fun etiquetteDe(etiquette: RegleAccueilLooping.Etiquette): TextView? =
        when (etiquette) {
            // NOUVEAU uses the shared label view. NOUVEL_EPISODE is built here on accent2 of the
            // accent.
            RegleAccueilLooping.Etiquette.NOUVEAU -> EtiquetteLooping.vue(
                activity, v, EtiquetteLooping.Type.NOUVEAU, 16
            )
            RegleAccueilLooping.Etiquette.NOUVEL_EPISODE -> TextView(activity).apply {
                // Uppercased with the device's default locale, so the casing follows the current
                // locale's rules.
                text = Tr.t("Nouvel \u00e9pisode").uppercase(Locale.getDefault())
                setTextColor(StyleLooping.texteSurDegrade)
                typeface = StyleLooping.policeTexteDemi(activity)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(16).toFloat())
                letterSpacing = 0.10f
                includeFontPadding = false
                maxLines = 1
                setPadding(v.px(10), v.px(5), v.px(10), v.px(5))
                background = StyleLooping.fondUni(StyleLooping.accent2(accent), v.px(8).toFloat())
            }
            RegleAccueilLooping.Etiquette.AUCUNE -> null
        }

    private fun melange(a: Int, b: Int, part: Float): Int {
        // Linear per-channel mix: part 1 gives a, part 0 gives b. With part 0.30, red 200 and 18
        // give 60 + 12.6 = 72.6, truncated to 72. Alpha is dropped, so the result is opaque.
        val r = Color.red(a) * part + Color.red(b) * (1f - part)
        val g = Color.green(a) * part + Color.green(b) * (1f - part)
        val bleu = Color.blue(a) * part + Color.blue(b) * (1f - part)
        return Color.rgb(r.toInt(), g.toInt(), bleu.toInt())
    }

    /**
     * Scales each channel down by facteur, truncating: at 0.62, 200 becomes 124. Alpha is dropped.
     */
    private fun assombrir(couleur: Int, facteur: Float): Int = Color.rgb(
        (Color.red(couleur) * facteur).toInt(),
        (Color.green(couleur) * facteur).toInt(),
        (Color.blue(couleur) * facteur).toInt()
    )

    /** Libère les images de la tuile. */
    fun vider() {
        // Views never built for this genre are null and skipped. Nothing in this class loads the
        // images again, since loading happens only in the builders run from init.
        listOf(fond, affiche, logo).forEach {
            it?.setImageDrawable(null)
            it?.tag = null
        }
    }

    companion object {
        /**
         * Small tile size in the units v.px converts; taille derives every inner dimension from
         * these.
         */
        const val PETITE_L = 230
        const val PETITE_H = 126

        const val GRANDE_L = PETITE_L + 170
        const val GRANDE_H = PETITE_H + 106

        /**
         * Shared by the Zapeo caption and the tile's content description. It lives in the
         * companion, so it can be called without a tile. Any band other than FILMS or SERIES gets
         * the history text.
         */
        fun texteZapeo(bande: RegleAccueilLooping.Bande): String = when (bande) {
            RegleAccueilLooping.Bande.FILMS -> Tr.t("Tous les films")
            RegleAccueilLooping.Bande.SERIES -> Tr.t("Toutes les s\u00e9ries")
            else -> Tr.t("Tout l'historique")
        }
    }
}
