/*
 * Applies the busy-subscription response chosen for the TV page: nothing for RIEN, the busy
 * screen otherwise.
 */
package com.quavolix.app.ui.marvin.tv

/** Applique la réponse à un refus de lecture. */
internal fun HabillageTvMarvin.repondre(reponse: RegleAbonnementOccupe.Reponse, code: Int?) {
    if (reponse == RegleAbonnementOccupe.Reponse.RIEN) occupe.cacher() else occupe.montrer(reponse, code)
}
