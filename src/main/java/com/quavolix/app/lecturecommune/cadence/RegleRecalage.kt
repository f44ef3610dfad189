/*
 * Makes the decisions for re-syncing the screen before the first image in shared playback: when to
 * stop waiting for the mode change, whether the 6 s limit ended the wait, which standard frame
 * rate to trust and which mode to ask for. The frame rate comes from cadence, then feeds either
 * modeDirect, driven by ChoixEcran.decider, or modeFilm, driven by CadenceEcran.modeVoulu. releve
 * and alerte only build log text. Nothing is stored between calls.
 */
package com.quavolix.app.lecturecommune.cadence

import com.quavolix.app.lofavod.CadenceEcran
import kotlin.math.roundToInt

/**
 * Décisions du recalage de l'écran avant la première image du flux en lecture
 * commune, et textes de journal associés.
 */
object RegleRecalage {
    /** Durée maximale de l'attente du changement de mode de l'écran. */
    const val ATTENTE_MAX_MS = 6_000L

    /** Marge ajoutée après la fin mesurée. */
    const val MARGE_MS = 500L

    /** Origine de la cadence retenue. */
    enum class Source { DONNEES_IMAGE, FORMAT }

    /**
     * Fin de l'attente : la fin mesurée plus [MARGE_MS] si elle existe, bornée par
     * [tempsSurfaceMs] + [ATTENTE_MAX_MS].
     */
    fun fin(tempsSurfaceMs: Long, mesureAChaudFin: Long?): Long =
        minOf(
            if (mesureAChaudFin != null) mesureAChaudFin + MARGE_MS else Long.MAX_VALUE,
            tempsSurfaceMs + ATTENTE_MAX_MS,
        )

    /**
     * Vrai quand l'attente a été arrêtée par la limite de 6 s : aucun plafond, ou un
     * plafond plus la marge au-delà de [lancementMs] + [ATTENTE_MAX_MS].
     */
    fun arreteeA6s(lancementMs: Long, plafondMs: Long?): Boolean =
        plafondMs == null || plafondMs + MARGE_MS > lancementMs + ATTENTE_MAX_MS

    /** Ligne de journal du recalage : fréquences, source de la cadence, durée et arrêt à 6 s. */
    fun releve(
        fpsCourant: Float,
        cadencePTS: Float?,
        source: Source,
        dureeMs: Long,
        servi: Boolean,
    ): String {
        // A missing image-data rate prints "?"; otherwise it is rounded, so 23.976 shows as 24.
        val pts = cadencePTS?.roundToInt()?.toString() ?: "?"
        val origine = if (source == Source.DONNEES_IMAGE) "données de l'image" else "format de la piste"
        val issue = if (servi) "oui" else "non"
        return "recalage de l'écran avant la première image : ${fpsCourant.roundToInt()} → $pts Hz · " +
            "cadence : $origine · durée $dureeMs ms · attente arrêtée à 6 s : $issue"
    }

    /** Avertissement quand l'écran n'a pas changé de mode dans le délai. */
    fun alerte(fpsDemande: Float): String =
        "l'écran n'a pas changé de mode en 6 s (${fpsDemande.roundToInt()} Hz demandés) : lecture lancée quand même"

    /** Cadence retenue pour la ligne de décision, avec son origine. */
    data class Cadence(val valeur: Float, val source: Source)

    /**
     * Cadence standard du film : d'abord depuis les données de l'image [pts], sinon
     * depuis la cadence du format [fpsCourant] si elle est positive ; null si aucune
     * ne correspond à une cadence standard.
     */
    fun cadence(pts: Float?, fpsCourant: Float?): Cadence? {
        /**
         * The image-data rate wins when CadenceStandard.standard accepts it; if it is null or
         * rejected, the code falls through to the format rate.
         */
        pts?.let { CadenceStandard.standard(it) }?.let { return Cadence(it, Source.DONNEES_IMAGE) }
        /**
         * A null, zero or negative format rate is skipped before the standard lookup.
         */
        fpsCourant?.takeIf { it > 0f }?.let { CadenceStandard.standard(it) }
            ?.let { return Cadence(it, Source.FORMAT) }
        return null
    }

    /**
     * Mode à demander selon [ChoixEcran.decider], ou null si la décision n'est pas
     * un changement ou garde le mode courant.
     */
    fun modeDirect(modes: List<CadenceEcran.Mode>, courant: CadenceEcran.Mode, fps: Float): CadenceEcran.Mode? {
        val decision = ChoixEcran.decider(modes, courant, fps, 10_000L)
        // Any reason other than CHANGEMENT yields null, even if the decision carries a mode.
        if (decision.raison != ChoixEcran.Raison.CHANGEMENT) return null
        // A decided mode with the current id also gives null, so callers never request the mode
        // already in use.
        return decision.mode?.takeIf { it.id != courant.id }
    }

    /** Mode à demander selon [CadenceEcran.modeVoulu], ou null s'il n'y en a pas ou si c'est le mode courant. */
    fun modeFilm(modes: List<CadenceEcran.Mode>, courant: CadenceEcran.Mode, fps: Float): CadenceEcran.Mode? {
        val voulu = CadenceEcran.modeVoulu(modes, courant, fps)
        // The same rule applies here: a wanted mode equal by id to the current one counts as no
        // change.
        return voulu?.takeIf { it.id != courant.id }
    }
}
