/*
 * Maps the welcome screen's target element, the verification outcome and the elapsed time to one
 * mascot scene: pose, gaze, speech and a points flag. scene is pure and holds no state, so it can
 * be recomputed on every change. Its checks run in a fixed priority order, so verification results
 * always override the target and the greeting.
 */
package com.quavolix.app.assistant

import com.quavolix.app.ui.scene.PoseMascotte.Pose
import com.quavolix.app.ui.scene.PoseMascotte.Regard

/**
 * Règles pures de la scène de bienvenue : pose, regard et parole de la mascotte
 * selon l'élément visé et l'état de la vérification.
 */
object ReglesMascotteBienvenue {

    /** Ce que dit la mascotte. */
    enum class Parole { BONJOUR, TELEPHONE, CODES, AJOUTER, VERIFIE, SOUCI }

    /** Élément de l'écran visé. */
    enum class Cible { RIEN, TELEPHONE, FICHIER, SAUVEGARDE, LANGUES, ONGLETS, CHAMP, AJOUTER }

    /** Scène complète de la mascotte. */
    data class Scene(
        val pose: Pose,
        val regard: Regard,
        val parole: Parole,
        val points: Boolean,
    )

    /** Durée pendant laquelle la mascotte dit bonjour sur le champ ou sans cible. */
    const val BONJOUR_MS = 3500L

    /** Résolution linéaire des priorités : le premier signal vrai gagne. */
    fun scene(
        cible: Cible,
        verifie: Boolean,
        souci: Boolean,
        dureeMs: Long,
    ): Scene = when {
        // Verified wins even when souci is also true, and it is the only branch that sets points.
        verifie -> Scene(Pose.CONTENT, Regard.CARTE, Parole.VERIFIE, points = true)
        // A problem shows only when the screen is not verified, whatever the target or elapsed
        // time.
        souci -> Scene(Pose.REPOS, Regard.CARTE, Parole.SOUCI, points = false)
        // The greeting applies only to CHAMP or RIEN before 3500 ms: CHAMP at 2000 ms says
        // BONJOUR, while CHAMP at 4000 ms falls through to the CODES branch below.
        dureeMs < BONJOUR_MS && (cible == Cible.CHAMP || cible == Cible.RIEN) ->
            Scene(Pose.REPOS, Regard.DROIT, Parole.BONJOUR, points = false)
        cible == Cible.TELEPHONE -> Scene(Pose.INDIQUE, Regard.GAUCHE_BAS, Parole.TELEPHONE, points = false)
        // ONGLETS gets CODES at any time, but CHAMP only once the greeting window is over.
        cible == Cible.CHAMP || cible == Cible.ONGLETS -> Scene(Pose.REPOS, Regard.CARTE, Parole.CODES, points = false)
        cible == Cible.AJOUTER -> Scene(Pose.CONTENT, Regard.CARTE, Parole.AJOUTER, points = false)
        else -> Scene(Pose.REPOS, Regard.DROIT, Parole.BONJOUR, points = false)
    }
}
