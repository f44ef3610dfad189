/*
 * Gathers the pure rules behind VOD playback recovery: thresholds, time calculations and branch
 * choices, all computed from values the caller passes in. evaluer turns an Etat snapshot into a
 * Panne, or null. conduite turns an error status and code into a Conduite. The remaining functions
 * decide whether and when to retry or resume. There is no shared mutable state, so results depend
 * only on the arguments and the constants.
 */
package com.quavolix.app.lofavod

import com.quavolix.app.surveillance.ProfilFilm
import com.quavolix.app.surveillance.Refus
import com.quavolix.app.vod.player.SecoursDecodeur
import kotlin.math.max

/**
 * Décisions de reprise VOD sans appareil ni interface.
 */
object DecisionVod {
    /**
     * Passes the attempt number straight to ProfilFilm.attente and returns its result unchanged,
     * null included.
     */
    fun attenteReprise(essai: Int): Long? = ProfilFilm.INSTANCE.attente(essai)

    /** Une attente nulle ou négative part tout de suite ; au-delà du maximum, on renonce (null). */
    fun attenteAvantReessai(attente: Long): Long? = when {
        // Examples: -5 gives 0; 120000 equals the maximum and is kept; 120001 gives null.
        attente <= 0L -> 0L
        attente > REESSAI_ATTENTE_MAX_MS -> null
        else -> attente
    }

    /** Erreurs serveur que l'on peut réessayer à l'identique. */
    val ERREURS_SERVEUR_PASSAGERES = setOf(500, 502, 504)

    /**
     * A slow opening is never counted as an added outage, and neither is a pause, whatever the
     * elapsed time.
     */
    fun coupureAjoutee(panne: Panne, depuisMs: Long, seuilMs: Long, enPause: Boolean): Boolean =
        panne != Panne.OUVERTURE_LENTE && coupureCompte(depuisMs, seuilMs) && !enPause

    /** Sans seuil positif, toute coupure compte. */
    fun coupureCompte(erreurDepuisMs: Long, coupureMinMs: Long): Boolean {
        // With a threshold of 3000, an outage of 2999 ms does not count and one of 3000 ms does.
        return coupureMinMs <= 0L || erreurDepuisMs >= coupureMinMs
    }

    /** Le débit mesuré doit dépasser d'au moins moitié le débit requis. */
    fun debitSuffisant(debitKbitsSec: Long, debitRequisKbitsSec: Long): Boolean =
        debitKbitsSec > 0L && debitRequisKbitsSec > 0L &&
            debitKbitsSec >= debitRequisKbitsSec * 3 / 2

    /**
     * A resume is prompt only once the starting position has reached 20 s
     * (LECTURE_AVANT_COUPURE_MS).
     */
    fun reprisePrompte(positionDepartMs: Long): Boolean =
        positionDepartMs >= LECTURE_AVANT_COUPURE_MS

    fun repriseAutorisee(reprisePossible: Boolean, bloque: Boolean, pauseActive: Boolean): Boolean =
        reprisePossible && !bloque && !pauseActive

    /** Après le premier essai, le délai de base est diminué du temps déjà écoulé depuis la pause. */
    fun delaiAvantReprise(immediat: Boolean, tentatives: Int, delaiBaseMs: Long, pauseLongueMs: Long,
                          depuisPauseMs: Long): Long = when {
        // An immediate resume ignores the attempt count.
        immediat -> 0L
        // Example for later attempts: a base of 5000 with 3000 ms already spent in pause gives
        // 2000; with 7000 ms spent it is clamped to 0.
        tentatives == 0 -> delaiBaseMs
        else -> (delaiBaseMs - depuisPauseMs).coerceAtLeast(0L)
    }

    /**
     * This is the two-minute ceiling used by attenteAvantReessai.
     */
    const val REESSAI_ATTENTE_MAX_MS = 2 * 60_000L

    /**
     * Playback is healthy only if all of the following hold: it is playing, recent video and audio
     * were seen, and it is not frozen.
     */
    fun lectureSaine(enLecture: Boolean, imageRecente: Boolean, audioRecent: Boolean, figee: Boolean): Boolean =
        enLecture && imageRecente && audioRecent && !figee

    fun panneDejaPriseEnCharge(panneAudioPrise: Boolean): Boolean = panneAudioPrise

    /**
     * Returns true only when there is no voluntary pause.
     */
    fun pauseAnnuleReprise(enPauseVolontaire: Boolean): Boolean = !enPauseVolontaire

    fun testDebitNecessaire(tentatives: Int, dureeConnueMs: Long, delaiDebitMs: Long): Boolean {
        // Any single condition is enough to require a throughput test: a third attempt, a known
        // duration of at least 45 s, or a throughput delay of at least 15 s.
        return tentatives >= 3 || dureeConnueMs >= 45_000L || delaiDebitMs >= 15_000L
    }

    /**
     * Example: for a 600000 ms film the tolerance is max(10000, 6000) = 10000, so a clean end is
     * premature at positions 0 to 589999. A negative position never counts.
     */
    fun finPrematuree(finPropreRecue: Boolean, positionMs: Long, dureeMs: Long): Boolean =
        finPropreRecue && dureeMs > 0L && positionMs in 0..<(dureeMs - toleranceFinMs(dureeMs))

    fun sainMs(): Long = SAIN_CORRIGE_MS

    /**
     * Adds the 30 s post-seek window to the given position.
     */
    fun finApresSaut(positionMs: Long): Long = positionMs + APRES_SAUT_MS

    fun lignePause2001(etape: String, enPause: Boolean, debutMs: Long, finMs: Long): String {
        // The enPause branch comes first, so finMs is only used for a finished pause; seconds come
        // from integer division, so 65999 ms reads as 65 s.
        val detail = when {
            enPause -> "en pause depuis " + debutMs / 1000 + " s"
            debutMs > 0L -> "pause de " + debutMs / 1000 + " s terminée il y a " + finMs / 1000 + " s"
            else -> "aucune pause avant"
        }
        return "Erreur 2001 à $etape : $detail"
    }

    /**
     * The planned end is kept only while a resume is planned and the pause has not finished; in
     * every other case the current progress wins.
     */
    fun progresRetenu(finPlanifiee: Long, progresActuel: Long, reprisePlanifiee: Boolean, pauseTerminee: Boolean): Long =
        if (reprisePlanifiee && !pauseTerminee) finPlanifiee else progresActuel

    /** Seules une coupure du réseau ou un refus 503 espacent la relance. */
    fun relanceEspacee(panne: Panne, seuilReouvertureAtteint: Boolean): Boolean =
        (panne == Panne.COUPURE || panne == Panne.REFUS_OCCUPE) && seuilReouvertureAtteint

    /**
     * These thresholds are in milliseconds and are read by evaluer and the helpers around it.
     */
    const val FIGEE_MS = 8_000L
    const val COUPURE_MIN_MS = 3_000L
    const val OUVERTURE_MAX_MS = 45_000L
    const val SANS_DONNEES_MS = 10_000L
    const val SANS_DONNEES_APRES_SAUT_MS = 25_000L
    const val RESERVE_BASSE_MAX_MS = 60_000L
    const val RESERVE_BASSE_MS = 2_000L
    const val OCTETS_RECENTS_MS = 5_000L
    const val APRES_SAUT_MS = 30_000L
    const val SAIN_CORRIGE_MS = 20_000L
    const val LECTURE_AVANT_COUPURE_MS = 20_000L

    /** Tolérance de fin : 1 % de la durée, au moins 10 s. */
    fun toleranceFinMs(dureeMs: Long): Long = max(10_000L, dureeMs / 100)

    /**
     * Panne constatée d'après l'état de lecture, ou null. Après un saut, le délai sans
     * données passe de 10 s à 25 s.
     */
    fun evaluer(etat: Etat): Panne? {
        // When the player is not trying to play, no fault is ever reported.
        if (!etat.veutLire) return null
        // A premiereImageMs of 0 means no frame has been shown yet, so only the opening delay is
        // checked. Example: opened at 0 and now at 46000 gives OUVERTURE_LENTE.
        if (etat.premiereImageMs == 0L) {
            return if (etat.maintenantMs - etat.ouvertDepuisMs > OUVERTURE_MAX_MS) Panne.OUVERTURE_LENTE else null
        }
        val sansProgresMs = etat.maintenantMs - etat.dernierProgresMs
        // While maintenantMs is still before apresSautJusquaMs, the tolerance for no data rises
        // from 10 s to 25 s.
        val seuilSainMs = if (etat.apresSautJusquaMs > etat.maintenantMs) SANS_DONNEES_APRES_SAUT_MS else SANS_DONNEES_MS
        // Bytes received in the last 5 s suppress SANS_DONNEES even when progress has stalled
        // during loading.
        if (etat.chargement && sansProgresMs > seuilSainMs && !octetsRecents(etat)) return Panne.SANS_DONNEES
        if (!etat.chargement && sansProgresMs > FIGEE_MS) return Panne.FIGEE
        // Checks run in priority order, so a stall or freeze is reported before a low buffer.
        if (reserveBasseTropLongtemps(etat)) return Panne.RESERVE_BASSE
        return null
    }

    /**
     * A value of 0 means no byte has ever been received, which is never treated as recent.
     */
    private fun octetsRecents(etat: Etat): Boolean =
        etat.dernierOctetMs != 0L && etat.maintenantMs - etat.dernierOctetMs < OCTETS_RECENTS_MS

    /**
     * Example: low since 10000 and now at 70000 is exactly 60 s, which is enough for
     * RESERVE_BASSE.
     */
    private fun reserveBasseTropLongtemps(etat: Etat): Boolean =
        etat.reserveBasseDepuisMs != 0L && etat.maintenantMs - etat.reserveBasseDepuisMs >= RESERVE_BASSE_MAX_MS

    fun reserveBasseDepuis(
        depuisMs: Long,
        maintenantMs: Long,
        tamponMs: Long,
        chargement: Boolean,
        veutLire: Boolean,
        premiereImageMs: Long,
    ): Long =
        if (chargement && veutLire && premiereImageMs != 0L && premiereImageMs <= maintenantMs && tamponMs < RESERVE_BASSE_MS) {
            // Keeps an existing start time or starts one now. Whenever a condition fails, the
            // result is 0, which resets the low-buffer timer.
            depuisMs.takeIf { it != 0L } ?: maintenantMs
        } else 0L

    /**
     * A snapshot of playback read by evaluer; all times share the clock of maintenantMs, and a 0
     * means the event has not happened.
     */
    class Etat(
        val maintenantMs: Long,
        val veutLire: Boolean,
        val chargement: Boolean,
        val ouvertDepuisMs: Long,
        val premiereImageMs: Long,
        val dernierProgresMs: Long,
        val apresSautJusquaMs: Long = 0L,
        val dernierOctetMs: Long = 0L,
        val reserveBasseDepuisMs: Long = 0L,
    )

    /**
     * texte holds the human-readable label of each fault.
     */
    enum class Panne(val texte: String) {
        OUVERTURE_LENTE("ouverture trop lente"),
        SANS_DONNEES("le fournisseur ne donne plus rien"),
        FIGEE("lecture figée"),
        COUPURE("coupure du réseau"),
        RESERVE_BASSE("réserve trop basse depuis longtemps"),
        REFUS_OCCUPE("refus du fournisseur (503)"),
    }

    enum class Conduite { ECHEC, DECODEUR_LOGICIEL, QUATRE_K, REPRISE, RELANCE_REFUS }

    /**
     * Conduite à tenir après une erreur de lecture : relance refusée, refus du fournisseur,
     * erreur serveur passagère (un seul essai), repli du décodeur ou coupure du réseau.
     */
    fun conduite(
        statut: Int?,
        codeErreur: Int,
        codec: String?,
        quatreK: Boolean,
        secoursAutorise: Boolean,
        secoursDejaTente: Boolean,
        reprisePossible: Boolean,
        dejaRepris: Boolean = false,
        relanceActive: Boolean = false,
    ): Conduite = when {
        // Branches are tested in order and the first match wins, so a refused relaunch is handled
        // before any other status rule.
        relanceActive && RegleRelanceVod.INSTANCE.refusRelance(statut) ->
            if (reprisePossible) Conduite.RELANCE_REFUS else Conduite.ECHEC
        // An HTTP status that counts as a refusal is always final.
        Refus.estUnRefus(statut) -> Conduite.ECHEC
        // Tout autre statut connu : seule une erreur serveur passagère est reprise, une fois.
        statut != null ->
            if (statut in ERREURS_SERVEUR_PASSAGERES && !dejaRepris && reprisePossible) Conduite.REPRISE
            else Conduite.ECHEC
        // A video decoder failure on 4K content is routed to QUATRE_K before any software decoder
        // fallback is considered.
        SecoursDecodeur.echecDecodeurVideo(codeErreur, codec) && quatreK ->
            Conduite.QUATRE_K
        SecoursDecodeur.applicable(codeErreur, codec, secoursAutorise, secoursDejaTente, true, quatreK) ->
            Conduite.DECODEUR_LOGICIEL
        // A decoder failure that no fallback covers ends in ECHEC instead of falling through to
        // the network retry.
        SecoursDecodeur.echecDecodeurVideo(codeErreur, codec) ->
            Conduite.ECHEC
        // This branch is reached only with a null status, since every known status returned
        // earlier.
        coupureReseau(statut, codeErreur) && reprisePossible -> Conduite.REPRISE
        else -> Conduite.ECHEC
    }

    /**
     * Only a missing HTTP status combined with code 1003 or a code from 2000 to 2002 counts as a
     * network outage.
     */
    fun coupureReseau(statut: Int?, codeErreur: Int): Boolean =
        statut == null && (codeErreur == 1003 || codeErreur in 2000..2002)

}
