/*
 * Limits the TMDb stage of a wave by elapsed time and chooses the failure status once it stops.
 * continuer and depassee compare millisecond spans against a 20-second default, with the limit
 * itself counting as exceeded. statutApresArret passes the status choice to
 * ReglesFichesMedias.statutApresEchec.
 */
package com.quavolix.app.maintenance

/**
 * Décide si l'étape TMDb de la vague courante peut continuer, et quel statut poser
 * lorsqu'elle s'arrête.
 */
object RegleEtapeTmdb {

    /** Temps de travail TMDb continu autorisé. */
    const val DUREE_MAX_MS: Long = 20_000L

    /** Vrai si l'étape est en cours et que sa durée maximale n'est pas dépassée. */
    fun continuer(enCours: Boolean, debut: Long, maintenant: Long, dureeMax: Long = DUREE_MAX_MS): Boolean =
        enCours && !depassee(debut, maintenant, dureeMax)

    /** Vrai si [dureeMax] s'est écoulée depuis [debut]. */
    fun depassee(debut: Long, maintenant: Long, dureeMax: Long = DUREE_MAX_MS): Boolean =
        maintenant - debut >= dureeMax

    /**
     * Statut d'échec à poser après l'arrêt de l'étape, ou null s'il n'y a rien à poser.
     */
    fun statutApresArret(
        arretPendantRequete: Boolean,
        tempsEcoule: Boolean,
        titreTermine: Boolean,
        tmdbId: Long?,
        appelRefuse: Boolean,
    ): String? {
        // A stop during a request always yields a status. A timeout yields one only if the current
        // title was not finished, so a finished title gets null.
        return if (arretPendantRequete) {
            ReglesFichesMedias.statutApresEchec(tmdbId, appelRefuse)
        } else if (tempsEcoule && !titreTermine) {
            ReglesFichesMedias.statutApresEchec(tmdbId, appelRefuse)
        } else {
            null
        }
    }
}
