/*
 * Maps a channel that will not play to one screen response, using whether the account is
 * connected, the refusal code and the time since the last launch, and lists the two buttons
 * offered with it. decider is the entry point, and apresCompte settles the outcome once it is
 * known whether another screen is playing. Nothing here keeps state.
 */
package com.quavolix.app.ui.marvin.tv

import com.quavolix.app.playback.TexteRefus
import com.quavolix.app.surveillance.RegleRefus

/**
 * Décide quoi dire et quoi proposer quand la chaîne ne se lit pas.
 *
 * Pur Kotlin : ce fichier ne sait pas ce qu'est une vue.
 * Même procédé que [RegleBandeTv] et [RegleGuideJour].
 */
object RegleAbonnementOccupe {

    /** Ce qu'il faut montrer. */
    enum class Reponse {
        AUTRE_ECRAN,
        CHAINE_SEULE,
        DEMANDER_COMPTE,
        ANCIENNE_CONNEXION,
        AUTRE_LECTURE_PEUT_ETRE,
        RIEN
    }

    enum class Bouton { ACCUEIL, COMMENT_FAIRE }

    /** Codes qui peuvent signaler une lecture du même compte sur un autre écran. */
    val CODES_AUTRE_ECRAN: Set<Int> = setOf(456, 458)

    /**
     * Écart depuis le dernier lancement en deçà duquel un refus est attribué
     * à une ancienne connexion.
     */
    const val FENETRE_ANCIENNE_CONNEXION_MS: Long = 2 * 60_000L

    val BOUTONS: List<Bouton> = listOf(Bouton.ACCUEIL, Bouton.COMMENT_FAIRE)

    /** Le bouton choisi au départ. */
    fun boutonDeDepart(): Bouton = Bouton.ACCUEIL

    /** [Reponse.AUTRE_ECRAN] seulement si une autre lecture est confirmée. */
    fun apresCompte(autreEcran: Boolean?): Reponse = when (autreEcran) {
        // A null answer falls to CHAINE_SEULE, like false.
        true -> Reponse.AUTRE_ECRAN
        else -> Reponse.CHAINE_SEULE
    }

    fun estRefus(code: Int?): Boolean = RegleRefus.estRefus(code)

    /**
     * Choisit la réponse d'après le code reçu et l'écart depuis le dernier lancement.
     */
    fun decider(
        connecte: Boolean,
        code: Int?,
        actif: Boolean,
        ecartDernierLancementMs: Long? = null
    ): Reponse {
        if (!actif) return Reponse.RIEN
        // A connected 401 shows nothing, and when not connected every code ends on CHAINE_SEULE.
        if (connecte && code == 401) return Reponse.RIEN
        // This check runs before the per-code checks, so a 456, 458, 403 or busy code within 0 to
        // 120000 ms of the last launch reads as an old connection; a null or negative gap skips
        // this branch.
        if (
            connecte &&
            (code in CODES_AUTRE_ECRAN || code == 403 || code in TexteRefus.CODES_OCCUPE) &&
            ecartDernierLancementMs in 0..FENETRE_ANCIENNE_CONNEXION_MS
        ) return Reponse.ANCIENNE_CONNEXION
        if (connecte && code in CODES_AUTRE_ECRAN) return Reponse.AUTRE_LECTURE_PEUT_ETRE
        if (connecte && code == 403) return Reponse.DEMANDER_COMPTE
        return Reponse.CHAINE_SEULE
    }
}
