/*
 * Settings page for theme and accent colour. It reads the theme from a new `ReglagesTelephone` and
 * the accent from `reglages`. Both the segmented control and the colour dialog store the new
 * choice first, then call `refaire`, so the redrawn views read the updated value.
 */
package com.quavolix.app.telephone.reglages

import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.ui.common.DialogButtons

/** Page « Affichage » : choix du thème (comme le téléphone, clair ou sombre) et de la couleur d'accent. */
internal class PageApparence(cadre: CadreTelephone) : PageRubrique(cadre) {
    /**
     * Recomputed on every read, so the title follows the current language.
     */
    override val titre: String get() = Tr.t("Affichage")
    override val couleur = RegleTheme.Rubrique.APPARENCE
    override val forme = Icone.Forme.APPARENCE

    private fun choisirCouleur() {
        // The dialog labels come from this same array, so the clicked index `i` maps back to the
        // matching enum value.
        val couleurs = SettingsStore.HighlightColor.values()
        DialogButtons.builder(cadre.activity)
            .setTitle(Tr.t("Couleur d’accent"))
            .setItems(couleurs.map { it.nomCouleur() }.toTypedArray()) { _, i ->
                reglages.setHighlightColor(couleurs[i])
                refaire()
            }
            .setNegativeButton(Tr.t("Fermer"), null)
            .show()
    }

    // Réapplique l'apparence à toute l'activité si possible, sinon redessine seulement la page.
    private fun refaire() {
        (cadre.activity as? TelephoneActivity)?.refaireApparence() ?: redessiner()
    }

    /**
     * A new `ReglagesTelephone` is created on each fill, so a redraw after `setTheme` shows the
     * stored theme.
     */
    override fun remplir() {
        val telephone = ReglagesTelephone(cadre.activity)
        // List order sets the segment order, and `choix[i]` maps a clicked index back to its
        // theme, e.g. index 2 gives `SOMBRE`.
        val choix = listOf(
            Pair(RegleTheme.Choix.SYSTEME, Tr.t("Comme le téléphone")),
            Pair(RegleTheme.Choix.CLAIR, Tr.t("Clair")),
            Pair(RegleTheme.Choix.SOMBRE, Tr.t("Sombre")),
        )
        section(
            Tr.t("Thème"),
            listOf(
                Lignes.segments(kit, Tr.t("Thème"),
                    choix.map { Pair(it.second, it.first == telephone.theme()) }) { i ->
                    telephone.setTheme(choix[i].first)
                    refaire()
                }
            )
        )
        section(
            Tr.t("Couleur"),
            listOf(Lignes.lien(
                kit,
                Tr.t("Couleur d’accent"),
                null,
                reglages.highlightColor().nomCouleur(),
            ) { choisirCouleur() })
        )
    }

    companion object {
        /**
         * As an expression, this `when` must cover every enum constant, so a new colour will not
         * compile until it gets a label here.
         */
        fun SettingsStore.HighlightColor.nomCouleur(): String = when (this) {
            SettingsStore.HighlightColor.BLUE -> Tr.t("Bleu")
            SettingsStore.HighlightColor.CYAN -> Tr.t("Cyan")
            SettingsStore.HighlightColor.GREEN -> Tr.t("Vert")
            SettingsStore.HighlightColor.ORANGE -> Tr.t("Orange")
            SettingsStore.HighlightColor.RED -> Tr.t("Rouge")
            SettingsStore.HighlightColor.PURPLE -> Tr.t("Violet")
            SettingsStore.HighlightColor.PINK -> Tr.t("Rose")
            SettingsStore.HighlightColor.GOLD -> Tr.t("Or")
            SettingsStore.HighlightColor.INDIGO -> Tr.t("Indigo")
            SettingsStore.HighlightColor.TEAL -> Tr.t("Turquoise")
            SettingsStore.HighlightColor.BROWN -> Tr.t("Marron")
            SettingsStore.HighlightColor.SLATE -> Tr.t("Ardoise")
        }
    }
}
