/*
 * Draws one catalogue poster as a rounded card holding a title, an image above it and a progress
 * bar on top of that. montrer fills the card for each entry: it sets the title, reloads the image
 * only when the address changes, swaps the badge, and shows or hides the bar. The choisie and
 * contourAccent flags, set directly or through peindre, ask for a redraw. dispatchDraw then paints
 * the contour around the card, after the children.
 */
package com.quavolix.app.ui.marvin.catalogue

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.marvin.BarreMarvin
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues

/**
 * Une affiche du catalogue : l'image posée sur une carte aux coins arrondis,
 * avec son titre dans le bas, un badge facultatif et une fine barre de
 * progression sur le bord bas.
 */
class AfficheVue(val v: MarvinVues, private val rayon: Int = 14) : FrameLayout(v.activity) {
    val image: ImageView
    private val carte = FrameLayout(v.activity)
    private val titre: TextView
    private val barre: BarreMarvin

    // Le contour dessiné autour de la carte quand elle est choisie ou marquée.
    private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Reused on every draw so that dispatchDraw does not allocate a new rectangle for each frame.
     */
    private val cadre = RectF()

    // Le badge posé sur la carte, gardé pour pouvoir l'enlever au montage suivant.
    private var badge: View? = null

    init {
        // La carte avec ses coins arrondis, qui rognent aussi ses enfants.
        carte.background = v.fond(MarvinCouleurs.caseHaute, rayon)
        // With the background as outline and clipToOutline set, the image and the bar are cut to
        // the same rounded corners as the card.
        carte.outlineProvider = ViewOutlineProvider.BACKGROUND
        carte.clipToOutline = true

        image = ImageView(v.activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        titre = v.texte(24, MarvinCouleurs.texte, true, 3)
            .apply { gravity = Gravity.BOTTOM }

        // Barre blanche sur une piste translucide, cachée tant qu'il n'y a pas de progression.
        barre = v.barre(0f, Color.WHITE, Color.argb(90, 255, 255, 255)).apply {
            visibility = View.GONE
        }

        setWillNotDraw(false)
        clipChildren = false
        addView(carte, LayoutParams(-1, -1))
        // Le titre d'abord, l'image par-dessus : le titre ne se voit que tant que l'image manque.
        carte.addView(titre, LayoutParams(-1, -1).apply {
            setMargins(v.px(14), v.px(14), v.px(14), v.px(18))
        })
        carte.addView(image, LayoutParams(-1, -1))
        // Added last, so the bar is drawn over the image.
        carte.addView(barre, LayoutParams(-1, v.px(6), Gravity.BOTTOM).apply {
            setMargins(v.px(14), 0, v.px(14), v.px(12))
        })
    }

    // Dessiné après les enfants pour que le contour passe au-dessus de la carte,
    // un peu en dehors de la vue (clipChildren est coupé).
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!choisie && !contourAccent) return
        // Worked example: with marge = m, decalage is 1.5m. The stroke of width m is centred on
        // that edge, so it runs from m to 2m outside the view, which leaves a gap of m between the
        // card and the contour.
        val marge = v.px(4).toFloat()
        val decalage = marge / 2 + marge
        // The contour is rounder than the card so it stays parallel to it: with the default rayon
        // of 14, the radius is px(22).
        val arrondi = v.px(rayon + 8).toFloat()
        trait.strokeWidth = marge
        // When both flags are set, choisie wins and the choice colour is used.
        trait.color = if (choisie) MarvinCouleurs.contourChoix else MarvinCouleurs.accent(v.activity)
        cadre.set(-decalage, -decalage, width + decalage, height + decalage)
        canvas.drawRoundRect(cadre, arrondi, arrondi, trait)
    }

    fun montrer(
        image: String?, texte: String, badge: String?, badgeAccent: Boolean,
        progression: Float?, chargeur: RemoteImageLoader,
        geleeAtelier: Boolean = false,
        amorce: Drawable? = null
    ) {
        titre.text = texte
        // La même adresse (sans espaces autour) est déjà peinte : rien à recharger.
        val dejaPeinte = this.image.tag == (image?.trim() ?: "")
            && this.image.drawable != null
        val peupler = !dejaPeinte
        // Skipping the load when the image is already painted avoids a flicker when the same entry
        // is shown again.
        if (peupler) chargeur.load(image, this.image)
        // Tant que rien n'est peint, le bitmap de l'amorce tient lieu d'affiche.
        if (peupler && this.image.drawable == null) {
            (amorce as? BitmapDrawable)?.bitmap?.let { this.image.setImageBitmap(it) }
        }
        // Un seul badge à la fois : l'ancien part avant que le nouveau soit posé.
        this.badge?.let { carte.removeView(it) }
        // With no badge text, the old badge is still removed and the field becomes null.
        this.badge = badge?.let {
            if (badgeAccent) v.badgeSurImage(it, MarvinCouleurs.accent(v.activity), Color.rgb(8, 18, 40))
            else v.badgeSurImage(it)
        }?.also { carte.addView(it) }
        barre.visibility = if (progression == null) GONE else VISIBLE
        // A hidden bar is reset to 0, so it never shows a stale fraction when it reappears.
        barre.fraction = progression ?: 0f
        // The dimming is applied to the card only, so a contour drawn around it stays fully
        // opaque.
        carte.alpha = if (geleeAtelier) 0.55f else 1f
    }

    companion object {
        /**
         * Marque [vue] comme choisie ou non, et agrandit [view] (avec une ombre)
         * tant qu'elle l'est.
         */
        fun peindre(view: View, vue: AfficheVue, choisie: Boolean, zoom: Float = 1.05f) {
            // Setting choisie triggers the redraw of the contour, while the zoom and the elevation
            // are applied to view. That view may be a different one, such as the container of the
            // poster.
            vue.choisie = choisie
            view.animate().scaleX(if (choisie) zoom else 1f).scaleY(if (choisie) zoom else 1f)
                .setDuration(120L).start()
            view.elevation = if (choisie) vue.v.px(12).toFloat() else 0f
        }
    }

    /** Contour à la couleur d'accent, quand la carte n'est pas choisie. */
    var contourAccent: Boolean = false
        set(value) { if (field != value) { field = value; invalidate() } }

    /** Carte sous le curseur : le contour prend la couleur de choix. */
    var choisie: Boolean = false
        set(value) { if (field != value) { field = value; invalidate() } }
}
