/*
 * Provides factories for the looping fiche's text views. texteLooping is the base builder used by
 * the others here and by BoutonFiche: it sets colour, typeface, pixel size, line limit and
 * ellipsis. pastilleLooping wraps it in a rounded, outlined badge. retourListe builds a row with
 * an outlined back label followed by a list caption.
 */
package com.quavolix.app.ui.looping.fiche

import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues

fun pastilleLooping(vues: MarvinVues, valeur: String): TextView =
    texteLooping(vues, 26, StyleLooping.texte, demi = true).apply {
        text = valeur
        // The bottom padding is one unit larger than the top.
        setPadding(vues.px(24), vues.px(9), vues.px(24), vues.px(10))
        // The radius is vues.px(26) and the stroke is vues.px(2) clamped to at least 1, so the
        // outline never rounds down to zero width.
        background = StyleLooping.fondUni(
            StyleLooping.caseFond,
            vues.px(26).toFloat(),
            StyleLooping.caseTrait,
            vues.px(2).coerceAtLeast(1)
        )
    }

fun retourListe(vues: MarvinVues): LinearLayout =
    LinearLayout(vues.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The row itself never takes focus.
        isFocusable = false

        addView(texteLooping(vues, 19, StyleLooping.texteDoux, demi = true).apply {
            text = TextesFiche.INSTANCE.retourMajuscules()
            gravity = Gravity.CENTER
            // A transparent fill with a texteDiscret stroke draws only an outlined pill around the
            // back label.
            background = StyleLooping.fondUni(
                android.graphics.Color.TRANSPARENT,
                vues.px(26).toFloat(),
                StyleLooping.texteDiscret,
                vues.px(2).coerceAtLeast(1)
            )
            setPadding(vues.px(16), vues.px(6), vues.px(16), vues.px(7))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(texteLooping(vues, 24, StyleLooping.texteDiscret).apply {
            text = TextesFiche.INSTANCE.laListe()
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = vues.px(14)
        })
    }

/**
 * titre selects the title family and demi its semi-bold variant, which gives four fonts in total.
 * taille is scaled through vues.px before it is used, so 28 for libelle becomes vues.px(28)
 * pixels.
 */
fun texteLooping(
    vues: MarvinVues,
    taille: Int,
    couleur: Int,
    demi: Boolean = false,
    titre: Boolean = false,
    lignes: Int = 1
): TextView =
    TextView(vues.activity).apply {
        setTextColor(couleur)
        typeface = if (titre) {
            if (demi) StyleLooping.policeTitreDemi(vues.activity) else StyleLooping.policeTitre(vues.activity)
        } else {
            if (demi) StyleLooping.policeTexteDemi(vues.activity) else StyleLooping.policeTexte(vues.activity)
        }
        // La taille est exprimée en pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(taille).toFloat())
        // Turning off font padding leaves spacing to the paddings and margins that callers set.
        includeFontPadding = false
        maxLines = lignes
        // Text beyond lignes lines, one by default, ends with an ellipsis.
        ellipsize = TextUtils.TruncateAt.END
    }
