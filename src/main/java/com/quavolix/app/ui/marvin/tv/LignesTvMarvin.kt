/*
 * Both functions read row i of HabillageTvMarvin, where a groupes entry with more than one element
 * marks a row bundling several versions; nomLigne picks the row's label and versionEnCours adds
 * the playing version's label.
 */
package com.quavolix.app.ui.marvin.tv

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.tv.ChannelNameCleaner
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.tv.VersionsTv

/** Le nom qu’on lit sur la ligne. Si la ligne regroupe plusieurs versions,
 *  le nom nettoyé passe par le repli de `NomChaine` ; sinon le nom affiché
 *  de la chaîne. */
fun nomLigne(marvin: HabillageTvMarvin, i: Int): String {
    val chaine: CatalogItem = marvin.chaines.getOrNull(i) ?: return ""
    // A missing group counts as size 1, so that row keeps the plain displayed name.
    if ((marvin.groupes.getOrNull(i)?.size ?: 1) > 1) {
        return NomChaine.avecRepli(chaine) { nomBrut ->
            ChannelNameCleaner.clean(ChannelVariants.displayName(nomBrut))
        }
    }
    return NomChaine.affiche(chaine)
}

/** « · HD »… — le libellé de la version en cours de lecture ; vide si la
 *  ligne n’a qu’une version ou si aucun libellé n’est trouvé. */
fun versionEnCours(marvin: HabillageTvMarvin, i: Int): String {
    marvin.groupes.getOrNull(i)?.takeIf { it.size > 1 } ?: return ""

    // The suffix comes from the channel actually playing, not from row i; any null step yields "".
    return marvin.page.channels.getOrNull(marvin.page.playingChannelIndex)?.name

        ?.let(VersionsTv.INSTANCE::libelle)

        ?.let { " · $it" }

        .orEmpty()

}
