/*
 * Names a provider subscription by its server address and user name, so that a pause or a closed
 * stream noted under one subscription is not applied to another. cle gives null when either part
 * is missing; memeAbonnement compares two names, null meaning no subscription.
 */
package com.quavolix.app.provider

/** Règle « même abonnement » : un serveur et un identifiant. */
object RegleAbonnementFournisseur {

    /** Clé d'abonnement : adresse sans « / » final, en minuscules, et identifiant ; null sinon. */
    fun cle(serveur: String?, identifiant: String?): String? {
        val adresse = serveur?.trim()?.trimEnd('/')?.lowercase()
        val nom = identifiant?.trim()
        if (adresse.isNullOrEmpty() || nom.isNullOrEmpty()) return null
        return "$adresse|$nom"
    }

    /** Vrai si les deux clés désignent le même abonnement (deux absences comprises). */
    fun memeAbonnement(a: String?, b: String?): Boolean = a == b
}
