/*
 * The Looping cast row: a title, a status line, and round portraits with name and role that
 * scroll sideways. A focused portrait takes the accent ring; a click reports its index.
 */
package com.quavolix.app.ui.looping.fiche

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.fiche.RangeeFiche

/**
 * Rangée des acteurs, au style Looping.
 */
class RangeeActeurs(
    private val v: MarvinVues,
    titre: String,
    private val images: RemoteImageLoader,
    private val accent: Int,
) {
    /**
     * Drawn in the title style, with the given title fixed for the row's life.
     */
    private val titreVue = texteLooping(v, 30, StyleLooping.texte, demi = true, titre = true).apply { text = titre }

    /** Une ligne d'état à côté du titre. */
    val etat = texteLooping(v, 22, StyleLooping.texteDiscret)

    private val cases = RangeeFiche.ligneCases(v)

    val view: LinearLayout = RangeeFiche.rangee(v, titreVue, etat, cases)

    /** Le premier portrait, cible du focus quand on descend sur la rangée. */
    val premier: View? get() = if (cases.childCount > 0) cases.getChildAt(0) else null

    /** Les personnes : nom, rôle, adresse du portrait ; surClic reçoit l'index cliqué. */
    fun personnes(personnes: List<Triple<String, String?, String?>>, surClic: (Int) -> Unit) {
        // Each call replaces the whole cast, so earlier cells and their listeners go away.
        cases.removeAllViews()
        personnes.forEachIndexed { index, (nom, role, photo) ->
            val rond = FrameLayout(v.activity).apply {
                // The corner radius is half of the 150 square the portrait is given, which makes
                // the portrait round.
                background = StyleLooping.fondUni(StyleLooping.caseFond, v.px(75).toFloat(), StyleLooping.caseTrait, v.px(2))
                // The outline follows that rounded background, so clipping cuts the photo to the
                // circle.
                outlineProvider = ViewOutlineProvider.BACKGROUND
                clipToOutline = true
                // The name's first letter, uppercased, lies under the photo, which is added after
                // it and covers it once loaded; an empty name gives an empty letter.
                addView(texteLooping(v, 40, StyleLooping.texteDoux, demi = true, titre = true).apply {
                    text = nom.take(1).uppercase()
                    gravity = Gravity.CENTER
                }, FrameLayout.LayoutParams(-1, -1))
                val image = ImageView(v.activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                addView(image, FrameLayout.LayoutParams(-1, -1))
                images.load(photo, image)
            }
            val cellule = LinearLayout(v.activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isFocusable = true
                isClickable = true
                addView(rond, LinearLayout.LayoutParams(v.px(150), v.px(150)))
                addView(texteLooping(v, 22, StyleLooping.texte, demi = true).apply { text = nom; gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(10) })
                addView(texteLooping(v, 19, StyleLooping.texteDiscret).apply { text = role.orEmpty(); gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(4) })
                // Reports the index in the list passed to personnes, not a view id.
                setOnClickListener { surClic(index) }
                setOnFocusChangeListener { _, choisi ->
                    rond.foreground = if (choisi) StyleLooping.fondUni(Color.TRANSPARENT, v.px(75).toFloat(), accent, v.px(4)) else null
                    val echelle = if (choisi) 1.06f else 1f
                    animate().scaleX(echelle).scaleY(echelle).setDuration(120L).start()
                }
            }
            // Cells are 190 wide, wider than the 150 portrait to give the name and role room; 16
            // separates cells, with no margin before the first.
            cases.addView(cellule, LinearLayout.LayoutParams(v.px(190), -2).apply { if (index > 0) marginStart = v.px(16) })
        }
        // An empty cast hides the whole row, title and status included.
        view.visibility = if (personnes.isEmpty()) View.GONE else View.VISIBLE
    }
}
