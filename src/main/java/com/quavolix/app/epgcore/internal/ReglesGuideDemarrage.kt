/*
 * Pure timing and reporting rules for the startup guide step. The host calls raisonHote with the
 * elapsed time, the result of limiteGlobaleAtteinte and the current phase, then passes that Raison
 * to doitSignaler and, when reporting, to rapport, whose first line carries its texte. avancement
 * and silenceDepasse serve progress display and silence detection on their own.
 */
package com.quavolix.app.epgcore.internal

/**
 * Règles de l'étape Guide du démarrage : limites de durée, raison d'un arrêt, avancement et
 * rapport.
 */
internal object ReglesGuideDemarrage {

    /** La cause d'arrêt de l'étape, avec son libellé. */
    enum class Raison(val texte: String) {
        /**
         * Each texte becomes the end of the first report line built by rapport, after the colon.
         */
        SILENCE("silence de 30 s du fournisseur"),
        ECHEANCE("copie arrêtée à 60 s"),
        LIMITE_GLOBALE("limite globale du démarrage"),
        BASE("vérification de la base du guide"),
    }

    /** Au-delà, une étape longue est signalée. */
    const val DUREE_SUSPECTE_MS = 60_000L

    const val ECHEANCE_MS = 60_000L

    const val PERMIS_RENDU_MAX_MS = 10_000L

    /** Silence maximal du fournisseur, sans octet reçu. */
    const val SILENCE_MAX_MS = 30_000L

    /** Plafond de l'avancement tant que l'étape n'est pas finie. */
    const val AVANCEMENT_MAX = 0.95f

    /** Le libellé de la phase de vérification de la base du guide. */
    const val PHASE_BASE = "vérification de la base du guide"

    /** La raison pour laquelle l'hôte coupe l'étape, ou null s'il ne la coupe pas. */
    fun raisonHote(duree: Long, limiteGlobaleAtteinte: Boolean, phase: String): Raison? = when {
        // The global limit wins over elapsed time; past DUREE_SUSPECTE_MS, a phase label
        // containing PHASE_BASE gives BASE and any other phase gives ECHEANCE, so 61 000 ms in
        // another phase yields ECHEANCE.
        limiteGlobaleAtteinte -> Raison.LIMITE_GLOBALE
        duree >= DUREE_SUSPECTE_MS -> when {
            phase.contains(PHASE_BASE) -> Raison.BASE
            else -> Raison.ECHEANCE
        }
        else -> null
    }

    /** À signaler si l'étape a été coupée ou a duré plus que [DUREE_SUSPECTE_MS]. */
    fun doitSignaler(duree: Long, raison: Raison?): Boolean =
        raison != null || duree > DUREE_SUSPECTE_MS

    /** La limite globale ne compte ni après une interruption demandée ni pour un guide terminé. */
    fun limiteGlobaleAtteinte(
        msApresPriseBase: Long,
        limiteGlobaleMs: Long,
        interruptionDemandee: Boolean,
        termine: Boolean,
    ): Boolean = !interruptionDemandee && !termine && msApresPriseBase >= limiteGlobaleMs

    /**
     * La fraction d'avancement, bornée entre 0 et [AVANCEMENT_MAX] ; null quand [total] est nul
     * ou négatif.
     */
    fun avancement(progres: Long, total: Long): Float? {
        if (total <= 0L) return null
        // Example: 50 of 100 gives 0.5, 99 of 100 is held at 0.95 so an unfinished step never
        // reads as complete, and a negative progres gives 0.
        val brut = progres.toFloat() / total
        return brut.coerceIn(0f, AVANCEMENT_MAX)
    }

    /** Le rapport texte de l'étape, une ligne par fait connu. */
    fun rapport(
        dernierePhase: String,
        sepDuree: Long,
        sepOctetsRecus: Long,
        raison: Raison?,
        phases: List<String> = emptyList(),
        etapes: String = "",
    ): String = listOfNotNull(
        raison?.let { "Étape Guide du démarrage coupée : ${it.texte}" }
            ?: "Étape Guide du démarrage longue (plus de 60 s)",
        "Dernière phase : ${dernierePhase.ifBlank { "aucune" }}",
        "Durée : ${sepDuree} s",
        "Octets reçus : $sepOctetsRecus",
        phases.takeIf { it.isNotEmpty() }?.let {
            "Phases : ${it.joinToString(" · ")}"
        },
        etapes.takeIf { it.isNotBlank() }?.let { "Étapes avant : $it" },
    ).joinToString("\n")

    /** Vrai quand le fournisseur se tait depuis [SILENCE_MAX_MS] ou plus. */
    fun silenceDepasse(msDepuisDernierOctet: Long): Boolean = msDepuisDernierOctet >= SILENCE_MAX_MS
}
