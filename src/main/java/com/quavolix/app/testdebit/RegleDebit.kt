/*
 * Turns bit-rate measurements into playback decisions: a live TV verdict, a replay verdict, and
 * whether the current quality rank holds or should drop. Raw rates are cut to a usable share, then
 * capped and compared with the per-rank needs from besoinDuRang. decider chains utilisable, goulot
 * and estIrregulier, then walks the available ranks downward. Replay verdicts first pick the best
 * form through surDeLaForme, then judge by playback speed when it is known, otherwise by that
 * form's safe rate. Every function is stateless, so calls need no particular order.
 */
package com.quavolix.app.testdebit

import kotlin.math.min
import kotlin.math.sqrt

/**
 * Règle pure du test de débit, sans dépendance Android.
 *
 * Les décisions se prennent sur le débit UTILISABLE (mesuré × [PART_UTILISABLE]).
 */
object RegleDebit {

    /** Marge : on n'utilise que 70 % du débit mesuré. */
    const val PART_UTILISABLE = 0.70

    /**
     * Needs in bits per second, reached through besoinDuRang: rank 1 is SD, 2 HD, 3 Full HD, and 4
     * or above 4K.
     */
    const val BESOIN_SD = 2_000_000L
    const val BESOIN_HD = 4_000_000L
    const val BESOIN_FULL_HD = 8_000_000L
    const val BESOIN_4K = 25_000_000L

    /** Coupure la plus longue au-delà de laquelle la TV est jugée en coupures. */
    const val TROU_TV_MS = 2_000L

    /** Essais quand le serveur renvoie HTTP 502/504. */
    const val ESSAIS_SERVEUR = 2
    /** Essais quand le fournisseur est occupé. */
    const val ESSAIS_PERMIS_OCCUPE = 4
    /** Vitesse de lecture à partir de laquelle un replay est fluide. */
    const val VITESSE_FLUIDE = 2.0
    /** Vitesse de lecture minimale pour un replay juste. */
    const val VITESSE_JUSTE = 0.95

    /** Débit sûr à partir duquel un replay sans vitesse connue est fluide. */
    const val REPLAY_FLUIDE_BPS = 12_000_000L
    /** En deçà : replay trop lent. */
    const val REPLAY_JUSTE_BPS = 5_000_000L

    /** Sous cette part du débit général, le goulot est le fournisseur. */
    private const val SEUIL_FOURNISSEUR = 0.8

    /** Sous cette part de la mesure, le débit est jugé irrégulier. */
    const val SEUIL_IRREGULIER = 0.5

    /** Débit du haut de l'échelle du graphique. */
    const val ECHELLE_GRAPHIQUE_BPS = 40_000_000L

    /** Besoin type, en bits/s, d'un rang de qualité. */
    fun besoinDuRang(rang: Int): Long = when {
        // Any rank of 4 or more takes the 4K need, and rank 0 or a negative rank falls through to
        // the SD need, so an unknown rank still has a need.
        rang >= 4 -> BESOIN_4K
        rang == 3 -> BESOIN_FULL_HD
        rang == 2 -> BESOIN_HD
        else -> BESOIN_SD
    }

    /** Rang de qualité déduit de la hauteur d'image (0 = hauteur inconnue). */
    fun rangDeHauteur(hauteur: Int): Int = when {
        // Examples: a 2160-line image gives 4, 1080 gives 3, 720 gives 2 and 576 gives 1.
        hauteur <= 0 -> 0
        hauteur >= 2000 -> 4
        hauteur >= 1000 -> 3
        hauteur >= 680 -> 2
        else -> 1
    }

    /**
     * On ne réessaie que si le fournisseur est occupé ou si le serveur renvoie
     * HTTP 502/504, dans la limite des essais prévus pour chaque cas.
     */
    fun reessayer(code: String?, essaisFaits: Int): Boolean = when (code) {
        "fournisseur occupé" -> essaisFaits < ESSAIS_PERMIS_OCCUPE
        "HTTP 502", "HTTP 504" -> essaisFaits < ESSAIS_SERVEUR
        else -> false
    }

    /** Une mesure faite sur une forme de flux. */
    class Forme(
        val index: Int,
        val bps: Long?,
        val minimumBps: Long?,
        val raison: String?,
        /** Vitesse de lecture, si elle est connue. */
        val vitesse: Double? = null
    )

    /**
     * Produced only by verdictTv.
     */
    enum class VerdictTv { REGULIER, COUPURES, IMPOSSIBLE }

    /** Verdict d'un replay. */
    enum class VerdictReplay { FLUIDE, JUSTE, TROP_LENT, IMPOSSIBLE }

    /**
     * Returns the form with the highest safe rate from surDeLaForme, ignoring forms without one;
     * null when none qualifies.
     */
    fun meilleureForme(formes: List<Forme>): Forme? {
        val avecDebit = ArrayList<Forme>()
        for (forme in formes) {
            // Filtering first is what lets the later non-null assertions on surDeLaForme hold.
            if (surDeLaForme(forme) != null) avecDebit.add(forme)
        }
        return avecDebit.iterator().let { iterator ->
            var meilleur: Forme? = null
            if (iterator.hasNext()) {
                meilleur = iterator.next()
                if (iterator.hasNext()) {
                    var meilleurDebit = surDeLaForme(meilleur!!)!!
                    do {
                        val forme = iterator.next()
                        val debit = surDeLaForme(forme)!!
                        // Only a strictly greater rate replaces the current best, so on a tie the
                        // earliest form wins.
                        if (meilleurDebit < debit) {
                            meilleur = forme
                            meilleurDebit = debit
                        }
                    } while (iterator.hasNext())
                }
            }
            meilleur
        }
    }

    /**
     * Safe rate of one form: 70 % of its measured rate, capped by minimumBps when that is
     * positive. Example: bps 10 000 000 with minimumBps 6 000 000 gives min(7 000 000, 6 000 000)
     * = 6 000 000. A null or non-positive minimum leaves the cap at Long.MAX_VALUE.
     */
    fun surDeLaForme(forme: Forme): Long? {
        val debit = forme.bps
        if (debit == null) return null
        val actuel = debit.takeIf { it > 0 } ?: return null
        val utilisable = (actuel * PART_UTILISABLE).toLong()
        val minimum = forme.minimumBps
        val plafondAnnonce = minimum?.takeIf { it > 0 } ?: Long.MAX_VALUE
        return min(utilisable, plafondAnnonce)
    }

    /**
     * Position sur l'axe du graphique, entre 0 et 1 : racine carrée de la part
     * de [ECHELLE_GRAPHIQUE_BPS].
     */
    fun positionGraphique(bps: Long): Float {
        if (bps <= 0L) return 0f
        // The square root spreads out low rates: 10 000 000 is a quarter of the scale and maps to
        // 0.5. Anything at or above 40 000 000 pins to 1.
        val part = (bps.toDouble() / ECHELLE_GRAPHIQUE_BPS.toDouble()).coerceIn(0.0, 1.0)
        return sqrt(part).toFloat()
    }

    /** Qualité maximale que ce débit soutient (0 = aucune). */
    fun qualiteMax(debitBps: Long): Int =
        listOf(4, 3, 2, 1).firstOrNull { besoinDuRang(it) <= debitBps } ?: 0

    /**
     * Labels follow the besoinDuRang tiers; every rank of 4 or more reads as 4K.
     */
    fun libelleDuRang(rang: Int): String = when {
        rang >= 4 -> "4K"
        rang == 3 -> "1080p"
        rang == 2 -> "720p"
        rang == 1 -> "SD"
        else -> ""
    }

    /**
     * Verdict d'un replay : par sa vitesse de lecture si elle est connue,
     * sinon par le débit sûr de sa meilleure forme.
     */
    fun verdictReplay(formes: List<Forme>): VerdictReplay {
        // IMPOSSIBLE when no form has a positive measured rate.
        val meilleure = meilleureForme(formes) ?: return VerdictReplay.IMPOSSIBLE

        val vitesse = meilleure.vitesse
        // A known speed on the best form decides alone. For example, 1.5 gives JUSTE whatever the
        // rate.
        if (vitesse != null) {
            return when {
                vitesse >= VITESSE_FLUIDE -> VerdictReplay.FLUIDE
                vitesse >= VITESSE_JUSTE -> VerdictReplay.JUSTE
                else -> VerdictReplay.TROP_LENT
            }
        }

        // meilleureForme only returns forms that have a safe rate, so the fallback here keeps the
        // type non-null. Example: measured 17 200 000 gives a safe 12 040 000, which is FLUIDE.
        val debit = surDeLaForme(meilleure) ?: return VerdictReplay.IMPOSSIBLE
        return when {
            debit >= REPLAY_FLUIDE_BPS -> VerdictReplay.FLUIDE
            debit >= REPLAY_JUSTE_BPS -> VerdictReplay.JUSTE
            else -> VerdictReplay.TROP_LENT
        }
    }

    /**
     * A missing or non-positive TV rate outranks any stall. A stall of exactly TROU_TV_MS is still
     * REGULIER because the test is strict.
     */
    fun verdictTv(tvDebit: Long?, longestStall: Long?): VerdictTv = when {
        tvDebit == null || tvDebit <= 0L -> VerdictTv.IMPOSSIBLE
        longestStall != null && longestStall > TROU_TV_MS -> VerdictTv.COUPURES
        else -> VerdictTv.REGULIER
    }

    /**
     * Débit utilisable : [PART_UTILISABLE] du plus faible entre la mesure et le débit
     * sur le câble, plafonné par le premier des débits TV ou de référence qui est positif.
     * Null si la mesure manque ou n'est pas positive.
     */
    fun utilisable(
        mesurebBps: Long?,
        surLeCable: Long?,
        tvDebit: Long? = null,
        baselineDebit: Long? = null
    ): Long? {
        // Example: measure 20 000 000, cable 15 000 000 and TV 9 000 000 give min 15 000 000,
        // times 0.7 = 10 500 000, then capped to 9 000 000.
        val actuel = mesurebBps?.takeIf { it > 0 } ?: return null
        val mesureAvecAppareil = surLeCable?.takeIf { it > 0 }
            ?.let { min(actuel, it) } ?: actuel
        val utilisable = (mesureAvecAppareil * PART_UTILISABLE).toLong()
        // tvDebit is preferred; baselineDebit caps only when the TV rate is null or not positive.
        val plafond = listOf(tvDebit, baselineDebit)
            .mapNotNull { it?.takeIf { value -> value > 0L } }
            .firstOrNull()
        return plafond?.let { min(utilisable, it) } ?: utilisable
    }

    /**
     * Example: retenu 6 000 000 against a cable rate of 10 000 000 is under 8 000 000, so
     * FOURNISSEUR; 9 000 000 gives INTERNET.
     */
    fun goulot(retenu: Long?, surLeCable: Long?): Goulot = when {
        retenu == null || surLeCable == null || retenu <= 0 || surLeCable <= 0 -> Goulot.INCONNU
        retenu < surLeCable * SEUIL_FOURNISSEUR -> Goulot.FOURNISSEUR
        else -> Goulot.INTERNET
    }

    /** Irrégulier quand la seconde valeur tombe sous [SEUIL_IRREGULIER] de la première. */
    fun estIrregulier(surLeCable: Long?, worst: Long?): Boolean {
        // Missing values or a non-positive reference count as regular. A non-positive worst value
        // against a positive reference counts as irregular.
        if (surLeCable == null || worst == null || surLeCable <= 0) return false
        return worst < surLeCable * SEUIL_IRREGULIER
    }

    enum class Goulot { FOURNISSEUR, INTERNET, INCONNU }

    /**
     * rangChoisi is set only with BAISSER. suffisant tells whether the chosen rank's need fits the
     * usable rate, and it is true for TIENT.
     */
    class Decision(
        val verdict: Verdict,
        val rangChoisi: Int?,
        val suffisant: Boolean,
        val goulot: Goulot,
        val utilisableBps: Long,
        val irregulier: Boolean = false
    )

    enum class Verdict { TIENT, BAISSER, RIEN_DE_PLUS_LEGER, IMPOSSIBLE }

    /**
     * @param besoinBps débit visé, en bits/s ; 0 ou moins = besoin type du rang courant
     * @param rangsDisponibles rangs parmi lesquels on peut baisser
     * @param mesurebBps débit mesuré (null = non mesuré)
     * @param surLeCable débit général de l'appareil (null = inconnu)
     * @param tvDebit plafond éventuel venu de la TV
     * @param baselineDebit plafond éventuel de référence
     */
    fun decider(
        rangCourant: Int,
        besoinBps: Long,
        rangsDisponibles: List<Int>,
        mesurebBps: Long?,
        surLeCable: Long?,
        tvDebit: Long? = null,
        baselineDebit: Long? = null
    ): Decision {
        // A missing or non-positive measurement ends the decision here with no rank and a zero
        // usable rate.
        val utilisable = utilisable(mesurebBps, surLeCable, tvDebit, baselineDebit)
            ?: return Decision(
                Verdict.IMPOSSIBLE, null, false, Goulot.INCONNU, 0L, false
            )

        // Both checks use the raw measurement, not the usable rate. It is compared with surLeCable
        // for the bottleneck, and with tvDebit as the worst value for irregularity.
        val goulot = goulot(mesurebBps, surLeCable)
        val irregulier = estIrregulier(mesurebBps, tvDebit)

        // A positive besoinBps replaces the rank's typical need. For example, rank 3 with
        // besoinBps 0 needs 8 000 000.
        val besoin = besoinBps.takeIf { it > 0 } ?: besoinDuRang(rangCourant)
        if (besoin <= utilisable) {
            return Decision(Verdict.TIENT, null, true, goulot, utilisable, irregulier)
        }

        // Candidates are the ranks strictly below the current one, or every rank when the current
        // rank is 0 or less. Duplicates are removed and the highest comes first.
        val infUniques = rangsDisponibles
            .filter { it < rangCourant || rangCourant <= 0 }
            .distinct()
            .sortedDescending()
        if (infUniques.isEmpty()) {
            return Decision(
                Verdict.RIEN_DE_PLUS_LEGER, null, false, goulot, utilisable, irregulier
            )
        }

        // The highest candidate that fits wins. If none fits, the lowest is still proposed with
        // suffisant false. Example: usable 5 000 000 with current rank 4 and ranks [3, 2, 1] picks
        // 2, which needs 4 000 000.
        val palierJuste = infUniques.firstOrNull { besoinDuRang(it) <= utilisable }
        return Decision(
            Verdict.BAISSER,
            palierJuste ?: infUniques.last(),
            palierJuste != null,
            goulot,
            utilisable,
            irregulier
        )
    }
}
