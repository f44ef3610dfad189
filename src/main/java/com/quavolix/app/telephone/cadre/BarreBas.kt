/*
 * Builds a bottom row of five equal-width tappable capsules, one per top-level Rubrique, each
 * holding an icon above a label, and reports taps through surChoix. The constructor draws the row
 * once with nothing highlighted. A tap does not highlight anything by itself: the owner has to
 * call activer, which rebuilds every capsule through dessiner with the new active rubrique lit in
 * the accent colour.
 */
package com.quavolix.app.telephone.cadre

import android.view.ViewGroup
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.cadre.RegleNavigation.Rubrique

/**
 * Cinq grosses cibles, une par rubrique de premier niveau (Accueil, TV, Films,
 * Séries, Plus). L'onglet actif s'éclaire.
 */
class BarreBas(private val kit: Kit, private val surChoix: (Rubrique) -> Unit) {

	val vue: LinearLayout = kit.rangee().apply {
		background = kit.fond(kit.p.surface, 26f)
		elevation = kit.dp(6).toFloat()
		setPadding(kit.dp(6), kit.dp(6), kit.dp(6), kit.dp(6))
	}

	data class Entree(val rubrique: Rubrique, val forme: Icone.Forme, val nom: String)

	private val entrees = listOf(
		Entree(Rubrique.ACCUEIL, Icone.Forme.ACCUEIL, Tr.t("Accueil")),
		Entree(Rubrique.TV, Icone.Forme.TV, Tr.t("TV")),
		Entree(Rubrique.FILMS, Icone.Forme.FILMS, Tr.t("Films")),
		Entree(Rubrique.SERIES, Icone.Forme.SERIES, Tr.t("Séries")),
		Entree(Rubrique.PLUS, Icone.Forme.PLUS, Tr.t("Plus"))
	)

	private var active: Rubrique? = null

	/**
	 * Kotlin runs initialisers in declaration order, so this block must stay below entrees and
	 * active, or dessiner would read them before they exist.
	 */
	init {
		dessiner()
	}

	private fun dessiner() {
		// Every call rebuilds the capsules from scratch, so the old ones must be removed first or
		// each activer would append five more.
		vue.removeAllViews()
		for (entree in entrees) {
			// When active is null, no entry matches and all five capsules are drawn in the
			// discreet colour.
			val choisie = entree.rubrique == active
			val couleur = if (choisie) kit.p.accent else kit.p.discret
			val capsule = kit.colonne().apply {
				gravity = android.view.Gravity.CENTER
				setPadding(0, kit.dp(8), 0, kit.dp(8))
				minimumHeight = kit.dp(44)
				if (choisie) background = kit.fond(kit.p.accentPale, 20f)
				isClickable = true
				contentDescription = entree.nom
				addView(kit.icone(entree.forme, couleur, 22f))
				addView(kit.texte(entree.nom, 12f, 800, couleur).apply {
					gravity = android.view.Gravity.CENTER
					setPadding(0, kit.dp(3), 0, 0)
				})
				setOnClickListener { surChoix(entree.rubrique) }
			}
			// Width 0 with weight 1 splits the row's width evenly among the five capsules,
			// whatever their labels measure.
			vue.addView(capsule, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
		}
	}

	fun activer(active: Rubrique?) {
		// This skips rebuilding the views when the rubrique is unchanged; passing null clears the
		// highlight.
		if (active == this.active) return
		this.active = active
		dessiner()
	}
}
