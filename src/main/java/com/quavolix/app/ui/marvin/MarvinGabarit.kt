/*
 * The frame shared by the Marvin pages: the page background, a header with the breadcrumb on the
 * left and the status pill on the right, the content area the page fills, and the help bar at the
 * bottom. Pages that draw their own header pass entete = false.
 */
package com.quavolix.app.ui.marvin

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Gabarit de page Marvin : fil d'Ariane, pastille d'état, contenu, barre d'aide.
 *
 * @param onglets le fil d'Ariane, du plus large au plus précis.
 * @param emplacement la clé du fournisseur que suit la pastille d'état.
 */
class MarvinGabarit(
    val v: MarvinVues,
    onglets: List<String>,
    emplacement: String,
    entete: Boolean = true,
) {
    /** La page entière. */
    val view: FrameLayout = FrameLayout(v.activity).apply {
        background = MarvinCouleurs.fondPage(v.activity)
        clipChildren = false
        clipToPadding = false
    }

    private val filTexte: TextView = v.texte(26, MarvinCouleurs.texteGris, true)

    private val pastille = PastilleEtat(v, true)

    /** La zone que la page remplit. */
    val contenu: FrameLayout = FrameLayout(v.activity).apply {
        clipChildren = false
        clipToPadding = false
    }

    /** La barre d'aide du bas. */
    val aide = BarreAide(v)

    init {
        val colonne = LinearLayout(v.activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        if (entete) {
            val haut = LinearLayout(v.activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(v.px(60), 0, v.px(60), 0)
                addView(filTexte, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(pastille.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, v.px(44)))
            }
            colonne.addView(haut, LinearLayout.LayoutParams(-1, v.px(96)))
            pastille.suivre(emplacement)
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(vue: View) = pastille.suivre(emplacement)
                override fun onViewDetachedFromWindow(vue: View) = pastille.arreter()
            })
        }
        colonne.addView(contenu, LinearLayout.LayoutParams(-1, 0, 1f).apply {
            marginStart = v.px(60)
            marginEnd = v.px(60)
        })
        colonne.addView(aide.view, LinearLayout.LayoutParams(-1, v.px(84)))
        view.addView(colonne, FrameLayout.LayoutParams(-1, -1))
        fil(onglets)
    }

    /** Réécrit le fil d'Ariane ; le dernier élément est en couleur de texte. */
    fun fil(onglets: List<String>) {
        if (onglets.isEmpty()) {
            filTexte.text = ""
            return
        }
        val avant = onglets.dropLast(1).joinToString("") { "$it  ›  " }
        val dernier = onglets.last()
        filTexte.text = android.text.SpannableString(avant + dernier).apply {
            setSpan(
                android.text.style.ForegroundColorSpan(MarvinCouleurs.texte),
                avant.length, avant.length + dernier.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }
}
