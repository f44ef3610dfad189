/*
 * Chooses the other versions of a channel to offer when its playback fails, and after which
 * failures to offer them. versions works on any item type through the nom and cle lambdas. It
 * keeps items with the same ChannelVariants key under another identity and drops events,
 * full-definition names and offline keys. It then sorts what is left by closeness to the current
 * rank. proposerApresAbandon decides from the kind of failure and the HTTP code.
 */
package com.quavolix.app.decodeur

import com.quavolix.app.epg.ChannelVariants
import kotlin.math.abs

/**
 * Le choix des autres versions d'une chaîne à proposer quand sa lecture échoue.
 */
object RegleAutreVersionChaine {

    /** Les causes d'abandon d'une lecture. */
    enum class Panne { REFUS, CONNEXION_PERDUE, INTROUVABLE, REOUVERTURES_EPUISEES, AUTRE }

    fun <T> versions(
        courante: T,
        candidates: List<T>,
        nom: (T) -> String,
        cle: (T) -> Any?,
        horsLigne: Set<String>,
        sensIndifferent: Boolean = false,
    ): List<T> {
        val nomCourant = nom(courante)
        // An event gets no alternatives at all.
        if (ChannelVariants.isEvent(nomCourant)) return emptyList()
        // Candidates are matched on this base key; cle equality, not identity, excludes the
        // current item.
        val base = ChannelVariants.key(nomCourant)
        // Example: current rank 3, candidates ranked 1, 2, 4, 5 give distances 2, 1, 1, 2 and the
        // order 2, 4, 1, 5, ties going to the lower rank. With sensIndifferent true, only ranks
        // below 3 are kept, giving 2, 1.
        val rangCourant = rang(nomCourant)
        // Candidats : la même chaîne sous un autre nom, jamais l'exemplaire courant.
        val variantes = candidates
            .filter { cle(it) != cle(courante) && ChannelVariants.key(nom(it)) == base }
            .filter { !ChannelVariants.isEvent(nom(it)) }
            // Les pleines définitions ne sont pas proposées.
            .filter { !pleineHd(nom(it)) }
            // Ni ce qui est hors ligne.
            .filter { cle(it) !in horsLigne }
            // Au besoin, seulement les versions de rang inférieur.
            .filter { !sensIndifferent || rang(nom(it)) < rangCourant }

        // Les plus proches du rang courant d'abord, puis par rang.
        return variantes.sortedWith(compareBy({ abs(rang(nom(it)) - rangCourant) }, { rang(nom(it)) }))
    }

    /**
     * Faut-il proposer une autre version après l'abandon, selon la panne et le
     * code HTTP éventuel.
     */
    fun proposerApresAbandon(panne: Panne, code: Int?): Boolean = when (panne) {
        // Only 403 among refusals leads to an offer; a null code gives false.
        Panne.REFUS -> code == 403
        Panne.CONNEXION_PERDUE -> false
        Panne.INTROUVABLE, Panne.REOUVERTURES_EPUISEES -> true
        // Only 404 or 410 lead to an offer; any other code, or none, gives false.
        Panne.AUTRE -> code == 404 || code == 410
    }

    /** Le nom annonce-t-il une pleine définition (full hd, fhd, uhd, 1080) ? */
    fun pleineHd(nom: String): Boolean {
        // Lowercased first, so "FHD" or "Full HD" match too.
        val brut = nom.lowercase()
        return FULL_HD.containsMatchIn(brut) || FHD.containsMatchIn(brut) ||
            UHD.containsMatchIn(brut) || MILLE.containsMatchIn(brut)
    }

    /**
     * Matches "full hd", "fullhd" or several spaces between the words.
     */
    private val FULL_HD = Regex("full\\s*hd")

    // Un mot entier, délimité par ce qui n'est ni lettre ni chiffre.
    private fun mot(p: String) = Regex("(^|[^a-z0-9])$p([^a-z0-9]|$)")
    private val FHD = mot("fhd")
    private val UHD = mot("uhd")
    /**
     * "1080p" matches because p is not a digit; "10800" does not.
     */
    private val MILLE = Regex("(^|[^0-9])1080([^0-9]|$)")

    /** Codes HTTP par lesquels le compte refuse le service. */
    val REFUS_DU_COMPTE = setOf(401, 429, 456, 458, 503, 509)

    /**
     * Ranks are compared as numbers only: distance for the sort, less-than for the optional
     * filter.
     */
    fun rang(nom: String): Int = ChannelVariants.quality(nom)
}
