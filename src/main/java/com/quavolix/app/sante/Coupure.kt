/*
 * Records one cut by its half-hour slot of the day and its cause.
 */
package com.quavolix.app.sante

/**
 * Une coupure enregistrée.
 *
 * @param tranche le numéro de la tranche de 30 minutes dans la journée :
 *   `tranche * 30` minutes après minuit.
 */
data class Coupure(val tranche: Int, val cause: Cause) {

    val minuteDuJour: Int get() = tranche * 30
}
