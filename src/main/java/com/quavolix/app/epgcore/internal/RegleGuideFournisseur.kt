/*
 * Classifies provider guide probes and judges whether a copy can resume or should be dropped, all
 * as pure functions with no shared state. A caller picks channels with aSonder, reads each
 * response body with lire, keeps probing while sonderEncore holds, then folds the collected Sonde
 * values into an Issue with issue. The other checks judge a copy in progress: continueA matches a
 * resumed response's first byte against the length already held, and inutilisable drops a copy
 * that has yielded no useful channel.
 */
package com.quavolix.app.epgcore.internal

/**
 * Règles pures qui décident, à partir des sondes lues, si le guide XMLTV d'un fournisseur
 * est utilisable, et comment la copie peut être reprise.
 */
object RegleGuideFournisseur {

    /** Ce qu'une sonde a lu dans la réponse du fournisseur. */
    enum class Sonde { AVEC_EMISSIONS, VIDE, ECHEC }

    /** Ce que les sondes concluent sur le guide du fournisseur. */
    enum class Issue { AVEC_GUIDE, SANS_GUIDE, NE_REPOND_PAS }

    /** Nombre maximal de canaux sondés par fournisseur. */
    const val SONDES = 3

    const val SONDE_MAX_MS = 5_000L

    const val COPIE_MAX_MS = 60_000L

    /** Sans canal utile, la copie est inutilisable passé cette durée ou ce volume. */
    const val INUTILISABLE_APRES_MS = 30_000L
    const val INUTILISABLE_APRES_OCTETS = 20_971_520L

    const val CONTROLE_REPRISE_MS = 15_000L

    /** La reprise n'est permise que si elle est autorisée, ni déjà en cours ni bloquée. */
    fun repriseAutorisee(enCours: Boolean, autorisee: Boolean, bloquee: Boolean = false): Boolean =
        autorisee && !enCours && !bloquee
    /**
     * Les canaux à sonder, sans doublons : tous s'il y en a au plus [SONDES], sinon le
     * premier, celui du milieu et le dernier.
     */
    fun aSonder(voisins: List<String>): List<String> {
        // Deduplicates first, keeping first-occurrence order, so a repeated channel never uses up
        // a probe slot. Example: [a, b, a, c, d, e] becomes [a, b, c, d, e]; five exceed SONDES,
        // so indices 0, 5/2 = 2 and 4 give [a, c, e].
        val uniques = voisins.distinct()
        if (uniques.size <= SONDES) return uniques
        return listOf(uniques.first(), uniques[uniques.size / 2], uniques.last()).distinct()
    }

    /** Le nombre de connexions, plus une pour la sonde du contrôle. */
    fun connexions(controlee: Boolean, base: Int): Int = base + if (controlee) 1 else 0

    /** Vrai si l'en-tête « bytes X-… » reprend exactement à l'octet [longueur]. */
    fun continueA(contentRange: String?, longueur: Long): Boolean {
        if (contentRange == null) return false
        // Example: "bytes 1000-1999/5000" leaves "1000", so the result is true only when longueur
        // is 1000; a missing or non-numeric start yields false.
        val attendu = contentRange.trim().substringAfter("bytes").trim()
            .substringBefore('-').toLongOrNull() ?: return false
        return attendu == longueur
    }

    /**
     * Une copie qui n'a donné aucun canal utile est inutilisable une fois passé
     * [INUTILISABLE_APRES_MS] ou [INUTILISABLE_APRES_OCTETS].
     */
    fun inutilisable(
        canauxUtiles: Int,
        tempsSansOctet: Long,
        octetsRecus: Long,
    ): Boolean =
        canauxUtiles == 0 &&
            (tempsSansOctet >= INUTILISABLE_APRES_MS || octetsRecus >= INUTILISABLE_APRES_OCTETS)

    /** Une liste « epg_listings » qui contient au moins un programme, ou seulement présente. */
    private val AVEC = Regex("\"epg_listings\"\\s*:\\s*\\[\\s*\\{")
    private val LISTE = Regex("\"epg_listings\"\\s*:")

    /** Le temps compté : nul si la connexion est déclarée, jamais négatif. */
    fun tempsCompte(enAttenteServeur: Long, connexionDeclaree: Boolean): Long =
        if (connexionDeclaree) 0L else enAttenteServeur.coerceAtLeast(0L)
    /**
     * True only when some bytes were counted and contentRange is absent, blank or equal to
     * "identity" in any letter case.
     */
    fun parRange(contentRange: String?, octets: Long): Boolean =
        octets > 0L &&
        (contentRange == null || contentRange.isBlank() || contentRange.equals("identity", ignoreCase = true))
    /** Codes HTTP pris pour un refus du fournisseur. */
    fun refus(code: Int): Boolean =
        code == 401 || code == 403 || code == 429 || code == 456 || code == 458 || code >= 500

    /**
     * Lit la réponse telle qu'elle est : un programme dans la liste prouve le guide, une liste
     * vide prouve son absence, et ce qui ne se reconnaît pas est un échec.
     */
    fun lire(corps: String): Sonde = when {
        // The non-empty pattern must be tried first, because LISTE also matches a list that holds
        // programs.
        AVEC.containsMatchIn(corps) -> Sonde.AVEC_EMISSIONS
        LISTE.containsMatchIn(corps) -> Sonde.VIDE
        else -> Sonde.ECHEC
    }

    /**
     * Ce que les sondes ont montré sur le fournisseur.
     *
     * Sans canal utile, il n'y a pas de guide. Une seule sonde avec émissions suffit à
     * conclure au guide ; assez de sondes, toutes vides, concluent à son absence ; sinon le
     * fournisseur ne répond pas.
     */
    fun issue(canauxUtiles: Int, sondes: List<Sonde>): Issue = when {
        canauxUtiles == 0 -> Issue.SANS_GUIDE
        sondes.any { it == Sonde.AVEC_EMISSIONS } -> Issue.AVEC_GUIDE
        // The number of probes needed is capped by the useful channel count: with 2 useful
        // channels, [VIDE, VIDE] gives SANS_GUIDE, while [VIDE, ECHEC] or a single VIDE gives
        // NE_REPOND_PAS.
        sondes.size >= minOf(SONDES, canauxUtiles) && sondes.all { it == Sonde.VIDE } -> Issue.SANS_GUIDE
        else -> Issue.NE_REPOND_PAS
    }

    /** On sonde encore tant qu'aucune émission n'a été vue et que rien n'est arrêté. */
    fun sonderEncore(dernier: Sonde, toutArrete: Boolean): Boolean =
        dernier != Sonde.AVEC_EMISSIONS && !toutArrete
}
