/*
 * Maps an HTTP refusal code from the provider to a translated sentence via Tr, taking into account
 * how long ago our own previous playback closed. texte is the main entry: within the two-minute
 * window it prefers the "previous connection not yet released" wording, and it returns null for
 * codes it does not handle. attente builds the retry-wait line for the busy and other-connection
 * codes.
 */
package com.quavolix.app.playback

import com.quavolix.app.i18n.Tr

/**
 * Phrases montrées quand le fournisseur refuse une lecture, selon le code HTTP
 * et le temps écoulé depuis la fermeture de notre lecture précédente.
 */
object TexteRefus {

    /**
     * Lecture only changes the wording in connexionDAvant; REPLAY and FILM map to the same
     * sentence.
     */
    enum class Lecture { TV, REPLAY, FILM }

    /** Durée après la fermeture de notre lecture pendant laquelle un refus lui est attribué. */
    const val FENETRE_NOTRE_FERMETURE_MS = 120_000L

    /** Le fournisseur dit ne pas pouvoir accepter une lecture supplémentaire. */
    val CODES_OCCUPE = setOf(503, 509)

    /** Codes traités comme « une autre connexion occupe l’abonnement ». */
    val CODES_AUTRE_CONNEXION = setOf(456, 458)

    /** La connexion précédente n’est peut-être pas encore libérée ; la phrase dépend du type de lecture. */
    fun connexionDAvant(lecture: Lecture = Lecture.TV): String = when (lecture) {
        Lecture.TV -> Tr.t("Le fournisseur n’a peut-être pas encore libéré la connexion d’avant. Choisissez la chaîne à nouveau dans une minute.")
        Lecture.REPLAY -> Tr.t("Le fournisseur n’a peut-être pas encore libéré la connexion d’avant. Réessayez dans une minute.")
        Lecture.FILM -> Tr.t("Le fournisseur n’a peut-être pas encore libéré la connexion d’avant. Réessayez dans une minute.")
    }

    /**
     * Message d’attente avant un nouvel essai, pour les codes d’occupation ou
     * d’autre connexion ; null pour les autres codes.
     */
    fun attente(code: Int?, attenteSec: Int): String? = when {
        // Example: attente(509, 30) gives the wait sentence with 30 s, while attente(429, 30) and
        // attente(null, 30) give null.
        code != null && (code in CODES_OCCUPE || code in CODES_AUTRE_CONNEXION) ->
            Tr.f("La connexion d’avant n’est peut-être pas encore libérée : nouvel essai dans %1\$d s.", attenteSec)
        else -> null
    }

    /** Une autre lecture occupe peut-être l’abonnement. */
    fun autreLecture(): String =
        Tr.t("Le fournisseur refuse : une autre lecture est peut-être ouverte avec cet abonnement. Fermez-la puis réessayez.")

    /** Courte période après la fermeture de notre lecture où un refus lui est probablement lié. */
    fun dansLaFenetre(tempsDepuisNotreFermetureMs: Long?): Boolean =
        tempsDepuisNotreFermetureMs != null && tempsDepuisNotreFermetureMs in 0..FENETRE_NOTRE_FERMETURE_MS

    /** Le fournisseur demande d’attendre avant une nouvelle lecture. */
    fun pauseDemandee(): String =
        Tr.t("Le fournisseur demande d’attendre avant une nouvelle lecture. Réessayez dans un moment.")

    /**
     * La phrase que voit l’utilisateur, ou null quand l’erreur n’appelle pas de message précis.
     *
     * - 403 dans la fenêtre après notre fermeture : la connexion d’avant n’est peut-être pas libérée.
     * - 401/403 sinon : accès refusé.
     * - 429 : trop de demandes.
     * - 503/509/456/458 : connexion d’avant dans la fenêtre, sinon occupé ou autre lecture.
     */
    fun texte(code: Int?, depuisNotreFermetureMs: Long?, lecture: Lecture = Lecture.TV): String? {
        // Without a code there is no specific sentence to give.
        if (code == null) return null
        // Among the access codes only 403 is checked against the window; 401 always gets the
        // access-refused sentence, and a null or negative elapsed time counts as outside the
        // window.
        if (code == 403 && dansLaFenetre(depuisNotreFermetureMs)) {
            return connexionDAvant(lecture)
        }
        return when (code) {
            401, 403 -> Tr.t("Le fournisseur refuse l’accès. Vérifiez votre abonnement.")
            429 -> Tr.t("Le fournisseur reçoit trop de demandes. Patientez un moment puis réessayez.")
            in CODES_OCCUPE, in CODES_AUTRE_CONNEXION ->
                if (dansLaFenetre(depuisNotreFermetureMs)) {
                    // Example: 456 at 90000 ms since our close gives connexionDAvant, while 456 at
                    // 200000 ms gives autreLecture.
                    connexionDAvant(lecture)
                } else {
                    // Outside the window 503 and 509 get the busy sentence, and 456 and 458 get
                    // autreLecture.
                    if (code in CODES_OCCUPE) Tr.t("Le fournisseur est occupé. Réessayez dans un instant.")
                    else autreLecture()
                }
            else -> null
        }
    }
}
