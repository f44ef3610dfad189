/*
 * One card per saved subscription in « Mes abonnements »: its name, its kind, address and expiry,
 * and, in the detail panel, the choices to use it, to change its address or identifiers, or to
 * delete it (the host asks before deleting).
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.i18n.Tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** La carte d'un abonnement : l'utiliser, le modifier ou le supprimer. */
fun carteAbonnement(page: SettingsPage, p: SettingsPage.ProviderOption) {
    val expire = p.expiresAtEpochSeconds?.takeIf { it > 0L }?.let {
        Tr.f("expire le %1\$s", SimpleDateFormat(Tr.t("dd/MM/yyyy"), Locale.getDefault()).format(Date(it * 1000L)))
    }
    val info = listOfNotNull(p.typeLabel, p.adresse.ifEmpty { null }, expire).joinToString(" · ")
    page.actionsRow(p.name, info, if (p.active) Tr.t("actif") else Tr.t("inactif")) {
        listOfNotNull(
            if (p.active) null else PanneauDetail.Choix(Tr.t("Utiliser cet abonnement")) { page.onActivateProvider(p.id) },
            PanneauDetail.Choix(Tr.t("Modifier l’adresse ou les identifiants")) { AdresseFournisseurKt.changerAdresseDialog(page, p) },
            PanneauDetail.Choix(Tr.t("Supprimer l’abonnement")) { page.onDeleteProvider(p.id) },
        )
    }
}
