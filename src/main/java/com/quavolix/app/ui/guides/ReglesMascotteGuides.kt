/*
 * Maps each moment when a guide speaks to one fixed mascot scene, made of a pose, a gaze, the
 * ecrit and points flags and a spoken line. The mapping is pure and keeps no state, so it can be
 * called as often as needed. Only the CHOIX moment also depends on whether this is the first
 * access.
 */
package com.quavolix.app.ui.guides

import com.quavolix.app.ui.scene.PoseMascotte

/**
 * Règles pures de posture de la mascotte, pour les écrans-guides.
 */
internal object ReglesMascotteGuides {

    const val LIGNES_D_ATTENTE = 5

    /** Les moments où un guide parle. */
    enum class Moment { LECTURE, CHOIX, MERCI, LISTE_PAS_RECUE }

    /** Ce que la mascotte dit à ce moment-là. */
    enum class Parole {
        JE_LIS,
        /** La consigne du CHOIX, au premier accès. */
        CHOIX_PREMIERE,
        /** Le rappel du CHOIX sur l'écran de réglages. */
        CHOIX_REGLAGES,
        MERCI,
        LISTE_PAS_RECUE,
    }

    data class Scene(
        val pose: PoseMascotte.Pose,
        val regard: PoseMascotte.Regard,
        val ecrit: Boolean,
        val parole: Parole,
        val points: Boolean,
    )

    /**
     * Each Moment gives one constant scene, and premierAcces is read only for CHOIX: CHOIX with
     * true yields CHOIX_PREMIERE, and with false yields CHOIX_REGLAGES. The when is exhaustive, so
     * adding a Moment requires a new branch here.
     */
    fun scene(moment: Moment, premierAcces: Boolean): Scene = when (moment) {
        /**
         * LECTURE is the only moment that sets ecrit and points to true, and the only one whose
         * gaze is BLOC.
         */
        Moment.LECTURE -> Scene(
            pose = PoseMascotte.Pose.REPOS,
            regard = PoseMascotte.Regard.BLOC,
            ecrit = true,
            parole = Parole.JE_LIS,
            points = true,
        )
        Moment.CHOIX -> Scene(
            pose = PoseMascotte.Pose.CONTENT,
            regard = PoseMascotte.Regard.CARTE,
            ecrit = false,
            parole = if (premierAcces) Parole.CHOIX_PREMIERE else Parole.CHOIX_REGLAGES,
            points = false,
        )
        /**
         * MERCI has the same pose, gaze and flags as CHOIX, so only the spoken line differs.
         */
        Moment.MERCI -> Scene(
            pose = PoseMascotte.Pose.CONTENT,
            regard = PoseMascotte.Regard.CARTE,
            ecrit = false,
            parole = Parole.MERCI,
            points = false,
        )
        Moment.LISTE_PAS_RECUE -> Scene(
            pose = PoseMascotte.Pose.REPOS,
            regard = PoseMascotte.Regard.CARTE,
            ecrit = false,
            parole = Parole.LISTE_PAS_RECUE,
            points = false,
        )
    }
}
