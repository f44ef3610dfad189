/*
 * Base for list pages in the PLUS rubric: creerVue builds a padded column, shows an indicator,
 * calls the subclass's remplir and wraps the column in a scrolling page under a back header built
 * from titre, couleur and forme. montree calls remplir again each time the page comes back to the
 * front, but only once creerVue has created contenu. liberer only raises the liberee flag, which
 * subclasses check before touching views from a callback.
 */
package com.quavolix.app.telephone.pages.plus

import android.view.View
import android.widget.LinearLayout
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.telephone.pages.PageTv

/**
 * Socle des rubriques qui déroulent une liste : en-tête commun, colonne de
 * contenu refaite à chaque montée en premier plan, et ouverture de la
 * lecture dans la rubrique TV.
 */
abstract class PageListe(cadre: CadreTelephone) : PageTelephone(cadre) {

    override fun getRubrique() = RegleNavigation.Rubrique.PLUS

    lateinit var contenu: LinearLayout
    /**
     * Volatile so that a true written by liberer is seen by a callback running on another thread.
     */
    @Volatile
    var liberee = false

    abstract val titre: String
    /** Ton de la rubrique, passé à l'en-tête. */
    open val couleur: Int? = null
    open val forme: Icone.Forme? = null

    abstract fun remplir()

    override fun creerVue(): View {
        contenu = kit.colonne().apply {
            setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16))
        }
        // Subclasses such as PageHistorique clear this indicator with removeAllViews when they
        // rebuild the column.
        contenu.addView(kit.indicateur())
        remplir()
        return Commun.pageDefilante(kit, Commun.enTeteRetour(kit, cadre, titre, couleur, forme), contenu)
    }

    /** Ouvre la lecture d'une chaîne dans la rubrique TV. */
    fun jouerChaine(id: String) {
        // The TV rubric is opened first so that pageDuHaut is the TV page; if it is not a PageTv,
        // the cast gives null and nothing plays.
        cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV)
        (cadre.pageDuHaut as? PageTv)?.jouerAuDepart(id)
    }

    /** Ajoute une section : titre au-dessus des lignes réunies en carte ; rien si la liste est vide. */
    fun section(titre: String, lignes: List<View>) {
        if (lignes.isEmpty()) return
        contenu.addView(Commun.section(kit, titre))
        val carte = kit.carte()
        for (l in lignes) carte.addView(l, kit.lp(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        contenu.addView(carte, kit.lp(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    override fun montree() {
        // Skips the refresh if montree comes before creerVue, while contenu is still unset.
        if (::contenu.isInitialized) remplir()
    }

    override fun liberer() {
        liberee = true
    }
}
