/*
 * Settings page with a backup section and a help section whose rows come from `Lignes`. Each
 * backup action builds a fresh `BackupFlow` and hooks its activity-result and permission handlers
 * onto the activity before the action starts. The error-report toggle writes straight through
 * `reglages`, and the help and about rows open other pages.
 */
package com.quavolix.app.telephone.reglages

import com.quavolix.app.backup.BackupFlow
import com.quavolix.app.i18n.Restart
import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.plus.PageAide

/** Page « Aide et sauvegarde » : sauvegarde et restauration, rapports d'erreurs, aide et à propos. */
internal class PageAideSauvegarde(cadre: CadreTelephone) : PageRubrique(cadre) {
    /**
     * A getter rather than a stored value, so `Tr.t` runs on every read and follows the current
     * language.
     */
    override val titre: String get() = Tr.t("Aide et sauvegarde")
    override val couleur = RegleTheme.Rubrique.REGLAGES
    override val forme = Icone.Forme.REGLAGES

    /** Fabrique un flux de sauvegarde lié à l'activité courante, à chaque action. */
    private fun sauvegarde(): BackupFlow {
        // A hard cast: a host activity that is not a `TelephoneActivity` throws
        // `ClassCastException` here.
        val act = cadre.activity as TelephoneActivity
        return BackupFlow(act,
            {},
            { Restart.now(act) },
        ).also { flux ->
            act.surResultat = flux::onActivityResult
            act.surPermission = { code, _, _ -> flux.onRequestPermissionsResult(code) }
        }
    }

    /**
     * Save reports its message through `cadre.message`; restore receives no message callback here.
     */
    override fun remplir() {
        section(
            Tr.t("Sauvegarde"),
            listOf(
                Lignes.lien(kit, Tr.t("Sauvegarder maintenant"), Tr.t("Dans Documents du téléphone"), null) { sauvegarde().save({ cadre.message(it) }) },
                Lignes.lien(kit, Tr.t("Restaurer une sauvegarde"), null, null) { sauvegarde().restore() }
            )
        )
        // The toggle starts from the stored preference, and each click stores the flipped value.
        section(
            Tr.t("Aide"),
            listOf(
                Lignes.interrupteur(kit, Tr.t("Rapports d’erreurs"),
                    Tr.t("Envoyés sans rien de personnel, pour corriger les problèmes."),
                    reglages.envoyerRapports()) { reglages.setEnvoyerRapports(it) },
                Lignes.lien(kit, Tr.t("Aide"), null, null) { cadre.ouvrir(PageAide(cadre)) },
                Lignes.lien(kit, Tr.t("À propos et licences"), null, null) { APropos.ouvrir(cadre) },
            )
        )
    }
}
