/*
 * Reconciles saved EPG choices against the current channel list after a source renames channels.
 * reconcilier groups channels by variant key, then handles each choice in one of three ways: it
 * keeps its variant and gains the stream ids found under it, it moves to the variant of a channel
 * it is already linked to by stream id, or it stays unchanged and is listed as not found. A set of
 * occupied variants, updated as choices move, stops two choices from landing on one variant, so
 * the outcome depends on the order of the choices.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.EpgSourceSettings

/**
 * Quand une source renomme une chaîne, les sélections existantes
 * (`EpgSourceSettings.Choix`) gardent l'ancienne variante.
 *
 * Cette fonction est *pure* (aucune dépendance à Android ou à la base) : on
 * lui passe les choix actuels et la liste des canaux, elle réconcilie chaque
 * choix contre la variante courante et renvoie le jeu de choix mis à jour
 * plus une trace pour l'affichage / le log.
 */
object ChoixApresRenommage {

    data class Canal(val idFlux: String, val nom: String)

    data class Renommee(
        val ancienNom: String,
        val nouveauNom: String,
        val idFlux: String = "",
    )

    data class Resultat(
        val choix: List<EpgSourceSettings.Choix>,
        /** Choix renommés : ancien nom → nouveau nom observé. */
        val renommees: List<Renommee>,
        /** Choix qu'aucun canal ne représente plus, laissés tels quels. */
        val introuvables: List<EpgSourceSettings.Choix>,
        val change: Boolean,
    )

    /**
     * @param choixAnciens les choix sauvegardés de la source EPG à réconcilier.
     * @param paysages les canaux courants.
     */
    fun reconcilier(
        choixAnciens: List<EpgSourceSettings.Choix>,
        paysages: List<Canal>,
        variante: (String) -> String = ChannelVariants::key,
        scenario1Actif: Boolean = true,
    ): Resultat {
        /**
         * With no choices, or with the scenario switched off, the input comes back unchanged and
         * change is false.
         */
        if (choixAnciens.isEmpty() || !scenario1Actif) return Resultat(choixAnciens, emptyList(), emptyList(), false)

        // Canaux indexés par variante.
        val parVariante: Map<String, List<Canal>> = paysages.groupBy { variante(it.nom) }
        /**
         * Every saved variant is in this set before the loop starts, so a rename cannot take a
         * variant held by a choice further down the list.
         */
        val variantesOccupees: MutableSet<String> = choixAnciens.map { it.variante }.toMutableSet()
        val renommees = mutableListOf<Renommee>()
        val introuvables = mutableListOf<EpgSourceSettings.Choix>()

        /**
         * Each choice is mapped independently, except that renames earlier in the list update
         * variantesOccupees for the choices after it.
         */
        val resultat: List<EpgSourceSettings.Choix> = choixAnciens.map { choix ->
            // La variante porte toujours : les idsFlux suivent les canaux.
            val surPaysage = parVariante[choix.variante].orEmpty()
            // A choice on "fr|TF1" keeps that variant when some channel's name still maps to it,
            // and a blank chaine is filled from the first such channel.
            if (surPaysage.isNotEmpty()) {
                return@map choix.copy(
                    idsFlux = choix.idsFlux + surPaysage.map { it.idFlux },
                    chaine = choix.chaine.ifBlank { surPaysage.first().nom },
                )
            }
            // Only the first linked channel decides the new variant, even if other linked channels
            // map elsewhere.
            val rattaches = paysages.filter { it.idFlux in choix.idsFlux }
            val nouvelleVariante = rattaches.firstOrNull()?.let { variante(it.nom) } ?: ""

            // A choice whose channels all went away, whose name maps to a blank key, or whose new
            // key belongs to another choice is left as it was.
            if (rattaches.isEmpty() || nouvelleVariante.isBlank() ||
                (nouvelleVariante != choix.variante && nouvelleVariante in variantesOccupees)
            ) {
                // Aucun canal rattaché aux idsFlux du choix, ou la nouvelle variante est déjà
                // prise par un autre choix : on conserve la sélection telle quelle et on la signale.
                return@map choix.also {
                    introuvables.add(choix)
                }
            }

            // Les idsFlux du choix pointent vers une nouvelle variante : la source a renommé
            // une chaîne rattachée.
            variantesOccupees.remove(choix.variante)
            // The old variant is released, so a later choice can move onto it.
            variantesOccupees.add(nouvelleVariante)
            // With a blank chaine, the old name is what follows the first '|' in the variant, so
            // "fr|TF1" gives "TF1", and a variant without '|' is used whole.
            renommees.add(
                Renommee(
                    ancienNom = choix.chaine.ifBlank { choix.variante.substringAfter('|', choix.variante) },
                    nouveauNom = rattaches.first().nom.trim(),
                    idFlux = rattaches.first().idFlux,
                ),
            )
            choix.copy(
                variante = nouvelleVariante,
                idsFlux = choix.idsFlux + rattaches.map { it.idFlux },
                chaine = rattaches.first().nom.trim(),
            )
        }
        /**
         * change relies on data-class equality, so it is also true when a choice only gained
         * stream ids or a filled-in chaine.
         */
        return Resultat(resultat, renommees, introuvables, resultat != choixAnciens)
    }
}
