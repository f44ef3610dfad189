/*
 * Reconciles a provider's saved guide choices with its current channel list after renames, then
 * reports the outcome. The reconciled choices replace the saved ones only when something changed;
 * renamed channels are filtered by blocked categories before any note or bar message, and each
 * not-found choice is reported once through a flag kept in statePrefs.
 */
package com.quavolix.app.epgcore.internal

import android.os.SystemClock
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epgcore.ChainesProtegees
import com.quavolix.app.i18n.Tr

/**
 * Garde les choix de guide quand le fournisseur renomme ses chaînes, et le dit : une note par
 * chaîne renommée hors catégories bloquées, un message dans la barre, et une note, une seule fois,
 * par choix dont la chaîne est introuvable.
 */
internal fun reconcilierChoix(
    importer: EpgImporter,
    marque: String,
    chaines: List<CatalogItem>,
    emettre: Boolean = true,
) {
    val liens = importer.sourceSettings ?: return
    val avant = liens.choix(marque)
    if (avant.isEmpty()) return
    val passage = ChoixApresRenommage.reconcilier(
        avant,
        chaines.map { ChoixApresRenommage.Canal(it.externalId, it.name) },
        scenario1Actif = emettre,
    )
    if (passage.change) liens.remplacerChoix(marque, passage.choix)
    val protegees = ChainesProtegees.INSTANCE.bloquees(importer.epgStore.appContext, marque)
    val categorieDe = chaines.associate { it.externalId to it.categoryExternalId }
    // A renamed channel whose id is absent from the list passes a null category to garder.
    val renommees = passage.renommees.filter { ChainesProtegees.INSTANCE.garder(categorieDe[it.idFlux], protegees) }
    for (renommee in renommees) {
        importer.note("« ${renommee.ancienNom} » s'appelle maintenant « ${renommee.nouveauNom} » : guide choisi gardé")
    }
    val premiere = renommees.firstOrNull()
    if (premiere != null) {
        // Un seul message pour la barre : le premier renommage, suivi du nombre des autres.
        val message = Tr.f(
            "%1\$s s’appelle maintenant %2\$s : guide choisi gardé",
            premiere.ancienNom,
            premiere.nouveauNom,
        ) + (if (renommees.size > 1) " +${renommees.size - 1}" else "")
        importer.messageBarre = MessageBarre(
            (importer.messageBarre?.no ?: 0) + 1,
            message,
            SystemClock.elapsedRealtime(),
        )
    }

    // Chaque choix introuvable n'est noté qu'une fois par fournisseur.
    val preferences = importer.epgStore.statePrefs
    for (choix in passage.introuvables) {
        // The flag is per provider and variant and is set before the note, so later runs stay
        // silent for that variant.
        val cle = "choix_introuvable|$marque|${choix.variante}"
        if (!preferences.getBoolean(cle, false)) {
            preferences.edit().putBoolean(cle, true).apply()
            val libelle = choix.chaine.ifBlank { choix.variante }
            importer.note("Guide choisi gardé : le fournisseur a changé la chaîne « $libelle »")
        }
    }
}
