/*
 * Pure decision logic for choosing between tunnel mode and normal mode. choisir checks the facts
 * in a fixed order, and the first one that blocks the tunnel gives normal mode with its reason; if
 * none blocks, the result is tunnel. causeReelle relies on the suffix that signatureSon writes:
 * with "x|2|ampli", PAS_D_IMAGE or POSITION_FIGEE becomes REFUS_DU_SON, while "x|2|tv" keeps the
 * cause unchanged. ligne turns a Mode into display text through the Textes callbacks.
 */
package com.quavolix.app.vod.player

/**
 * La règle du tunnel, en pur et sans Android : à partir des faits connus sur
 * la lecture, choisit entre le mode tunnel et le mode normal, avec la raison.
 */
object RegleTunnel {

    /**
     * Normal mode with a null raison, which ligne shows through t.normal() instead of a reason.
     */
    val NORMAL_SANS_RAISON = Mode(false)

    /**
     * Les faits pris en compte pour le choix du mode.
     *
     * [decodeurAnnonceTunnel] et [sonLisibleTunnel] : null tant que la réponse
     * n'est pas connue ; seul un false explicite écarte le tunnel.
     */
    data class Faits(
        val reglageAuto: Boolean,
        val decodeurAnnonceTunnel: Boolean? = null,
        val sonLisibleTunnel: Boolean? = null,
        val decodageLogiciel: Boolean = false,
        val marqueEnEchec: Boolean = false,
        val retourNormalCeTitre: Boolean = false,
        val sonRefuseParLaTv: Boolean = false,
    )

    /** Le son est lisible en tunnel si l'une des deux sources le dit. */
    fun sonLisible(premier: Boolean, second: Boolean): Boolean = premier || second

    /**
     * raison stays null whenever choisir returns tunnel.
     */
    data class Mode(val tunnel: Boolean, val raison: Raison? = null)

    /**
     * The constants follow the order in which choisir tests them.
     */
    enum class Raison { REGLAGE, RETOUR_NORMAL, ECHEC_PRECEDENT, LOGICIEL, DECODEUR, SON, SON_REFUSE }

    /**
     * First match wins, so the reported reason is the earliest blocking fact: reglageAuto false
     * together with decodageLogiciel true gives REGLAGE, not LOGICIEL.
     */
    fun choisir(faits: Faits): Mode = when {
        !faits.reglageAuto -> Mode(false, Raison.REGLAGE)
        faits.retourNormalCeTitre -> Mode(false, Raison.RETOUR_NORMAL)
        faits.marqueEnEchec -> Mode(false, Raison.ECHEC_PRECEDENT)
        faits.decodageLogiciel -> Mode(false, Raison.LOGICIEL)
        // "== false" lets null (answer not yet known) pass, so an unanswered decoder question does
        // not block the tunnel.
        faits.decodeurAnnonceTunnel == false -> Mode(false, Raison.DECODEUR)
        faits.sonLisibleTunnel == false -> Mode(false, Raison.SON)
        // Tested after every other fact, so SON_REFUSE only shows when nothing earlier already
        // blocks.
        faits.sonRefuseParLaTv -> Mode(false, Raison.SON_REFUSE)
        else -> Mode(true)
    }

    /**
     * Avec un son passant par l'ampli, une image absente ou une position figée
     * est attribuée au refus du son.
     */
    fun causeReelle(cause: SurveillanceTunnel.Cause, signature: String?): SurveillanceTunnel.Cause =
        if (signature != null && signature.endsWith("|ampli") &&
            (cause == SurveillanceTunnel.Cause.PAS_D_IMAGE || cause == SurveillanceTunnel.Cause.POSITION_FIGEE)
        ) SurveillanceTunnel.Cause.REFUS_DU_SON else cause

    /** Codes d'erreur du décodeur : 4001 à 4004 et 5001 à 5002. */
    fun estErreurDeDecodeur(code: Int): Boolean = code in 4001..4004 || code in 5001..5002

    /** Erreur attribuée au son : code 5001 ou 5002, ou type MIME audio. */
    fun estErreurDuSon(code: Int, typeAudio: String?): Boolean =
        code in 5001..5002 || typeAudio?.startsWith("audio/") == true

    /** Signature du son sous la forme "marque|canal|ampli" ou "marque|canal|tv". */
    fun signatureSon(marque: String?, canal: Int, ampli: Boolean): String =
        "${marque ?: "?"}|$canal|${if (ampli) "ampli" else "tv"}"

    /** Le mode écrit à l'écran. */
    fun ligne(mode: Mode, t: Textes): String = t.ligne(when {
        // tunnel takes precedence: a Mode(true, raison) still displays as tunnel.
        mode.tunnel -> t.tunnel()
        mode.raison == null -> t.normal()
        else -> t.normalAvecRaison(t.raison(mode.raison))
    })

    /** Un mot pour le journal. */
    fun motJournal(mode: Mode): String = if (mode.tunnel) "tunnel" else "normal"

    /** Les mots de la ligne, fournis par la couche Android. */
    interface Textes {
        /**
         * Receives the fragment already chosen by tunnel, normal or normalAvecRaison and builds
         * the full line around it.
         */
        fun ligne(mode: String): String
        fun tunnel(): String
        fun normal(): String
        fun normalAvecRaison(raison: String): String
        fun raison(raison: Raison): String
    }
}
