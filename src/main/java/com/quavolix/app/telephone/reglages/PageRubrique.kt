/*
 * Shared base for the settings detail pages: subclasses supply a title, colour, icon and a remplir
 * that fills `contenu`. creerVue builds the column and draws it under a back header with that
 * title and icon, and montree redraws it each time the page is shown again. remplir usually adds
 * its blocks through `section`.
 */
package com.quavolix.app.telephone.reglages

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.pages.Commun

/** Base des pages détail des Réglages : en-tête de retour, titre et sections. */
abstract class PageRubrique(cadre: CadreTelephone) : PageTelephone(cadre) {
    override fun getRubrique() = RegleNavigation.Rubrique.PLUS
    /**
     * Exists only after creerVue, so `section` and `remplir` must not run before it.
     */
    lateinit var contenu: LinearLayout

    abstract val titre: String
    abstract val couleur: Int
    abstract val forme: Icone.Forme

    /** Remplit `contenu` ; rappelé à chaque retour sur la page. */
    abstract fun remplir()

    override fun creerVue(): View {
        contenu = kit.colonne().apply { setPadding(kit.dp(16), kit.dp(4), kit.dp(16), kit.dp(16)) }
        redessiner()
        return Commun.pageDefilante(
            kit,
            Commun.enTeteRetour(kit, cadre, titre, couleur, forme),
            contenu,
        )
    }

    override fun montree() { if (::contenu.isInitialized) redessiner() }

    fun redessiner() {
        // Clearing before remplir keeps repeated redraws from stacking duplicate sections.
        contenu.removeAllViews()
        remplir()
    }

    fun section(titre: String, lignes: List<View>) {
        contenu.addView(Commun.section(kit, titre))
        // Appends a heading, then the given rows grouped in one full-width card.
        contenu.addView(Lignes.carte(kit, lignes), kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Builds a new store on every read, never a cached one.
     */
    val reglages: SettingsStore get() = SettingsStore(cadre.activity)
}
