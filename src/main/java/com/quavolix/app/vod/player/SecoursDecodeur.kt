/*
 * Pure checks deciding whether a decoding failure should switch to the fallback. applicable needs
 * utiliserVlc and no HDR, 4K or luDepuisUnPres flag, then requires the error code to be
 * ERREUR_DECODAGE with a message containing "video" in any case. estQuatreKHevc is separate: an
 * HEVC/H265 mime with width at least 3800 or height at least 2000, for example 3840x2160.
 */
package com.quavolix.app.vod.player

/**
 * Décide quand recourir au secours de décodage après un échec du décodeur
 * vidéo.
 */
object SecoursDecodeur {
    /**
     * Only this exact error code counts; any other code makes echecDecodeurVideo false whatever
     * the message.
     */
    const val ERREUR_DECODAGE = 4003

    /**
     * Erreur de décodage dont le message mentionne la vidéo.
     */
    fun echecDecodeurVideo(codeErreur: Int, message: String?): Boolean =
        codeErreur == ERREUR_DECODAGE &&
            message != null && message.contains("Video", ignoreCase = true)

    /**
     * Flux HEVC (« hevc » ou « h265 ») de très grande taille.
     */
    fun estQuatreKHevc(mime: String?, largeur: Int, hauteur: Int): Boolean =
        (mime != null && (mime.contains("hevc", true) || mime.contains("h265", true))) &&
            (largeur >= 3800 || hauteur >= 2000)

    /**
     * Vrai si le secours est permis (`utiliserVlc`, aucun des autres drapeaux
     * levé) et que l'erreur est un échec du décodeur vidéo.
     */
    fun applicable(
        codeErreur: Int,
        message: String?,
        hdrActif: Boolean,
        deja4k: Boolean,
        utiliserVlc: Boolean,
        luDepuisUnPres: Boolean = false,
    ): Boolean =
        utiliserVlc && !hdrActif && !deja4k && !luDepuisUnPres &&
            echecDecodeurVideo(codeErreur, message)
}
