/*
 * Tracks a decoder fallback chain for one image format. Each failure passed to apresEchec records
 * a Repli and moves to the next name in ordre that has not yet been declined. replis then answers
 * which decoder started, which is current and which should be remembered. OCCUPE failures are
 * skipped like the others but do not count as real failures.
 */
package com.quavolix.app.decodeur

/**
 * Parcourt [ordre] de décodeur en décodeur après chaque échec, sans reproposer un décodeur déjà écarté.
 */
class ChaineRepli(
    val format: FormatImage,
    val ordre: List<String>,
    val origine: String?,
    val candidats: List<CandidatDecodeur>,
) {
    data class Repli(
        /** Décodeur écarté. */
        val de: String,
        /** Celui essayé à la place ; null si la chaîne est épuisée. */
        val vers: String?,
        val cause: CauseEchec,
        val positionMs: Long,
        val ouverts: Int,
    )

    val replis = ArrayList<Repli>()
    var index = 0
        private set
    var epuisee = false
        private set

    /** Le décodeur effectivement utilisé ; remis à null à chaque échec. */
    var decodeurReel: String? = null

    /** Une image a été vue depuis le dernier échec. */
    var imageVue = false

    /** Vrai si [candidat] a déjà échoué dans cette chaîne pour une autre cause que [CauseEchec.OCCUPE]. */
    fun aEchoue(candidat: String): Boolean = replis.any { it.de == candidat && it.cause != CauseEchec.OCCUPE }

    /** Le décodeur réellement utilisé, à retenir seulement après un vrai repli et s'il n'a pas échoué lui-même. */
    fun aRetenir(): String? = decodeurReel?.takeIf { repliAApprendre() && !aEchoue(it) }

    /**
     * Only a name found in candidats and not marked materiel counts as software; null or unknown
     * names give false.
     */
    fun logiciel(nom: String?) = nom != null && candidats.find { it.nom == nom }?.let { !it.materiel } == true

    /** Vrai s'il y a quelque chose à rapporter : un repli, une origine, ou aucun décodeur à essayer. */
    fun aRaconter() = replis.isNotEmpty() || origine != null || ordre.isEmpty()

    /**
     * Vrai seulement si un décodeur a vraiment échoué, pas s'il était seulement occupé.
     */
    fun repliAApprendre() = replis.any { it.cause != CauseEchec.OCCUPE }

    /**
     * The starting decoder is the first one declined, or the current one if nothing has failed
     * yet.
     */
    fun depart() = replis.firstOrNull()?.de ?: enCours()

    fun enCours() = decodeurReel ?: courant()

    fun courant(): String? = if (epuisee) null else ordre.getOrNull(index)

    /**
     * Note l'échec du décodeur en cours.
     *
     * @return le prochain candidat à essayer, ou null si la chaîne est épuisée.
     */
    fun apresEchec(
        cause: CauseEchec,
        positionMs: Long,
        ouverts: Int,
    ): String? {
        // enCours prefers decodeurReel, so the name recorded can be the decoder actually used
        // rather than the entry of ordre.
        val failed = enCours() ?: "?"
        // connus holds every declined name whatever the cause, so a decoder that was only OCCUPE
        // is never offered again in this chain.
        val connus = replis.mapTo(HashSet()) { it.de } + failed

        var nextIndex = index + 1
        // With ordre [A, B, A, C], after A and then B fail at index 1, position 2 holds the known
        // A, so nextIndex moves to 3 and C is returned.
        while (nextIndex < ordre.size && ordre[nextIndex] in connus) nextIndex++

        val next = ordre.getOrNull(nextIndex)
        replis += Repli(failed, next, cause, positionMs, ouverts)
        // On repart à zéro pour le décodeur suivant.
        decodeurReel = null
        imageVue = false

        if (next == null) {
            epuisee = true
            index = ordre.size
        } else {
            index = nextIndex
        }
        return next
    }
}
