/*
 * Builds a rounded catalogue tile that shows an entry's title, remote image, optional corner badge
 * and optional progress bar. The constructor lays out the fixed children once, and montrer
 * refreshes the same view for each entry, so one tile can be rebound many times. The image tag and
 * drawable are state shared between montrer and vider. The badge is the only child rebuilt on
 * every call.
 */
package com.quavolix.app.ui.looping.listes

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.looping.EtiquetteLooping
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleFiche
import java.util.Locale

/**
 * largeur and hauteur size only the image child; the tile's own size comes from the layout params
 * its parent gives it.
 */
class TuileLooping(
    private val v: MarvinVues,
    private val images: RemoteImageLoader,
    largeur: Int,
    hauteur: Int,
) : FrameLayout(v.activity) {

    private val image = ImageView(v.activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titre = TextView(v.activity).apply {
        setTextColor(Color.WHITE)
        typeface = StyleLooping.policeTitre(v.activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(30).toFloat())
        includeFontPadding = false
        maxLines = 4
        gravity = Gravity.BOTTOM
    }
    private val barre = BarreLooping(v.activity)
    /**
     * Holds the current badge view so the next montrer can remove it before adding a new one; it
     * is null when the entry has no badge.
     */
    private var etiquette: View? = null

    init {
        val base = StyleLooping.accent(v.activity)
        // The tint is 38 % of the accent and 62 % of the dark color, and it forms the top of a
        // gradient that fades to an even darker bottom.
        val tinte = melange(base, Color.rgb(0x1A, 0x1A, 0x22), 0.38f)
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(tinte, Color.rgb(0x0E, 0x0E, 0x14))
        ).apply { cornerRadius = v.px(16).toFloat() }
        // Clipping to the background outline cuts the image and every other child to the rounded
        // corners.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        // FrameLayout draws children in the order they are added, so the image covers the title,
        // and the bar and the badge are drawn above the image.
        addView(titre, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            setMargins(v.px(20), v.px(20), v.px(20), v.px(28))
        })
        addView(image, LayoutParams(largeur, hauteur))
        addView(barre, LayoutParams(LayoutParams.MATCH_PARENT, v.px(7), Gravity.BOTTOM).apply {
            setMargins(v.px(18), 0, v.px(18), v.px(16))
        })
        barre.isVisible = false
    }

    fun montrer(entree: EntreeCatalogue) {
        titre.text = entree.titre
        // L'image n'est rechargée que si elle a changé.
        val nouvelleImage = entree.image?.trim() ?: ""
        // The tag is compared with the trimmed address. A missing drawable also forces a load, so
        // a tile emptied by vider always reloads on its next montrer.
        if (image.tag != nouvelleImage || image.drawable == null) {
            images.load(entree.image, image)
        }

        // The badge is added last on each call, which keeps it on top of the image.
        etiquette?.let { removeView(it) }
        etiquette = etiquetteDe(entree.badge)?.also {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.START
                setMargins(v.px(16), v.px(16), 0, 0)
            })
        }

        // A null progression hides the bar and resets its fraction to 0.
        barre.isVisible = entree.progression != null
        barre.fraction = entree.progression ?: 0f
    }

    fun vider() {
        image.setImageDrawable(null)
        image.tag = null
    }

    /**
     * AUCUN gives no view; NOUVEAU uses the shared label view, and the other two badges become
     * upper-cased text pills.
     */
    private fun etiquetteDe(badge: RegleFiche.Badge): View? = when (badge) {
        RegleFiche.Badge.AUCUN -> null
        RegleFiche.Badge.NOUVEAU -> EtiquetteLooping.vue(v.activity, v, EtiquetteLooping.Type.NOUVEAU, 17)
        RegleFiche.Badge.NOUVEL_EPISODE -> texteEtiquette(
            Tr.t("Nouvel épisode"),
            StyleLooping.accent(v.activity),
            StyleLooping.texteSurDegrade,
        )
        RegleFiche.Badge.VU -> texteEtiquette(Tr.t("Déjà vu"), Color.argb(200, 10, 10, 13), Color.WHITE)
    }

    private fun texteEtiquette(texte: String, fond: Int, textColor: Int) = TextView(v.activity).apply {
        text = texte.uppercase(Locale.getDefault())
        setTextColor(textColor)
        typeface = StyleLooping.policeTexteDemi(v.activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(17).toFloat())
        letterSpacing = 0.10f
        includeFontPadding = false
        maxLines = 1
        setPadding(v.px(10), v.px(5), v.px(10), v.px(5))
        background = StyleLooping.fondUni(fond, v.px(9).toFloat())
    }

    /**
     * The code blends each channel linearly and truncates the result. For example, with poids
     * 0.38, channels 255 and 26 give 255 × 0.38 + 26 × 0.62 = 113.02, which becomes 113.
     */
    private fun melange(couleur1: Int, couleur2: Int, poids: Float): Int =
        Color.rgb(
            (Color.red(couleur1) * poids + Color.red(couleur2) * (1 - poids)).toInt(),
            (Color.green(couleur1) * poids + Color.green(couleur2) * (1 - poids)).toInt(),
            (Color.blue(couleur1) * poids + Color.blue(couleur2) * (1 - poids)).toInt(),
        )
}
