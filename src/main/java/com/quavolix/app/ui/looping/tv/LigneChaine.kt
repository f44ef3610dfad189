/*
 * Builds one row of the TV channel list as a FrameLayout. A fixed-width number sits on the left,
 * and beside it is a column with the channel name, the current programme title and, in card mode,
 * a live dot and a progress bar. The host sets programmeHote, which supplies the current
 * programme; both the title lookup and the progress calculation call it. The two-argument lier
 * only updates the texts through rafraichir. The three-argument lier also sets the bar fraction,
 * the bar's visibility and the dot's blinking, and the blink is always stopped when the row leaves
 * the window.
 */
package com.quavolix.app.ui.looping.tv

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.i18n.Tr
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues

/**
 * Une LIGNE du guide TV : le NUMÉRO à gauche, puis le NOM de la chaîne (suivi du point EN DIRECT en
 * mode "carte") et le PROGRAMME EN COURS dessous ; en mode "carte", une fine BARRE DE PROGRESSION
 * (avancement du programme) sous le programme.
 */
class LigneChaine(
    context: Context,
    private val marvinVues: MarvinVues,
    /** Ligne "carte" (cellule à fond + numéro dégradé) vs ligne simple (numéro gris clair). */
    private val carte: Boolean,
) : FrameLayout(context) {

    /** Source du PROGRAMME EN COURS d'une chaîne, posée par l'hôte (null = aucun programme). */
    var programmeHote: ((CatalogItem) -> TvRepository.EpgProgram?)? = null

    /** Rang de l'item lié (le numéro affiché vaut rang + 1). */
    var rang = -1

    /**
     * The accent is read once at construction and tints the card background, its outline and the
     * live dot.
     */
    private val accent: Int = StyleLooping.accent(context)
    /**
     * The if expression takes the common supertype of both branches, so NumeroDegrade must extend
     * TextView for the shared setup calls below to compile.
     */
    private val numero = if (carte) NumeroDegrade(context) else TextView(context)
    private val nom = TextView(context)
    private val programme = TextView(context)
    private val barre = BarreLooping(context)

    /** Point après le nom : chaîne EN DIRECT (mode "carte" seulement). */
    private val point = View(context)
    /**
     * This is kept so the blink can be cancelled later; it is null whenever no blink has been
     * started or it was stopped.
     */
    private var animationPoint: ObjectAnimator? = null

    init {
        // Les enfants peuvent déborder des limites de la ligne.
        clipChildren = false
        // La ligne elle-même ne prend pas le focus.
        isFocusable = false

        // Each channel is a base value plus a quarter of the accent, at alpha 150. For example, a
        // pure red accent (255, 0, 0) gives 12 + 63.75 → 75 red, 14 green and 24 blue.
        if (carte) {
            // Carte : fond teinté par l'accent (semi-transparent), coins arrondis, contour à l'accent.
            val fondLigne = Color.argb(150,
                (12 + Color.red(accent) * 0.25f).toInt(),
                (14 + Color.green(accent) * 0.25f).toInt(),
                (24 + Color.blue(accent) * 0.25f).toInt())
            // The corner radius is px(30), and the stroke is px(3) but never below 2 pixels, so
            // the outline stays visible after density scaling.
            background = StyleLooping.fondUni(fondLigne, marvinVues.px(30).toFloat(), accent, marvinVues.px(3).coerceAtLeast(2))
        }

        // ===== NUMÉRO =====
        numero.gravity = Gravity.CENTER
        numero.typeface = StyleLooping.policeTitre(context)
        numero.setTextSize(TypedValue.COMPLEX_UNIT_PX, marvinVues.px(if (carte) 48 else 30).toFloat())
        numero.setTextColor(if (carte) Color.WHITE else GRIS_CLAIR)
        numero.includeFontPadding = false
        numero.maxLines = 1
        // The number box is 96 px wide in card mode (with a 6 px left margin) or 100 px otherwise,
        // and it spans the full height; the text column's 112 px left margin keeps the text clear
        // of it.
        addView(numero, FrameLayout.LayoutParams(marvinVues.px(if (carte) 96 else 100),
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START).apply {
            if (carte) leftMargin = marvinVues.px(6)
        })

        // ===== NOM (+ point) puis PROGRAMME EN COURS, en colonne =====
        val texteCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        // Rangée NOM + point (ligne "carte" du guide) : le point reste collé au nom.
        val rangeNom = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        nom.typeface = if (carte) StyleLooping.policeTitre(context) else StyleLooping.policeTexteDemi(context)
        nom.setTextSize(TypedValue.COMPLEX_UNIT_PX, marvinVues.px(if (carte) 40 else 28).toFloat())
        nom.setTextColor(Color.WHITE)
        nom.setShadowLayer(marvinVues.px(4).toFloat(), 0f, marvinVues.px(1).toFloat(), Color.argb(170, 0, 0, 0))
        nom.includeFontPadding = false
        nom.maxLines = 1
        nom.ellipsize = TextUtils.TruncateAt.END
        // Weight 0 with WRAP_CONTENT makes the name only as wide as its text, so the dot follows
        // it directly; long names are ellipsized at the end.
        rangeNom.addView(nom, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 0f))
        if (carte) {
            // Point juste après le nom, à la couleur d'accent ; visibilité et clignotement pilotés par lier().
            point.background = StyleLooping.fondUni(accent, marvinVues.px(8).toFloat())
            // INVISIBLE rather than GONE keeps the dot's 16 px slot, so the name row does not
            // shift when the live state changes.
            point.visibility = View.INVISIBLE
            rangeNom.addView(point, LinearLayout.LayoutParams(marvinVues.px(16), marvinVues.px(16)).apply {
                marginStart = marvinVues.px(14)
            })
        }
        texteCol.addView(rangeNom, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))

        programme.typeface = StyleLooping.policeTexte(context)
        programme.setTextSize(TypedValue.COMPLEX_UNIT_PX, marvinVues.px(if (carte) 22 else 20).toFloat())
        programme.setTextColor(if (carte) Color.WHITE else GRIS_CLAIR)
        programme.setShadowLayer(marvinVues.px(4).toFloat(), 0f, marvinVues.px(1).toFloat(), Color.argb(170, 0, 0, 0))
        programme.includeFontPadding = false
        programme.maxLines = 1
        programme.ellipsize = TextUtils.TruncateAt.END
        texteCol.addView(programme, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = marvinVues.px(4) })

        // The bar exists in both modes, but it is only added to the layout in card mode; in simple
        // mode, lier still sets its fraction and visibility with no visible effect.
        if (carte) {
            // Barre de progression sous le programme.
            texteCol.addView(barre, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, marvinVues.px(8)).apply {
                topMargin = marvinVues.px(12); marginEnd = marvinVues.px(30)
            })
        }

        // Contenu décalé à droite du numéro.
        addView(texteCol, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = marvinVues.px(112); rightMargin = marvinVues.px(8) })
    }

    /** Arrête le clignotement du point et le rend opaque. */
    private fun arreterPoint() {
        // Cancelling leaves alpha wherever the fade stopped, which is why it is reset to 1
        // afterwards.
        animationPoint?.cancel()
        animationPoint = null
        point.alpha = 1f
    }

    /** Lance le clignotement du point (1,3 s par demi-cycle, sans fin) s'il n'anime pas déjà. */
    private fun demarrerPoint() {
        // This guard stops a rebind of an already blinking row from stacking a second animator on
        // the same view.
        if (animationPoint?.isRunning == true) return
        // Alpha runs 1 → 0.25 and then back again in REVERSE mode, with each leg taking 1300 ms,
        // so a full blink lasts 2.6 s.
        animationPoint = ObjectAnimator.ofFloat(point, View.ALPHA, 1f, 0.25f).apply {
            duration = 1300; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; start()
        }
    }

    /**
     * Only the rank and texts change here; the bar and dot keep whatever state the last full bind
     * left.
     */
    fun lier(rang: Int, chaine: CatalogItem) { this.rang = rang; rafraichir(chaine) }

    /**
     * Liaison COMPLÈTE : numéro, nom, programme, progression et point EN DIRECT (clignotant seulement
     * si la PetiteBox n'est pas active).
     */
    fun lier(rang: Int, chaine: CatalogItem, enDirect: Boolean) {
        lier(rang, chaine)
        // programmeHote is invoked here and again through titreDe inside rafraichir, so the host
        // is called twice per full bind.
        val p = programmeDe(chaine)
        barre.fraction = programProgressDe(p)
        // INVISIBLE keeps the bar's height, so rows with and without a programme lay out
        // identically.
        barre.visibility = if (p != null) View.VISIBLE else View.INVISIBLE
        point.visibility = if (enDirect) View.VISIBLE else View.INVISIBLE
        // While PetiteBox is active, a live dot stays visible but is static at full opacity.
        if (enDirect && !PetiteBox.actif(context)) demarrerPoint() else arreterPoint()
    }

    /**
     * The infinite animator is cancelled before the view detaches, so it does not keep running on
     * a view that is off screen.
     */
    override fun onDetachedFromWindow() { arreterPoint(); super.onDetachedFromWindow() }

    fun rafraichir(chaine: CatalogItem?) {
        // A null channel leaves the row showing its previous content.
        if (chaine == null) return
        // Numéro POSITIONNEL dans la liste affichée (rang + 1).
        val numeroTexte = (rang + 1).toString()
        // Each text is compared before assignment so that unchanged values skip setText; with the
        // default rank of -1, the row would show "0" until lier runs.
        if (numero.text.toString() != numeroTexte) numero.text = numeroTexte
        val nomTexte = NomChaine.affiche(chaine)
        if (nom.text.toString() != nomTexte) nom.text = nomTexte
        val titreProg = titreDe(chaine)
        if (programme.text.toString() != titreProg) programme.text = titreProg
    }

    /** Avancement (0..1) du programme ; 0 si inconnu ou bornes incohérentes. */
    private fun programProgressDe(prog: TvRepository.EpgProgram?): Float {
        // For example, with start 1000, end 5000 and now 2000, the result is 1000 / 4000 = 0.25.
        // Times before the start clamp to 0, and times after the end clamp to 1.
        val debut = prog?.startMillis ?: return 0f
        val fin = prog.endMillis ?: return 0f
        // This check also rejects a zero-length programme, which would otherwise divide by zero.
        if (fin <= debut) return 0f
        return ((System.currentTimeMillis() - debut).toFloat() / (fin - debut)).coerceIn(0f, 1f)
    }

    /** Le programme en cours fourni par l'hôte (ou null si aucun). */
    private fun programmeDe(chaine: CatalogItem): TvRepository.EpgProgram? = programmeHote?.invoke(chaine)

    /** Titre du programme en cours, sinon le libellé "EPG indisponible" traduit. */
    private fun titreDe(chaine: CatalogItem): String = programmeDe(chaine)?.title ?: Tr.t("EPG indisponible")

    private companion object {
        /** Gris clair du numéro et du programme des lignes simples. */
        val GRIS_CLAIR = Color.rgb(212, 212, 216)
    }
}
