/*
 * Builds a bottom sheet for picking one item from a long list. ouvrir fills the sheet once with a
 * header, a search field, optional shortcut buttons and a scrolling list, then shows it. Each text
 * change rebuilds only the list through remplir, which takes its sorted, filtered elements from
 * RegleChoix. Every tap, on a shortcut or on a row, ends in choisir, and entries whose id equals
 * actuel are drawn as active.
 */
package com.quavolix.app.telephone.cadre

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quavolix.app.i18n.Tr

/**
 * Panneau de choix commun à toutes les feuilles longues : un titre, une barre de recherche, des raccourcis optionnels et une liste alphabétique défilable.
 */
internal class PanneauChoix(
    private val cadre: CadreTelephone,
    private val titre: String,
    private val raccourcis: List<RegleChoix.Element>,
    private val elements: List<RegleChoix.Element>,
    private val actuel: String?,
    private val surChoix: (RegleChoix.Element) -> Unit,
) {
    private val kit = cadre.kit

    private val panneau = PanneauBas(cadre, hauteurDp = 610)
    /**
     * Kept as a field so that remplir can empty and refill it on every search change, while the
     * ScrollView that wraps it stays in place.
     */
    private val liste = kit.colonne()

    fun ouvrir() {
        val racine = panneau.contenu

        val entete = kit.rangee()
        entete.addView(kit.texte(titre, 20f, 900), kit.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The count is the size of elements only and does not change as the filter narrows the
        // list.
        entete.addView(kit.texte(Tr.f("%1\$d catégories", elements.size), 12f, 700,
            kit.p.discret))
        racine.addView(entete)

        val saisie = EditText(kit.context).apply {
            hint = Tr.t("Chercher…")
            setHintTextColor(kit.p.discret)
            setTextColor(kit.p.texte)
            textSize = 15f
            background = null
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        racine.addView(kit.rangee().apply {
            background = kit.fond(kit.p.fond, 14f)
            setPadding(kit.dp(12), 0, kit.dp(12), 0)
            addView(kit.icone(Icone.Forme.RECHERCHE, kit.p.discret, 20f))
            // Weight 1 with zero width lets the field take all the row width left after the icon.
            addView(saisie, kit.lpMarges(0, kit.dp(46), 10, 0, 0, 0, 1f))
        }, kit.lpMarges(ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(46), 0, 10, 0, 0, 0f))

        if (raccourcis.isNotEmpty()) {
            racine.addView(kit.texte(Tr.t("Raccourcis"), 12f, 800, kit.p.discret)
                .apply { setPadding(kit.dp(4), kit.dp(10), 0, kit.dp(8)) })
            racine.addView(kit.rangee().also { ligne ->
                raccourcis.forEachIndexed { index, element ->
                    val active = element.id == actuel
                    ligne.addView(kit.texte(element.nom, 13f, 800,
                        if (active) Color.WHITE else kit.p.texte)
                        .apply {
                            gravity = Gravity.CENTER
                            background = if (active) kit.fond(kit.p.accent, 12f)
                                else kit.fond(kit.p.surface, 12f, kit.p.ligne)
                            isClickable = true
                            setOnClickListener { choisir(element) }
                        }, kit.lpMarges(0, kit.dp(44), if (index == 0) 0 else 8, 0, 0, 0, 1f))
                }
            })
        }

        racine.addView(kit.texte(Tr.t("De A à Z"), 12f, 800, kit.p.discret)
            .apply { setPadding(kit.dp(4), kit.dp(12), 0, kit.dp(4)) })
        racine.addView(ScrollView(kit.context).apply { addView(liste) },
            kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // With an empty filter RegleChoix finds no words, so every element passes and the full
        // list shows, sorted by name.
        remplir("")
        saisie.addTextChangedListener(object : TextWatcher {
            // The whole list is rebuilt after each edit, so every keystroke costs one full pass
            // over elements.
            override fun afterTextChanged(s: Editable?) = remplir(s?.toString().orEmpty())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        panneau.ouvrir()
    }

    private fun remplir(filtre: String) {
        // This also removes the "Aucun résultat" label left by an earlier search with no match.
        liste.removeAllViews()
        RegleChoix.liste(elements, filtre).forEach { element ->
            val active = element.id == actuel
            liste.addView(kit.rangee().apply {
                minimumHeight = kit.dp(48)
                setPadding(kit.dp(4), 0, kit.dp(4), 0)
                isClickable = true
                addView(kit.texte(element.nom, 15f, if (active) 900 else 700),
                    kit.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                element.nombre?.let { addView(kit.texte(it.toString(), 12f, 700,
                    kit.p.discret)) }
                if (active) addView(kit.icone(Icone.Forme.COCHE, kit.p.accent, 20f)
                    .apply { (layoutParams as LinearLayout.LayoutParams).marginStart = kit.dp(10) })
                setOnClickListener { choisir(element) }
            }, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // A one-pixel-high divider follows every row, so each element adds two children to the
            // list.
            liste.addView(View(kit.context).apply { setBackgroundColor(kit.p.ligne) },
                kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(1)))
        }
        // Each match adds at least two children, so a count of zero means the filter matched
        // nothing.
        if (liste.childCount == 0) {
            liste.addView(kit.texte(Tr.t("Aucun résultat"), 14f, 700, kit.p.discret)
                .apply { setPadding(kit.dp(4), kit.dp(16), 0, 0) })
        }
    }

    private fun choisir(element: RegleChoix.Element) {
        // The keyboard is hidden and the sheet closed before surChoix runs, so the callback never
        // sees the sheet still open.
        cadre.cacherClavier()
        panneau.fermer()
        surChoix(element)
    }
}
