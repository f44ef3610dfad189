/*
 * The connection state shown on the home screens, from the most serious down: no internet, the
 * subscription busy elsewhere, recent outages, or all well.
 */
package com.quavolix.app.ui.marvin

/**
 * État de la connexion montré à l'accueil.
 */
object RegleEtat {

    enum class Etat { PAS_INTERNET, ABONNEMENT_OCCUPE, COUPURES, TOUT_VA }

    fun etat(internet: Boolean, abonnementOccupe: Boolean, coupures: Boolean): Etat = when {
        !internet -> Etat.PAS_INTERNET
        abonnementOccupe -> Etat.ABONNEMENT_OCCUPE
        coupures -> Etat.COUPURES
        else -> Etat.TOUT_VA
    }
}
