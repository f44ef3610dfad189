/*
 * Pure decision functions compare millisecond durations against one shared one-hour threshold, and
 * map the guide flags to the guide work that should run.
 */
package com.quavolix.app.telephone

/**
 * Règles pures de fermeture et de redémarrage automatiques sur téléphone.
 */
object RegleEnergieTelephone {

    /**
     * 60 × 60,000 = 3,600,000 ms. Both rules use >=, so exactly one hour already triggers.
     */
    const val DELAI_MS: Long = 60L * 60_000L

    /** Fermer après une heure sans usage, sauf si une lecture est réservée. */
    fun fermerAuto(inactivite: Long, reservePlayback: Boolean): Boolean =
        inactivite >= DELAI_MS && !reservePlayback

    /** Recréer après une heure en arrière-plan, sauf au retour d'un autre lecteur. */
    fun redemarrerAuRetour(duree: Long, retourAutreLecteur: Boolean): Boolean =
        !retourAutreLecteur && duree >= DELAI_MS

    /** Travaux de guide à mener : le guide lui-même et les guides par pays. */
    data class TravauxGuide(val guide: Boolean, val guidesPays: Boolean)

    /**
     * When horsGuide is set, no guide work runs. Otherwise the guide always runs, and per-country
     * guides run only when playlistMorte is false.
     */
    fun travauxGuide(horsGuide: Boolean, playlistMorte: Boolean): TravauxGuide =
        if (horsGuide) TravauxGuide(false, false)
        else TravauxGuide(true, !playlistMorte)
}
