/*
 * Shows a remote image over the title's initials in a rounded case. montrer always refreshes the
 * initials, but it clears and reloads the image only when the address changes, and the loader
 * callback hides the initials once the image arrives.
 */
package com.quavolix.app.ui.marvin

import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.marvin.tv.RegleBandeTv

/**
 * Une case d'image : l'image chargée par-dessus les initiales du titre,
 * qui restent visibles tant que l'image n'est pas là.
 */
class ImageCase(
    private val v: MarvinVues,
    private val images: RemoteImageLoader,
    recadrer: Boolean
) {
    /** Garde du rechargement : la même image ne se recharge pas. */
    private var url: String? = null
    private val lettres: TextView = v.texte(30, MarvinCouleurs.texte, true).apply {
        gravity = Gravity.CENTER
    }
    private val image: ImageView = ImageView(v.activity).apply {
        scaleType = if (recadrer) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    val vue: FrameLayout = FrameLayout(v.activity).apply {
        background = v.fond(MarvinCouleurs.caseHaute, 12)
        // Les coins arrondis du fond coupent aussi l'image.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        // Les lettres dessous, l'image dessus, un peu réduite si elle ne
        // recadre pas.
        addView(lettres, FrameLayout.LayoutParams(-1, -1))
        val marge = if (recadrer) 0 else v.px(10)
        addView(image, FrameLayout.LayoutParams(-1, -1).apply { setMargins(marge, marge, marge, marge) })
    }

    fun montrer(url: String?, saisie: String) {
        // The initials are set before the address check, so a new title with the same image still
        // updates its letters.
        lettres.text = RegleBandeTv.initiales(saisie)
        if (url == this.url) return
        this.url = url
        // The image is cleared before any load, so the previous picture never shows under the new
        // title, and the letters show until the new image arrives.
        image.setImageDrawable(null)
        lettres.visibility = View.VISIBLE
        if (url == null || url.isBlank()) return
        // Une fois l'image chargée, les initiales s'effacent.
        images.load(url, image) { lettres.visibility = View.INVISIBLE }
    }
}
