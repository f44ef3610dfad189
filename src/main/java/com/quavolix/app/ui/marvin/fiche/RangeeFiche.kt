/*
 * A titled horizontal row of the Marvin detail page: the cast (round portraits with name and role)
 * or related titles (posters). Each fill replaces the cells; a cell reports its index on focus
 * and on click, and up and down go to surVertical. The row hides itself while it has nothing to show, and etat carries a short
 * status line next to the title.
 */
package com.quavolix.app.ui.marvin.fiche

import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.marvin.ImageCase
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.catalogue.AfficheVue

/**
 * Rangée de fiche : un titre, un état, et une ligne de cases qui défile.
 */
class RangeeFiche(private val v: MarvinVues, titre: String) {

    val titreVue = v.texte(30, MarvinCouleurs.texte, true).apply { text = titre }

    /** Une ligne d'état à côté du titre (chargement des photos…). */
    val etat = v.texte(22, MarvinCouleurs.texteGris)

    private val cases = ligneCases(v)

    val view: LinearLayout = rangee(v, titreVue, etat, cases)

    /** Reçoit ↑ (-1) et ↓ (+1) depuis une case ; rend vrai s'il a pris la touche. */
    var surVertical: (Int) -> Boolean = { false }

    /** La première case, cible du focus quand on descend sur la rangée. */
    val premier: View? get() = if (cases.childCount > 0) cases.getChildAt(0) else null

    /** Les personnes : nom, rôle, adresse du portrait. */
    fun personnes(
        personnes: List<Triple<String, String?, String?>>,
        images: RemoteImageLoader,
        surFocus: (Int) -> Unit,
        surClic: (Int) -> Unit,
    ) {
        cases.removeAllViews()
        personnes.forEachIndexed { index, (nom, role, photo) ->
            val portrait = ImageCase(v, images, true).apply { montrer(photo, nom) }
            val nomVue = v.texte(22, MarvinCouleurs.texte, true).apply { text = nom; gravity = Gravity.CENTER }
            val roleVue = v.texte(19, MarvinCouleurs.texteGris).apply { text = role.orEmpty(); gravity = Gravity.CENTER }
            val cellule = LinearLayout(v.activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(v.px(10), v.px(10), v.px(10), v.px(10))
                addView(portrait.vue, LinearLayout.LayoutParams(v.px(150), v.px(150)))
                addView(nomVue, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(10) })
                addView(roleVue, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(4) })
            }
            v.caseChoix(cellule, 16, { MarvinCouleurs.caseFond }, listOf(nomVue to { MarvinCouleurs.texte },
                roleVue to { MarvinCouleurs.texteGris }), 1.06f) { choisi -> if (choisi) surFocus(index) }
            cellule.setOnClickListener { surClic(index) }
            cellule.setOnKeyListener { _, code, event -> toucheVerticale(code, event) }
            cases.addView(cellule, LinearLayout.LayoutParams(v.px(190), -2).apply { if (index > 0) marginStart = v.px(16) })
        }
        view.visibility = if (personnes.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Les titres : nom et adresse de l'affiche. */
    fun affiches(
        titres: List<Pair<String, String?>>,
        images: RemoteImageLoader,
        surFocus: (Int) -> Unit,
        surClic: (Int) -> Unit,
    ) {
        cases.removeAllViews()
        titres.forEachIndexed { index, (titre, image) ->
            val affiche = AfficheVue(v).apply {
                montrer(image, titre, null, false, null, images)
                isFocusable = true
                isClickable = true
                setOnFocusChangeListener { vue, choisie ->
                    AfficheVue.peindre(vue, this, choisie)
                    if (choisie) surFocus(index)
                }
                setOnClickListener { surClic(index) }
                setOnKeyListener { _, code, event -> toucheVerticale(code, event) }
            }
            cases.addView(affiche, LinearLayout.LayoutParams(v.px(200), v.px(300)).apply { if (index > 0) marginStart = v.px(20) })
        }
        view.visibility = if (titres.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun toucheVerticale(code: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> surVertical(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> surVertical(1)
            else -> false
        }
    }

    companion object {
        /** La ligne de cases, qui déborde sans être coupée. */
        fun ligneCases(v: MarvinVues): LinearLayout = LinearLayout(v.activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            setPadding(v.px(12), v.px(16), v.px(12), v.px(16))
        }

        /** La rangée, cachée au départ : [titre] et [etat] côte à côte, puis [cases] qui défilent. */
        fun rangee(v: MarvinVues, titre: View, etat: View, cases: LinearLayout): LinearLayout = LinearLayout(v.activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            visibility = View.GONE
            addView(LinearLayout(v.activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(titre)
                addView(etat, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(20) })
            })
            addView(HorizontalScrollView(v.activity).apply {
                isHorizontalScrollBarEnabled = false
                clipChildren = false
                clipToPadding = false
                addView(cases)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(8) })
        }
    }
}
