/*
 * Builds Android views and drawables entirely in code, for one Context and one colour palette.
 * Each factory converts sizes with dp(), using the screen density read once when the Kit is built,
 * and draws its background through fond(), rond() or fondHaut(). Text views all come from texte(),
 * which reads AppTheme.textScale and AppTheme.boldText only when each view is created, so views
 * made earlier keep their old size and weight. Most factories set LinearLayout.LayoutParams, so
 * their results are meant to go into LinearLayouts.
 */
package com.quavolix.app.telephone.cadre

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme

/**
 * Boîte à outils de vues / formes, liée à un [context] et à une palette de couleurs [p] : toutes les
 * méthodes de création (boutons, cartes, icônes…) reposent dessus. Tout est bâti en code, sans XML.
 */
class Kit(
    val context: Context,
    /** Palette de couleurs du thème courant (fond, surface, accent…). */
    val p: RegleTheme.Palette,
) {

    /** Facteur d'échelle d'écran : convertit les tailles en pixels logiques (dp). */
    private val densite = context.resources.displayMetrics.density

    // ---- Construction de vues ----

    /**
     * Un bouton texte. Si [accent] = true → fond accent + texte blanc, sinon bouton secondaire
     * (fond surface + texte normal). [ef] est appelé au clic.
     */
    fun bouton(libelle: String, accent: Boolean, hauteur: Float = 44f, taille: Float = 15f, ef: () -> Unit): TextView =
        texte(libelle, taille, gras = if (accent) 900 else 800, couleur = if (accent) Color.WHITE else p.texte).apply {
            gravity = Gravity.CENTER
            minHeight = dp(hauteur)
            setPadding(dp(14), 0, dp(14), 0)
            // The accent button has a 16dp radius and no outline. The secondary button has a 14dp
            // radius and a 1dp p.ligne outline that separates it from a surface of the same
            // colour.
            background = fond(if (accent) p.accent else p.surface, if (accent) 16f else 14f,
                if (accent) null else p.ligne)
            isClickable = true
            isFocusable = true
            setOnClickListener { ef.invoke() }
        }

    /**
     * Bouton rond ne portant qu'une icône ([forme]). [fill] = couleur de fond, [tint] = couleur du
     * dessin. [taille] = diamètre en dp, [icone] = taille de l'icône. [description] sert à
     * l'accessibilité (TalkBack).
     */
    fun boutonRond(forme: Icone.Forme, fill: Int = p.surface, tint: Int = p.texte, taille: Float = 44f,
                   icone: Float = 22f, description: String? = null, ef: () -> Unit): FrameLayout =
        FrameLayout(context).apply {
            background = rond(fill)
            // The shadow is chosen by comparing colour values. Any fill equal to p.surface gets a
            // 2dp elevation, and every other colour stays flat.
            elevation = if (fill == p.surface) dp(2).toFloat() else 0f
            isClickable = true
            isFocusable = true
            contentDescription = description
            // The icon is centred in the circle. For example, a 22dp icon in a 44dp button leaves
            // an 11dp margin on every side.
            addView(ImageView(context).apply { setImageDrawable(Icone(forme, tint, 2.2f)) },
                FrameLayout.LayoutParams(dp(icone), dp(icone), Gravity.CENTER))
            setOnClickListener { ef.invoke() }
            // The width and height are both taille dp, so the oval background from rond() is drawn
            // as a true circle.
            layoutParams = LinearLayout.LayoutParams(dp(taille), dp(taille))
        }

    /**
     * Une « pastille » : pilule remplie (actif, [actif] = true) ou contour (inactif). [dessus] au clic.
     */
    fun pastille(libelle: String, actif: Boolean, dessus: () -> Unit): TextView =
        texte(libelle, 13f, gras = if (actif) 900 else 800, couleur = if (actif) Color.WHITE else p.texte).apply {
            gravity = Gravity.CENTER
            minHeight = dp(34)
            // With minWidth, a one-character label still keeps a pill shape instead of shrinking
            // to a narrow box.
            minWidth = dp(44)
            setPadding(dp(12), 0, dp(12), 0)
            // The 17dp radius is half of the 34dp minimum height, so the ends are fully round
            // while the pill stays at that height.
            background = fond(if (actif) p.accent else p.surface, 17f, if (actif) null else p.ligne)
            isClickable = true
            setOnClickListener { dessus.invoke() }
        }

    /**
     * Builds a text view with size taille in sp, multiplied by AppTheme.textScale. Only two
     * weights are used: a gras value of 800 or more, or AppTheme.boldText, gives BOLD, and
     * anything else gives NORMAL (for example, 700 is normal). When max is 0 or less, the line
     * count is left unlimited and no ellipsis is set.
     */
    fun texte(contenu: CharSequence, taille: Float, gras: Int = 700, couleur: Int = p.texte, max: Int = 1): TextView =
        TextView(context).apply {
            text = contenu
            setTextSize(TypedValue.COMPLEX_UNIT_SP, AppTheme.textScale * taille)
            setTextColor(couleur)
            val poids = when {
                gras >= 800 || AppTheme.boldText -> Typeface.BOLD
                else -> Typeface.NORMAL
            }
            typeface = Typeface.create(Typeface.DEFAULT, poids)
            // Removing the font padding means the height comes only from the text, padding and
            // minHeight, so buttons and pills line up exactly.
            includeFontPadding = false
            if (max > 0) {
                maxLines = max
                ellipsize = TextUtils.TruncateAt.END
            }
        }

    /**
     * Conteneur arrondi : colonne (vertical) ou rangée (horizontal) selon [enColonne]. [rayon] est en
     * dp ; l'élévation (ombre) est ajoutée.
     */
    fun carte(rayon: Float = 18f, enColonne: Boolean = true): LinearLayout = LinearLayout(context).apply {
        orientation = if (enColonne) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        background = fond(p.surface, rayon)
        elevation = dp(2).toFloat()
    }

    /**
     * Centres the children vertically, so an icon and a text of different heights line up on the
     * same axis.
     */
    fun rangee(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun colonne(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * larg and haut are passed straight to the layout params as raw pixels or MATCH/WRAP. To get a
     * dp size, the caller must wrap them in dp() first.
     */
    fun espace(larg: Int = 0, haut: Int = 0): View =
        View(context).apply { layoutParams = LinearLayout.LayoutParams(larg, haut) }

    /** Espaceur « ressort » : prend toute la place restante (pousse les éléments sur les côtés). */
    fun extensible(): View =
        View(context).apply { layoutParams = LinearLayout.LayoutParams(0, 0, 1f) }

    /** Icône vectorielle seule (taille en dp, couleur [c], épaisseur de trait [stroke]). */
    fun icone(forme: Icone.Forme, c: Int, taille: Float, stroke: Float = 2f, parure: Boolean = false): ImageView =
        ImageView(context).apply {
            setImageDrawable(Icone(forme, c, stroke, parure))
            layoutParams = LinearLayout.LayoutParams(dp(taille), dp(taille))
        }

    fun indicateur(taille: Float = 28f): ProgressBar = ProgressBar(context).apply {
        isIndeterminate = true
        // Tinting the drawable recolours the spinner with p.accent. The safe call skips tinting
        // when no indeterminate drawable is present.
        indeterminateDrawable?.setTint(p.accent)
        layoutParams = LinearLayout.LayoutParams(dp(taille), dp(taille))
    }

    // ---- Géométrie ----

    /**
     * Barre de progression : la partie pleine ([couleurPlein], défaut p.accent) occupe [fraction]
     * (bornée à 0..1) de la largeur, sur un fond [couleurVide] (défaut p.ligne). Sa largeur est
     * ajustée à chaque mise en page.
     */
    fun progression(fraction: Float, hauteur: Float = 4f,
                    couleurPlein: Int = p.accent, couleurVide: Int = p.ligne): FrameLayout =
        FrameLayout(context).apply {
            // A radius of half the height gives round ends. For example, a bar 4dp tall has
            // corners of 2dp, converted to pixels by fond().
            background = fond(couleurVide, hauteur / 2f)
            val plein = View(context).apply { background = fond(couleurPlein, hauteur / 2f) }
            addView(plein, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
            // Recomputes the filled width each time the bar is laid out. For example, a fraction
            // of 0.25 on a bar 400px wide gives 100px. The width check stops a loop: setting the
            // params lays the bar out again, and that pass yields the same width, so nothing more
            // is posted.
            addOnLayoutChangeListener { v, left, _, right, _, _, _, _, _ ->
                val largeur = (fraction.coerceIn(0f, 1f) * (right - left)).toInt()
                if (plein.layoutParams.width != largeur) {
                    // Changement de taille reporté hors de la passe de mise en page en cours.
                    v.post {
                        val params = plein.layoutParams
                        params.width = largeur
                        plein.layoutParams = params
                    }
                }
            }
            layoutParams = LinearLayout.LayoutParams(MATCH, dp(hauteur))
        }

    /**
     * Sizes are raw pixels or MATCH/WRAP. Unlike lpMarges, nothing here is converted to dp.
     */
    fun lp(larg: Int, haut: Int, pondere: Float = 0f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(larg, haut, pondere)

    /**
     * Only the margins are converted from dp. larg and haut stay raw pixels or MATCH/WRAP, and
     * haut2 is the top margin.
     */
    fun lpMarges(larg: Int, haut: Int, gauche: Int = 0, haut2: Int = 0, droite: Int = 0, bas: Int = 0, pondere: Float = 0f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(larg, haut, pondere).apply {
            setMargins(dp(gauche), dp(haut2), dp(droite), dp(bas))
        }

    /** Convertit une valeur en dp en pixels (densité de l'écran), arrondie à l'entier le plus proche. */
    fun dp(valeur: Float): Int = (valeur * densite + 0.5f).toInt()

    /** Surcharge entière de [dp]. */
    fun dp(vu: Int): Int = dp(vu.toFloat())

    // ---- Fonds / formes ----

    fun drawable(couleur: Int, rayon: Float): Drawable = fond(couleur, rayon)

    /**
     * The radius and the stroke width are in dp. A stroke is added only when trait is non-null.
     */
    fun fond(couleur: Int, rayon: Float, trait: Int? = null, epaisseur: Float = 1f): GradientDrawable =
        GradientDrawable().apply {
            setColor(couleur)
            cornerRadius = dp(rayon).toFloat()
            if (trait != null) setStroke(dp(epaisseur), trait)
        }

    /**
     * The oval fills the view's bounds, so it is a circle only when the view is square.
     */
    fun rond(couleur: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(couleur)
    }

    fun fondHaut(couleur: Int, rayon: Float): GradientDrawable = GradientDrawable().apply {
        setColor(couleur)
        val r = dp(rayon).toFloat()
        // cornerRadii holds x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners. Here only the two top corners are rounded.
        cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
    }

    fun degrade(couleurHaut: Int, couleurBas: Int): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(couleurHaut, couleurBas))

    companion object {
        // These match the Android values ViewGroup.LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT
        // (-2), so they can be passed wherever a size is expected.
        const val MATCH = -1
        const val WRAP = -2
    }
}
