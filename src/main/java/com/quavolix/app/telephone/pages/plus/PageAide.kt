/*
 * Shows a fixed help screen with one row per feature. Each row has the section's logo in a round
 * chip of that section's colour, followed by a translated explanation. The rows come from a list
 * of triples built inside creerVue and are stacked in a scrolling column under a header with a
 * back button. No data is loaded, so the whole screen is built synchronously.
 */
package com.quavolix.app.telephone.pages.plus

import android.view.Gravity
import android.view.View
import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun

/**
 * Aide : ce que chaque bouton fait. Chaque ligne reprend la couleur et le logo
 * de la rubrique concernée.
 */
class PageAide(telephone: CadreTelephone) : PageTelephone(telephone) {

    /**
     * Help belongs to the PLUS section, whatever page opened it.
     */
    override fun getRubrique() = RegleNavigation.Rubrique.PLUS

    override fun creerVue(): View {
        val contenu = kit.colonne().apply {
            setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16))
        }
        // Short alias for the theme's per-section colours used in the triples below.
        val couleurs = RegleTheme.Rubrique
        // Each triple is destructured as (icon shape, chip colour, text). The list order is the
        // order the rows appear on screen, and adding a feature means adding one triple.
        for ((forme, couleur, texte) in listOf(
            Triple(Icone.Forme.TV, couleurs.TV,
                Tr.t("Touchez une chaîne pour la voir dans l’aperçu. Touchez l’aperçu pour le plein écran, tournez le téléphone si besoin.")),
            Triple(Icone.Forme.REPLAY, couleurs.REPLAY,
                Tr.t("« − 1 min » dans le plein écran : chaque appui recule d’une minute, puis le replay démarre.")),
            Triple(Icone.Forme.FAVORIS, couleurs.FAVORIS,
                Tr.t("Gardez le doigt sur une chaîne pour l’ajouter aux favoris. Dans une fiche, touchez le cœur.")),
            Triple(Icone.Forme.LISTE, couleurs.CATALOGUE,
                Tr.t("Le bouton « Catégorie » ouvre la liste : tapez quelques lettres pour la trouver.")),
            Triple(Icone.Forme.FILMS, couleurs.FILMS,
                Tr.t("Un film commencé reprend où vous l’aviez laissé. « Depuis le début » le relance.")),
            Triple(Icone.Forme.ABONNEMENT, couleurs.ABONNEMENTS,
                Tr.t("Sans Wi-Fi, l’appli vous prévient avant de regarder avec votre forfait.")),
            Triple(Icone.Forme.RETOUR, couleurs.REGLAGES,
                Tr.t("La touche Retour revient à la page d’avant, puis à l’accueil.")),
        )) {
            val ligne = kit.rangee().apply {
                // Each row sits on a surface background with 18f rounded corners, so it stands
                // apart from the page.
                background = kit.fond(kit.p.surface, 18f)
                setPadding(kit.dp(14), kit.dp(12), kit.dp(14), kit.dp(12))
            }
            // Le logo dans sa puce colorée.
            ligne.addView(android.widget.FrameLayout(kit.context).apply {
                // The chip takes the section colour. The icon colour -1 is Android's packed int
                // for opaque white.
                background = kit.rond(couleur)
                addView(kit.icone(forme, -1, 22f), android.widget.FrameLayout.LayoutParams(
                    kit.dp(22), kit.dp(22), Gravity.CENTER))
            }, kit.lp(kit.dp(44), kit.dp(44), 0f))
            // The text is given 0 width with weight 1f, so it takes all the space the 44dp chip
            // leaves free.
            ligne.addView(kit.texte(texte, 14f, 700, max = 5), kit.lpMarges(
                0, -2, 12, 0, 0, 0, 1f))
            contenu.addView(ligne, kit.lpMarges(-1, -2, 0, 0, 0, 10, 0f))
        }
        // The header title goes through Tr.t like the row texts, so it follows the same
        // translation.
        return Commun.pageDefilante(kit, Commun.enTeteRetour(kit, cadre, Tr.t("Aide")), contenu)
    }
}
