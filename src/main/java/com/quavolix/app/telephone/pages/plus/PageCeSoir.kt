/*
 * Shows tonight's programme, computed by TonightGuide from the catalog, the profile and the TV
 * genres the user selected. The column first shows a loading indicator. A block passed to
 * cadre.enFond computes the guide, and a block passed to cadre.surEcran then rebuilds the column
 * with one clickable row per entry. Tapping a row switches to the TV section and asks the TV page
 * to start that channel. The liberee flag set by liberer stops a late result from filling a page
 * that has already been closed.
 */
package com.quavolix.app.telephone.pages.plus

import android.view.View
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.telephone.pages.PageTv
import com.quavolix.app.tonight.TonightGuide
import com.quavolix.app.tonight.TvGenres

/**
 * Ce soir : le programme du soir, calculé selon les genres choisis. Un appui
 * ouvre la chaîne dans l'onglet TV.
 */
class PageCeSoir(telephone: CadreTelephone) : PageTelephone(telephone) {

    override fun getRubrique() = RegleNavigation.Rubrique.PLUS
    /**
     * Volatile because liberer writes it and the surEcran block reads it, possibly from another
     * thread.
     */
    @Volatile private var liberee = false

    override fun creerVue(): View {
        val contenu = kit.colonne().apply {
            setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16))
        }
        // The indicator is the only child until the result arrives. If cadre.donnees is null,
        // nothing is computed and it stays.
        contenu.addView(kit.indicateur(0f))
        val donnees = cadre.donnees
        if (donnees != null) {
            cadre.enFond {
                // Any exception from the computation is logged and turned into a null guide
                // instead of crashing the page.
                val guide = runCatching {
                    TonightGuide(cadre.activity, donnees.catalog).compute(
                        donnees.profile, TvGenres.Choice(cadre.activity).selected())
                }.onFailure { Erreurs.noter("telephone", "lire Ce soir", it) }.getOrNull()
                cadre.surEcran {
                    if (liberee) return@surEcran
                    // Clears the indicator. The same column is then reused for either the message
                    // or the rows.
                    contenu.removeAllViews()
                    // A null guide, after a failure, and a guide with no entries both lead to the
                    // same "arrives with the guide" message.
                    val entrees = guide?.entries.orEmpty()
                    if (entrees.isEmpty()) {
                        contenu.addView(Commun.vide(kit, Tr.t("Le programme de ce soir arrive avec le guide.")))
                        return@surEcran
                    }
                    for (entree in entrees) {
                        val ligne = kit.rangee().apply {
                            background = kit.fond(kit.p.surface, 16f)
                            setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(10))
                            isClickable = true
                        }
                        // Start time in the fixed 52dp accent column, so the times line up from
                        // row to row.
                        ligne.addView(kit.texte(Commun.heure(entree.startMs),
                            14f, 900, kit.p.accent), kit.lp(kit.dp(52), -2, 0f))
                        ligne.addView(Commun.logo(kit, cadre, entree.channelName, entree.logoUrl,
                            36f, 0f))
                        val textes = kit.colonne()
                        textes.addView(kit.texte(entree.title, 14f, 800, max = 2))
                        textes.addView(kit.texte(entree.channelName, 12f, 600, kit.p.discret))
                        // A blank description adds no line at all, so rows without one are
                        // shorter.
                        if (!entree.description.isBlank()) {
                            textes.addView(kit.texte(entree.description, 12f, 600,
                                kit.p.discret, max = 2))
                        }
                        ligne.addView(textes, kit.lpMarges(0, -2, 10, 0, 0, 0, 1f))
                        // The order matters: ouvrirRubrique must put the TV page on top before
                        // pageDuHaut is read. If the top page is not a PageTv, the safe cast gives
                        // null and nothing plays.
                        ligne.setOnClickListener {
                            cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV)
                            val pageTV = cadre.pageDuHaut as? PageTv
                            pageTV?.jouerAuDepart(entree.channelId)
                        }
                        contenu.addView(ligne, kit.lpMarges(-1, -2, 0, 0, 0, 6, 0f))
                    }
                }
            }
        }
        // Unlike the other pages, the header also carries the CE_SOIR colour and icon.
        return Commun.pageDefilante(kit, Commun.enTeteRetour(kit, cadre, Tr.t("Ce soir"),
            RegleTheme.Rubrique.CE_SOIR, Icone.Forme.CE_SOIR), contenu)
    }

    override fun liberer() {
        liberee = true
    }
}
