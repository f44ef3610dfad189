/*
 * The filter bar of the Marvin list pages: an introduction with the subscription name, one chip
 * per filter, and an action button at the end. The chosen chip keeps a raised background and the
 * accent colour; a chip click chooses it and tells the page. Focus on a chip or on the button asks
 * the page to show the matching help, and Down leaves the bar for the list.
 */
package com.quavolix.app.ui.marvin.listes

import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.IconeMarvin
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues

/**
 * Barre de filtres d'une liste Marvin.
 */
class BarreFiltres(
    private val v: MarvinVues,
    intro: String,
    nom: String,
    filtres: List<String>,
    libelleBouton: String,
    icone: IconeMarvin.Forme?,
    private val surFiltre: (Int) -> Unit,
    surBouton: () -> Unit,
    private val aidesFiltre: (Int) -> List<Aide>,
    aidesBouton: () -> List<Aide>,
    private val montrerAide: (List<Aide>) -> Unit,
    private val descendre: () -> Boolean,
) {
    private var choisi = 0

    private val puces: List<TextView> = filtres.mapIndexed { index, libelle ->
        v.texte(24, MarvinCouleurs.texte, true).apply {
            text = libelle
            gravity = Gravity.CENTER
            setPadding(v.px(24), 0, v.px(24), 0)
            v.caseChoix(this, 16,
                { if (index == choisi) MarvinCouleurs.caseHaute else MarvinCouleurs.caseFond },
                listOf(this to { if (index == choisi) MarvinCouleurs.accent(v.activity) else MarvinCouleurs.texte }),
                1.05f,
            ) { pris -> if (pris) montrerAide(aidesFiltre(index)) }
            setOnClickListener { choisir(index, true) }
            setOnKeyListener { _, code, event -> toucheBas(code, event) }
        }
    }

    private val boutonTexte = v.texte(24, MarvinCouleurs.texte, true).apply { text = libelleBouton }

    private val bouton = LinearLayout(v.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(v.px(22), 0, v.px(22), 0)
        val dessin = icone?.let { IconeMarvin(v.activity, it, MarvinCouleurs.texte) }
        if (dessin != null) {
            addView(dessin, LinearLayout.LayoutParams(v.px(26), v.px(26)).apply { marginEnd = v.px(12) })
        }
        addView(boutonTexte)
        v.caseChoix(this, 16, { MarvinCouleurs.caseFond }, listOf(boutonTexte to { MarvinCouleurs.texte }), 1.04f) { pris ->
            dessin?.setCouleur(if (pris) MarvinCouleurs.choixTexte else MarvinCouleurs.texte)
            if (pris) montrerAide(aidesBouton())
        }
        setOnClickListener { surBouton() }
        setOnKeyListener { _, code, event -> toucheBas(code, event) }
    }

    val view: LinearLayout = LinearLayout(v.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipChildren = false
        clipToPadding = false
        addView(v.texte(24, MarvinCouleurs.texteGris).apply { text = intro })
        addView(v.texte(24, MarvinCouleurs.texte, true).apply { text = nom },
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(10); marginEnd = v.px(28) })
        for (puce in puces) addView(puce, LinearLayout.LayoutParams(-2, -1).apply { marginEnd = v.px(12) })
        addView(View(v.activity), LinearLayout.LayoutParams(0, 1, 1f))
        addView(bouton, LinearLayout.LayoutParams(-2, -1))
    }

    /** Donne le focus au filtre choisi. */
    fun focusFiltre(): Boolean = puces.getOrNull(choisi)?.requestFocus() ?: false

    /** Change le libellé du bouton d'action. */
    fun nomBouton(libelle: String) {
        boutonTexte.text = libelle
    }

    /** Choisit le filtre index ; prevenir transmet le choix à la page. */
    fun choisir(index: Int, prevenir: Boolean) {
        if (index !in puces.indices) return
        choisi = index
        // Repeint chaque puce selon le nouveau choix, en gardant l'aspect de celle qui a le focus.
        for (puce in puces) puce.onFocusChangeListener?.onFocusChange(puce, puce.hasFocus())
        if (prevenir) surFiltre(index)
    }

    /** Vrai si vue est dans la barre. */
    fun contient(vue: View?): Boolean {
        var courante: View? = vue
        while (courante != null) {
            if (courante === view) return true
            courante = courante.parent as? View
        }
        return false
    }

    private fun toucheBas(code: Int, event: KeyEvent): Boolean =
        event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN && descendre()
}
