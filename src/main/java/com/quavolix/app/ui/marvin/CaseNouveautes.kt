/*
 * Builds the new-releases tile: a film poster and a series poster, each with a translated badge in
 * its pictogram colour, followed by the word "Nouveau" filling the rest of the row. Callers fill
 * the posters through film.montrer and serie.montrer, and the row layout itself is built only
 * once.
 */
package com.quavolix.app.ui.marvin

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.RemoteImageLoader

/**
 * La case des nouveautés : deux affiches, « Film » et « Série », de
 * 112×160, suivies du bandeau « Nouveau ».
 */
class CaseNouveautes(vues: MarvinVues, images: RemoteImageLoader, couleurBandeau: Int) {

    /** Une affiche : son image, et son badge en pied. */
    inner class Affiche(vues: MarvinVues, loader: RemoteImageLoader, titre: String, couleur: Int) {
        private val image = ImageCase(vues, loader, recadrer = true)
        val vue: FrameLayout = FrameLayout(vues.activity).apply {
            clipChildren = false
            clipToPadding = false
            addView(image.vue, FrameLayout.LayoutParams(-1, -1))
            // Le badge en pied de case, sur toute la largeur.
            addView(vues.badge(titre, couleur, Color.WHITE, 15),
                FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the badge spans the width
                    // minus 6 px on each side and sits 6 px above the bottom.
                    setMargins(vues.px(6), 0, vues.px(6), vues.px(6))
                })
        }
        init {
            vues.afficheChoix(vue, 12, 1.06f)
        }
        fun montrer(url: String?, titre: String) {
            // Sans titre, l'affiche reste invisible mais garde sa place.
            vue.visibility = if (titre.isBlank()) View.INVISIBLE else View.VISIBLE
            image.montrer(url, titre)
        }
    }

    /**
     * film and serie are declared before vue, whose initialiser adds their views. Kotlin
     * initialises properties in order, so moving vue above them would break.
     */
    val film = Affiche(vues, images, Tr.t("Film"), AccueilVuesKt.couleurPicto(RegleAccueil.Picto.FILMS))
    val serie = Affiche(vues, images, Tr.t("Série"), AccueilVuesKt.couleurPicto(RegleAccueil.Picto.SERIES))

    /** Les deux affiches côte à côte, puis le bandeau, sans focus, qui
     *  prend la place restante. */
    val vue = LinearLayout(vues.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipChildren = false
        clipToPadding = false
        // The tile background comes from caseFond alone; couleurBandeau only tints the "Nouveau"
        // text.
        background = vues.fond(AccueilVuesKt.voile(MarvinCouleurs.caseFond, 215), 22)
        setPadding(vues.px(36), vues.px(6), vues.px(20), vues.px(6))
        // Le film et la série à même taille.
        addView(film.vue, LinearLayout.LayoutParams(vues.px(112), vues.px(160)))
        addView(serie.vue, LinearLayout.LayoutParams(vues.px(112), vues.px(160)).apply { marginStart = vues.px(14) })
        // Le bandeau prend la largeur restante.
        addView(vues.texte(24, couleurBandeau, true).apply {
            text = Tr.t("Nouveau")
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}
