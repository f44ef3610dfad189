/*
 * Builds a horizontal row of language filter chips from the codes given to montrer.
 * RegleListeCatalogue decides the entries and whether the bar is worth showing. afficher combines
 * that result with the caller's wish, so the bar stays hidden until montrer has run. Tapping a
 * chip records it as chosen, restyles every chip through peindre and reports the code through
 * surChoix, with null standing for all languages.
 */
package com.quavolix.app.telephone.pages

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.cadre.Kit
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleListeCatalogue
import kotlin.Pair
/**
 * Barre de puces de filtre par langue ; une entrée nulle correspond à « Toutes ».
 */
class BarreLangues(
    private val kit: Kit,
    private val surChoix: (String?) -> Unit,
) {
    /**
     * Starts hidden; only afficher makes it visible.
     */
    val vue = HorizontalScrollView(kit.context).apply {
        isHorizontalScrollBarEnabled = false
        clipToPadding = false
        visibility = View.GONE
    }
    private val rangee = kit.rangee().apply { setPadding(kit.dp(16), 0, kit.dp(16), 0) }
    private var choisie: String? = null
    /**
     * False until montrer finds enough entries, which keeps afficher(true) from showing an empty
     * bar.
     */
    private var aDesLangues = false
    /**
     * Mirrors the chips added to rangee so peindre can restyle them without walking the view tree.
     */
    private val puces = ArrayList<Pair<String?, TextView>>()

    init {
        vue.addView(rangee)
    }

    /** @param codes langues présentes dans la collection. */
    fun montrer(codes: List<String>, choisie: String?) {
        val entrees = RegleListeCatalogue.barreLangues(codes)
        aDesLangues = RegleListeCatalogue.barreVisible(entrees)
        // The selection is restored without calling surChoix, so rebuilding the bar does not fire
        // a filter change.
        this.choisie = choisie
        // Views and chip list are both cleared so repeated calls do not stack duplicate chips.
        rangee.removeAllViews()
        puces.clear()
        entrees.forEachIndexed { i, code ->
            val libelle = if (code == null) Tr.t("Toutes") else EntreeCatalogue.nomLangue(code) ?: code
            val chip = kit.texte(libelle, 13f, 800).apply {
                gravity = Gravity.CENTER
                minHeight = kit.dp(36)
                setPadding(kit.dp(14), 0, kit.dp(14), 0)
                isClickable = true
                setOnClickListener { choisir(code) }
            }
            puces += Pair(code, chip)
            // -2 is the value of WRAP_CONTENT; every chip but the first gets an 8 gap before it.
            rangee.addView(chip, kit.lpMarges(-2, kit.dp(36), if (i > 0) 8 else 0))
        }
        peindre()
    }

    /** Visible seulement s'il y a des langues à filtrer et si [visible] est vrai. */
    fun afficher(visible: Boolean) {
        vue.visibility = if (aDesLangues && visible) View.VISIBLE else View.GONE
    }

    private fun choisir(code: String?) {
        // Tapping the chip that is already active does nothing and sends no callback.
        if (code == choisie) return
        choisie = code
        peindre()
        surChoix(code)
    }

    private fun peindre() {
        puces.forEach { puce ->
            val active = puce.first == choisie
            puce.second.background = if (active) kit.fond(kit.p.accent, 18f)
                else kit.fond(kit.p.surface, 18f, kit.p.ligne)
            val txt = if (active) Color.WHITE else kit.p.texte
            puce.second.setTextColor(txt)
        }
    }
}
