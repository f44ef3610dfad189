/*
 * Keeps a larger playback buffer after a resume that nearly or actually stalled playback, and
 * slows playback slightly until that buffer is rebuilt. Resume measurements arrive through suivre,
 * which turns each measured end into a Reprise and passes it to apresReprise; that records it and
 * may raise objectifMs, which only ever grows. Each playback step calls vitesse, which records
 * buffer highs and empty episodes, then returns a speed based on objectifEffectifMs. The companion
 * holds the target formula, the threat test and a "target|timestamp" text form for keeping a
 * target for up to 24 h.
 */
package com.quavolix.app.moteur2

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Réserve élastique : quand une reprise a menacé la lecture, on vise une réserve plus
 * grande que la normale (jusqu'à [MAX_MS]) et on ralentit légèrement la lecture
 * ([VITESSE_RALENTIE]) tant qu'elle n'est pas atteinte.
 */
class ReserveElastique(private val normaleMs: Long = RESERVE_NORMALE_MS) {

    /** Une reprise, relevée sur le déroulé de la lecture.
     *  @param reserveCoupureMs réserve au moment de la coupure
     *  @param ecarteMs durée écartée à la reprise
     *  @param reserveMiniMs plus basse réserve observée autour de la reprise
     *  @param sansNeufMs durée passée sans données nouvelles
     *  @param silenceAvantMs silence avant la reprise
     *  @param dureeRenvoiMs durée du renvoi des doublons (0 si inconnue) */
    data class Reprise(
        val reserveCoupureMs: Long,
        val ecarteMs: Long,
        val reserveMiniMs: Long,
        val sansNeufMs: Long,
        val silenceAvantMs: Long,
        val dureeRenvoiMs: Long,
    ) {
        /** Renvoi plus rapide que le temps réel, avec une marge de 10 %. */
        val renvoiRapide: Boolean get() = dureeRenvoiMs > 0 && ecarteMs * 100 > dureeRenvoiMs * 110
    }

    /** Réserve visée, en ms (0 tant que la réserve élastique n'est pas active). */
    var objectifMs: Long = 0
        private set

    /** Plus basse réserve observée pendant la reprise suivie. */
    private var reserveMini = Long.MAX_VALUE

    /** Dernière réserve observée lors du dernier suivi. */
    private var derniereReserve = 0L

    /** Coupure de la reprise en cours de suivi (0 si aucune). */
    private var repriseSuivie = 0L

    /** Réserve au moment où la reprise suivie a commencé. */
    private var reserveCoupure = 0L

    /** Plus haute réserve atteinte. */
    var reserveAtteinteMs: Long = 0
        private set

    /** Temps passé ralenti pour se refaire la marge. */
    var tempsRalentiMs: Long = 0
        private set

    /** Nombre de fois où la réserve est tombée à vide. */
    var coupuresVisibles = 0
        private set

    /** Toutes les reprises relevées, pour l'analyse. */
    val reprises = ArrayList<Reprise>()

    private var ralentie = false
    private var reserveVide = false

    /** Un objectif a été fixé. */
    val actif: Boolean get() = objectifMs > 0

    /** Réserve à charger : l'objectif effectif si actif, sinon la réserve normale. */
    fun chargementMs(debitMs: Long): Long =
        if (actif) objectifEffectifMs(debitMs) else normaleMs

    /** L'objectif, jamais moins que le plus grand de la réserve normale et de `debitMs`. */
    fun objectifEffectifMs(debitMs: Long): Long =
        min(objectifMs, max(normaleMs, debitMs))

    /** Reprend un objectif mémorisé, borné entre la réserve normale et le plafond. */
    fun reprendre(tailleAvantMs: Long) {
        // A zero or negative size means there is nothing stored, so the current target is kept.
        if (tailleAvantMs <= 0) return
        // The stored size is clamped to 30000..75000 by default, so 100000 gives 75000 and 10000
        // gives 30000; max keeps a higher existing target.
        objectifMs = max(objectifMs, tailleAvantMs.coerceIn(normaleMs, MAX_MS))
    }

    /**
     * Enregistre une reprise et relève l'objectif si elle a menacé la lecture.
     *
     * @return true si l'objectif a été relevé
     */
    fun apresReprise(reprise: Reprise): Boolean {
        // Every resume is recorded for bilan, whether or not it raises the target.
        reprises += reprise
        if (!menacee(reprise)) return false
        // For example, 40000 ms discarded gives 55000, 5000 gives 30000 and 70000 gives 75000.
        val voulu = objectifPour(reprise.ecarteMs, normaleMs)
        // A lower or equal target is ignored, so a mild resume never shrinks the buffer that an
        // earlier one set.
        if (voulu <= objectifMs) return false
        objectifMs = voulu
        return true
    }

    /**
     * Suit la réserve autour de la reprise en cours et transforme chaque fin mesurée
     * en [Reprise].
     *
     * @return true si l'une des reprises a relevé l'objectif
     */
    fun suivre(repriseSuivie: Long, fins: List<MesureReprise.Fin>, reserveMini: Long): Boolean {
        // nouvelle reprise : on retient la réserve d'avant la coupure
        if (repriseSuivie > 0 && repriseSuivie != this.repriseSuivie) {
            this.repriseSuivie = repriseSuivie
            // derniereReserve still holds the previous call's buffer, which is the buffer from
            // before this cut.
            reserveCoupure = derniereReserve
            this.reserveMini = reserveMini
        }
        // Keeps the lowest buffer seen across all calls for the same tracked cut.
        if (repriseSuivie > 0) this.reserveMini = min(this.reserveMini, reserveMini)
        var releve = false
        for (fin in fins) {
            // Only the end whose cut matches the tracked one uses the values saved around that
            // cut; any other end falls back to the previous call's buffer.
            val suivie = this.repriseSuivie == fin.coupureMs
            val reprise = Reprise(
                if (suivie) reserveCoupure else derniereReserve,
                fin.ecarteMs,
                min(if (suivie) this.reserveMini else derniereReserve, reserveMini),
                fin.sansNeufMs,
                fin.silenceAvantMs,
                fin.dureeRenvoiMs,
            )
            if (suivie) {
                // Tracking is cleared so the next tracked cut starts fresh, with its minimum
                // reset.
                this.repriseSuivie = 0
                this.reserveMini = Long.MAX_VALUE
            }
            // Every end is processed even after one has raised the target, because each must still
            // be recorded.
            if (apresReprise(reprise)) releve = true
        }
        // Updated after the loop so that the ends in this call see the previous reserve, not the
        // current one.
        derniereReserve = reserveMini
        return releve
    }

    /** Bilan en une ligne, pour les analyses. */
    fun bilan(): String = buildString {
        append("réserve élastique : ${if (actif) "oui" else "non"}")
        // Time spent slowed down is truncated to whole seconds.
        if (actif) append(", objectif ${secondes(objectifMs)} s, atteinte ${secondes(reserveAtteinteMs)} s, ralenti ${tempsRalentiMs / 1000} s")
        append(" · coupures visibles $coupuresVisibles")
        reprises.forEachIndexed { i, reprise ->
            append(" · reprise ${i + 1} : réserve ${secondes(reprise.reserveCoupureMs)} s, jetées ${secondes(reprise.ecarteMs)} s, plus basse ${secondes(reprise.reserveMiniMs)} s, silence avant ${secondes(reprise.silenceAvantMs)} s, doublons ${if (reprise.dureeRenvoiMs <= 0) "?" else if (reprise.renvoiRapide) "plus vite que le temps réel" else "au rythme normal"} (${secondes(reprise.dureeRenvoiMs)} s)")
        }
    }

    /** Note la réserve et renvoie la vitesse de lecture : ralentie tant que la réserve
     *  est sous l'objectif effectif. */
    fun vitesse(tamponMs: Long, encours: Boolean, repriseMs: Long, stepMs: Long): Float {
        noterReserve(tamponMs)
        // Without an active target, or while nothing is playing, any slowdown is cancelled at
        // once.
        if (!actif || !encours) { ralentie = false; return 1f }

        // Result is min(objectif, max(normale, repriseMs)), so target 55000, normal 30000 and
        // repriseMs 40000 give 40000.
        val voulu = objectifEffectifMs(repriseMs)
        when {
            tamponMs >= voulu -> ralentie = false
            // With a goal of 40000, slowing starts below 38000 and stops at 40000; between the
            // two, the previous state is kept.
            tamponMs < voulu - 2_000 -> ralentie = true // hystérésis de 2 s (pas de tremblement)
        }
        // Only steps that were actually slowed add to the total.
        if (ralentie) tempsRalentiMs += stepMs
        return if (ralentie) VITESSE_RALENTIE else 1f
    }

    private fun noterReserve(tamponMs: Long) {
        reserveAtteinteMs = max(reserveAtteinteMs, tamponMs)
        // An empty buffer is counted once per episode, and the count is armed again only after the
        // buffer becomes positive.
        if (tamponMs <= 0 && !reserveVide) { reserveVide = true; coupuresVisibles++ }
        else if (tamponMs > 0) reserveVide = false
    }

    /**
     * The French locale gives a decimal comma, so 12345 ms becomes "12,3".
     */
    private fun secondes(ms: Long): String = "%.1f".format(Locale.FRANCE, ms / 1000.0)

    companion object {
        /** Réserve normale par défaut. */
        const val RESERVE_NORMALE_MS = 30_000L

        /** Marge ajoutée à la durée écartée pour fixer l'objectif. */
        const val MARGE_MS = 15_000L

        /** Plafond de l'objectif. */
        const val MAX_MS = 75_000L

        /** Vitesse de lecture quand on se refait la marge. */
        const val VITESSE_RALENTIE = 0.98f

        /** Objectif pour une durée écartée : durée + marge, bornée entre la normale et le plafond. */
        fun objectifPour(ecartMs: Long, normaleMs: Long = RESERVE_NORMALE_MS): Long = (ecartMs + MARGE_MS).coerceIn(normaleMs, MAX_MS)

        /** Reprise menaçante : plus de temps sans données que de réserve, ou réserve tombée trop bas. */
        fun menacee(reprise: Reprise): Boolean = reprise.sansNeufMs > reprise.reserveCoupureMs || reprise.reserveMiniMs < SEUIL_MENACE_MS

        /** Réserve sous laquelle une reprise est menaçante. */
        const val SEUIL_MENACE_MS = 2_000L

        /** Tolérance sur le rythme, en pourcent. */
        const val TOLERANCE_RYTHME_POURCENT = 10L

        /** Écart entre reprises. */
        const val ECART_REPRISE_MS = 2_000L

        /** Durée de validité d'un objectif mémorisé (24 h). */
        const val MEMOIRE_MS = 24L * 3600 * 1000

        /** Part de la mémoire accordée à la réserve (un quart). */
        const val PART_MEMOIRE = 4L

        // The reverse of lireMemoire: the target and the time it was saved, separated by '|'.
        fun texteMemoire(objectifMs: Long, horodatageMs: Long): String = "$objectifMs|$horodatageMs"

        /** Relit un objectif mémorisé ; 0 s'il est illisible ou périmé. */
        fun lireMemoire(brut: String?, maintenantMs: Long): Long {
            val morceaux = brut?.split('|') ?: return 0
            // Any text without exactly one separator is treated as unreadable.
            if (morceaux.size != 2) return 0
            val objectif = morceaux[0].toLongOrNull() ?: return 0
            // The time since the save is measured against the caller's clock.
            val ecart = maintenantMs - (morceaux[1].toLongOrNull() ?: return 0)
            // The result is kept only if 0 <= elapsed < 24 h; a timestamp in the future gives a
            // negative gap and therefore 0.
            return objectif.takeIf { ecart in 0 until MEMOIRE_MS } ?: 0
        }

        /** Durée, en ms, que la part de mémoire permet de tenir au débit donné ; le plafond si le débit est inconnu. */
        fun budgetMs(memoire: Long, debitParSeconde: Long): Long = if (debitParSeconde <= 0) MAX_MS else memoire / PART_MEMOIRE * 1000 / debitParSeconde
    }
}
